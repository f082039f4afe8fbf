/*
 * Builds every request URL from SERVER_URL and this user's fixed query, then runs each request as
 * one AsyncNetWorkTask. A voice clip or picture goes in two steps: uploadFile posts the bytes,
 * then FileUploadCallback sends the message with the returned URL, and MessageUploadCallback calls
 * messageSent or refresh. SERVER_URL must be set before the first call.
 */
package com.evrovan.zhongyibang.consultim.util;

import android.widget.BaseAdapter;
import android.widget.ListView;

import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.consultim.activity.ConsultIMActivity;
import com.evrovan.zhongyibang.consultim.model.FileUploadCallback;
import com.evrovan.zhongyibang.consultim.model.Message;
import com.evrovan.zhongyibang.consultim.model.MessageUploadCallback;
import com.evrovan.zhongyibang.utils.IOUtil;
import com.zenmerix.patient.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The chat's network side for one user: marks entering and leaving a session, sends messages
 * (mszy_send_msg) and uploads voice and picture files (yun_file_upload) before sending them.
 */
public class Uploader {

    /** The ops' base, e.g. HOST + "/tcm"; set by the chat screen. */
    public static String SERVER_URL;

    private final String userId;
    private final String userType;
    private final String mid;
    private final String version;
    private final ConsultIMActivity activity;

    public Uploader(String userId, String userType, String mid, String version, ConsultIMActivity activity) {
        this.userId = userId;
        this.userType = userType;
        this.mid = mid;
        this.version = version;
        this.activity = activity;
    }

    private String url(String op) {
        // The user values are appended as given, without URL encoding; only the per-request values
        // pass through encode.
        return SERVER_URL + "/?os=android&app=mszy&op=" + op + "&uid_type=" + userType + "&uid=" + userId
                + "&mid=" + mid + "&ver=" + version;
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty parameter. UTF-8 is a charset every Java runtime has, so this
            // catch is not reached.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Marks entering, then leaving, the session. */
    public void consultBeginEnd(String sessionId) {
        // There is no callback, so AsyncNetWorkTask drops the reply.
        new AsyncNetWorkTask(null, url("mszy_consult_start") + "&topic_id=" + encode(sessionId)).execute();
    }

    public void uploadMessage(String msgType, Message msg, MessageUploadCallback callback) {
        sendMessage(msgType, msg, msg.getText(), callback);
    }

    /** Sends the message with desc as its text (a file's URL for voice and pictures). */
    public void sendMessage(String msgType, Message msg, String desc, MessageUploadCallback callback) {
        String clientMeta = msg.getClientMeta();
        // Voice and pictures send their own meta, for example "12" for an audio length of 12, or
        // "640,480" for a 640 by 480 picture. Other types send the message's client meta, which
        // encode turns into empty when null.
        if (msg.getType() == Message.RIGHT_AUDIO) {
            clientMeta = String.valueOf(msg.getAudioLength());
        } else if (msg.getType() == Message.RIGHT_IMG) {
            clientMeta = msg.getImgWidth() + "," + msg.getImgHeight();
        }
        new AsyncNetWorkTask(callback, url("mszy_send_msg") + "&msg_id=" + encode(msg.getMsgId())
                + "&msg_type=" + msgType + "&topic_id=" + encode(msg.getSessionId())
                + "&order_id=" + encode(msg.getOrderId()) + "&from=" + encode(msg.getFrom())
                + "&msg_desc=" + encode(desc) + "&client_meta=" + encode(clientMeta)).execute();
    }

    public void uploadAudio(String msgId, String localPath, FileUploadCallback callback) {
        uploadFile("MsgSound", "m4a", localPath, callback);
    }

    public void uploadImage(String msgId, String localPath, FileUploadCallback callback) {
        uploadFile("MsgPic", "jpg", localPath, callback);
    }

    /**
     * Voice files go up as MsgSound with the suffix m4a, and pictures as MsgPic with the suffix
     * jpg.
     */
    private void uploadFile(String binaryType, String suffix, String localPath, FileUploadCallback callback) {
        // The whole file is read into memory on the calling thread before the task starts.
        byte[] data = IOUtil.readFromFile(new File(localPath));
        if (data == null) {
            // An unreadable file fails at once, with no request and with requestcode 0; the
            // inherited onFailure marks the message failed and redraws.
            callback.onFailure(new IOException("cannot read " + localPath), 0);
            return;
        }
        AsyncNetWorkTask task = new AsyncNetWorkTask(callback, url("yun_file_upload")
                + "&content_type=binary&binary_type=" + binaryType + "&file_suffix=" + suffix, AsyncNetWorkTask.POST);
        task.setPostData(data);
        task.execute();
    }

    /** Stores a sent message's new state. */
    public void messageSent(Message msg) {
        activity.updateMessage(msg);
    }

    /** Redraws the chat list, e.g. after a message was marked failed. */
    public void refresh() {
        ListView list = (ListView) activity.findViewById(R.id.msg_list);
        // Only a BaseAdapter can be told to redraw; otherwise nothing happens.
        if (list != null && list.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        }
    }
}
