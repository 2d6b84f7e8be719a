/*
 * ListView adapter that renders stop report rows: the stop's address, start and end time and date,
 * and its duration. It takes a raw list whose items getView casts to Stops, so the list must hold
 * only Stops. Rows are reused through a ViewHolder stored in the view's tag, and a null address
 * falls back to a generic string.
 */
package br.com.galnomex.guara.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.galnomex.guara.Model.Report.Stops;
import br.com.galnomex.guara.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class StopReportAdapter extends BaseAdapter {

    private ArrayList myList;
    private Context context;
    private LayoutInflater inflater;

    public StopReportAdapter(Context context, ArrayList myList) {
        this.myList = myList;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return myList.size();
    }

    @Override
    public Object getItem(int position) {
        return myList.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Returns the first index of an equal item, so equal stops share an id.
        return myList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MyViewHolder mViewHolder;
        View vi;
        if (convertView == null) {

            vi = inflater.inflate(R.layout.stop_report_list, parent, false);
            mViewHolder = new MyViewHolder(vi);

            vi.setTag(mViewHolder);
        } else {
            // A recycled view already holds its ViewHolder, so the findViewById lookups are
            // skipped.
            vi = convertView;
            mViewHolder = (MyViewHolder) vi.getTag();
        }

        Stops model = (Stops) getItem(position);

        // A null entry skips all binding, so a recycled row keeps the texts it last showed.
        if (model != null) {

        // Times use a 12-hour English clock such as 02:05 PM; dates use day/month/year.
        SimpleDateFormat mdformat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        String strTime = mdformat.format(model.getStartTime());
        String endTime = mdformat.format(model.getEndTime());

        SimpleDateFormat pdformat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

        String strDate = pdformat.format(model.getStartTime());
        String endDate = pdformat.format(model.getEndTime());

        String addressStop;

        if (model.getAddress() == null){
            addressStop = context.getString(R.string.address);
        }else {
            addressStop = model.getAddress();
        }

        long distance = model.getDistance() / 1000;
        long duration = model.getDuration();
        long max = Math.round((float) (model.getMaxSpeed() * 1.852) * 100);
        long average = Math.round((float) (model.getAverageSpeed() * 1.852) * 100);

        // Duration in milliseconds becomes whole hours and leftover minutes; for example,
        // 7,500,000 ms gives 2hr 5Min, and any seconds are dropped.
        long diffHora = duration / (60 * 60 * 1000);
        long diffMin = duration % (60 * 60 * 1000) / (60 * 1000);
        String hour = diffHora + "hr";
        String min = diffMin + "Min";
        String totalTime = hour + " " + min;

            mViewHolder.address.setText(addressStop);
            mViewHolder.startTime.setText(strTime);
            mViewHolder.endTime.setText(endTime);
            mViewHolder.startDate.setText(strDate);
            mViewHolder.endDate.setText(endDate);
            // The TextView named distance shows the stop's duration here.
            mViewHolder.distance.setText(context.getString(R.string.duration) + " : " + totalTime);
        }

        return vi;
    }

    private static class MyViewHolder {

        TextView address;
        TextView startTime;
        TextView endTime;
        TextView distance;
        TextView startDate;
        TextView endDate;

        MyViewHolder(View view) {
            address = view.findViewById(R.id.txtAddress);
            startTime = view.findViewById(R.id.txtStartTime);
            endTime = view.findViewById(R.id.txtEndtime);
            distance = view.findViewById(R.id.txtDistance);
            startDate = view.findViewById(R.id.txtStartDate);
            endDate = view.findViewById(R.id.txtEndDate);
        }
    }

}
