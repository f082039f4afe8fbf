package com.evrovan.zhongyibang.activities;

import com.evrovan.zhongyibang.config.BaseConfigration;

/**
 * Holds the food page's address; callers append "&uid=...&id=..." and open it in WebViewActivity.
 */
public class MainActivity {

    public static String FOODURL = BaseConfigration.HTML_HOST + "/zhongyibang/food?mid=" + BaseConfigration.MID
            + "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
}
