package gr.alvorix.redinbox;

import static gr.alvorix.redinbox.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class MailServiceTest {
    @After public void tearDown() { stop(); }

    @Test public void startsConnectingThenReady() throws Exception {
        install();
        MailService.start(app());
        service = org.robolectric.Robolectric.buildService(MailService.class, shadowOf(app()).getNextStartedService()).create();
        assertEquals("Σύνδεση…", text(shadowOf(service.get()).getLastForegroundNotification()));
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(MailService.CH_SERVICE));
        assertNotNull(nm.getNotificationChannel(MailService.CH_MAIL));
        await(() -> "Συνδεδεμένο, σε αναμονή για νέα email".equals(text(notification(MailService.ID_SERVICE))));
        assertTrue(new File(app().getFilesDir(), "app/backend/server.js").exists());
    }

    @Test public void badgeShowsUnreadCount() throws Exception {
        startService();
        command("{\"type\":\"badge\",\"count\":3}");
        await(() -> "3 αδιάβαστα".equals(text(notification(MailService.ID_SERVICE))));
    }

    @Test public void killedBackendIsRestarted() throws Exception {
        MailService s = startService();
        ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
        await(() -> log().contains("backend exited, restart in 1000ms"));
        await(s::isReady);
    }

    @Test public void outputGoesToTheLogWhichRotates() throws Exception {
        startService();
        await(() -> log().contains("POST /native/foreground?v=0"));
        File log = new File(app().getFilesDir(), "backend.log");
        try (RandomAccessFile f = new RandomAccessFile(log, "rw")) { f.setLength(300001); }
        command("{\"type\":\"badge\",\"count\":1}");
        await(() -> log().contains("POST /command"));
        assertEquals(300001, new File(app().getFilesDir(), "backend.old.log").length());
        assertTrue(log.length() < 1000);
    }

    @Test public void stopEndsServiceAndBackend() throws Exception {
        mail("m1", "Anna <anna@example.gr>", "Τιμολόγιο");
        MailService s = startService();
        service.withIntent(new Intent(MailService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(s).isForegroundStopped() && shadowOf(s).getNotificationShouldRemoved());
        service.destroy();
        await(() -> ProcessHandle.current().children().count() == 0);
        Thread.sleep(1500);
        assertEquals(0, ProcessHandle.current().children().count());
        assertFalse(s.isReady());
        // The backend saves what it reported only on /native/flush, which onDestroy sends.
        assertEquals("[\"m1\"]", Files.readString(new File(app().getFilesDir(), "data/reported.json").toPath()));
    }

    @Test public void networkBackAsksForReconnect() throws Exception {
        startService();
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onAvailable(ShadowNetwork.newInstance(1));
        assertFalse(log().contains("POST /native/network"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        await(() -> log().contains("POST /native/network"));
    }

    @Test public void backgroundOffStopsWhenTaskRemoved() throws Exception {
        MailService s = startService();
        command("{\"type\":\"service\",\"background\":false,\"boot\":true}");
        await(() -> !Util.prefs(app()).getBoolean("background", true));
        s.onTaskRemoved(null);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
