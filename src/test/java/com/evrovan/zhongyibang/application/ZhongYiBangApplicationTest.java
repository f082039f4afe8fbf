/*
 * Checks what the application's startup leaves behind under Robolectric: the ids and flags in
 * BaseConfigration, the symptom sets that DataFactory serves, the four message tables that
 * DataBaseHelper creates and the alarm that targets SymptomDataUpdateReceiver. The first test
 * reads the state from the start that Robolectric runs on its own. The second writes a login into
 * the shared preferences and then calls onCreate again, so the stored values decide the ids.
 */
package com.evrovan.zhongyibang.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.db.DataBaseHelper;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.models.SymptomPos;
import com.evrovan.zhongyibang.receiver.SymptomDataUpdateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ZhongYiBangApplicationTest {

    @Test
    public void startUpSetsIdsVersionChannelSymptomsAndDatabase() throws Exception {
        ZhongYiBangApplication app = (ZhongYiBangApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, ZhongYiBangApplication.getInstance());
        // MID has to be set to something other than "0000" by the time startup ends.
        assertNotEquals("0000", BaseConfigration.MID);
        assertFalse(BaseConfigration.LOGIN);
        // With no login, the user id and the effective user id are both the machine id.
        assertEquals(BaseConfigration.MID, BaseConfigration.UID);
        assertEquals(BaseConfigration.MID, BaseConfigration.EUID);
        assertEquals("1.0", BaseConfigration.VERSION);
        assertEquals(1, BaseConfigration.VERSIONCODE);
        assertEquals("Sogou", BaseConfigration.CHANNEL);
        assertEquals(1, BaseConfigration.SYMPTOMDATAVERSION);
        assertEquals(BaseConfigration.CONNECTED, BaseConfigration.NETWORKSTATUS);

        // Set 0 is the male one, set 1 the female one, each with its own list of positions.
        ArrayList<SymptomPos> male = DataFactory.getSymptomPos("0");
        ArrayList<SymptomPos> female = DataFactory.getSymptomPos("1");
        assertEquals("头部", male.get(0).getName());
        assertEquals(3, male.get(0).getSuperSymptoms().size());
        assertEquals("生殖", last(female).getName());
        // Compares references, so each set must come back as its own list object.
        assertTrue(male != female);
        assertFalse(DataFactory.QUESTIONS.isEmpty());
        // A truncated cached file gives way to the bundled data.
        java.nio.file.Files.write(new java.io.File(app.getFilesDir(), "symptom.txt").toPath(),
                "{\"version\":5,\"content\":[[{\"id\":1,\"pos\":\"头".getBytes("utf-8"));
        // Runs init again over the cut-off cached JSON; the first position still reading "头部"
        // shows the broken file was not used.
        DataFactory.init();
        assertEquals("头部", DataFactory.getSymptomPos("0").get(0).getName());

        SQLiteDatabase db = DataBaseHelper.getInstance().getReadableDatabase();
        // Each name appears at most once in sqlite_master, so a count of 4 means each of the four
        // tables exists.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name IN (?, ?, ?, ?)",
                new String[]{"table", "msg_meta", "msg", "remark", "sysmsg"});
        assertEquals(4, cursor.getCount());
        cursor.close();
        db.close();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Unwraps the next scheduled alarm's PendingIntent through the shadows and checks that its
        // saved intent is aimed at the update receiver.
        assertEquals(SymptomDataUpdateReceiver.class.getName(), Shadows.shadowOf(Shadows.shadowOf(alarms)
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void loggedInStartKeepsStoredIdsAndFallsBackToUid() {
        ZhongYiBangApplication app = (ZhongYiBangApplication) RuntimeEnvironment.getApplication();
        String mid = BaseConfigration.MID;
        // commit writes at once, so the onCreate below already sees login true and uid "u1"; no
        // pid or euid is stored here.
        ZhongYiBangApplication.Preferences.edit().putBoolean("login", true).putString("uid", "u1").commit();
        app.onCreate();
        assertTrue(BaseConfigration.LOGIN);
        // MID is kept from the earlier start, while UID, PID and EUID all take the stored uid
        // "u1".
        assertEquals(mid, BaseConfigration.MID);
        assertEquals("u1", BaseConfigration.UID);
        assertEquals("u1", BaseConfigration.PID);
        assertEquals("u1", BaseConfigration.EUID);
    }

    /**
     * Fails with IndexOutOfBoundsException on an empty list.
     */
    private static SymptomPos last(ArrayList<SymptomPos> list) {
        return list.get(list.size() - 1);
    }
}
