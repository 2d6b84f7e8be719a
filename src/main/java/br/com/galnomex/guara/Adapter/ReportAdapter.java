/*
 * ListView adapter that renders trip report rows: start and end address, time and date, plus one
 * line with duration, average speed, maximum speed and distance. The list is raw, but getView
 * casts every item to Trip, so it must hold only Trip objects. Rows are recycled through a
 * ViewHolder kept in the view's tag, and each row gets new date formatters.
 */
package br.com.galnomex.guara.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.galnomex.guara.Model.Report.Trip;
import br.com.galnomex.guara.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ReportAdapter extends BaseAdapter {

    private ArrayList myList;
    private Context context;
    private LayoutInflater inflater;

    public ReportAdapter(Context context, ArrayList myList) {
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

        // Returns the first index of an equal item, so equal trips share an id.
        return myList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MyViewHolder mViewHolder;

        View vi;
        if (convertView == null) {

            vi = inflater.inflate(R.layout.list_view, parent, false);
            mViewHolder = new MyViewHolder(vi);

            vi.setTag(mViewHolder);
        } else {
            vi = convertView;
            mViewHolder = (MyViewHolder) vi.getTag();
        }

        Trip model = (Trip) getItem(position);

        // 12-hour English clock, so 14:05 becomes 02:05 PM; the second format below gives
        // day/month/year.
        SimpleDateFormat mdformat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        String strTime = mdformat.format(model.getStartTime());
        String endTime = mdformat.format(model.getEndTime());

        SimpleDateFormat pdformat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

        String strDate = pdformat.format(model.getStartTime());
        String endDate = pdformat.format(model.getEndTime());

        String addressStart;
        String addressStop;

        // A missing address shows the generic address string instead of "null".
        if (model.getStartAddress() == null){
            addressStart = context.getString(R.string.address);
        }else {
            addressStart = model.getStartAddress();
        }

        if (model.getEndAddress() == null){
            addressStop = context.getString(R.string.address);
        }else {
            addressStop = model.getEndAddress();
        }

        // Distance is divided by 1000 and labelled Km, so it is taken to be in meters.
        String distance = (model.getDistance()) / 1000 + " Km";
        long duration = model.getDuration();
        // Converts knots to km/h and rounds to two decimals: 33.3 knots gives 61.6716, times 100
        // is 6167.16, which rounds to 6167 and then divides back to 61.67.
        String max = Math.round((float) (model.getMaxSpeed() * 1.852) * 100) / 100f + " Km/hr";
        String average = Math.round((float) (model.getAverageSpeed() * 1.852) * 100) / 100f + " Km/hr";

        // Duration is treated as milliseconds and split into whole hours and leftover minutes,
        // with seconds dropped; for example, 5,430,000 ms gives 1hr 30Min.
        long diffHora = duration / (60 * 60 * 1000);
        long diffMin = duration % (60 * 60 * 1000) / (60 * 1000);
        String hour = diffHora + "hr";
        String min = diffMin + "Min";
        String totalTime = hour + " " + min;

        mViewHolder.startAddress.setText(addressStart);
        mViewHolder.endAddress.setText(addressStop);
        mViewHolder.startTime.setText(strTime);
        mViewHolder.endTime.setText(endTime);
        mViewHolder.startDate.setText(strDate);
        mViewHolder.endDate.setText(endDate);
        // The TextView named distance holds the whole summary line, not only the distance.
        mViewHolder.distance.setText(context.getString(R.string.duration) + " : " + totalTime + " - "
                + context.getString(R.string.avg_speed) + " : " + average + " - "
                + context.getString(R.string.max_speed) + " : " + max + " - "
                + context.getString(R.string.distance) + " : " +distance);

        return vi;
    }


    private static class MyViewHolder {

        TextView startAddress;
        TextView endAddress;
        TextView startTime;
        TextView endTime;
        TextView distance;
        TextView startDate;
        TextView endDate;

        MyViewHolder(View view) {
            startAddress = view.findViewById(R.id.txtStartAddress);
            endAddress = view.findViewById(R.id.txtEndAddress);
            startTime = view.findViewById(R.id.txtStartTime);
            endTime = view.findViewById(R.id.txtEndtime);
            distance = view.findViewById(R.id.txtDistance);
            startDate = view.findViewById(R.id.txtStartDate);
            endDate = view.findViewById(R.id.txtEndDate);
        }
    }
}
