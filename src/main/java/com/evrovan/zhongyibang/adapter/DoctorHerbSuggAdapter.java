/*
 * Shows each DoctorHerb as a doctor_sugg_layout row with its name and type text, reusing a
 * recycled row when the widget passes one back; the list is kept by reference.
 */
package com.evrovan.zhongyibang.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.models.DoctorHerb;
import com.zenmerix.patient.R;

import java.util.ArrayList;

public class DoctorHerbSuggAdapter extends BaseAdapter {
    private ArrayList<DoctorHerb> doctorHerbs;

    public DoctorHerbSuggAdapter(ArrayList<DoctorHerb> doctorHerbs) {
        this.doctorHerbs = doctorHerbs;
    }

    @Override
    public int getCount() {
        return doctorHerbs.size();
    }

    @Override
    public Object getItem(int position) {
        return doctorHerbs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflation uses the application singleton as its context, so this adapter needs no
            // context from its caller.
            convertView = LayoutInflater.from(
                    ZhongYiBangApplication.getInstance()).inflate(
                    R.layout.doctor_sugg_layout, parent, false);
        }
        DoctorHerb doctorHerb = doctorHerbs.get(position);
        String name = doctorHerb.getName();
        String type = doctorHerb.getType();
        // No holder is cached, so both child views are looked up again on every bind, whether the
        // row is new or recycled.
        TextView nameView = (TextView) convertView.findViewById(R.id.doctorname);
        nameView.setText(name);
        TextView typeView = (TextView) convertView.findViewById(R.id.doctortype);
        typeView.setText(type);
        return convertView;
    }

}
