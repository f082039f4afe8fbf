package com.evrovan.zhongyibang.consultim.model;

import com.evrovan.zhongyibang.consultim.util.Uploader;
import com.evrovan.zhongyibang.utils.JsonUtil;

import org.json.JSONObject;

/**
 * The result of uploading a voice or picture file: the message of msgType is then sent with the
 * file's URL, or marked failed as a failed send is.
 */
public class FileUploadCallback extends MessageUploadCallback {

    private final String msgType;

    public FileUploadCallback(String msgType, Message msg, Uploader uploader) {
        super(msg, uploader);
        this.msgType = msgType;
    }

    @Override
    public void onSuccess(byte[] data, int requestcode) {
        JSONObject json = JsonUtil.parse(data);
        if (json != null && "ok".equals(json.optString("code"))) {
            uploader.sendMessage(msgType, msg, json.optString("url"), new MessageUploadCallback(msg, uploader));
        } else {
            onFailure(null, requestcode);
        }
    }
}
