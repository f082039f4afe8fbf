/*
 * Drives the login, register, profile and forgotten-password screens end to end against Server,
 * which the tests call directly, read SMS codes from and query for the requests it received.
 * Helpers type into fields, click views and poll with Server.waitFor until a code arrives, a toast
 * shows or ZhongYiBangUtil.ReStart starts the launcher. Each test builds its screens with
 * Robolectric and then checks BaseConfigration, the shared preferences and the requests the app
 * sent. Every test uses its own phone number.
 */
package com.evrovan.zhongyibang.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.evrovan.zhongyibang.Server;
import com.evrovan.zhongyibang.activities.PatientEntryActivity;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.MSZYResponseCallBack;
import com.evrovan.zhongyibang.callback.ResponseCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.google.gson.JsonObject;
import com.zenmerix.patient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Only its MD5 goes to the server, both when registering and in the login that the first test
     * checks.
     */
    private static final String PASSWORD = "secret123";

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Registers phone on the stand-in as another client would. */
    private static void register(String phone) {
        // Asks for a code and then sets the password hash using the code Server reports for that
        // number.
        Server.call("op=zyb_get_authcode&uid=" + phone);
        Server.call("op=zyb_mod_sec&uid=" + phone + "&auth_code=" + Server.sms(phone) + "&auth_sec="
                + ZhongYiBangUtil.getMD5(PASSWORD));
    }

    /** Asks for a code from the screen and types the one the stand-in sent. */
    private static void enterCode(Activity activity, String phone) {
        // Keeps the code already sent, for example by register, so the wait below only ends on a
        // newer one.
        String before = Server.sms(phone);
        click(activity, R.id.newcheckcode);
        // The wait also requires the reset_checkcode view to be visible, which shows the screen
        // has started its countdown.
        Server.waitFor(() -> !Server.sms(phone).isEmpty() && !Server.sms(phone).equals(before)
                && activity.findViewById(R.id.reset_checkcode).getVisibility() == View.VISIBLE);
        type(activity, R.id.checkpassWd, Server.sms(phone));
    }

    /** Waits for ZhongYiBangUtil.ReStart: the launcher in a new task. */
    private static void waitForRestart() {
        Application app = RuntimeEnvironment.getApplication();
        Server.waitFor(() -> {
            // peek leaves the intent queued, so later calls still see it; a match needs both
            // PatientEntryActivity and FLAG_ACTIVITY_NEW_TASK.
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && PatientEntryActivity.class.getName().equals(next.getComponent().getClassName())
                    && (next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
        });
    }

    private static void waitForToast(String text) {
        // Compares against the text of the most recent toast only, so an earlier toast with the
        // same text can't end a later wait.
        Server.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logInWithPasswordStoresTheLoginAndRestarts() {
        String phone = "13800000001";
        register(phone);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phonenumber, phone);
        type(login, R.id.loginpassWd, PASSWORD);
        click(login, R.id.passWdLoginBtn);
        waitForRestart();
        assertTrue(BaseConfigration.LOGIN);
        assertEquals(phone, BaseConfigration.UID);
        // The password went out as its MD5 hash in the auth_sec field, not as plain text.
        assertEquals(Server.last("zyb_login_sec").get("auth_sec").getAsString(), ZhongYiBangUtil.getMD5(PASSWORD));
        Application app = RuntimeEnvironment.getApplication();
        // The EUID is kept in the default preferences file (package name plus "_preferences"); the
        // personal id goes to a file named after the phone number.
        assertEquals(BaseConfigration.EUID, app.getSharedPreferences(app.getPackageName() + "_preferences",
                Context.MODE_PRIVATE).getString("euid", ""));
        assertEquals(BaseConfigration.PID, app.getSharedPreferences(phone, Context.MODE_PRIVATE).getString("personalid", ""));
    }

    @Test
    public void logInWithCodeStartsTheCountdownAndLogsIn() {
        String phone = "13800000002";
        register(phone);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Switches the login screen from password mode to code mode before typing.
        click(login, R.id.top_check_passwd);
        type(login, R.id.phonenumber, phone);
        enterCode(login, phone);
        click(login, R.id.passWdLoginBtn);
        waitForRestart();
        assertEquals(phone, BaseConfigration.UID);
    }

    @Test
    public void registerOpensTheProfileWithTheNewIds() {
        // This number is never passed to register, so the screen itself creates the account.
        String phone = "19800000003";
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.phonenumber, phone);
        enterCode(register, phone);
        type(register, R.id.loginpassWd, PASSWORD);
        click(register, R.id.passWdLoginBtn);
        Server.waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(PersonalDataActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(phone, next.getStringExtra(PersonalDataActivity.PHONENUMBER));
        assertTrue(next.getStringExtra(PersonalDataActivity.EUID).startsWith("u"));

        // The number is taken now.
        Activity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(again, R.id.phonenumber, phone);
        enterCode(again, phone);
        type(again, R.id.loginpassWd, PASSWORD);
        click(again, R.id.passWdLoginBtn);
        waitForToast("手机号已注册");
    }

    @Test
    public void completingTheProfileSendsItBeforeTheRestart() {
        String phone = "13800000004";
        register(phone);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalDataActivity.class)
                .putExtra(PersonalDataActivity.PHONENUMBER, phone).putExtra(PersonalDataActivity.PERSONID, "p9")
                .putExtra(PersonalDataActivity.EUID, "u9");
        Activity data = Robolectric.buildActivity(PersonalDataActivity.class, intent).setup().get();
        // Name, gender and birthday are each set through their own dialog or popup; submitting the
        // pickers without a choice gives the values checked below.
        click(data, R.id.nameContainer);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.short_text)).setText("小明");
        dialog.findViewById(R.id.save).performClick();
        click(data, R.id.genderContainer);
        PopupWindow gender = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        gender.getContentView().findViewById(R.id.btnSubmit).performClick();
        click(data, R.id.birthContainer);
        PopupWindow birthday = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        birthday.getContentView().findViewById(R.id.btnSubmit).performClick();
        click(data, R.id.passWdLoginBtn);
        // LOGIN is already true right after the click, before the restart is seen.
        assertTrue(BaseConfigration.LOGIN);
        waitForRestart();
        // The profile arrives as a JSON string inside the request's content field, so it is parsed
        // a second time.
        JsonObject content = com.google.gson.JsonParser.parseString(
                Server.last("zyb_edit_mainuser").get("content").getAsString()).getAsJsonObject();
        assertEquals("小明", content.get("nick_name").getAsString());
        assertEquals("0", content.get("sex").getAsString());
        assertEquals("1985.06.01", content.get("birthday").getAsString());
        assertEquals(phone, Server.last("zyb_edit_mainuser").get("uid").getAsString());
        assertEquals("小明", data.getSharedPreferences(phone, Context.MODE_PRIVATE).getString("nick_name", ""));
    }

    @Test
    public void forgottenPasswordIsResetAndLogsIn() {
        String phone = "13800000005";
        register(phone);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.forgetPasswd);
        // Takes the intent that forgetPasswd started and builds ForgetPassWdActivity from it.
        Intent next = shadowOf(login).getNextStartedActivity();
        Activity forget = Robolectric.buildActivity(ForgetPassWdActivity.class, next).setup().get();
        type(forget, R.id.phonenumber, phone);
        enterCode(forget, phone);
        type(forget, R.id.loginpassWd, "newSecret");
        click(forget, R.id.passWdLoginBtn);
        waitForRestart();
        assertEquals(phone, BaseConfigration.UID);
        // Logging in directly with the new hash returning "ok" proves the reset changed the
        // password on the server.
        assertEquals("ok", Server.call("op=zyb_login_sec&uid=" + phone + "&auth_sec="
                + ZhongYiBangUtil.getMD5("newSecret")).get("code").getAsString());
    }

    @Test
    public void anInvalidSessionLogsOutAndRestarts() {
        // Stores a login first, so the request below is made as user "u99"'s number.
        ZhongYiBangUtil.submitEdit(true, "13800000099", "p99", "u99");
        // The reply must be handled inside MSZYResponseCallBack: onSuccess fails the test, and
        // onFailure accepts the outcome silently.
        new AsyncNetWorkTask(new MSZYResponseCallBack(new ResponseCallBack() {
            @Override
            public void onSuccess(Object data, int requestCode) {
                throw new AssertionError("errno 15 must not reach the screen");
            }

            @Override
            public void onFailure(Throwable e, int requestCode) {
            }
        }), ZhongYiBangUtil.getZhongYiServer() + "&op=zyb_show_mainuser&uid=" + BaseConfigration.UID).execute();
        waitForRestart();
        assertFalse(BaseConfigration.LOGIN);
        // After the logout, UID and EUID fall back to the machine id, as on a start without a
        // login.
        assertEquals(BaseConfigration.MID, BaseConfigration.UID);
        assertEquals(BaseConfigration.MID, BaseConfigration.EUID);
    }

    @Test
    public void loginErrorsShowTheirToasts() {
        String phone = "13800000006";
        register(phone);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phonenumber, phone);
        type(login, R.id.loginpassWd, "wrong");
        click(login, R.id.passWdLoginBtn);
        waitForToast("用户密码错误");

        type(login, R.id.phonenumber, "13800000007");
        type(login, R.id.loginpassWd, PASSWORD);
        click(login, R.id.passWdLoginBtn);
        waitForToast("用户未注册");

        click(login, R.id.top_check_passwd);
        type(login, R.id.phonenumber, phone);
        enterCode(login, phone);
        // Picks "111111" when the real code is "000000" and "000000" otherwise, so the typed code
        // never matches.
        type(login, R.id.checkpassWd, "000000".equals(Server.sms(phone)) ? "111111" : "000000");
        click(login, R.id.passWdLoginBtn);
        waitForToast("验证码错误");

        // Moves Server's clock on by 660,000 ms (11 minutes), after which the test expects a fresh
        // code request to go through.
        Server.advanceClock(11 * 60 * 1000);
        enterCode(login, phone);
        // A second request right after the one in enterCode must be refused with "操作频繁，请稍后重试" (too
        // frequent, try later).
        click(login, R.id.newcheckcode);
        waitForToast("操作频繁，请稍后重试");

        // Another 11 minutes pass, so the code typed at the previous enterCode is expected to have
        // run out ("验证码超时").
        Server.advanceClock(11 * 60 * 1000);
        click(login, R.id.passWdLoginBtn);
        waitForToast("验证码超时");
    }

    @Test
    public void emptyFieldsSendNothing() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Request counts are taken as a baseline, since earlier tests may have sent some.
        int codes = Server.requests("zyb_get_authcode").size();
        int logins = Server.requests("zyb_login_sec").size();
        // Asks for a code while the phone field is still empty, then switches back to password
        // mode.
        click(login, R.id.top_check_passwd);
        click(login, R.id.newcheckcode);
        click(login, R.id.top_passwd);
        type(login, R.id.phonenumber, "13800000008");
        // With a phone number but no password, the login button is not selected.
        assertFalse(login.findViewById(R.id.passWdLoginBtn).isSelected());
        click(login, R.id.passWdLoginBtn);
        // Runs everything queued on the main looper, so any request the clicks posted would have
        // been recorded before the counts are compared.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(codes, Server.requests("zyb_get_authcode").size());
        assertEquals(logins, Server.requests("zyb_login_sec").size());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
