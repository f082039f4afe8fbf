/*
 * Main screen that hosts three tab fragments (home, consult, me) and keeps the app's background
 * services running. onCreate checks for updates, registers a receiver for "unread_msg" broadcasts,
 * reads device info, starts an asynchronous user-info fetch and wires the tab buttons. It also
 * shows the unread-message badge from shared preferences and starts the MQTT service and push
 * service. The tab listener creates each fragment lazily, caches it in its button's tag and hides
 * the previous one, with curBtn tracking the selected tab. onDestroy undoes the receiver
 * registration, deactivates push and removes this activity from the application's activity list.
 */
package com.evrovan.zhongyibang.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.fragments.ConsultFragment;
import com.evrovan.zhongyibang.fragments.HomeFragment;
import com.evrovan.zhongyibang.fragments.MeFragment;
import com.evrovan.zhongyibang.models.UserInfo;
import com.evrovan.zhongyibang.utils.PushUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.evrovan.zhongyibang.services.MqttService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateConfig;
import com.zenmerix.patient.R;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * 首页Activity
 */
public class NewMainActivity extends AppCompatActivity {

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, since
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private UnReadMsgReceiver unReadMsgReceiver;
    /**
     * The tab button now selected, whose tag holds the visible fragment; null only until init's
     * performClick runs.
     */
    private View curBtn;
    private View homeBtn, consultBtn, meBtn;
    private LinearLayout layout_msg_sugg;
    private TextView txt_sugg_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);

        UmengUpdateAgent.update(this);
        // Allows the update check over any network, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UpdateConfig.setDebug(true);
        unReadMsgReceiver = new UnReadMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The receiver gets only broadcasts with this action; each one makes it re-read the unread
        // count.
        intentFilter.addAction("unread_msg");
        registerReceiver(unReadMsgReceiver, intentFilter);

        getDeviceInfo(NewMainActivity.this);
        // Returns at once; the user info is stored later from the task's callback.
        getUserInfo();

        homeBtn = findViewById(R.id.btn_home);
        consultBtn = findViewById(R.id.btn_conversation);
        meBtn = findViewById(R.id.btn_me);
        layout_msg_sugg = (LinearLayout) findViewById(R.id.msg_sugg);
        txt_sugg_msg = (TextView) findViewById(R.id.msg_sugg_num);
        // Must run after the findViewById calls above, because it attaches listeners to those
        // buttons and clicks homeBtn.
        init();
        // Sets the badge's first state; later changes arrive through UnReadMsgReceiver.
        showUnreadnum();
        Intent intent = new Intent();
        intent.setAction(MqttService.CONN);
        // Setting the package makes this an explicit intent to this app's own service for the
        // MqttService.CONN action.
        intent.setPackage(getPackageName());
        startService(intent);
        PushUtil.initPushService(getApplicationContext(), BaseConfigration.CHANNEL);
        // Paired with removeActivities in onDestroy so the application's list does not keep this
        // activity.
        ZhongYiBangApplication.getInstance().addActivities(this);
    }

    /**
     * Builds a JSON string holding "mac" and "device_id". device_id falls back in order from the
     * telephony device id to the Wi-Fi MAC address to ANDROID_ID. For example, with no telephony
     * id and an empty MAC, device_id becomes ANDROID_ID. Any exception, such as a
     * SecurityException from getDeviceId without phone-state permission, is printed and null is
     * returned.
     */
    public static String getDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            String mac = wifi.getConnectionInfo().getMacAddress();
            // With org.json, putting a null value removes the key, so "mac" is absent from the
            // result when no MAC is reported.
            json.put("mac", mac);

            if (TextUtils.isEmpty(device_id)) {
                // An empty telephony id, for example on a device without telephony, falls back to
                // the MAC.
                device_id = mac;
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its font settings to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PushUtil.inActive(ZhongYiBangApplication.getInstance());
        ZhongYiBangApplication.getInstance().removeActivities(this);
        // Unregisters the receiver registered in onCreate; see unReadMsgReceiver.
        unregisterReceiver(unReadMsgReceiver);
    }

    private void init() {
        // One listener serves all three tab buttons and tells them apart by identity against
        // homeBtn and consultBtn.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already selected does nothing.
                if (v != curBtn) {
                    FragmentManager mgr = getFragmentManager();
                    FragmentTransaction transaction = mgr.beginTransaction();
                    // The tag caches the fragment. The first click on a tab creates it, logs an
                    // analytics event and adds it; later clicks only show it again.
                    Fragment fragment = (Fragment) v.getTag();
                    if (fragment == null) {
                        if (v == homeBtn) {
                            //统计
                            MobclickAgent.onEvent(NewMainActivity.this, "Home_click");
                            fragment = new HomeFragment();
                        } else if (v == consultBtn) {
                            MobclickAgent.onEvent(NewMainActivity.this, "consult_click");
                            fragment = new ConsultFragment();
                        } else {
                            MobclickAgent.onEvent(NewMainActivity.this, "Mine_click");
                            fragment = new MeFragment();
                        }
                        // Stored before commit so the next click on this tab takes the show branch
                        // instead of adding a second instance.
                        v.setTag(fragment);
                        transaction.add(R.id.fragments_container, fragment);
                    } else {
                        transaction.show(fragment);
                    }

                    // Hides the previous tab's fragment in the same transaction. On the very first
                    // click curBtn is null, so nothing is hidden.
                    if (curBtn != null) {
                        curBtn.setSelected(false);
                        Fragment curFragment = (Fragment) curBtn.getTag();
                        transaction.hide(curFragment);
                    }
                    transaction.commit();
                    v.setSelected(true);
                    curBtn = v;
                }
            }
        };

        homeBtn.setOnClickListener(listener);
        consultBtn.setOnClickListener(listener);
        meBtn.setOnClickListener(listener);

        // Selects the home tab at startup, which creates HomeFragment and sets curBtn.
        homeBtn.performClick();
    }

    /**
     * Fetches the main user. Only a response whose "code" is "ok" updates the stored user info;
     * other responses are just logged. The launcher fetches it here too.
     */
    static void getUserInfo() {

        // Unlike the order requests, the user id travels in the query string and the request is a
        // GET.
        final String url = BaseConfigration.PERSONALCENTER + "/tcm/?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION +
                "&op=" + "zyb_show_mainuser" + "&app=zyb" + "&os=android" + "&uid=" + BaseConfigration.UID;
        AsyncNetWorkTask task = new AsyncNetWorkTask(
                new AsyncNetWorkTask.Callback() {
                    @Override
                    public void onSuccess(byte[] data, int requestCode) {
                        try {
                            // The body is decoded as UTF-8. A body without "code" makes json.get
                            // return null, and the resulting exception lands in the catch below.
                            String jsonString = new String(data, "utf-8");
                            JsonParser parse = new JsonParser();                    //解析josn数据格式
                            JsonElement el = parse.parse(jsonString);
                            JsonObject json = el.getAsJsonObject();
                            String code = json.get("code").getAsString();
                            if (!"ok".equals(code)) {
                                Log.d("DEBUG", "get user info fail, response: " + jsonString);
                            } else {
                                JsonObject contentObj = json.get("content").getAsJsonObject();
                                // Only the "content" object of an ok response is converted and
                                // stored; the existing stored info is left untouched on any
                                // failure.
                                ZhongYiBangUtil.setUserInfo(UserInfo.from(contentObj));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("DEBUG", "get user info fail");
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, int code) {
                        Log.d("DEBUG", "get user info fail");
                    }
                },
                url, AsyncNetWorkTask.GET);
        // Starts the request; only the callbacks above react to its outcome.
        task.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the analytics agent can time each session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Reads the count from a per-user preferences file whose name joins "unreadmsg" and the UID,
     * so UID "42" reads "unreadmsg42". A value of 3 shows the badge with "3"; a value of 0 or
     * below, or a missing key (default 0), hides it.
     */
    private void showUnreadnum() {
        int unreadnum = getSharedPreferences("unreadmsg" + BaseConfigration.UID, Context.MODE_PRIVATE).getInt("unreadnum", 0);
        Log.d("resume", unreadnum + ":patient");
        if (unreadnum > 0) {
            layout_msg_sugg.setVisibility(View.VISIBLE);
            txt_sugg_msg.setText(unreadnum + "");
        } else {
            layout_msg_sugg.setVisibility(View.GONE);
        }
    }

    public interface UnreadmsgCallback {
        void UnreadmsgCallback();
    }

    private class UnReadMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String consultBroadCast = intent.getAction();
            if (consultBroadCast.equals("unread_msg")) {
                showUnreadnum();
            }
        }

    }

}
