/*
 * Robolectric tests for the web-view screens. They cover page loading and titles, back and home,
 * deep links, the error page, JavaScript bridge actions through JSInvoker, favourites, the family
 * switcher on the food page, search suggestions, avatar and picture uploads, sharing, and the
 * screens these pages lead to. Each screen is opened with open, which sets the intent's class. The
 * tests call the ShadowWebView's clients directly and read back what the screen loaded with
 * getLastLoadedUrl. Bridge calls go through a new JSInvoker bound to the screen and its web view.
 */
package com.evrovan.zhongyibang.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.zhongyibang.Server;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.javascript.JSInvoker;
import com.zenmerix.patient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Page URL used across tests; the shadow web view records loads without fetching them, so
     * nothing has to serve it.
     */
    private static final String PAGE = "http://127.0.0.1:1/zhongyibang/page";

    /**
     * setClass changes the given intent in place, so callers may pass a bare Intent, one with only
     * extras, or one carrying an action.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static WebView web(Activity page) {
        return (WebView) page.findViewById(R.id.webview);
    }

    /**
     * Each call makes a new JSInvoker for the screen and its webview; calls on it play the
     * page-script side of the bridge.
     */
    private static JSInvoker bridge(Activity page) {
        return new JSInvoker(page, web(page));
    }

    /**
     * Each call removes the oldest recorded started intent, so calls must follow the order in
     * which the screen started them.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a blank 300x200 bitmap as a JPEG at quality 90, under the given name in the cache
     * directory.
     */
    private static File picture(Activity activity, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * A WebViewActivity loads its open_url and shows the page title. It goes back in history when
     * it can, jumps home to NewMainActivity, hands tel: links to the dialer, and loads the bundled
     * error page when an error is reported. A deep link whose url parameter is on the page host
     * loads that URL, while one naming another host loads nothing. A diagnosis page with no id
     * hides the buy-medicine button.
     */
    @Test
    public void aPageLoadsTitlesGoesBackHomeAndFallsBackToTheErrorPage() {
        WebViewActivity page = open(WebViewActivity.class, new Intent().putExtra("open_url", PAGE));
        WebView web = web(page);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "药膳推荐");
        assertEquals("药膳推荐", ((TextView) page.findViewById(R.id.toptitle)).getText().toString());
        // setCanGoBack(true) turns back into a history step, and getGoBackInvocations counts it
        // exactly once.
        shadowOf(web).setCanGoBack(true);
        page.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        page.findViewById(R.id.backmain).performClick();
        assertEquals(NewMainActivity.class.getName(), next(page).getComponent().getClassName());
        // Returning true means the web view does not load the tel: URL itself; the screen starts
        // an ACTION_DIAL intent instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:4001234567"));
        assertEquals(Intent.ACTION_DIAL, next(page).getAction());
        // An error reported for the page replaces it with the error.html asset.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", PAGE);
        assertEquals("file:///android_asset/html/error.html", shadowOf(web).getLastLoadedUrl());

        WebViewActivity link = open(WebViewActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("sogouzhongyibang://open?url=" + Uri.encode(PAGE + "/linked"))));
        assertEquals(PAGE + "/linked", shadowOf(web(link)).getLastLoadedUrl());
        WebViewActivity outside = open(WebViewActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("sogouzhongyibang://open?url=" + Uri.encode("http://pages.example/linked"))));
        assertNull(shadowOf(web(outside)).getLastLoadedUrl());
        // Unlike the URL in aSimplePageRuns…, which carries id=dg7, this one has no id, and
        // buy_medicine stays hidden.
        String noId = BaseConfigration.HTML_HOST + "/zhongyibang/diagnosis/detail?type=0";
        BaseWebViewActivity diagnosis = open(BaseWebViewActivity.class, new Intent().putExtra("open_url", noId));
        assertEquals(noId, shadowOf(web(diagnosis)).getLastLoadedUrl());
        assertEquals(android.view.View.GONE, diagnosis.findViewById(R.id.buy_medicine).getVisibility());
    }

    /**
     * A history page switches into editing on editbtn by running window.toggleShow() and
     * relabelling the button. A habits page returns the diseases set through the bridge as the
     * habits extra when saved. A new-inquiry page asks before leaving and finishes on the positive
     * button.
     */
    @Test
    public void historyPagesToggleEditingAndFormPagesReturnTheirData() {
        WebViewActivity history = open(WebViewActivity.class, new Intent().putExtra("open_url", PAGE));
        // A page on the favorite path is started first, and the 500 ms idle lets the work posted
        // on page start run before editbtn is clicked.
        shadowOf(web(history)).getWebViewClient().onPageStarted(web(history), PAGE + "/zhongyibang/favorite?x=1", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        history.findViewById(R.id.editbtn).performClick();
        assertEquals("javascript:window.toggleShow()", shadowOf(web(history)).getLastLoadedUrl());
        assertEquals("取消", ((TextView) history.findViewById(R.id.editbtn)).getText().toString());

        WebViewActivity habits = open(WebViewActivity.class, new Intent().putExtra("open_url", PAGE)
                .putExtra("from", WebViewActivity.FROMHABIT));
        // setDisease stores the comma-joined list, which save returns unchanged.
        bridge(habits).action("setDisease", "吸烟,熬夜");
        habits.findViewById(R.id.save).performClick();
        assertEquals("吸烟,熬夜", shadowOf(habits).getResultIntent().getStringExtra("habits"));

        WebViewActivity inquiry = open(WebViewActivity.class, new Intent()
                .putExtra("open_url", ChooseInquiryActivity.NEW_INQUIRY_URL));
        inquiry.findViewById(R.id.back).performClick();
        // Back on the inquiry page opens a confirm dialog instead of leaving.
        AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(leave.isShowing());
        leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(inquiry.isFinishing());
    }

    /**
     * The food page lists the logged-in user's family members. Choosing member_2, the person added
     * with zyb_add_userinfo, reloads the page with that person's id appended and retitles the
     * screen for them.
     */
    @Test
    public void theFoodPageOffersTheFamilyAndReloadsForTheOneChosen() {
        Server.login("13500000001");
        // Adding a family member on the server first gives the page a second member to show.
        String child = Server.call("op=zyb_add_userinfo&uid=" + BaseConfigration.UID + "&nick_name=%E5%B0%8F%E5%AE%9D")
                .get("person_id").getAsString();
        WebViewActivity food = open(WebViewActivity.class, new Intent().putExtra("from", WebViewActivity.FROMFOOD)
                .putExtra("open_url", MainActivity.FOODURL + "&uid=" + BaseConfigration.UID + "&id="));
        // member_2 appears only after the member list has been built, so the wait checks both that
        // it exists and that it is visible.
        Server.waitFor(() -> food.findViewById(R.id.member_2) != null
                && food.findViewById(R.id.member_2).getVisibility() == android.view.View.VISIBLE);
        shadowOf(web(food)).getWebViewClient().onPageStarted(web(food), MainActivity.FOODURL + "&id=", null);
        // Clicking the title area shows the scrollable member strip.
        food.findViewById(R.id.topTitleLayout).performClick();
        assertEquals(android.view.View.VISIBLE, food.findViewById(R.id.scrollmembers).getVisibility());
        food.findViewById(R.id.member_2).performClick();
        assertTrue(shadowOf(web(food)).getLastLoadedUrl().endsWith("&id=" + child));
        assertEquals("为小宝挑选", ((TextView) food.findViewById(R.id.toptitle)).getText().toString());
    }

    /**
     * While logged out, the favourite star sends the user to the login package's LoginActivity.
     * Once logged in, the star adds and then removes a favourite. After a reload, the page's old
     * collect id, which belongs to the deleted favourite, still shows as not favourited.
     */
    @Test
    public void aFavouriteIsAddedAndADeletedOneStaysDeleted() {
        WebViewActivity loggedOut = open(WebViewActivity.class, new Intent().putExtra("open_url", PAGE));
        // collect takes a type, an id and a collect id; with an empty collect id the star reads
        // 收藏, as the later check shows.
        bridge(loggedOut).collect("doctor", "d1", "");
        idle();
        loggedOut.findViewById(R.id.storage).performClick();
        assertEquals(com.evrovan.zhongyibang.login.LoginActivity.class.getName(), next(loggedOut).getComponent().getClassName());

        Server.login("13500000002");
        WebViewActivity page = open(WebViewActivity.class, new Intent().putExtra("open_url", PAGE));
        TextView star = (TextView) page.findViewById(R.id.storage);
        bridge(page).collect("doctor", "d1", "");
        idle();
        assertEquals("收藏", star.getText().toString());
        star.performClick();
        Server.waitFor(() -> "已收藏".equals(star.getText().toString()));
        // zyb_favou_add for the same uid, type and id yields the collect id that is replayed after
        // the deletion.
        String collectId = Server.call("op=zyb_favou_add&uid=" + BaseConfigration.UID + "&type=doctor&id=d1")
                .getAsJsonObject("content").get("id").getAsString();
        star.performClick();
        Server.waitFor(() -> "收藏".equals(star.getText().toString()));
        // The page is reloaded and still carries the old collect id: it is shown as not favourited.
        shadowOf(web(page)).getWebViewClient().onPageStarted(web(page), PAGE, null);
        // Replaying the old collect id after the deletion must not turn the star back to added.
        bridge(page).collect("doctor", "d1", collectId);
        idle();
        assertEquals("收藏", star.getText().toString());
    }

    /**
     * BaseWebViewActivity enables JavaScript and shows titles in its title view. It sends the file
     * chooser through an activity result back to the page's callback, and opens
     * MedicineBuyingActivity with the URL's id parameter, dg7 here, as order_id.
     */
    @Test
    public void aSimplePageRunsScriptsShowsTitlesChoosesFilesAndBuysMedicine() {
        BaseWebViewActivity page = open(BaseWebViewActivity.class, new Intent().putExtra("open_url",
                BaseConfigration.HTML_HOST + "/zhongyibang/diagnosis/detail?type=0&id=dg7"));
        WebView web = web(page);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "调理方案");
        assertEquals("调理方案", ((TextView) page.findViewById(R.id.title)).getText().toString());
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // chosen::set receives the Uri array the screen passes back, so the test can read what the
        // page gets.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::set, null);
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("file:///sdcard/a.jpg");
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen.get()[0]);
        // Drains the chooser intent from the started list, so the next call returns the buy
        // intent.
        next(page);
        page.findViewById(R.id.buy_medicine).performClick();
        Intent buy = next(page);
        assertEquals(MedicineBuyingActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("dg7", buy.getStringExtra("order_id"));
    }

    /**
     * Typing into SearchActivity fills a suggestion list, and clicking the first entry opens
     * SearchWebViewActivity. On that results page, a touch on the query box followed by new text
     * brings its own suggestions, and clicking one loads a URL for the new query.
     */
    @Test
    public void searchSuggestsWhileTypingAndOpensTheResults() {
        SearchActivity search = open(SearchActivity.class, new Intent());
        ((EditText) search.findViewById(R.id.edit_query)).setText("失眠");
        ListView suggestions = (ListView) search.findViewById(R.id.suggestion);
        // Suggestions arrive later, so the wait ends when the adapter first has an entry.
        Server.waitFor(() -> suggestions.getAdapter().getCount() > 0);
        assertEquals(android.view.View.VISIBLE, suggestions.getVisibility());
        // performItemClick with a null view fires the list's item listener for position 0.
        suggestions.performItemClick(null, 0, 0);
        Intent results = next(search);
        assertEquals(SearchWebViewActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(results.getStringExtra("open_url").contains("%E5%A4%B1%E7%9C%A0"));

        SearchWebViewActivity page = open(SearchWebViewActivity.class, results);
        EditText query = (EditText) page.findViewById(R.id.searchquery);
        // A touch-down at (0,0) reaches the box before its text is set, so whatever the screen
        // does on touch runs first.
        query.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        query.setText("王明");
        ListView sugg = (ListView) page.findViewById(R.id.sugg);
        Server.waitFor(() -> sugg.getAdapter().getCount() > 0);
        sugg.performItemClick(null, 0, 0);
        assertTrue(shadowOf(web(page)).getLastLoadedUrl().contains("%E7%8E%8B%E6%98%8E"));
    }

    /**
     * A register page asks for an avatar through callappImgUrl with a dotted callback name. The
     * album picture is cropped and uploaded, and the callback is then run as a window property
     * lookup with the uploaded file's URL. The title's right button logs out.
     */
    @Test
    public void theRegisterPageUploadsACroppedAvatarAndLogsOut() throws Exception {
        Server.login("13500000003");
        RegisterWebViewActivity page = open(RegisterWebViewActivity.class, new Intent().putExtra("open_url", PAGE)
                .putExtra(RegisterWebViewActivity.FROM, RegisterWebViewActivity.FROMLOGIN));
        bridge(page).callappImgUrl("profile.setAvatar");
        idle();
        Intent album = shadowOf(page).getNextStartedActivityForResult().intent;
        next(page);
        shadowOf(page).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(page, "me.jpg"))));
        // Choosing the album picture starts the crop screen for a result right away.
        Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
        next(page);
        ZhongYiBangCropImage cropper = Robolectric.buildActivity(ZhongYiBangCropImage.class, crop).setup().get();
        cropper.findViewById(R.id.save).performClick();
        shadowOf(page).receiveResult(crop, shadowOf(cropper).getResultCode(), null);
        // profile.setAvatar is split on the dot into window["profile"]["setAvatar"], and the URL
        // argument carries escaped slashes.
        Server.waitFor(() -> shadowOf(web(page)).getLastLoadedUrl().startsWith("javascript:window[\"profile\"][\"setAvatar\"]"));
        assertTrue(shadowOf(web(page)).getLastLoadedUrl().contains("\\/files\\/"));
        // A body_length above zero shows that bytes were uploaded, not just a request sent.
        assertTrue(Server.last("zyb_up_headpic").get("body_length").getAsInt() > 0);

        page.findViewById(R.id.title_right).performClick();
        assertEquals(false, BaseConfigration.LOGIN);
    }

    /**
     * An imagepick bridge action starts ImagePickerActivity. A pick from the album through
     * ChoicePicActivity uploads the picture and finishes the picker, and the page's onPicked
     * callback then runs with the uploaded file's URL.
     */
    @Test
    public void aPicturePickedForAPageIsUploadedAndHandedToItsCallback() throws Exception {
        WebViewActivity page = open(WebViewActivity.class, new Intent().putExtra("open_url", PAGE));
        bridge(page).action("imagepick", "onPicked");
        Intent pickerIntent = shadowOf(page).getNextStartedActivityForResult().intent;
        next(page);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pickerIntent).setup().get();
        picker.findViewById(R.id.album_btn).performClick();
        Intent album = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(ChoicePicActivity.class.getName(), album.getComponent().getClassName());
        shadowOf(picker).receiveResult(album, ChoicePicActivity.RESULT_PICKED,
                new Intent().putExtra("pic_path", picture(picker, "pick.jpg").getAbsolutePath()));
        // Waiting for the picker to finish gives it time to upload and set its result.
        Server.waitFor(picker::isFinishing);
        // The picker's own result code and intent are forwarded to the page, as Android does when
        // a screen returns.
        shadowOf(page).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The pattern allows any port and any word-character file name, since both come from
        // Server.
        assertTrue(shadowOf(web(page)).getLastLoadedUrl().matches("javascript:onPicked\\('http://127\\.0\\.0\\.1:\\d+/files/\\w+'\\);void\\(0\\);"));

    }

    /**
     * The share action stores a title, content and image URL. Choosing the third item of the share
     * dialog logs the title, content, page URL and an image URL other than the one given, then
     * toasts success. Sharing again with an empty title and image ends in a different toast.
     */
    @Test
    public void aPageIsSharedWithItsDataAndAnUnreachablePictureFallsBack() throws Exception {
        WebViewActivity page = open(WebViewActivity.class, new Intent().putExtra("open_url", PAGE));
        bridge(page).action("share", "{\"title\":\"冬季养生\",\"content\":\"进补\",\"imgUrl\":\"http://127.0.0.1:1/x.png\"}");
        idle();
        // Between two idles, the sleep gives background work started by the share action time to
        // finish, and idle runs what it posts back.
        Thread.sleep(500);
        idle();
        page.findViewById(R.id.share).performClick();
        // clickOnItem(2) picks the third entry; the first log under the checked tag records the
        // data sent.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("Wechat: 冬季养生 | 进补 | " + PAGE + " | http://images.example/app/a/200574/zyb_80.png",
                ShadowLog.getLogsForTag("ShareSDK").get(0).msg);
        idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        bridge(page).action("share", "{\"title\":\"\",\"content\":\"进补\",\"imgUrl\":\"\"}");
        idle();
        page.findViewById(R.id.share).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        idle();
        // The second share, with an empty title and image, gives this toast and not the success
        // one.
        assertEquals("微信客户端没有安装", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Covers the screens these pages lead to. A gps bridge call with BaseConfigration.GPS empty
     * passes an empty string to its callback. ShiFangActivity loads HOMELINK with the uid and
     * sends a prescription to a form whose save appends it as presc. IdentifyMedicineActivity
     * links food to the current PID and prescriptions to PrescriptionActivity's HOMELINK.
     * PhysicalTestInfoActivity shows the stored constitution and links to TESTURL.
     */
    @Test
    public void theScreensPagesLeadTo() {
        Server.login("13500000004");
        LocateDoctorActivity locate = open(LocateDoctorActivity.class, new Intent().putExtra("open_url",
                LocateDoctorActivity.SEARCHURL + "&query=x"));
        // Clearing GPS gives the callback a known value, the empty string.
        BaseConfigration.GPS = "";
        bridge(locate).action("gps", "onGps");
        idle();
        assertEquals("javascript:onGps('');void(0);", shadowOf(web(locate)).getLastLoadedUrl());

        ShiFangActivity match = open(ShiFangActivity.class, new Intent());
        assertEquals(ShiFangActivity.HOMELINK + "&uid=" + BaseConfigration.UID, shadowOf(web(match)).getLastLoadedUrl());
        bridge(match).editPrescription("黄芪 10g");
        idle();
        Intent formIntent = next(match);
        // The started intent is handed to the form unchanged, so it receives the prescription
        // extra.
        ShiFangFormActivity form = open(ShiFangFormActivity.class, formIntent);
        assertEquals("黄芪 10g", ((EditText) form.findViewById(R.id.prescription)).getText().toString());
        form.findViewById(R.id.save).performClick();
        assertTrue(next(form).getStringExtra("open_url").endsWith("&presc=%E9%BB%84%E8%8A%AA+10g"));

        IdentifyMedicineActivity identify = open(IdentifyMedicineActivity.class, new Intent());
        identify.findViewById(R.id.food).performClick();
        assertTrue(next(identify).getStringExtra("open_url").endsWith("&id=" + BaseConfigration.PID));
        identify.findViewById(R.id.prescription).performClick();
        Intent prescription = next(identify);
        PrescriptionActivity prescriptions = open(PrescriptionActivity.class, prescription);
        assertTrue(shadowOf(web(prescriptions)).getLastLoadedUrl().startsWith(PrescriptionActivity.HOMELINK));

        // Writes constitution data into the preferences file named by UID, which
        // PhysicalTestInfoActivity reads for the name shown below.
        identify.getSharedPreferences(BaseConfigration.UID, 0).edit().putString("constitution_name", "气虚")
                .putString("constitutioninfo", "容易疲乏").commit();
        PhysicalTestInfoActivity physical = open(PhysicalTestInfoActivity.class, new Intent());
        assertEquals("气虚", ((TextView) physical.findViewById(R.id.constitution_name)).getText().toString());
        physical.findViewById(R.id.physical_test).performClick();
        assertTrue(next(physical).getStringExtra("open_url").startsWith(PhysicalTestInfoActivity.TESTURL));
    }
}
