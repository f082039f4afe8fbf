/*
 * Runs a consult purchase in two steps. pay() posts the bill request built from the constructor's
 * values, and the answer comes back to onSuccess, which keeps the topic, bill and charge, stores
 * this object in INSTANCE and opens the payment activity for a result. The host then reaches this
 * object through INSTANCE to call callback(); a bad reply or a failed request ends in a toast
 * instead.
 */
package com.evrovan.zhongyibang.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.JsonUtil;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Buys a doctor's consult: creates the bill on the server (mszy_create_bill, the body
 * JsonUtil.makePaymentInfo builds), then starts the payment activity with the bill's charge for
 * request code 200. The host hands a paid result on with INSTANCE.callback().
 */
public class Pay implements AsyncNetWorkTask.Callback {

    /**
     * Request code passed to startActivityForResult, by which the host tells this payment's result
     * apart.
     */
    public static final int REQUEST_CODE = 200;
    /**
     * Extra key under which the charge text goes to the payment activity.
     */
    public static final String CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

    /** The purchase whose payment activity is open. */
    public static Pay INSTANCE;

    private final Activity activity;
    private final String doctorId;
    private final String patientId;
    private final String pageUrl;
    private final int type;
    private final int payChannel;
    private final PayCallback callback;

    /**
     * Set only in onSuccess; callback() before that passes nulls.
     */
    private String topicId;
    private String billId;
    private String charge;

    public Pay(Activity activity, String doctorId, String patientId, String pageUrl, int type, int payChannel,
               PayCallback callback) {
        this.activity = activity;
        this.doctorId = doctorId;
        this.patientId = patientId;
        this.pageUrl = pageUrl;
        this.type = type;
        this.payChannel = payChannel;
        this.callback = callback;
    }

    public void pay() {
        // The uid is read when pay() runs, so a login made after construction counts.
        String url = BaseConfigration.HOST + "/tcm/?os=android&app=mszy&op=mszy_create_bill&uid_type=0&mid="
                + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&uid=" + BaseConfigration.UID;
        AsyncNetWorkTask task = new AsyncNetWorkTask(this, url, AsyncNetWorkTask.POST);
        task.setPostData(JsonUtil.makePaymentInfo(doctorId, patientId, String.valueOf(type),
                String.valueOf(payChannel), pageUrl).getBytes(StandardCharsets.UTF_8));
        task.execute();
    }

    @Override
    public void onSuccess(byte[] data, int requestcode) {
        JSONObject json = JsonUtil.parse(data);
        JSONObject content = json == null ? null : json.optJSONObject("content");
        // A null parse, a missing content object or any code other than "ok" all end in the
        // failure toast; json needs no own null check here, since content is null whenever json
        // is.
        if (content == null || !"ok".equals(json.optString("code"))) {
            onFailure(null, requestcode);
            return;
        }
        topicId = content.optString("topic_id");
        billId = content.optString("bill_id");
        charge = content.optString("charge");
        // Published just before the launch so the host can reach this purchase; a later purchase
        // replaces it.
        INSTANCE = this;
        Intent intent = new Intent();
        // Built from the running package name, so the activity resolves inside this app's own
        // package.
        intent.setComponent(new ComponentName(activity.getPackageName(), activity.getPackageName()
                + ".wxapi.WXPayEntryActivity"));
        intent.putExtra(CHARGE, charge);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onFailure(Throwable e, int requestcode) {
        Toast.makeText(activity, "下单失败，请稍后重试", Toast.LENGTH_SHORT).show();
    }

    /** The payment went through: the consult's topic and bill go to the PayCallback. */
    public void callback() {
        callback.payCallback(topicId, billId);
    }

    public interface PayCallback {
        void payCallback(String topicId, String billId);
    }
}
