/*
 * Sends system broadcasts to the application under Robolectric and checks what its receivers do. A
 * connectivity change writes a line under the log tag "NCR" that carries the current user id. Boot
 * completion starts AfterDeviceBootService, which Robolectric only records, so the test builds and
 * runs the service by hand. It then checks that no alarm existed before the service ran, that one
 * is scheduled afterwards, and that notification 6 is posted.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.talvovan.app_288000042592.utils.AfterDeviceBootService;

/** The receivers the system calls: connectivity changes and the device's boot. */
@RunWith(RobolectricTestRunner.class)
public class SystemReceiversTest {
    @Test
    public void connectivityChangeIsLoggedWithTheAccount() {
        Application app = RuntimeEnvironment.getApplication();
        // The user id 5 written here must show up as "user=5" in the logged line.
        app.getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit().putInt("current_user_id", 5).commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so nothing is logged until it is idled.
        idle();
        String logged = ShadowLog.getLogsForTag("NCR").get(0).msg;
        // Only the start and end of the line are fixed, and the part between them is not checked;
        // the line itself is passed as the failure message.
        assertTrue(logged, logged.startsWith("network 0") && logged.endsWith(" | user=5 logged=false online=true"));
    }

    @Test
    public void bootStartsTheServiceThatSetsTheAlarmsAndNotifies() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit().putBoolean("load_with_device_ini_param", true).commit();
        // A mark whose reminder is due one hour from now, for the service to schedule.
        insertMark(1, "Позвонить", 1, NOW_SECONDS + 3600, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AfterDeviceBootService.class.getName(), started.getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Receiving the boot broadcast alone schedules no alarm; only running the service does.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(AfterDeviceBootService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("Приложение запущено", shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(6)).getContentText());
    }
}
