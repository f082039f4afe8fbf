/*
 * Fills a grid with one cell per Ad, each showing the Ad's image resource over its title. Cells
 * are recycled, and item ids are simply positions.
 */
package com.evrovan.zhongyibang.adapter;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.zhongyibang.models.Ad;
import com.zenmerix.patient.R;

import java.util.ArrayList;

/**
 * A grid cell per Ad: its icon over its title.
 */
public class AdGridAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The list is held as passed, so its owner may change it and then call notifyDataSetChanged.
     */
    private final ArrayList<Ad> ads;

    /**
     * Takes its context from fragment.getActivity(), so build it while the fragment is attached to
     * an activity.
     */
    public AdGridAdapter(Fragment fragment, ArrayList<Ad> ads) {
        this(fragment.getActivity(), ads);
    }

    protected AdGridAdapter(Context context, ArrayList<Ad> ads) {
        this.context = context;
        this.ads = ads;
    }

    @Override
    public int getCount() {
        return ads.size();
    }

    @Override
    public Ad getItem(int position) {
        return ads.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled cell; a recycled cell just gets its icon and
        // title replaced.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_icon_item, parent, false);
        }
        Ad ad = ads.get(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(ad.getImageId());
        ((TextView) convertView.findViewById(R.id.title)).setText(ad.getTitle());
        return convertView;
    }
}
