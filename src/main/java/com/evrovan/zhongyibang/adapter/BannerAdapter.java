package com.evrovan.zhongyibang.adapter;

import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Pages over the home banners; each banner view carries its page URL as its tag.
 */
public class BannerAdapter extends AdAdapter {

    public BannerAdapter(ArrayList<LinearLayout> banners) {
        super(banners);
    }
}
