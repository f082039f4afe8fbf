/*
 * Runs the consult purchase path end to end under Robolectric against the server at Server.host().
 * It covers a doctor page's buy action, the payment activity's answer, choosing an inquiry, the
 * consult sheet, and rating a finished consult. Robolectric launches no activity that another
 * activity starts, so each test builds every screen itself and hands intents and results between
 * them through the shadows. Assertions check both the screens' state and the requests the app
 * sent, read back with Server.last and Server.requests. WXPayEntryActivity.paid is static state
 * shared by every test in this class.
 */
package com.evrovan.zhongyibang.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.evrovan.zhongyibang.Server;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.consultim.model.Message;
import com.evrovan.zhongyibang.javascript.JSInvoker;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.models.ConsultRemark;
import com.evrovan.zhongyibang.widgets.FlowLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenmerix.patient.R;
import com.zenmerix.patient.wxapi.WXPayEntryActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BuyConsultTest {

    @After
    public void unpaid() {
        // paid is static and outlives a single test. Resetting it here lets
        // anUnpaidConsultOpensNothing see false even when it runs after the test that sets it to
        // true.
        WXPayEntryActivity.paid = false;
    }

    /**
     * Builds an explicit intent for screen that carries ConsultMember.from(session) under the
     * "ConsultMember" key. The sheet, evaluation and additional-evaluation screens are all opened
     * this way.
     */
    private static Intent withMember(Class<?> screen, JsonObject session) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("ConsultMember", ConsultMember.from(session));
    }

    /** Opens a doctor's page and buys the consult as the page's "buy" does; returns the page. */
    private static Activity buyFromPage(String doctor) {
        // The page opens the server's doctor sale page for this doctor id. The purchase itself
        // goes through the JavaScript bridge below, not through the page's own script.
        Activity page = Robolectric.buildActivity(WebViewActivity.class, new Intent()
                .putExtra("open_url", Server.host() + "/zhongyibang/doctor/detail/sale?id=" + doctor)).setup().get();
        // The JSON holds what the buy action takes: the doctor's id as uid, a price of "30", a
        // display name and type "0".
        new JSInvoker(page, (WebView) page.findViewById(R.id.webview)).action("buy",
                "{\"uid\":\"" + doctor + "\",\"price\":\"30\",\"name\":\"陈芳\",\"type\":\"0\"}");
        // The buy action shows its purchase dialog. Confirming it and then choosing the wechat
        // option is what starts the payment request that pay() waits for.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm).performClick();
        dialog.findViewById(R.id.wechat).performClick();
        return page;
    }

    /** Runs the payment stand-in on the page's request and hands its answer back. */
    private static void pay(Activity page) {
        // The payment request starts only after background work, presumably bill creation,
        // finishes. The main looper is run until the request appears instead of being read at
        // once.
        Server.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        // Robolectric records startActivityForResult in both the for-result list and the plain
        // started list. Draining the plain copy here means a later getNextStartedActivity on the
        // page sees only what started after payment.
        shadowOf(page).getNextStartedActivity();
        assertTrue(request.getComponent().getClassName().endsWith(".wxapi.WXPayEntryActivity"));
        // The payment activity is built with the page's own request intent, so it sees exactly the
        // extras the page sent.
        Activity provider = Robolectric.buildActivity(WXPayEntryActivity.class, request).setup().get();
        Server.waitFor(provider::isFinishing);
        // Delivers the provider's result code and intent to the page as if the provider had
        // returned to it. This is what triggers the page's success or failure handling.
        shadowOf(page).receiveResult(request, shadowOf(provider).getResultCode(), shadowOf(provider).getResultIntent());
    }

    @Test
    public void aPaidConsultStartsWithTheChosenInquiryAndChatsWithTheDoctor() throws Exception {
        Server.login("13600000001");
        // With paid set to true, the payment activity reports success. anUnpaidConsultOpensNothing
        // leaves the flag false to exercise the failing path.
        WXPayEntryActivity.paid = true;
        Activity page = buyFromPage("d2");
        pay(page);
        Server.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(ChooseInquiryActivity.class.getName(), next.getComponent().getClassName());
        // Repeats the app's last mszy_start_pay call with the same bill id, as another client
        // would, and expects the server to answer code "ok".
        assertEquals("ok", Server.call("op=mszy_start_pay&uid=" + BaseConfigration.UID + "&id="
                + Server.last("mszy_start_pay").get("id").getAsString()).get("code").getAsString());
        // Reparsing the last request copies it. The bill must have been created for the uid that
        // Server.login stored in BaseConfigration.
        JsonObject bill = JsonParser.parseString(Server.last("mszy_create_bill").toString()).getAsJsonObject();
        assertEquals(BaseConfigration.UID, bill.get("uid").getAsString());

        // Connects as doctor d2 to the broker named by the zhongyibang.MQTT_SERVER property and
        // records the msg_type of each message on topic "MSZYDOCTORd2". Paho delivers messages on
        // its own thread, so a CopyOnWriteArrayList is used for heard.
        MqttClient doctor = new MqttClient(System.getProperty("zhongyibang.MQTT_SERVER"), "d2", new MemoryPersistence());
        List<String> heard = new CopyOnWriteArrayList<>();
        doctor.connect();
        doctor.subscribe("MSZYDOCTORd2", (topic, message) -> heard.add(JsonParser.parseString(
                new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject().get("msg_type").getAsString()));
        Activity choose = Robolectric.buildActivity(ChooseInquiryActivity.class, next).setup().get();
        // "new_diagnosis" starts the inquiry form for a result. The duplicate in the plain started
        // list is then drained, as in pay().
        choose.findViewById(R.id.new_diagnosis).performClick();
        Intent form = shadowOf(choose).getNextStartedActivityForResult().intent;
        shadowOf(choose).getNextStartedActivity();
        Activity inquiry = Robolectric.buildActivity(WebViewActivity.class, form).setup().get();
        // The JavaScript action "completeInquiry" with the id "inq7" is expected to finish the
        // form. Its result is handed back to the choose screen, which should then open the chat
        // with that inquiry id.
        new JSInvoker(inquiry, (WebView) inquiry.findViewById(R.id.webview)).action("completeInquiry", "inq7");
        assertTrue(inquiry.isFinishing());
        shadowOf(choose).receiveResult(form, shadowOf(inquiry).getResultCode(), shadowOf(inquiry).getResultIntent());
        Server.waitFor(() -> shadowOf(choose).peekNextStartedActivity() != null);
        Intent chatIntent = shadowOf(choose).getNextStartedActivity();
        assertEquals(PatientConsultIMActivity.class.getName(), chatIntent.getComponent().getClassName());
        assertEquals("inq7", chatIntent.getStringExtra("inquiry_id"));
        // Starting the consult must reuse the bill id that payment used, so both requests refer to
        // one order.
        assertEquals(Server.last("mszy_start_pay").get("id").getAsString(),
                Server.last("mszy_consult_start").get("id").getAsString());
        assertEquals("3", Server.call("op=mszy_polling_meta&uid=" + BaseConfigration.UID).getAsJsonArray("content")
                .get(0).getAsJsonObject().get("order_status").getAsString());

        // The controller is kept so that recreate() can rebuild the chat, as a configuration
        // change would.
        ActivityController<PatientConsultIMActivity> screen = Robolectric.buildActivity(PatientConsultIMActivity.class, chatIntent).setup();
        Server.waitFor(() -> inquiries(screen.get()) == 1);
        screen.recreate();
        Activity chat = screen.get();
        // The test waits for at least one inquiry message and then asserts exactly one. If
        // recreating the chat re-added the inquiry, the count would be two and the assertion would
        // fail instead of timing out.
        Server.waitFor(() -> inquiries(chat) > 0);
        assertEquals(1, inquiries(chat));
        ((EditText) chat.findViewById(R.id.input)).setText("您好");
        chat.findViewById(R.id.txt_send).performClick();
        // The doctor's client must hear both the inquiry and the typed text. The finally block
        // disconnects it even when waitFor times out, so it does not outlive the test.
        try {
            Server.waitFor(() -> heard.contains("MsgInquiry") && heard.contains("MsgText"));
        } finally {
            doctor.disconnect();
        }
    }

    @Test
    public void anUnpaidConsultOpensNothing() {
        Server.login("13600000002");
        // Counting mszy_start_pay requests before buying lets the last line prove that a failed
        // payment sent none.
        int started = Server.requests("mszy_start_pay").size();
        Activity page = buyFromPage("d3");
        pay(page);
        assertEquals("调用微信支付失败", ShadowToast.getTextOfLatestToast());
        // Idling first lets any activity start that the failure might have queued happen before
        // the test checks that none did.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(started, Server.requests("mszy_start_pay").size());
    }

    @Test
    public void aConsultSheetNeedsASymptomAndSixteenCharacters() {
        Server.login("13600000004");
        // started is false, so the consult is paid but not started, and the sheet is where it
        // begins.
        JsonObject session = Server.consult("d4", false);
        Activity sheet = Robolectric.buildActivity(ConsultSheetActivity.class,
                withMember(ConsultSheetActivity.class, session)).setup().get();
        sheet.findViewById(R.id.symptom_select).performClick();
        Intent pick = shadowOf(sheet).getNextStartedActivityForResult().intent;
        shadowOf(sheet).getNextStartedActivity();
        Activity diagnosis = Robolectric.buildActivity(DiagnosisActivity.class, pick).setup().get();
        // The flag is read while DiagnosisActivity is in front, right after its setup.
        assertTrue(BaseConfigration.DIAGONOSISRUNNING);
        ((ListView) diagnosis.findViewById(R.id.symptoms)).performItemClick(null, 0, 0);
        diagnosis.findViewById(R.id.save).performClick();
        shadowOf(sheet).receiveResult(pick, shadowOf(diagnosis).getResultCode(), shadowOf(diagnosis).getResultIntent());
        ((EditText) sheet.findViewById(R.id.symptom_description)).setText("头痛");
        sheet.findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(sheet).getNextStartedActivity());
        ((EditText) sheet.findViewById(R.id.symptom_description)).setText("头痛三天，夜里加重，伴有恶心和口苦");
        sheet.findViewById(R.id.submit).performClick();
        Server.waitFor(() -> shadowOf(sheet).peekNextStartedActivity() != null);
        assertEquals(PatientConsultIMActivity.class.getName(), shadowOf(sheet).getNextStartedActivity()
                .getComponent().getClassName());
        // The consult_start request must carry this session's order_id, so the sheet starts the
        // consult it was opened for.
        assertEquals(session.get("order_id").getAsString(), Server.last("mszy_consult_start").get("id").getAsString());
    }

    @Test
    public void aFinishedConsultIsRatedWithTheLevelsType() {
        Server.login("13600000005");
        JsonObject session = Server.consult("d5", true);
        // Moves the server clock 49 hours ahead (49 × 3600 × 1000 = 176,400,000 ms). After that,
        // the refetched session's consult field reads "2".
        Server.advanceClock(49L * 3600 * 1000);
        session = Server.call("op=mszy_polling_meta&uid=" + BaseConfigration.UID).getAsJsonArray("content")
                .get(0).getAsJsonObject();
        assertEquals("2", session.get("consult").getAsString());
        Activity rate = Robolectric.buildActivity(EvaluationActivity.class,
                withMember(EvaluationActivity.class, session)).setup().get();
        // Submitting with no level chosen must send no mszy_comment_order request at all.
        rate.findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Server.last("mszy_comment_order"));
        rate.findViewById(R.id.level2).performClick();
        ((FlowLayout) rate.findViewById(R.id.evaluation_tags)).getChildAt(1).performClick();
        rate.findViewById(R.id.submit).performClick();
        Server.waitFor(rate::isFinishing);
        // The request's content field holds the comment as a JSON string, so it is parsed a second
        // time.
        JsonObject comment = JsonParser.parseString(Server.last("mszy_comment_order").get("content").getAsString())
                .getAsJsonObject();
        // Choosing level2 must map to ConsultRemark.NORMAL in the comment's type.
        assertEquals(ConsultRemark.NORMAL, comment.get("type").getAsInt());
        assertEquals("回答专业", comment.get("desc_tags").getAsString());
        assertEquals("", comment.get("desc").getAsString());
        assertEquals(1, shadowOf(rate).getResultIntent().getIntExtra("result", 0));
        // started() drains the started-services queue, so it would not see this service if it were
        // called a second time.
        assertTrue(started("com.evrovan.zhongyibang.pollcomm"));

        // The follow-up rating uses the same session. Its request is told apart by type "second",
        // and its content has no desc_tags field.
        Activity more = Robolectric.buildActivity(AdditionalEvaluationActivity.class,
                withMember(AdditionalEvaluationActivity.class, session)).setup().get();
        more.findViewById(R.id.level3).performClick();
        more.findViewById(R.id.submit).performClick();
        Server.waitFor(more::isFinishing);
        assertEquals("second", Server.last("mszy_comment_order").get("type").getAsString());
        assertFalse(JsonParser.parseString(Server.last("mszy_comment_order").get("content").getAsString())
                .getAsJsonObject().has("desc_tags"));
    }

    /**
     * Counts the adapter items whose type is RIGHT_INQUIRY. Every item in the chat list is cast to
     * Message.
     */
    private static int inquiries(Activity chat) {
        ListView list = (ListView) chat.findViewById(R.id.msg_list);
        int found = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            found += ((Message) list.getAdapter().getItem(i)).getType() == Message.RIGHT_INQUIRY ? 1 : 0;
        }
        return found;
    }

    /**
     * Drains every service the application started since the last drain. |= keeps going after a
     * match so the queue is left empty.
     */
    private static boolean started(String action) {
        boolean found = false;
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            found |= action.equals(service.getAction());
        }
        return found;
    }
}
