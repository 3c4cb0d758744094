package gr.alvorix.redinbox;

import static gr.alvorix.redinbox.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    @After public void tearDown() { stop(); }

    private static ShadowAlarmManager alarms() { return shadowOf(app().getSystemService(AlarmManager.class)); }

    private static int count(String s, String part) { return s.split(part, -1).length - 1; }

    @Test public void alarmIsScheduledUntilStop() throws Exception {
        startService();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms().getScheduledAlarms().get(0).interval);
        service.withIntent(new Intent(MailService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test public void everyThirdAlarmChecksTheNetwork() throws Exception {
        startService();
        for (int i = 0; i < 3; i++) alarms().getScheduledAlarms().get(0).operation.send();
        await(() -> count(log(), "POST /native/sync") == 2 && count(log(), "POST /native/network") == 1);
    }

    @Test public void wakeHoldsAPartialWakeLock() throws Exception {
        startService();
        ShadowPowerManager.clearWakeLocks();
        command("{\"type\":\"wake\",\"ms\":60000}");
        await(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void bootStartsTheServiceUnlessTurnedOff() throws Exception {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MailService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        startService();
        command("{\"type\":\"service\",\"background\":true,\"boot\":false}");
        await(() -> !Util.prefs(app()).getBoolean("boot", true));
        stop();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
