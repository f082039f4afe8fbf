/*
 * Loads the user's pay records once, in onCreate, through AsyncNetWorkTask and shows them in a
 * list. An empty text shows until rows arrive. onSuccess turns the reply's content array into
 * PatientOutComeDetail items in the same list the adapter holds.
 */
package com.evrovan.zhongyibang.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.zhongyibang.adapter.PatientOutComeDetailAdapter;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.PatientOutComeDetail;
import com.evrovan.zhongyibang.utils.JsonUtil;
import com.zenmerix.patient.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user's spending record: each paid consult bill and herb order (op mszy_get_pay_record).
 */
public class PatientOutComeDetailActivity extends AppCompatActivity implements AsyncNetWorkTask.Callback {

    /**
     * The uid is appended in onCreate, from BaseConfigration at the time the screen opens.
     */
    private static final String PAY_RECORD_URL = BaseConfigration.HOST
            + "/tcm/?os=android&app=mszy&op=mszy_get_pay_record&uid_type=0&mid=" + BaseConfigration.MID
            + "&ver=" + BaseConfigration.VERSION;

    /**
     * Shared with the adapter; changed only in place, then announced with notifyDataSetChanged.
     */
    private final ArrayList<PatientOutComeDetail> details = new ArrayList<PatientOutComeDetail>();
    private PatientOutComeDetailAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ((TextView) findViewById(R.id.topTitle)).setText(R.string.pay_record);
        ((TextView) findViewById(R.id.empty)).setText(R.string.pay_record_empty);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        adapter = new PatientOutComeDetailAdapter(this, details);
        list.setAdapter(adapter);
        // The reply comes back to this activity's onSuccess or onFailure.
        new AsyncNetWorkTask(this, PAY_RECORD_URL + "&uid=" + BaseConfigration.UID).execute();
    }

    @Override
    public void onSuccess(byte[] data, int requestcode) {
        JSONObject json = JsonUtil.parse(data);
        JSONArray content = json == null ? null : json.optJSONArray("content");
        // An unparsable reply, or one without a content array, leaves the list as it was.
        if (content == null) {
            return;
        }
        details.clear();
        for (int i = 0; i < content.length(); i++) {
            JSONObject item = content.optJSONObject(i);
            // Missing fields take the optX defaults: num becomes NaN, time and type 0, title and
            // id empty.
            details.add(new PatientOutComeDetail((float) item.optDouble("num"), item.optLong("time"),
                    item.optInt("type"), item.optString("title"), item.optString("id")));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A failed request changes nothing, and the empty text stays if no rows were loaded.
     */
    @Override
    public void onFailure(Throwable e, int requestcode) {
    }
}
