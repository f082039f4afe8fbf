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

    /** Calls an op as another client would (e.g. the doctor's side); returns the reply. */
    public static JsonObject call(String query) {
        return get("/tcm/?" + query).getAsJsonObject();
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
