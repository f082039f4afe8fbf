package com.evrovan.zhongyibang.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrovan.zhongyibang.NetworkingRequests.MedicinePurchaseNetworkingRequest;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;

import org.json.JSONObject;

import java.util.Map;

/**
 * Base of the herb-order screens: form POSTs whose JSON reply comes back with the URL it was sent
 * to, and view clicks routed to OnViewClick.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Routes the view's clicks to OnViewClick. */
    protected void setViewClick(int viewId) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnViewClick(v);
            }
        });
    }

    public void OnViewClick(View v) {
    }

    /** POSTs params as a form to url; the reply goes to onSuccess, a failure to onError. */
    protected void postDataFromServer(final String url, Map<String, String> params) {
        Request<JSONObject> request = new MedicinePurchaseNetworkingRequest(Request.Method.POST, url,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(null, url);
                    }
                }, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        onSuccess((JSONObject) response, url);
                    }
                }, params);
        ZhongYiBangApplication.getInstance().mRequestQueue.add(request);
    }

    public void onSuccess(JSONObject json, String url) {
    }

    public void onError(JSONObject json, String url) {
    }

    protected void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
