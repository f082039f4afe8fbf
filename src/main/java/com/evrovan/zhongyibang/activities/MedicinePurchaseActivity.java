/*
 * Shows the signed-in user's medicine purchase orders as a list. onCreate calls buildUI, which
 * binds the list view to an adapter over mMedicinePurchaseList and gets the shared request queue.
 * It then calls buildData, which queues a POST for the order list. When the response arrives,
 * parseData turns each element of its "content" array into a MedicinePurchaseModel, appends it to
 * that same list and notifies the adapter. buildUI must run first, because buildData and parseData
 * use the queue and adapter it sets.
 */
package com.evrovan.zhongyibang.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrovan.zhongyibang.NetworkingRequests.MedicinePurchaseNetworkingRequest;
import com.evrovan.zhongyibang.adapter.MedicinePurchaseAdapter;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.MedicinePurchaseModel;
import com.zenmerix.patient.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicinePurchaseActivity extends AppCompatActivity{

    private static final String TAG = "MedicinePurChaseAc";
    private ListView mListView = null;
    private RequestQueue mMedicinePurcharseRequestQueue = null;
    /**
     * The same list object is handed to the adapter in buildUI; parseData appends to it and then
     * calls notifyDataSetChanged so the ListView redraws with the new rows.
     */
    private List<MedicinePurchaseModel> mMedicinePurchaseList = new LinkedList<MedicinePurchaseModel>();
    private MedicinePurchaseAdapter mMedicinePurseAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_purchase);

        buildUI();
        // Must follow buildUI: it adds to mMedicinePurcharseRequestQueue, which is still null
        // until buildUI assigns it.
        buildData();
    }

    private void buildUI() {
        // Uses the application-wide Volley queue instead of creating one per activity.
        mMedicinePurcharseRequestQueue = ZhongYiBangApplication.getInstance().mRequestQueue;
        mListView = (ListView) findViewById(R.id.medicine_members);
        mMedicinePurseAdapter = new MedicinePurchaseAdapter(this, mMedicinePurchaseList);
        mListView.setAdapter(mMedicinePurseAdapter);

        LinearLayout backLayout =(LinearLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MedicinePurchaseActivity.this.finish();
            }
        });
    }

    private void buildData() {

        // The op parameter picks the server action; the rest of the query string is fixed config,
        // so the user is identified only by the POST parameters below.
        final String url = BaseConfigration.PERSONALCENTER + "/tcm/?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION +
                "&op=" + "xlyg_get_order_list" + "&app=zyb" + "&os=android";
        Log.d(TAG, "=============" + url);

        final HashMap<String, String> requestMap = new HashMap<>();
        // The user id and a user_type of "0" go in the request map, which
        // MedicinePurchaseNetworkingRequest receives for the POST.
        requestMap.put("uid", BaseConfigration.UID);
        requestMap.put("user_type", "0");

        Request<JSONObject> request = new MedicinePurchaseNetworkingRequest(Request.Method.POST, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so the list stays empty on a network or server error.
                Log.e(TAG, "" + error.getMessage(), error);
            }
        }, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                // The raw response is passed on as an Object; parseData re-reads it through
                // toString().
                parseData(response);
                Log.d(TAG,"response -> " + "====================" + response.toString() + "=======================");
            }
        }, requestMap);

        mMedicinePurcharseRequestQueue.add(request);
    }

    /**
     * Expects an object whose "content" is an array of objects, each with all seven string keys
     * read below. A missing key or a non-array "content" throws JSONException, which the empty
     * catch absorbs.
     */
    private void parseData(Object response) {
        try {
            JSONObject object = new JSONObject(response.toString());
            JSONArray arrayContent = object.getJSONArray("content");
            for (int i = 0; i < arrayContent.length(); i++) {
                MedicinePurchaseModel model = new MedicinePurchaseModel();
                model.setDoctorName(arrayContent.getJSONObject(i).getString("doctor_name"));
                model.setOrderDateTime(arrayContent.getJSONObject(i).getString("order_datetime"));
                model.setOrderPrice(arrayContent.getJSONObject(i).getString("order_price"));
                model.setUid(arrayContent.getJSONObject(i).getString("uid"));
                model.setOrderId(arrayContent.getJSONObject(i).getString("order_id"));
                model.setUserType(arrayContent.getJSONObject(i).getString("user_type"));
                model.setOrderStatus(arrayContent.getJSONObject(i).getString("order_status"));
                // Rows are appended, never cleared; since buildData runs once per onCreate, the
                // list starts empty for each response.
                mMedicinePurchaseList.add(model);
            }
            // Called once after the whole array is read, not once per row.
            mMedicinePurseAdapter.notifyDataSetChanged();
        }catch (Exception e){
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
