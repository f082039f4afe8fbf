package com.evrovan.zhongyibang;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: what the app sent to the server stand-in, and waiting for the app's background
 * work while the main looper runs.
 */
public final class Server {

    public static String host() {
        return System.getProperty("zhongyibang.HOST");
    }

    private static JsonElement get(String path) {
        try (InputStream in = new URL(host() + path).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The requests the app sent for op, oldest first. */
    public static JsonArray requests(String op) {
        return get("/requests?op=" + op).getAsJsonArray();
    }

    /** The last request the app sent for op. */
    public static JsonObject last(String op) {
        JsonArray sent = requests(op);
        return sent.size() == 0 ? null : sent.get(sent.size() - 1).getAsJsonObject();
    }

    /** The verification code the stand-in last sent to phone ("" when none). */
    public static String sms(String phone) {
        return get("/sms?phone=" + phone).getAsJsonObject().get("code").getAsString();
    }

    /** Moves the stand-in's clock ahead. */
    public static void advanceClock(long ms) {
        get("/clock?advance=" + ms);
    }

    /** POSTs body to an op as another client would; returns the reply. */
    public static JsonObject post(String query, String body) {
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new URL(host() + "/tcm/?" + query).openConnection();
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = conn.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers phone on the stand-in and logs the app in as that user. */
    public static void login(String phone) {
        call("op=zyb_get_authcode&uid=" + phone);
        JsonObject user = call("op=zyb_mod_sec&uid=" + phone + "&auth_code=" + sms(phone) + "&auth_sec=x");
        com.evrovan.zhongyibang.utils.ZhongYiBangUtil.submitEdit(true, phone, user.get("person_id").getAsString(),
                user.get("uid").getAsString());
    }

    /**
     * Buys a consult with doctor for the logged-in user as BuyServiceDialog posts it (patient_id = PID),
     * paid as the provider reports it, and started when started is true; returns the session as
     * mszy_polling_meta gives it.
     */
    public static JsonObject consult(String doctor, boolean started) {
        String uid = com.evrovan.zhongyibang.config.BaseConfigration.UID;
        JsonObject bill = post("op=mszy_create_bill&uid=" + uid, "{\"patient_id\":\""
                + com.evrovan.zhongyibang.config.BaseConfigration.PID + "\",\"doctor_id\":\"" + doctor
                + "\",\"type\":\"0\",\"bank_id\":\"1\",\"page_url\":\"\"}").getAsJsonObject("content");
        String billId = bill.get("bill_id").getAsString();
        get("/pay/notify?order_no=" + billId);
        call("op=mszy_start_pay&uid=" + uid + "&id=" + billId);
        if (started) {
            call("op=mszy_consult_start&uid=" + uid + "&id=" + billId);
        }
        return call("op=mszy_polling_meta&uid=" + uid + "&id=" + bill.get("topic_id").getAsString())
                .getAsJsonArray("content").get(0).getAsJsonObject();
    }

    /** Plays the doctor's side through the stand-in's /doctor/ endpoints (path with its query). */
    public static void doctorSide(String path) {
        get(path);
    }

    /** Calls an op as another client would (e.g. the doctor's side); returns the reply. */
    public static JsonObject call(String query) {
        return get("/tcm/?" + query).getAsJsonObject();
    }

    /** Waits for activity to start a screen for result whose class name ends in screen; returns the intent. */
    public static android.content.Intent startedForResult(android.app.Activity activity, String screen) {
        java.util.concurrent.atomic.AtomicReference<android.content.Intent> found = new java.util.concurrent.atomic.AtomicReference<>();
        waitFor(() -> {
            for (org.robolectric.shadows.ShadowActivity.IntentForResult started;
                 (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().endsWith(screen)) {
                    found.set(started.intent);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** The last screen activity started whose class name ends in screen, or null; drains the started list. */
    public static android.content.Intent started(android.app.Activity activity, String screen) {
        android.content.Intent found = null;
        for (android.content.Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().endsWith(screen)) {
                found = started;
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
