/*
 * Registers a repeating, inexact alarm that broadcasts to SymptomDataUpdateReceiver about once a
 * day, with the first broadcast about an hour from now.
 */
package com.evrovan.zhongyibang.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evrovan.zhongyibang.receiver.SymptomDataUpdateReceiver;

/**
 * Schedules the daily broadcast on which SymptomDataUpdateReceiver downloads the symptom table.
 */
public class UpdateAlarm {

    public static void init(Context context) {
        Intent intent = new Intent(context, SymptomDataUpdateReceiver.class);
        // The same component and request code 0 match any earlier PendingIntent, so calling init
        // again replaces the alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; an alarm that falls due while it sleeps is
        // delivered when it next wakes.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
