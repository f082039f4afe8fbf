package com.evrovan.zhongyibang.callback;

import android.graphics.BitmapFactory;

import com.evrovan.zhongyibang.activities.CommonWebViewActivity;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;

/**
 * Checks a page's share picture: when it cannot be fetched or is no picture, the page falls back
 * to the default share picture.
 */
public class TestImgCallBack implements AsyncNetWorkTask.Callback {

    private final CommonWebViewActivity activity;

    public TestImgCallBack(CommonWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(byte[] data, int requestcode) {
        if (BitmapFactory.decodeByteArray(data, 0, data.length) == null) {
            activity.refreshShareImgCallback();
        }
    }

    @Override
    public void onFailure(Throwable e, int requestcode) {
        activity.refreshShareImgCallback();
    }
}
