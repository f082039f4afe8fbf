/*
 * Lists stored system messages and opens a tapped message's data URL in WebViewActivity. onCreate
 * builds the list around sysMsgs and asks DBAdapter for all messages. Rows appear only once
 * dbCallBack refills that same list and notifies the adapter. Until then, and whenever the result
 * is empty, the empty view is shown.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.zhongyibang.db.DBAdapter;
import com.evrovan.zhongyibang.db.DataBaseHelper;
import com.evrovan.zhongyibang.models.SysMsg;
import com.zenmerix.patient.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The stored system notices, newest first; a tap opens the notice's page.
 */
public class SystemMessageActivity extends AppCompatActivity implements DataBaseHelper.DBCallBack {

    /**
     * The adapter keeps this exact list, so it is changed in place and never reassigned.
     */
    private final ArrayList<SysMsg> sysMsgs = new ArrayList<SysMsg>();
    private ArrayAdapter<SysMsg> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ((TextView) findViewById(R.id.topTitle)).setText(R.string.system_message);
        ((TextView) findViewById(R.id.empty)).setText(R.string.system_message_empty);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // One formatter is shared by every row; times show as year.month.day hour:minute in the
        // default time zone.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        adapter = new ArrayAdapter<SysMsg>(this, R.layout.list_item_2, R.id.item_title, sysMsgs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The super call inflates or reuses list_item_2 and puts toString() into
                // item_title, which the next lines overwrite with the real title.
                View view = super.getView(position, convertView, parent);
                SysMsg sysMsg = getItem(position);
                ((TextView) view.findViewById(R.id.item_title)).setText(sysMsg.getTitle());
                ((TextView) view.findViewById(R.id.item_desc)).setText(sysMsg.getDesc());
                ((TextView) view.findViewById(R.id.item_time)).setText(format.format(new Date(sysMsg.getTimeStamp())));
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SystemMessageActivity.this, WebViewActivity.class);
                // The position indexes sysMsgs directly, which works because the list has no
                // header views.
                intent.putExtra("open_url", sysMsgs.get(position).getData());
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        // Request code 0 is handed back to dbCallBack, which doesn't look at it.
        DBAdapter.getALLSYSMSGS(this, 0);
    }

    @Override
    public void dbCallBack(Object result, int requestCode) {
        // Clearing first replaces the old contents instead of appending duplicates when the query
        // runs again.
        sysMsgs.clear();
        sysMsgs.addAll((ArrayList<SysMsg>) result);
        adapter.notifyDataSetChanged();
    }
}
