/*
 * RecyclerView adapter that shows each device's name, address, status icon and a status line built
 * from its status string, speed and the time since its last fix. The constructor keeps the
 * caller's list as the displayed list and copies it into a second list. filter rebuilds the
 * displayed list from that copy, so the caller's list is changed in place. Devices the caller adds
 * to its own list after construction disappear on the next filter.
 */
package br.com.galnomex.guara.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.galnomex.guara.Model.Device;
import br.com.galnomex.guara.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class DeviceListViewAdapter extends RecyclerView.Adapter<DeviceListViewAdapter.ViewHolder> {
    Context context;
    /**
     * The same object the caller passed in; filter clears and refills it, so the caller sees the
     * filtered contents too.
     */
    List<Device> modelList;
    /**
     * Snapshot taken at construction and read by filter; it is not changed afterwards.
     */
    List<Device> myDeviceList;
    LayoutInflater inflater;



    public DeviceListViewAdapter(Context context,List<Device> modelList) {
        this.context=context;
        this.modelList=modelList;
        this.myDeviceList = new ArrayList<Device>();
        this.myDeviceList.addAll(modelList);
        inflater = LayoutInflater.from(this.context);

    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,  int position) {

        Device device = modelList.get(position);

        double speedKm;
        // 1.852 converts knots to km/h, so speed is treated as knots; for example, 10 knots gives
        // 18.52.
        speedKm = device.getSpeed() * 1.852;

        Date dataAtual = new Date();
        Date dataAntiga = device.getFixTime();

        // Splits the age of the fix into days, hours, minutes and seconds, and needs a non-null
        // fix time. For example, 90,061,000 ms is 1 day with 3,661,000 ms left over, which gives 1
        // hour, 1 minute and 1 second.
        long diferencaEmMilissegundos = dataAtual.getTime() - dataAntiga.getTime();
        int dias = (int) (diferencaEmMilissegundos / (1000 * 60 * 60 * 24));
        diferencaEmMilissegundos -= dias * (1000L * 60 * 60 * 24);

        int horas = (int) (diferencaEmMilissegundos / (1000 * 60 * 60));
        // minutos is the minute within the current hour, not the total minutes elapsed; the status
        // branches below rely on that.
        int minutos = (int) (diferencaEmMilissegundos - (1000 * 60 * 60 * horas))
                / (1000 * 60);

        int segundos = (int) (diferencaEmMilissegundos / 1000) % 60;

        String diasString = Long.toString(dias);
        String horaString = Long.toString(horas);
        String minString = Long.toString(minutos);
        String secString = Long.toString(segundos);

        String tempoCorrido;

        // Leading zero units are dropped: with no days the text starts at hours, and under an hour
        // it shows only minutes and seconds, such as "1min 1sec ". Once there is a day, every unit
        // is shown.
        if (dias ==0 && horas!=0){
            tempoCorrido = horaString + "hr " + minString +   "min " + secString + "sec ";
        }else if (dias ==0 && horas==0){
            tempoCorrido = minString + "min " + secString + "sec ";
        }else{
            tempoCorrido = diasString +"days " + horaString + "hr " + minString + "min " + secString + "sec ";
        }

        String statusText;

        // An online device slower than 3 km/h counts as stationary and shows the elapsed time. A
        // faster one whose minute component is above 1 is also shown as stationary.
        if (Objects.equals(device.getStatus(), "online") && (speedKm < 3.00)){
            statusText = context.getResources().getString(R.string.static_txt) + " " + tempoCorrido;
        }else if (Objects.equals(device.getStatus(), "online") && minutos > 1){
            statusText = context.getResources().getString(R.string.static_txt) + " " + tempoCorrido;
        }else if (Objects.equals(device.getStatus(), "online") && dias == 0 && horas == 0 && minutos < 1){
            // Reached only when online, at least 3 km/h and under one minute since the fix;
            // an older fix that the branch above misses falls to the else branch.
            statusText = context.getResources().getString(R.string.moving)+" " + String.format("%.1f", speedKm) + " KM/H";
        }else if (Objects.equals(device.getStatus(), "unknown")){
            // Any other status, including null, gets the stationary text below, because
            // Objects.equals tolerates null.
            statusText = context.getResources().getString(R.string.unknown) + " "+ tempoCorrido;
        } else {
            statusText = context.getResources().getString(R.string.static_txt) + " " + tempoCorrido;
        }

        holder.name.setText(device.getName());
        holder.address.setText(device.getAddress());
        holder.status.setImageResource(device.getImageId());
        holder.viewStatus.setText(statusText);


    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so an item's id changes when filter removes or shifts entries.
        return position;
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView status;
        TextView address;
        TextView viewStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            name=itemView.findViewById(R.id.textDeviceName);
            status=itemView.findViewById(R.id.statusImage);
            address=itemView.findViewById(R.id.viewAddress);
            viewStatus=itemView.findViewById(R.id.viewStatus);

        }
    }

    public void filter(String searchText){
        // Matching is a case-insensitive substring test on the device name in the default locale;
        // for example, "car" matches "My Car 2". An empty query restores every device from the
        // snapshot.
        String charText = searchText.toLowerCase(Locale.getDefault());
        modelList.clear();

        if (charText.length() == 0){
            modelList.addAll(myDeviceList);
        }else{
            for (Device device : myDeviceList){
                if (device.getName().toLowerCase(Locale.getDefault()).contains(charText)){
                    modelList.add(device);
                }
            }
        }

        notifyDataSetChanged();
    }

}
