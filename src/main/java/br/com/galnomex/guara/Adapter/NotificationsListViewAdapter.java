/*
 * ListView adapter that shows each AlertaModel as a date-time line and a "device name - alert"
 * line. getView inflates a row only when it gets no recycled view, and it keeps the row's two
 * TextViews in a ViewHolder stored as the view's tag, so later rebinding skips findViewById.
 */
package br.com.galnomex.guara.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.galnomex.guara.Model.AlertaModel;
import br.com.galnomex.guara.R;

import java.util.List;

public class NotificationsListViewAdapter extends BaseAdapter {

    List<AlertaModel> alertaModels;
    Context context;
    LayoutInflater inflater;

    public NotificationsListViewAdapter(Context context, List<AlertaModel> alertaModels){
        this.alertaModels = alertaModels;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return alertaModels.size();
    }

    @Override
    public Object getItem(int position) {
        return alertaModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the index of the first equal element, so two entries that are equal by
        // equals share the earlier one's id.
        return alertaModels.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        final ViewHolder holder;


        if (convertView == null){
            convertView = inflater.inflate(R.layout.list_item_alerta, viewGroup, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled view carries the ViewHolder that was set when this method first inflated
            // it.
            holder = (ViewHolder) convertView.getTag();

        }

        AlertaModel model = (AlertaModel) getItem(position);

        String ra_datahora = model.getRa_datahora();
        // String concatenation prints a null device name or alert as the text "null".
        String ra_notification = model.getRa_device_name()+" - "+model.getRa_alerta();

        holder.tvDatahora.setText(ra_datahora);
        holder.tvNotification.setText(ra_notification);

        return convertView;
    }

    private class ViewHolder{

        TextView tvDatahora;
        TextView tvNotification;

        public ViewHolder(View convertViewHolder){


            tvDatahora = convertViewHolder.findViewById(R.id.tvDatahora);
            tvNotification = convertViewHolder.findViewById(R.id.tvNotification);

        }
    }
}
