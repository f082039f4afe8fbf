package com.zenmerix.patient.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the payment provider's activity (WeChat Pay / Alipay through Ping++), a billing
 * service that cannot be had here. It answers "fail" (unpaid) to every charge. Only test code sets
 * paid; then it tells the charge's notify_url that the charge is paid, as the provider's webhook
 * would, and answers "success".
 */
public class WXPayEntryActivity extends Activity {

    public static final String CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

    /** Set by tests alone. */
    public static boolean paid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!paid) {
            answer("fail", "unpaid");
            return;
        }
        final String charge = getIntent().getStringExtra(CHARGE);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try (InputStream in = new URL(new JSONObject(charge).getString("notify_url")).openStream()) {
                    return in.read() != -1;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean notified) {
                if (notified) {
                    answer("success", "");
                } else {
                    answer("fail", "notify failed");
                }
            }
        }.execute();
    }

    private void answer(String result, String error) {
        Intent data = new Intent();
        data.putExtra("pay_result", result);
        data.putExtra("error_msg", error);
        data.putExtra("extra_msg", "");
        setResult(RESULT_OK, data);
        finish();
    }
}
