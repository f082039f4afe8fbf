/*
 * Lists payment detail records in outcome_detail rows, showing title, amount, payment time and
 * order number. A recycled row is reused when offered, but no holder is cached, so its four
 * TextViews are found again on every bind.
 */
package com.evrovan.zhongyibang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrovan.zhongyibang.models.PatientOutComeDetail;
import com.zenmerix.patient.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PatientOutComeDetailAdapter extends BaseAdapter {

    private ArrayList<PatientOutComeDetail> outComeDetails;

    private Context mContext;

    public PatientOutComeDetailAdapter(Context context, ArrayList<PatientOutComeDetail> outComeDetails) {
        mContext = context;
        this.outComeDetails = outComeDetails;
    }

    @Override
    public int getCount() {
        return outComeDetails.size();
    }

    @Override
    public Object getItem(int position) {
        return outComeDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.outcome_detail, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.pay_type);
        TextView number = (TextView) convertView.findViewById(R.id.pay_number);
        TextView time = (TextView) convertView.findViewById(R.id.pay_time);
        TextView id = (TextView) convertView.findViewById(R.id.pay_id);
        PatientOutComeDetail detail = outComeDetails.get(position);
        title.setText(detail.getTitle());
        // The cast drops any fractional part of the amount before display, so 12.9 would appear as
        // 12.
        number.setText(String.valueOf((int)detail.getNum()));
        String formatString = "yyyy年MM月dd日 HH:mm";
        // Timestamps are read as milliseconds and shown to the minute in the device's default time
        // zone; HH gives the 24-hour form, so 3 pm shows as 15:00.
        DateFormat format = new SimpleDateFormat(formatString);
        Date date = new Date(detail.getTimestamp());
        time.setText(format.format(date));
        // The id is shown after a fixed order-number label.
        id.setText("订单号: " + detail.getId());


        return convertView;
    }
}
