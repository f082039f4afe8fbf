/*
 * Shows the invite code stored in the user's preferences, or a "none" text when it is missing or
 * empty, under a title and a back button that closes the screen.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evrovan.zhongyibang.config.BaseConfigration;
import com.zenmerix.patient.R;

/**
 * The user's invite code, as the server's main-user record gave it.
 */
public class PatientInviteCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_code);
        ((TextView) findViewById(R.id.topTitle)).setText(R.string.invite_code);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Read from the preferences file named by the user id.
        String code = getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE)
                .getString(BaseConfigration.INVITE_CODE, "");
        ((TextView) findViewById(R.id.invite_code)).setText("".equals(code) ? getString(R.string.invite_code_none) : code);
    }
}
