/*
 * Checks the app's receivers and push service through the effects they leave in BaseConfigration
 * and DataFactory and in the requests Server records. The symptom-table update is triggered by
 * sending the alarm's PendingIntent, the connectivity receiver by a broadcast, and the push client
 * id by starting PushReceiveService with the intent the app started at launch.
 */
package com.evrovan.zhongyibang.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrovan.zhongyibang.Server;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.push.PushReceiveService;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Test
    public void updateAlarmRefreshesTheSymptomTableFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm that startup scheduled for the update receiver; sending it runs the update as
        // the alarm would.
        PendingIntent update = shadowOf(alarms).getNextScheduledAlarm().operation;
        final File cached = new File(app.getFilesDir(), "symptom.txt");
        // Baseline size of the first male position's super-symptom list, to be compared after the
        // update.
        int before = DataFactory.getSymptomPos("0").get(0).getSuperSymptoms().size();
        try {
            // While a diagnosis runs, the new table waits and the data in use stays as it was.
            BaseConfigration.DIAGONOSISRUNNING = true;
            update.send();
            Server.waitFor(() -> BaseConfigration.ISUPDATED && cached.length() > 32);
            assertEquals(before, DataFactory.getSymptomPos("0").get(0).getSuperSymptoms().size());
        } finally {
            // Cleared in finally, so a failed assertion can't leave the diagnosis flag set.
            BaseConfigration.DIAGONOSISRUNNING = false;
        }
        // A second send with no diagnosis running applies the stored table and clears ISUPDATED,
        // giving version 2 and one more super symptom.
        update.send();
        Server.waitFor(() -> !BaseConfigration.ISUPDATED);
        assertEquals(2, DataFactory.SYMPTOMDATAVERSION);
        assertEquals(before + 1, DataFactory.getSymptomPos("0").get(0).getSuperSymptoms().size());
    }

    @Test
    public void connectivityChangeUpdatesNetworkStatus() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An inactive Wi-Fi network with state DISCONNECTED becomes the active one before the
        // broadcast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so the registered receiver handles the broadcast before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(BaseConfigration.DISCONNECTD, BaseConfigration.NETWORKSTATUS);
    }

    @Test
    public void pushClientIdIsStoredAndSentOnTheNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        // The service start that the app requested at launch; its "clientid" extra is the id
        // expected to be stored and sent.
        Intent bind = shadowOf(app).getNextStartedService();
        String clientId = bind.getStringExtra("clientid");
        // Starts the service with flags 0 and start id 1, which stores the client id in
        // BaseConfigration.
        Robolectric.buildService(PushReceiveService.class, bind).create().startCommand(0, 1);
        assertEquals(clientId, BaseConfigration.CLIENTID);

        app.onCreate();
        // After a new onCreate, the wait ends only when the latest mszy_set_push_token request
        // carries that client id.
        Server.waitFor(() -> {
            JsonArray sent = Server.requests("mszy_set_push_token");
            return sent.size() > 0 && clientId.equals(sent.get(sent.size() - 1).getAsJsonObject()
                    .get("push_token").getAsString());
        });
    }
}
