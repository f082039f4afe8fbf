package com.evrovan.zhongyibang.activities;

import android.os.Bundle;

import com.evrovan.zhongyibang.config.BaseConfigration;

/**
 * The prescription-match page screen (its history is /zhongyibang/match/history). Started with no
 * page, it opens HOMELINK for the current user.
 */
public class ShiFangActivity extends WebViewActivity {

    public static String HOMELINK = BaseConfigration.HTML_HOST + "/zhongyibang/match?mid="
            + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().getStringExtra("open_url") == null) {
            getIntent().putExtra("open_url", HOMELINK + "&uid=" + BaseConfigration.UID);
        }
        super.onCreate(savedInstanceState);
    }
}
