/*
 * Checks the patient app's main screens under Robolectric: starting from the launcher intent,
 * switching tabs, and asserting which activity each tap starts by reading the next started intent.
 * Data comes either from Server calls made before a screen is built, or from profile preferences
 * written with ZhongYiBangUtil. Those preferences are read back from files named by the user id or
 * the phone. The consult test also creates MqttService and destroys it in a finally block.
 */
package com.evrovan.zhongyibang.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evrovan.zhongyibang.Server;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.zenmerix.patient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * Consumes one started-activity intent and fails the test if there is none, so each tap under
     * test must be followed by exactly one call.
     */
    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Resolves the launcher intent from the package manager, asserts it targets
     * PatientEntryActivity, then builds that activity from the same intent.
     */
    private static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PatientEntryActivity.class.getName(), target(launch));
        return Robolectric.buildActivity(PatientEntryActivity.class, launch).setup().get();
    }

    @Test
    public void launcherShowsTheHomeTabFilledFromTheServer() {
        Activity entry = launch();
        boolean connected = false;
        // Drains every started service intent; the test only needs one of them to carry the conn
        // action.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            connected |= "com.evrovan.zhongyibang.conn".equals(service.getAction());
        }
        assertTrue(connected);
        // Banner visibility marks the end of the server load; the first doctor's title is then
        // checked against the seeded data.
        Server.waitFor(() -> entry.findViewById(R.id.top_banner_container).getVisibility() == View.VISIBLE);
        TextView firstDoctor = (TextView) entry.findViewById(R.id.doctor_head_title);
        assertEquals("王明", firstDoctor.getText().toString());
        assertEquals(View.VISIBLE, entry.findViewById(R.id.more_title).getVisibility());

        ((View) firstDoctor.getParent()).performClick();
        Intent doctor = next(entry);
        assertEquals(BaseWebViewActivity.class.getName(), target(doctor));
        assertTrue(doctor.getStringExtra("open_url").endsWith("&id=d1"));

        ((View) entry.findViewById(R.id.banner_img).getParent()).performClick();
        assertTrue(next(entry).getStringExtra("open_url").endsWith("/zhongyibang/article/winter"));

        GridView departments = (GridView) entry.findViewById(R.id.administrative_container);
        // Position 2 and id 2 select the third department, whose encoded name must end the search
        // URL.
        departments.performItemClick(null, 2, 2);
        Intent department = next(entry);
        assertEquals(SearchWebViewActivity.class.getName(), target(department));
        assertTrue(department.getStringExtra("open_url").endsWith("&department=%E8%84%BE%E8%83%83%E8%99%9A%E5%BC%B1"));
    }

    @Test
    public void manageAndMeTabsOpenTheirScreensAndShowTheStoredProfile() {
        // The login and profile are stored before launch, so the Me tab can show the nickname.
        ZhongYiBangUtil.submitEdit(true, "13900000001", "p1", "u1");
        ZhongYiBangUtil.editUserInfo("", "小红", "1", "1990.01.01", "35");
        Activity entry = launch();
        entry.findViewById(R.id.tab_manage).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        entry.findViewById(R.id.physical_test).performClick();
        assertEquals(PhysicalTestInfoActivity.class.getName(), target(next(entry)));

        // Setting sysmsg in the user's preferences before opening Me makes the message badge
        // visible; opening messages hides it again.
        entry.getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE).edit().putBoolean("sysmsg", true).commit();
        entry.findViewById(R.id.tab_me).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(entry.findViewById(R.id.tab_me).isSelected());
        // Every fragment except PatientMeFragment must be hidden, and that one must be shown.
        for (android.app.Fragment fragment : entry.getFragmentManager().getFragments()) {
            assertEquals(!(fragment instanceof com.evrovan.zhongyibang.fragments.PatientMeFragment), fragment.isHidden());
        }
        assertEquals("小红", ((TextView) entry.findViewById(R.id.nickname)).getText().toString());
        assertEquals(View.VISIBLE, entry.findViewById(R.id.msg_sugg).getVisibility());
        entry.findViewById(R.id.setting).performClick();
        assertEquals(SettingActivity.class.getName(), target(next(entry)));
        entry.findViewById(R.id.message).performClick();
        assertEquals(SystemMessageActivity.class.getName(), target(next(entry)));
        assertEquals(View.GONE, entry.findViewById(R.id.msg_sugg).getVisibility());
    }

    @Test
    public void newMainActivityStoresTheProfileAndFollowsTheUnreadCount() {
        String phone = "13900000002";
        // Registers the phone through the auth-code flow: request a code, read it with Server.sms,
        // set the secret, then set the nickname from URL-encoded JSON.
        Server.call("op=zyb_get_authcode&uid=" + phone);
        Server.call("op=zyb_mod_sec&uid=" + phone + "&auth_code=" + Server.sms(phone) + "&auth_sec=x");
        Server.call("op=zyb_edit_mainuser&uid=" + phone + "&content=%7B%22nick_name%22%3A%22%E8%80%81%E6%9D%8E%22%7D");
        ZhongYiBangUtil.submitEdit(true, phone, "p", "u");
        Activity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        android.content.SharedPreferences user = main.getSharedPreferences(phone, Context.MODE_PRIVATE);
        // NewMainActivity fetches the profile and writes it into preferences named by the phone,
        // where the nickname and an invite code starting with "ZY" appear.
        Server.waitFor(() -> "老李".equals(user.getString("nick_name", "")));
        assertTrue(user.getString("invite_code", "").startsWith("ZY"));

        Server.waitFor(() -> ((TextView) main.findViewById(R.id.star_name)).getText().length() > 0);
        GridView diseases = (GridView) main.findViewById(R.id.disease);
        diseases.performItemClick(null, 0, 0);
        Intent search = next(main);
        assertEquals(SearchWebViewActivity.class.getName(), target(search));
        assertTrue(search.getStringExtra("open_url").contains("&word=%E8%84%BE%E8%83%83%E8%99%9A%E5%BC%B1"));

        // The unread count is stored in preferences named "unreadmsg" plus the phone; the
        // broadcast and idle let the receiver show a badge reading 3.
        main.getSharedPreferences("unreadmsg" + phone, Context.MODE_PRIVATE).edit().putInt("unreadnum", 3).commit();
        main.sendBroadcast(new Intent("unread_msg"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.msg_sugg).getVisibility());
        assertEquals("3", ((TextView) main.findViewById(R.id.msg_sugg_num)).getText().toString());

        main.findViewById(R.id.btn_me).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.user).performClick();
        assertEquals(PersonalInfoActivity.class.getName(), target(next(main)));
    }

    @Test
    public void bothConsultTabsListTheSessionsAndOpenOne() {
        Server.login("13900000003");
        Server.consult("d3", true);
        // The service is only created, with no start command; destroying it in finally tears it
        // down even when an assertion fails.
        org.robolectric.android.controller.ServiceController<com.evrovan.zhongyibang.services.MqttService> mqtt =
                Robolectric.buildService(com.evrovan.zhongyibang.services.MqttService.class).create();
        try {
            // Waits for exactly one unconsulted member before any consult screen is built.
            Server.waitFor(() -> com.evrovan.zhongyibang.models.ConsultMemberManager.getunConsultMembers().size() == 1);
            Activity entry = launch();
            entry.findViewById(R.id.tab_consult).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            android.widget.ListView sessions = (android.widget.ListView) entry.findViewById(R.id.consult_members);
            // Every listed row is tapped, and at least one of them must start
            // PatientConsultIMActivity, found by name.
            Server.waitFor(() -> sessions.getAdapter().getCount() > 1);
            for (int i = 0; i < sessions.getAdapter().getCount(); i++) {
                sessions.performItemClick(null, i, i);
            }
            assertEquals(PatientConsultIMActivity.class.getName(), Server.started(entry, "PatientConsultIMActivity")
                    .getComponent().getClassName());
            assertTrue(!entry.isFinishing());

            // The same checks are repeated on NewMainActivity's conversation tab.
            Activity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
            main.findViewById(R.id.btn_conversation).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.consult_members);
            Server.waitFor(() -> list.getAdapter().getCount() > 1);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                list.performItemClick(null, i, i);
            }
            assertTrue(Server.started(main, "PatientConsultIMActivity") != null);
        } finally {
            mqtt.destroy();
        }
    }
}
