package com.evrovan.zhongyibang.activities;

import com.evrovan.zhongyibang.config.BaseConfigration;

/**
 * The prescription page screen; it is started with "open_url" = HOMELINK + "&uid=...".
 */
public class PrescriptionActivity extends WebViewActivity {

    public static String HOMELINK = BaseConfigration.HTML_HOST + "/zhongyibang/prescription?mid="
            + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
}
