package com.evrovan.zhongyibang.adapter;

import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Pages over the cover pictures of the home tab.
 */
public class ImageViewPagerAdapter extends AdAdapter {

    public ImageViewPagerAdapter(ArrayList<ImageView> covers) {
        super(covers);
    }
}
