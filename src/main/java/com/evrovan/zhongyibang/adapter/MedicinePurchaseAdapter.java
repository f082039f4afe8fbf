/*
 * Lists medicine purchase orders in item_medicine_purchase rows, showing order id, price, date,
 * doctor name and a status label chosen from the order's numeric status code. getView reuses
 * recycled rows and caches their five TextViews in a ViewHolder kept in the row's tag, so the
 * lookups happen once per inflated view.
 */
package com.evrovan.zhongyibang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrovan.zhongyibang.models.MedicinePurchaseModel;
import com.zenmerix.patient.R;

import java.util.LinkedList;
import java.util.List;

public class MedicinePurchaseAdapter extends BaseAdapter {

    /**
     * The constructor replaces this initial LinkedList with its argument, so the adapter shares
     * the caller's list rather than holding its own.
     */
    private List<MedicinePurchaseModel> mList = new LinkedList<MedicinePurchaseModel>();
    private Context mContext;

    /**
     * The raw List is assigned unchecked; a list holding other element types only fails when
     * getView reads an element as MedicinePurchaseModel.
     */
    public MedicinePurchaseAdapter(Context context, List list) {
        mList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both report 0 rows, so the widget never asks getView to
        // bind either.
        if(mList != null && mList.size() > 0) {
            return mList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_medicine_purchase, parent, false);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.text_medicine_doctor_name = (TextView) convertView
                    .findViewById(R.id.medicine_doctor_name);
            holder.text_medicine_purchase_date = (TextView) convertView
                    .findViewById(R.id.medicine_purchase_date);
            holder.text_medicine_purchase_status = (TextView) convertView
                    .findViewById(R.id.medincine_purchase_status);
            holder.text_medicine_purchase_id = (TextView) convertView
                    .findViewById(R.id.medicine_purchase_id);
            holder.text_medicine_purchase_price = (TextView) convertView
                    .findViewById(R.id.medicine_purchase_price);
            convertView.setTag(holder);
        }

        MedicinePurchaseModel medicinePurchaseModel = mList.get(position);
        holder.text_medicine_purchase_id.setText(medicinePurchaseModel.getOrderId());
        holder.text_medicine_purchase_price.setText(medicinePurchaseModel.getOrderPrice());
        holder.text_medicine_purchase_date.setText(medicinePurchaseModel.getOrderDateTime());
        holder.text_medicine_doctor_name.setText(medicinePurchaseModel.getDoctorName());
        // Status codes 0 to 4 each map to a fixed label: 0 unpaid, 1 accepted, 2 in delivery, 3
        // refunded, 4 signed for. Any other code falls to default and leaves the status text
        // unchanged.
        switch (medicinePurchaseModel.getOrderStatus()){
            case 0:
                holder.text_medicine_purchase_status.setText("未支付");
                break;
            case 1:
                holder.text_medicine_purchase_status.setText("已接单");
                break;
            case 2:
                holder.text_medicine_purchase_status.setText("配送中");
                break;
            case 3:
                holder.text_medicine_purchase_status.setText("已退款");
                break;
            case 4:
                holder.text_medicine_purchase_status.setText("已签收");
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * Holds the row's five TextViews, so binding a recycled row needs no findViewById calls.
     */
    private class ViewHolder {
        TextView text_medicine_doctor_name;
        TextView text_medicine_purchase_date;
        TextView text_medicine_purchase_status;
        TextView text_medicine_purchase_id;
        TextView text_medicine_purchase_price;
    }
}
