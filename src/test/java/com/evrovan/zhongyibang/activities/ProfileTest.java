/*
 * Robolectric tests for editing the user's profile, first field by field in PersonalInfoActivity
 * reached from the Me tab, then all at once in PersonalCenterEditActivity. Each edit is checked
 * three ways: the text on screen, the value in the preferences file named by BaseConfigration.UID,
 * and the JSON content of the last zyb_edit_mainuser request recorded by Server. Avatar changes
 * start from a picture written to the cache directory. A chooser or album result is fed back with
 * receiveResult, and the crop screen is run by crop. A cancelled crop must leave the
 * zyb_up_headpic request count unchanged.
 */
package com.evrovan.zhongyibang.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrovan.zhongyibang.Server;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenmerix.patient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Runs the tasks already queued on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Parses the content string of the last zyb_edit_mainuser request as a JSON object; has() and
     * size() on it show which fields an edit sent.
     */
    private static JsonObject lastEdit() {
        return JsonParser.parseString(Server.last("zyb_edit_mainuser").get("content").getAsString()).getAsJsonObject();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the popup's confirm button, accepting whatever values its wheels hold at that moment.
     */
    private static void pick(PopupWindow popup) {
        popup.getContentView().findViewById(R.id.btnSubmit).performClick();
    }

    /**
     * The popup the application shadow recorded last; it is read right after the click that shows
     * it.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Writes a blank 400x300 bitmap, compressed as PNG at quality 100, to face.jpg in the cache
     * directory, and returns its file URI.
     */
    private static Uri picture(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Runs the crop screen a screen asked for and hands its answer back. */
    private static void crop(Activity screen, boolean save) {
        // The crop request shows up both as a for-result start and in the plain started list; the
        // next line drains the plain entry so later getNextStartedActivity calls see only newer
        // intents.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity();
        // The crop activity is built from the exact intent the screen sent, so it gets that
        // screen's extras.
        ZhongYiBangCropImage cropper = Robolectric.buildActivity(ZhongYiBangCropImage.class, request).setup().get();
        cropper.findViewById(save ? R.id.save : R.id.cancel).performClick();
        // Only the crop's result code is passed back; the screen receives no data intent.
        shadowOf(screen).receiveResult(request, shadowOf(cropper).getResultCode(), null);
    }

    /**
     * Walks from the Me tab of NewMainActivity into PersonalInfoActivity, then edits nickname,
     * allergy history, gender, birthday, habits and head picture one at a time. Each change shows
     * on screen, lands in the preferences under its key, and is sent as an edit request; the
     * nickname request holds only that field. At the end the Me tab, and a fresh NewMainActivity
     * built after the stored invite code is removed, show the nickname and an age taken from the
     * chosen birthday.
     */
    @Test
    public void eachFieldIsEditedSavedShownAndSentAlone() throws Exception {
        Server.login("13400000001");
        ActivityController<NewMainActivity> me = Robolectric.buildActivity(NewMainActivity.class).setup();
        me.get().findViewById(R.id.btn_me).performClick();
        idle();
        me.get().findViewById(R.id.user).performClick();
        // Pausing and stopping the main screen matches it going behind the info screen, so the
        // later restart plays the return to the Me tab.
        me.pause().stop();
        // The info screen is built from the intent the user row started.
        Activity info = Robolectric.buildActivity(PersonalInfoActivity.class, shadowOf(me.get()).getNextStartedActivity())
                .setup().get();
        SharedPreferences user = info.getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);

        info.findViewById(R.id.nickname_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.short_text)).setText("阿福");
        dialog.findViewById(R.id.save).performClick();
        assertEquals("阿福", text(info, R.id.nickname));
        assertEquals("阿福", user.getString("nick_name", ""));
        // The condition re-reads the last request on every check, and treats a missing nick_name
        // as not yet sent.
        Server.waitFor(() -> "阿福".equals(lastEdit().has("nick_name") ? lastEdit().get("nick_name").getAsString() : ""));
        // A size of 1 shows the nickname edit sent nothing but nick_name.
        assertEquals(1, lastEdit().size());

        // The same dialog, reused for long text, shows only the long input.
        info.findViewById(R.id.allergy_history_container).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.short_text_container).getVisibility());
        ((EditText) dialog.findViewById(R.id.long_text)).setText("青霉素");
        dialog.findViewById(R.id.save).performClick();
        Server.waitFor(() -> lastEdit().has("allergic_history"));
        assertEquals("青霉素", user.getString("allergic_history", ""));

        // The wheel is found by its position in the popup layout: first child of the content's
        // second child.
        info.findViewById(R.id.gender_container).performClick();
        PopupWindow gender = latestPopup();
        ((android.widget.NumberPicker) ((android.view.ViewGroup) ((android.view.ViewGroup) gender.getContentView())
                .getChildAt(1)).getChildAt(0)).setValue(1);
        // Wheel value 1 is shown as 女 and sent as sex "1".
        pick(gender);
        assertEquals("女", text(info, R.id.gender));
        Server.waitFor(() -> lastEdit().has("sex") && "1".equals(lastEdit().get("sex").getAsString()));

        info.findViewById(R.id.birthday_container).performClick();
        PopupWindow birthday = latestPopup();
        ((android.widget.NumberPicker) ((android.view.ViewGroup) ((android.view.ViewGroup) birthday.getContentView())
                .getChildAt(1)).getChildAt(0)).setValue(1990);
        // With the year wheel at 1990 the stored age must be above 30, which the check below
        // relies on.
        pick(birthday);
        Server.waitFor(() -> lastEdit().has("birthday"));
        assertEquals(text(info, R.id.birthday), user.getString("birthday", ""));
        // Kept so the Me tab's age text can be compared with it later.
        String age = user.getString("age", "");
        assertTrue(Integer.parseInt(age) > 30);

        info.findViewById(R.id.habit_container).performClick();
        // The habits row starts a web page for a result, with from set to FROMHABIT; the test
        // answers with a habits extra, as the habits page does in WebPagesTest.
        Intent habits = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).getNextStartedActivity();
        assertEquals(WebViewActivity.FROMHABIT, habits.getIntExtra("from", 0));
        shadowOf(info).receiveResult(habits, Activity.RESULT_OK, new Intent().putExtra("habits", "熬夜"));
        assertEquals("熬夜", text(info, R.id.habit));
        Server.waitFor(() -> lastEdit().has("habits"));

        // The physical-test row starts a plain activity, not one for a result.
        info.findViewById(R.id.physical_test_container).performClick();
        assertEquals(PhysicalTestInfoActivity.class.getName(), shadowOf(info).getNextStartedActivity()
                .getComponent().getClassName());

        info.findViewById(R.id.head_icon_container).performClick();
        Intent chooser = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).getNextStartedActivity();
        // The chooser answers with RESULT_PICKED and the picture as an absolute path in pic_path,
        // not as a URI.
        shadowOf(info).receiveResult(chooser, ChoicePicActivity.RESULT_PICKED,
                new Intent().putExtra("pic_path", new File(picture(info).getPath()).getAbsolutePath()));
        crop(info, true);
        Server.waitFor(() -> lastEdit().has("head_url"));
        // The stored head_url matches the one sent in the edit, so the uploaded picture's address
        // flows into the profile edit.
        assertEquals(lastEdit().get("head_url").getAsString(), user.getString("head_url", ""));

        // Back on the Me tab, then after a restart, where the server's profile replaces the local
        // one: the age follows the birthday.
        me.restart().start().resume();
        // The Me tab's fragment is reached through the tag set on the btn_me view.
        View meTab = ((android.app.Fragment) me.get().findViewById(R.id.btn_me).getTag()).getView();
        assertEquals("阿福", ((TextView) meTab.findViewById(R.id.name)).getText().toString());
        assertEquals(age + "岁", ((TextView) meTab.findViewById(R.id.age)).getText().toString());
        // Removing invite_code makes its return a marker that the restarted screen has fetched and
        // stored the server's profile.
        user.edit().remove("invite_code").commit();
        Activity restarted = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        Server.waitFor(() -> user.contains("invite_code"));
        restarted.findViewById(R.id.btn_me).performClick();
        idle();
        assertEquals(age + "岁", text(restarted, R.id.age));
    }

    /**
     * A picture that is chosen and then cancelled in the crop screen sends no zyb_up_headpic
     * request; the count is taken first, so earlier uploads do not matter.
     */
    @Test
    public void aCancelledCropUploadsNothing() throws Exception {
        Server.login("13400000002");
        Activity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        int uploads = Server.requests("zyb_up_headpic").size();
        info.findViewById(R.id.head_icon_container).performClick();
        Intent chooser = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).getNextStartedActivity();
        shadowOf(info).receiveResult(chooser, ChoicePicActivity.RESULT_PICKED,
                new Intent().putExtra("pic_path", new File(picture(info).getPath()).getAbsolutePath()));
        crop(info, false);
        // The sleep and idle give a stray upload time to be recorded before counting, since
        // nothing marks that an upload did not happen.
        Thread.sleep(300);
        idle();
        assertEquals(uploads, Server.requests("zyb_up_headpic").size());
    }

    /**
     * Drives PersonalCenterEditActivity opened from the Me fragment. A cancelled crop uploads
     * nothing and a saved crop uploads a small JPEG. Submit is refused with no nickname and with
     * an eight-character one. A valid submit sends the edit, finishes with RESULT_OK and stores
     * the nickname. A second form that changes only the nickname, ending in a backslash, sends and
     * keeps the same age as before.
     */
    @Test
    public void theOneFormEditsAndReturns() throws Exception {
        Server.login("13400000003");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalCenterEditActivity.class)
                .putExtra(PersonalCenterEditActivity.FROM, PersonalCenterEditActivity.FROM_FRAGMENT_ME);
        Activity form = Robolectric.buildActivity(PersonalCenterEditActivity.class, intent).setup().get();

        int uploads = Server.requests("zyb_up_headpic").size();
        form.findViewById(R.id.head_icon_item).performClick();
        Intent album = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).getNextStartedActivity();
        // This album result carries a file URI as data, unlike the pic_path extra used by
        // PersonalInfoActivity.
        shadowOf(form).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picture(form)));
        crop(form, false);
        Thread.sleep(300);
        idle();
        assertEquals(uploads, Server.requests("zyb_up_headpic").size());
        form.findViewById(R.id.head_icon_item).performClick();
        album = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picture(form)));
        crop(form, true);
        // uploads + 1 counts exactly one new upload, from the saved crop.
        Server.waitFor(() -> Server.requests("zyb_up_headpic").size() == uploads + 1);
        // The upload is the compressed JPEG of the 200x200 crop, not the picture as written.
        assertTrue(Server.last("zyb_up_headpic").get("body_length").getAsInt() < 4000);

        // While the nickname is still empty, submit is refused with a toast.
        form.findViewById(R.id.submit).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.nick_item).performClick();
        // Two seconds of looper time let the nickname input appear after the row click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, form.findViewById(R.id.nickname_input).getVisibility());
        ((EditText) form.findViewById(R.id.nickname_edit)).setText("一二三四五六七八");
        // The eight-character nickname is accepted by confirm and refused only on submit.
        form.findViewById(R.id.confirm).performClick();
        form.findViewById(R.id.submit).performClick();
        assertEquals("昵称过长，请修改昵称长度", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.nick_item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((EditText) form.findViewById(R.id.nickname_edit)).setText("小明");
        form.findViewById(R.id.confirm).performClick();
        form.findViewById(R.id.gender_item).performClick();
        // pick accepts the wheels as they open, and the default gender is sent as "0".
        pick(latestPopup());
        form.findViewById(R.id.birthday_item).performClick();
        pick(latestPopup());
        form.findViewById(R.id.submit).performClick();
        Server.waitFor(() -> Server.last("zyb_edit_mainuser") != null && lastEdit().has("nick_name")
                && "小明".equals(lastEdit().get("nick_name").getAsString()));
        assertEquals("0", lastEdit().get("sex").getAsString());
        // A successful submit finishes the form with RESULT_OK for its caller.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("小明", form.getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE)
                .getString("nick_name", ""));

        // Only the nickname changes: the stored age stays and is sent again.
        String age = lastEdit().get("age").getAsString();
        // A second form built from the same intent; only its nickname is changed.
        Activity again = Robolectric.buildActivity(PersonalCenterEditActivity.class, intent).setup().get();
        again.findViewById(R.id.nick_item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((EditText) again.findViewById(R.id.nickname_edit)).setText("小红\\");
        again.findViewById(R.id.confirm).performClick();
        again.findViewById(R.id.submit).performClick();
        // The backslash shows the nickname comes through the JSON request content unchanged.
        Server.waitFor(() -> "小红\\".equals(lastEdit().get("nick_name").getAsString()));
        assertEquals(age, lastEdit().get("age").getAsString());
        assertEquals(age, again.getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE).getString("age", ""));
    }
}
