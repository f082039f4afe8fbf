/*
 * Tests the consult chat and the message handling around it: sending text, voice and pictures,
 * marking a failed send, unread counts from a doctor's replies, the follow-up button of a finished
 * consult, system notices, the picture picker, the doctor poll, and how MessageManager sides a
 * message by its sender. The doctor's side is played by calling mszy_send_msg on the server
 * directly with uid_type=1. The MQTT service exists only after connect(), is destroyed after each
 * test, and must be present for unreadAfterTheTabsPoll. Background work is advanced with
 * Server.waitFor, which runs the main looper between checks.
 */
package com.evrovan.zhongyibang.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.zhongyibang.Server;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.consultim.model.Audio;
import com.evrovan.zhongyibang.consultim.model.Message;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.models.DefaultMessage;
import com.evrovan.zhongyibang.models.MessageManager;
import com.evrovan.zhongyibang.poll.DoctorPollHandler;
import com.evrovan.zhongyibang.services.MqttService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenmerix.patient.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConsultTest {

    /**
     * Set only by connect(). It stays null in tests that never connect, which is why stopMqtt
     * checks for null before destroying it.
     */
    private ServiceController<MqttService> mqtt;

    @After
    public void stopMqtt() {
        if (mqtt != null) {
            mqtt.destroy();
        }
    }

    /**
     * Builds and resumes the chat for one session, passed as the "ConsultMember" extra built from
     * the session JSON.
     */
    private static Activity openChat(JsonObject session) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientConsultIMActivity.class)
                .putExtra("ConsultMember", ConsultMember.from(session));
        return Robolectric.buildActivity(PatientConsultIMActivity.class, intent).setup().get();
    }

    private static ListView list(Activity chat) {
        return (ListView) chat.findViewById(R.id.msg_list);
    }

    /**
     * Walks the app's mszy_send_msg requests from newest to oldest and returns the newest with the
     * given msg_type, or null if there is none.
     */
    private static JsonObject lastSent(String type) {
        for (int i = Server.requests("mszy_send_msg").size() - 1; i >= 0; i--) {
            JsonObject sent = Server.requests("mszy_send_msg").get(i).getAsJsonObject();
            if (type.equals(sent.get("msg_type").getAsString())) {
                return sent;
            }
        }
        return null;
    }

    private static void doctorSays(JsonObject session, String text) {
        // The doctor's id comes from the session's user_info. It is used both as uid and as from,
        // with uid_type=1. A random msg_id keeps each reply distinct, and the text is URL-encoded
        // as UTF-8 because it is not ASCII.
        String doctor = session.getAsJsonObject("user_info").get("id").getAsString();
        Server.call("op=mszy_send_msg&uid_type=1&uid=" + doctor + "&topic_id=" + session.get("topic_id").getAsString()
                + "&order_id=" + session.get("order_id").getAsString() + "&from=" + doctor + "&msg_type=MsgText&msg_id="
                + java.util.UUID.randomUUID() + "&msg_desc=" + java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8)
                + "&client_meta=");
    }

    private void connect() {
        // create() alone starts the service. The wait ends only when the server has seen a
        // polling_notify for the logged-in uid, so the service is polling as this user before the
        // test goes on.
        mqtt = Robolectric.buildService(MqttService.class).create();
        Server.waitFor(() -> Server.last("mszy_polling_notify") != null
                && BaseConfigration.UID.equals(Server.last("mszy_polling_notify").get("uid").getAsString()));
    }

    @Test
    public void textVoiceAndPictureSentFromTheChatReachTheServer() throws Exception {
        Server.login("13700000001");
        JsonObject session = Server.consult("d2", true);
        Activity chat = openChat(session);
        // Opening a started consult makes the app send mszy_consult_start with the topic_id.
        // Waiting for it keeps the send below from racing that request.
        Server.waitFor(() -> Server.last("mszy_consult_start").has("topic_id"));

        ((EditText) chat.findViewById(R.id.input)).setText("我头痛三天了");
        chat.findViewById(R.id.txt_send).performClick();
        Server.waitFor(() -> lastSent("MsgText") != null && "我头痛三天了".equals(lastSent("MsgText").get("msg_desc").getAsString()));
        // A message the patient sends carries BaseConfigration.EUID as its sender.
        assertEquals(BaseConfigration.EUID, lastSent("MsgText").get("from").getAsString());

        View voice = chat.findViewById(R.id.voice_wrapper);
        // A touch down on the voice area starts a recording, and the Audio stored in the view's
        // tag names its target file. The test writes four bytes into that file so the upload after
        // ACTION_UP has content.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Audio audio = (Audio) voice.getTag();
        Files.write(new File(audio.getFileName()).toPath(), new byte[]{1, 2, 3, 4});
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Server.waitFor(() -> lastSent("MsgSound") != null);
        // The sound message's msg_desc holds the uploaded file's location, which contains
        // "/files/".
        assertTrue(lastSent("MsgSound").get("msg_desc").getAsString().contains("/files/"));

        File picture = new File(chat.getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40×30 JPEG is written, so the picture message's client_meta must read "40,30",
            // width then height.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        chat.findViewById(R.id.picture).performClick();
        Intent album = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChoicePicActivity.class.getName(), album.getComponent().getClassName());
        // Delivers the album result directly with ChoicePicActivity.RESULT_PICKED and a pic_path
        // extra, the shape ChoicePicActivity itself answers with.
        shadowOf(chat).receiveResult(album, ChoicePicActivity.RESULT_PICKED,
                new Intent().putExtra("pic_path", picture.getAbsolutePath()));
        Server.waitFor(() -> lastSent("MsgPic") != null);
        assertEquals("40,30", lastSent("MsgPic").get("client_meta").getAsString());
        // Three list items: the text, the voice and the picture.
        assertEquals(3, list(chat).getAdapter().getCount());
    }

    @Test
    public void aFailedSendIsMarked() {
        Server.login("13700000002");
        JsonObject session = Server.consult("d3", true);
        // The topic_id is replaced with one the server does not know, so sending to it fails.
        session.addProperty("topic_id", "t-unknown");
        Activity chat = openChat(session);
        ((EditText) chat.findViewById(R.id.input)).setText("你好");
        chat.findViewById(R.id.txt_send).performClick();
        Server.waitFor(() -> ((Message) list(chat).getAdapter().getItem(0)).isSendFailed());
        // Nothing is attached to a window here, so the list is measured and laid out by hand. Only
        // then does it create the row views that are checked below.
        list(chat).measure(0, 0);
        list(chat).layout(0, 0, 480, 800);
        assertEquals(View.VISIBLE, list(chat).getChildAt(0).findViewById(R.id.msg_status).getVisibility());
    }

    /**
     * Runs the meta poll that resuming the consult tab started, as the MQTT service does, and gives
     * the unread badge of its session row once the poll's answer is handled ("" when none shows).
     */
    private String unreadAfterTheTabsPoll(Activity entry) {
        // The server's current_time is taken before the poll runs. lastmsgtimestamp reaching that
        // value shows the app handled a poll answer produced after this point.
        long asked = Server.call("op=mszy_polling_msg&uid=" + BaseConfigration.UID).get("current_time").getAsLong();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services. Each "pollmeta" start request is fed into the
        // already created MQTT service with startCommand, so the poll really runs.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if ("com.evrovan.zhongyibang.pollmeta".equals(service.getAction())) {
                mqtt.withIntent(service).startCommand(0, 0);
            }
        }
        Context app = RuntimeEnvironment.getApplication();
        Server.waitFor(() -> app.getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE)
                .getLong("lastmsgtimestamp", 0) >= asked);
        // Lays the session list out by hand, then returns the number on the first row whose unread
        // badge is visible.
        ListView rows = (ListView) entry.findViewById(R.id.consult_members);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View badge = rows.getChildAt(i).findViewById(R.id.msg_sugg);
            if (badge != null && badge.getVisibility() == View.VISIBLE) {
                return ((TextView) badge.findViewById(R.id.msg_sugg_num)).getText().toString();
            }
        }
        return "";
    }

    @Test
    public void aDoctorsRepliesStayUnreadUntilTheChatIsOpened() {
        Server.login("13700000003");
        JsonObject session = Server.consult("d1", true);
        connect();
        doctorSays(session, "请描述舌苔");
        doctorSays(session, "舌苔厚吗");
        String topic = session.get("topic_id").getAsString();
        // Two doctor replies must leave two unread messages both for the topic and in the user's
        // "unreadmsg" preferences.
        Server.waitFor(() -> MessageManager.getUnreadMsgNum(topic) == 2);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(2, app.getSharedPreferences("unreadmsg" + BaseConfigration.UID, Context.MODE_PRIVATE).getInt("unreadnum", 0));
        ActivityController<PatientEntryActivity> entry = Robolectric.buildActivity(PatientEntryActivity.class).setup();
        entry.get().findViewById(R.id.tab_consult).performClick();
        // Showing the badge must not clear the count. It still reads 2 afterwards.
        assertEquals("2", unreadAfterTheTabsPoll(entry.get()));
        assertEquals(2, MessageManager.getUnreadMsgNum(topic));

        ActivityController<PatientConsultIMActivity> chat = Robolectric.buildActivity(PatientConsultIMActivity.class,
                new Intent(app, PatientConsultIMActivity.class).putExtra("ConsultMember", ConsultMember.from(session))).setup();
        Server.waitFor(() -> list(chat.get()).getAdapter().getCount() == 2);
        doctorSays(session, "舌苔白腻");
        // With the chat open, a third reply arrives live. It is shown on the doctor's side as
        // LEFT_TEXT with its text.
        Server.waitFor(() -> list(chat.get()).getAdapter().getCount() == 3);
        Message reply = (Message) list(chat.get()).getAdapter().getItem(2);
        assertEquals(Message.LEFT_TEXT, reply.getType());
        assertEquals("舌苔白腻", reply.getText());
        entry.pause();
        // Closing the chat sends another mszy_consult_start request. Counting beforehand lets the
        // wait see that new request.
        int marks = Server.requests("mszy_consult_start").size();
        chat.pause().stop().destroy();
        Server.waitFor(() -> Server.requests("mszy_consult_start").size() > marks);
        entry.resume();
        // After the chat was opened and closed, the resumed tab shows no badge and the topic has
        // no unread messages.
        assertEquals("", unreadAfterTheTabsPoll(entry.get()));
        assertEquals(0, MessageManager.getUnreadMsgNum(topic));
    }

    @Test
    public void aFinishedConsultRemindsAnOfflineDoctorOrOffersTheFollowUp() {
        // Another account used the chat screen earlier in this process.
        Server.login("13700000016");
        // buildActivity without setup constructs the chat activity under the first account but
        // runs none of its lifecycle.
        Robolectric.buildActivity(PatientConsultIMActivity.class);
        Server.login("13700000006");
        String topic = Server.consult("d3", true).get("topic_id").getAsString();
        // The doctor marks the consult as needing a follow-up, and then the clock moves 49 hours
        // ahead.
        Server.doctorSide("/doctor/further?topic_id=" + topic + "&need=1");
        Server.advanceClock(49L * 3600 * 1000);
        String meta = "op=mszy_polling_meta&uid=" + BaseConfigration.UID + "&id=" + topic;
        TextView buy = (TextView) openChat(Server.call(meta).getAsJsonArray("content").get(0).getAsJsonObject())
                .findViewById(R.id.buy_service);
        // With the doctor offline, the button shows "提醒医生上线". Pressing it sends
        // mszy_notify_doctor_online for doctor d3 and the patient's uid.
        assertEquals("提醒医生上线", buy.getText().toString());
        buy.performClick();
        Server.waitFor(() -> Server.last("mszy_notify_doctor_online") != null);
        assertEquals("d3", Server.last("mszy_notify_doctor_online").get("id").getAsString());
        assertEquals("13700000006", Server.last("mszy_notify_doctor_online").get("uid").getAsString());
        JsonObject reminded = Server.call(meta).getAsJsonArray("content").get(0).getAsJsonObject();
        // After one reminder, the session's can_notity_doctor_online field reads "0".
        assertEquals("0", reminded.get("can_notity_doctor_online").getAsString());

        Server.doctorSide("/doctor/online?id=d3&on=1");
        Activity chat = openChat(Server.call(meta).getAsJsonArray("content").get(0).getAsJsonObject());
        buy = (TextView) chat.findViewById(R.id.buy_service);
        // Once the doctor is online, the same button shows "复诊40元/次" and opens the doctor's page
        // in WebViewActivity, whose URL ends in "&id=d3".
        assertEquals("复诊40元/次", buy.getText().toString());
        buy.performClick();
        assertTrue(Server.started(chat, "WebViewActivity").getStringExtra("open_url").endsWith("&id=d3"));
    }

    @Test
    public void aNoticeIsStoredFlaggedAndListed() {
        Server.login("13700000004");
        connect();
        Server.consult("d4", false);
        Context app = RuntimeEnvironment.getApplication();
        // Creating a consult while the MQTT service runs must set the "sysmsg" flag in the user's
        // preferences.
        Server.waitFor(() -> app.getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE).getBoolean("sysmsg", false));
        // The new consult's session was fetched on its own (request code 3) and subscribed.
        Server.waitFor(() -> Server.requests("mszy_polling_meta").size() > 0
                && Server.last("mszy_polling_meta").has("id"));
        Activity notices = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
        ListView list = (ListView) notices.findViewById(R.id.list);
        // Exactly one notice is listed. Clicking it opens the inquiry list page.
        Server.waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Intent page = shadowOf(notices).getNextStartedActivity();
        assertTrue(page.getStringExtra("open_url").endsWith("/zhongyibang/inquiry/list"));
    }

    @Test
    public void choicePicAnswersThePickedFileWithCode200() throws Exception {
        Activity picker = Robolectric.buildActivity(ChoicePicActivity.class).setup().get();
        // Starting the picker must start an ACTION_GET_CONTENT request at once.
        Intent album = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File source = new File(picker.getCacheDir(), "album.jpg");
        Files.write(source.toPath(), new byte[]{9, 8, 7});
        shadowOf(picker).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        assertEquals(ChoicePicActivity.RESULT_PICKED, shadowOf(picker).getResultCode());
        String path = shadowOf(picker).getResultIntent().getStringExtra("pic_path");
        // The answered path names a file of three bytes, the length of the source written above.
        assertEquals(3, new File(path).length());
    }

    @Test
    public void doctorPollHandlerPollsNewMessages() {
        Server.login("13700000005");
        JsonObject session = Server.consult("d5", true);
        doctorSays(session, "复诊提醒");
        DoctorPollHandler poll = new DoctorPollHandler();
        // The poll runs between start() and stop(). It must bring the doctor's reply in as one
        // unread message and query mszy_polling_msg for the logged-in uid.
        poll.start();
        Server.waitFor(() -> MessageManager.getUnreadMsgNum(session.get("topic_id").getAsString()) == 1);
        poll.stop();
        assertEquals(BaseConfigration.UID, Server.last("mszy_polling_msg").get("uid").getAsString());
    }

    @Test
    public void messagesAreSidedByTheirSender() {
        JsonObject msg = JsonParser.parseString("{\"msg_id\":\"m1\",\"msg_type\":\"MsgPic\",\"topic_id\":\"t1\","
                + "\"order_id\":\"b1\",\"from\":\"" + BaseConfigration.EUID + "\",\"msg_desc\":\"u\",\"msg_payload\":{},"
                + "\"msg_time\":\"5\",\"client_meta\":\"640,480\"}").getAsJsonObject();
        // A MsgPic message from EUID is placed on the right, and the image width is taken from
        // client_meta, 640 of "640,480".
        DefaultMessage mine = MessageManager.processMsgObj(msg);
        assertEquals(Message.RIGHT_IMG, mine.getType());
        assertEquals(640, mine.getImgWidth());
        msg.addProperty("from", "d1");
        msg.addProperty("msg_type", "MsgDiagnosis");
        // A MsgDiagnosis from the doctor is placed on the left. The same type sent from EUID gives
        // null.
        assertEquals(Message.LEFT_DIAGNOSIS, MessageManager.processMsgObj(msg).getType());
        msg.addProperty("from", BaseConfigration.EUID);
        assertNull(MessageManager.processMsgObj(msg));
        // An unknown msg_type gives null, and so does a MsgText with an empty topic_id.
        msg.addProperty("msg_type", "MsgUnknown");
        assertNull(MessageManager.processMsgObj(msg));
        msg.addProperty("msg_type", "MsgText");
        msg.addProperty("topic_id", "");
        assertNull(MessageManager.processMsgObj(msg));
        // An audio Message built with these arguments must still give a non-null getText().
        assertFalse(new Message("m", "t", "o", Message.RIGHT_AUDIO, null, "", "f", 0, 1, 0, 0).getText() == null);
    }
}
