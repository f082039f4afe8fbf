/*
 * Shows the user's stored constitution result and opens the constitution test page in
 * WebViewActivity. onCreate wires the back and test buttons once. onResume rereads the result each
 * time the screen comes back, so a result written to the same preferences while the web page was
 * open shows up on return. The test URL is fixed when the class loads, and only the uid is added
 * per click.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evrovan.zhongyibang.config.BaseConfigration;
import com.zenmerix.patient.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The constitution result stored for the user, and the way to the constitution test page.
 */
public class PhysicalTestInfoActivity extends AppCompatActivity {

    /**
     * Built once at class load from BaseConfigration, so later changes to those fields don't reach
     * it; the uid is left out here and appended per click.
     */
    public static String TESTURL = BaseConfigration.HTML_HOST + "/zhongyibang/constitution?mid="
            + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_physical_test_info);
        ((TextView) findViewById(R.id.topTitle)).setText(R.string.constitution);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.physical_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhysicalTestInfoActivity.this, WebViewActivity.class);
                // The uid is read at click time, so a user who logged in after this screen opened
                // still gets their own page.
                intent.putExtra("open_url", TESTURL + "&uid=" + BaseConfigration.UID);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preferences file is named by the user id, so each user sees only the result saved
        // under their id.
        SharedPreferences preferences = getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
        // An empty or missing name is shown as the untested text rather than as a blank.
        String name = preferences.getString(BaseConfigration.CONSTITUTIONNAME, "");
        // -1 marks a missing time; any non-positive value leaves the date text empty.
        long time = preferences.getLong(BaseConfigration.CONSTITUTIONTIME, -1);
        ((TextView) findViewById(R.id.constitution_name)).setText(
                "".equals(name) ? getString(R.string.constitution_untested) : name);
        ((TextView) findViewById(R.id.constitution_info)).setText(
                preferences.getString(BaseConfigration.CONSTITUTIONINFO, ""));
        ((TextView) findViewById(R.id.constitution_time)).setText(time > 0
                ? new SimpleDateFormat("yyyy.MM.dd").format(new Date(time)) : "");
    }
}
