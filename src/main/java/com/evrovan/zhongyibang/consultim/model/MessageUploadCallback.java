/*
 * Reads the server's JSON reply. Only a code of "ok" clears the failed flag and hands the message
 * on through the uploader; anything else marks it failed and redraws. FileUploadCallback reuses
 * this failure path.
 */
package com.evrovan.zhongyibang.consultim.model;

import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.consultim.util.Uploader;
import com.evrovan.zhongyibang.utils.JsonUtil;

import org.json.JSONObject;

/**
 * The result of sending one message: stored when the server took it, marked failed otherwise.
 */
public class MessageUploadCallback implements AsyncNetWorkTask.Callback {

    protected final Message msg;
    protected final Uploader uploader;

    public MessageUploadCallback(Message msg, Uploader uploader) {
        this.msg = msg;
        this.uploader = uploader;
    }

    @Override
    public void onSuccess(byte[] data, int requestcode) {
        JSONObject json = JsonUtil.parse(data);
        if (json != null && "ok".equals(json.optString("code"))) {
            msg.setSendFailed(false);
            uploader.messageSent(msg);
        } else {
            // An unparseable or non-ok reply is routed here with a null throwable, so onFailure
            // must not read it.
            onFailure(null, requestcode);
        }
    }

    @Override
    public void onFailure(Throwable e, int requestcode) {
        msg.setSendFailed(true);
        uploader.refresh();
    }
}
