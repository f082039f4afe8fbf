/*
 * Robolectric tests that drive the settings, invite-code, spending-record, password-reset and
 * older personal-centre screens through their real views, then check what is shown and what
 * reaches shared preferences or Server. Most tests begin with Server.login for a different phone,
 * build the screen with Robolectric.buildActivity(...).setup(), click views, and wait on
 * Server.waitFor before asserting results that arrive later. toPasswordScene and passwordNext hold
 * the walk through the reset screen's phone scene, code dialog and password scene, which the two
 * reset tests share. settle and text are small helpers used throughout.
 */
package com.evrovan.zhongyibang.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.udp.push.PushManager;
import com.evrovan.zhongyibang.Server;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.zenmerix.patient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {

    /**
     * Advances the main looper's clock by two seconds and runs everything that falls due, so
     * runnables posted with a delay of up to two seconds have run before the next assertion.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Reads the current text of a view by id as a String; the cast throws ClassCastException if
     * the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Before any login the reset-password row is hidden and push starts checked. One click each on
     * push and ring turns them off and writes false under PushManager.ENABLED and PushManager.RING
     * in the PushManager.PREFS file. A second screen, built after a login, reads those values
     * back: push and ring show unchecked, vibrate, never touched, shows checked, and the reset row
     * opens this package's LoginActivity.
     */
    @Test
    public void settingsAreSavedAndShownCheckedNextTime() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.setting_reset_password).getVisibility());
        CheckBox push = (CheckBox) settings.findViewById(R.id.setting_push);
        CheckBox ring = (CheckBox) settings.findViewById(R.id.setting_ring);
        assertTrue(push.isChecked());
        push.performClick();
        ring.performClick();
        // Both reads default to true, so they fail unless the clicks actually stored false.
        assertFalse(settings.getSharedPreferences(PushManager.PREFS, Context.MODE_PRIVATE).getBoolean(PushManager.ENABLED, true));
        assertFalse(settings.getSharedPreferences(PushManager.PREFS, Context.MODE_PRIVATE).getBoolean(PushManager.RING, true));

        // Logging in between the two screens shows that the stored switch state outlives a login
        // instead of being reset by it.
        Server.login("13200000001");
        Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.setting_push)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.setting_ring)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.setting_vibrate)).isChecked());
        again.findViewById(R.id.setting_reset_password).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The launcher fetches the profile by itself; the wait ends once an invite code is written to
     * the preferences file named after the logged-in UID. The Me tab is then opened and the
     * invite-code row clicked, and the intent it started is handed to a fresh
     * PatientInviteCodeActivity, whose shown code must equal the invite_code the server returns
     * for the same uid.
     */
    @Test
    public void theLauncherShowsTheInviteCodeTheServerGave() {
        Server.login("13200000002");
        Activity entry = Robolectric.buildActivity(PatientEntryActivity.class).setup().get();
        // BaseConfigration.UID is used as the SharedPreferences file name, so the file read
        // depends on who is logged in; the "" default keeps isEmpty true until a code arrives.
        Server.waitFor(() -> !entry.getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE)
                .getString(BaseConfigration.INVITE_CODE, "").isEmpty());
        entry.findViewById(R.id.tab_me).performClick();
        // Runs the work posted by the tab click, so the Me content exists before invite_code is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        entry.findViewById(R.id.invite_code).performClick();
        // Server.started supplies the intent entry launched for PatientInviteCodeActivity, so the
        // new screen gets the extras the app sent.
        Activity invite = Robolectric.buildActivity(PatientInviteCodeActivity.class,
                Server.started(entry, "PatientInviteCodeActivity")).setup().get();
        // The expected code is asked of the server directly, so nothing is hard-coded.
        assertEquals(Server.call("op=zyb_show_mainuser&uid=" + BaseConfigration.UID).getAsJsonObject("content")
                .get("invite_code").getAsString(), text(invite, R.id.invite_code));
    }

    /**
     * With no consultations, the record screen shows the empty label once its pay-record request
     * for this uid has been seen. After Server.consult("d1", false), a second screen lists exactly
     * one row, whose amount reads 50.
     */
    @Test
    public void theSpendingRecordListsPaidBillsOrSaysThereAreNone() {
        Server.login("13200000003");
        Activity none = Robolectric.buildActivity(PatientOutComeDetailActivity.class).setup().get();
        // Matching the uid in the last mszy_get_pay_record request ties the wait to this user's
        // request; settle then lets the reply be drawn.
        Server.waitFor(() -> Server.last("mszy_get_pay_record") != null
                && BaseConfigration.UID.equals(Server.last("mszy_get_pay_record").get("uid").getAsString()));
        settle();
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());
        assertEquals("暂无消费记录", text(none, R.id.empty));

        Server.consult("d1", false);
        Activity record = Robolectric.buildActivity(PatientOutComeDetailActivity.class).setup().get();
        ListView list = (ListView) record.findViewById(R.id.list);
        // Exactly one row: the single consultation added above.
        Server.waitFor(() -> list.getAdapter().getCount() == 1);
        // Row 0 is built straight from the adapter, with no recycled view, to read its pay_number
        // label.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("50", ((TextView) row.findViewById(R.id.pay_number)).getText().toString());
    }

    /** Opens the scene reset for the logged-in phone and walks to the password scene. */
    private static LoginActivity toPasswordScene(String phone, boolean rightCode) {
        // Logging in first lets the reset screen prefill the phone field, which the next assertion
        // checks.
        Server.login(phone);
        LoginActivity reset = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(phone, ((EditText) reset.findViewById(R.id.phonenumber)).getText().toString());
        // The phone scene's next opens the code dialog, and ShadowDialog.getLatestDialog picks it
        // up.
        reset.findViewById(R.id.next).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.newcheckcode).performClick();
        // Waiting until Server.sms(phone) holds a code means there is one to type.
        Server.waitFor(() -> !Server.sms(phone).isEmpty());
        ((EditText) dialog.findViewById(R.id.checkpassWd)).setText(rightCode ? Server.sms(phone) : "999999x");
        // Confirm does not reject a wrong code at this step: the second reset test reaches the
        // password scene with "999999x" and finds it only in the zyb_mod_sec request.
        dialog.findViewById(R.id.confirm).performClick();
        // Lets the move to the password scene finish before the caller fills the password fields.
        settle();
        return reset;
    }

    /** The password scene's own "next" (the phone scene has one too). */
    private static void passwordNext(LoginActivity reset) {
        ((View) reset.findViewById(R.id.passwd1).getParent()).findViewById(R.id.next).performClick();
    }

    /**
     * Two matching passwords submitted from the password scene lead to PatientEntryActivity. The
     * new password then logs in through zyb_login_sec with its MD5 as auth_sec, and the app is
     * left logged in as this phone.
     */
    @Test
    public void thePasswordIsResetInScenes() {
        LoginActivity reset = toPasswordScene("13200000004", true);
        ((EditText) reset.findViewById(R.id.passwd1)).setText("fresh123");
        ((EditText) reset.findViewById(R.id.passwd2)).setText("fresh123");
        passwordNext(reset);
        Server.waitFor(() -> Server.started(reset, "PatientEntryActivity") != null);
        // Calling the server with the MD5 of the new password shows the reset reached the server,
        // not only local state.
        assertEquals("ok", Server.call("op=zyb_login_sec&uid=13200000004&auth_sec=" + ZhongYiBangUtil.getMD5("fresh123"))
                .get("code").getAsString());
        assertTrue(BaseConfigration.LOGIN);
        assertEquals("13200000004", BaseConfigration.UID);
    }

    /**
     * Mismatched passwords give a toast and keep the scene. Back from the password scene returns
     * to the phone scene, whose title is checked, and a second back finishes the activity. A reset
     * reached with a wrong code sends zyb_mod_sec carrying that code, but no PatientEntryActivity
     * is started.
     */
    @Test
    public void sceneErrorsAndBackWalkBack() {
        LoginActivity reset = toPasswordScene("13200000005", true);
        ((EditText) reset.findViewById(R.id.passwd1)).setText("one");
        ((EditText) reset.findViewById(R.id.passwd2)).setText("two");
        passwordNext(reset);
        assertEquals("密码输入不一致", ShadowToast.getTextOfLatestToast());
        reset.findViewById(R.id.back).performClick();
        settle();
        // Back steps one scene at a time; it does not close the screen at once.
        assertEquals("重新设置账号密码", text(reset, R.id.topTitle));
        reset.findViewById(R.id.back).performClick();
        assertTrue(reset.isFinishing());

        LoginActivity wrong = toPasswordScene("13200000006", false);
        ((EditText) wrong.findViewById(R.id.passwd1)).setText("fresh123");
        ((EditText) wrong.findViewById(R.id.passwd2)).setText("fresh123");
        passwordNext(wrong);
        // Waiting for the request that carries "999999x" tells it apart from any earlier
        // zyb_mod_sec request.
        Server.waitFor(() -> Server.last("zyb_mod_sec") != null
                && "999999x".equals(Server.last("zyb_mod_sec").get("auth_code").getAsString()));
        // Gives the reply to the failed reset time to be handled before checking that no entry
        // screen was started.
        settle();
        assertNull(Server.started(wrong, "PatientEntryActivity"));
    }

    /**
     * While logged out, the login button opens the login package's LoginActivity and stays visible
     * after a stop/restart cycle. Once logged in, the screen shows the stored nickname and still
     * shows the logged-in phone after UID is overwritten. It opens the edit screen, shows the
     * nickname set by editUserInfo after a resume, and logout clears BaseConfigration.LOGIN.
     */
    @Test
    public void theOlderPersonalCentreShowsTheLoginOrTheProfileEachTimeItComesBack() {
        ActivityController<PersonalCenterActivity> loggedOut = Robolectric.buildActivity(PersonalCenterActivity.class).setup();
        loggedOut.get().findViewById(R.id.login).performClick();
        assertEquals(com.evrovan.zhongyibang.login.LoginActivity.class.getName(),
                shadowOf(loggedOut.get()).getNextStartedActivity().getComponent().getClassName());
        // Runs pause, stop, restart, start and resume in the order Android calls them when a
        // screen comes back.
        loggedOut.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, loggedOut.get().findViewById(R.id.login).getVisibility());

        Server.login("13200000007");
        ZhongYiBangUtil.editUserInfo("", "老王", "0", "1960.05.05", "66");
        ActivityController<PersonalCenterActivity> center = Robolectric.buildActivity(PersonalCenterActivity.class).setup();
        assertEquals("老王", text(center.get(), R.id.nickname));
        // The next screen still shows the logged-in number, so the phone shown is not read from
        // BaseConfigration.UID at that point.
        BaseConfigration.UID = "0000";
        assertEquals("13200000007", text(Robolectric.buildActivity(PersonalCenterActivity.class).setup().get(), R.id.phonenumber));
        center.get().findViewById(R.id.edit).performClick();
        assertEquals(PersonalCenterEditActivity.class.getName(),
                shadowOf(center.get()).getNextStartedActivity().getComponent().getClassName());
        ZhongYiBangUtil.editUserInfo("", "老张", "0", "1960.05.05", "66");
        // The new nickname shows only after this resume, so the screen re-reads the profile when
        // it comes back.
        center.pause().stop().restart().start().resume();
        assertEquals("老张", text(center.get(), R.id.nickname));
        center.get().findViewById(R.id.logout).performClick();
        assertFalse(BaseConfigration.LOGIN);
    }
}
