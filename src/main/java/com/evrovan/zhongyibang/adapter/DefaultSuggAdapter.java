/*
 * Shows one row per suggestion, putting its content and sub-content into the doctorname and
 * doctortype views of doctor_sugg_layout. Rows are recycled, and each call rebinds both texts so
 * no stale text remains.
 */
package com.evrovan.zhongyibang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrovan.zhongyibang.models.DefaultSugg;
import com.zenmerix.patient.R;

import java.util.ArrayList;

/**
 * A row per search suggestion: the keyword and its type. It shows the list it is given, so the
 * callers refill that list and notify.
 */
public class DefaultSuggAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; refill it in place and call notifyDataSetChanged.
     */
    private final ArrayList<DefaultSugg> suggs;
    private final Context context;

    public DefaultSuggAdapter(ArrayList<DefaultSugg> suggs, Context context) {
        this.suggs = suggs;
        this.context = context;
    }

    @Override
    public int getCount() {
        return suggs.size();
    }

    @Override
    public DefaultSugg getItem(int position) {
        return suggs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated against the parent without attaching, so the layout's own parameters apply and
        // the list attaches the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.doctor_sugg_layout, parent, false);
        }
        DefaultSugg sugg = suggs.get(position);
        ((TextView) convertView.findViewById(R.id.doctorname)).setText(sugg.getContent());
        ((TextView) convertView.findViewById(R.id.doctortype)).setText(sugg.getSubContent());
        return convertView;
    }
}
