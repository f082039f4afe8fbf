package com.evrovan.zhongyibang.adapter;

import android.app.Activity;

import com.evrovan.zhongyibang.models.Ad;

import java.util.ArrayList;

/**
 * The disease grid of the home tab: an AdGridAdapter whose items are the Ads.
 */
public class DiseaseCategoryAdapter extends AdGridAdapter {

    public DiseaseCategoryAdapter(Activity activity, ArrayList<Ad> ads) {
        super(activity, ads);
    }
}
