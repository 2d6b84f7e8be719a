package br.com.galnomex.guara.Dialog;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.galnomex.guara.R;
import br.com.galnomex.guara.ReportActivity;
import br.com.galnomex.guara.StopReport;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lets the user pick the trips or the stops report and a period (today, yesterday, last 7 days)
 * for the device in the "deviceID" argument, then opens that report.
 */
public class ReportConfigure extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_configure, container, false);
        final RadioButton trips = view.findViewById(R.id.radio_trips);
        final RadioGroup period = view.findViewById(R.id.report_period);
        ((TextView) view.findViewById(R.id.report_device_name)).setText(getArguments().getString("name"));

        view.findViewById(R.id.btn_show_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Periods start at local midnight: today until now, yesterday until today's
                // midnight, the last 7 days are today and the 6 days before it.
                Calendar from = Calendar.getInstance();
                from.set(Calendar.HOUR_OF_DAY, 0);
                from.set(Calendar.MINUTE, 0);
                from.set(Calendar.SECOND, 0);
                from.set(Calendar.MILLISECOND, 0);
                Calendar to = Calendar.getInstance();
                if (period.getCheckedRadioButtonId() == R.id.radio_yesterday) {
                    to.setTime(from.getTime());
                    from.add(Calendar.DAY_OF_MONTH, -1);
                } else if (period.getCheckedRadioButtonId() == R.id.radio_week) {
                    from.add(Calendar.DAY_OF_MONTH, -6);
                }

                // The same UTC format the report screens send on, e.g. 2020-01-02T03:04:05Z.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));

                Intent intent = new Intent(getActivity(), trips.isChecked() ? ReportActivity.class : StopReport.class);
                intent.putExtra("deviceId", getArguments().getString("deviceID"));
                intent.putExtra("start", fmt.format(from.getTime()));
                intent.putExtra("end", fmt.format(to.getTime()));
                startActivity(intent);
                dismiss();
            }
        });
        return view;
    }
}
