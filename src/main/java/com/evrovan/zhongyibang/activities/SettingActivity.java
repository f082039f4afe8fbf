/*
 * Lets the user switch push notifications, their ring and their vibration, and, when logged in, go
 * on to the password reset. Each switch is a CheckBox that bind() ties to a preference key kept in
 * its tag, so onCheckedChanged finds the changed setting from the tag alone and calls the matching
 * PushUtil method. Ring and vibration are then committed to ZhongYiBangApplication.Preferences,
 * while the push switch returns before that commit.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.PushUtil;
import com.zenmerix.patient.R;

/**
 * Settings: push notifications, their ring and vibration (each kept for the next time), and for a
 * logged-in user the password reset.
 */
public class SettingActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Preference keys of the ring and vibration switches; a key that was never stored reads as on.
     */
    public static final String RING = "notification_ring";
    public static final String VIBRATE = "notification_vibrate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ((TextView) findViewById(R.id.topTitle)).setText(R.string.setting);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bind(R.id.setting_push, BaseConfigration.AUTO_NOTIFY);
        bind(R.id.setting_ring, RING);
        bind(R.id.setting_vibrate, VIBRATE);
        View reset = findViewById(R.id.setting_reset_password);
        // Visibility follows the login state at creation only and isn't refreshed later.
        reset.setVisibility(BaseConfigration.LOGIN ? View.VISIBLE : View.GONE);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
    }

    /**
     * Sets the box from the stored value before adding the listener, so this initial setChecked
     * doesn't fire onCheckedChanged and call PushUtil; a key never stored reads as true.
     */
    private void bind(int id, String key) {
        CheckBox box = (CheckBox) findViewById(id);
        box.setChecked(ZhongYiBangApplication.Preferences.getBoolean(key, true));
        // The tag is how the single onCheckedChanged tells the three boxes apart.
        box.setTag(key);
        box.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean on) {
        String key = (String) box.getTag();
        if (BaseConfigration.AUTO_NOTIFY.equals(key)) {
            if (on) {
                PushUtil.openPushService(this);
            } else {
                PushUtil.closePushService(this);
            }
            // Returning here skips the commit below for the push switch.
            return;
        }
        if (RING.equals(key)) {
            if (on) {
                PushUtil.openNotificationRing(this);
            } else {
                PushUtil.closeNotificationRing(this);
            }
        } else if (on) {
            PushUtil.openNotificationVibrate(this);
        } else {
            PushUtil.closeNotificationVibrate(this);
        }
        // commit() writes synchronously on the main thread before returning.
        ZhongYiBangApplication.Preferences.edit().putBoolean(key, on).commit();
    }
}
