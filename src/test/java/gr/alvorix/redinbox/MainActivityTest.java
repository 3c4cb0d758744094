package gr.alvorix.redinbox;

import static gr.alvorix.redinbox.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After public void tearDown() { stop(); }

    private static ShadowWebView web() { return shadowOf(activity.get().web); }

    private static Notification mailNotification() {
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications())
            if (MailService.CH_MAIL.equals(n.getChannelId())) return n;
        return null;
    }

    /** Launches the app, leaves it, and waits for the notification of a new mail. */
    private static void mailWhileInBackground() throws Exception {
        launch();
        activity.pause();
        mail("m1", "Anna <anna@example.gr>", "Τιμολόγιο");
        await(() -> mailNotification() != null);
    }

    @Test public void pageLoadsWithPortAndToken() throws Exception {
        launch();
        MailService s = service.get();
        await(() -> web().getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:" + s.port + "/?token=" + s.token, web().getLastLoadedUrl());
    }

    @Test public void newMailNotifiesOnlyWhileInBackground() throws Exception {
        mailWhileInBackground();
        Notification n = mailNotification();
        assertEquals("Anna <anna@example.gr>", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Τιμολόγιο", text(n));
        assertEquals("me@example.gr", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        activity.resume();
        mail("m2", "Bob <bob@example.gr>", "Hi");
        await(() -> "2 αδιάβαστα".equals(text(notification(MailService.ID_SERVICE))));
        assertNull(mailNotification());
    }

    @Test public void notificationOpensTheMessage() throws Exception {
        mailWhileInBackground();
        Intent open = shadowOf(mailNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        activity.newIntent(open);
        assertTrue(web().getLastEvaluatedJavascript().contains("\"type\":\"openMessage\""));
        assertTrue(web().getLastEvaluatedJavascript().contains("\"id\":\"m1\""));
    }

    @Test public void resumeClearsMailAndTellsTheBackend() throws Exception {
        mailWhileInBackground();
        activity.resume();
        assertNull(mailNotification());
        assertNotNull(notification(MailService.ID_SERVICE));
        await(() -> log().contains("POST /native/foreground?v=1"));
    }

    @Test public void otherCommandsReachThePage() throws Exception {
        launch();
        command("{\"type\":\"compose\",\"to\":\"anna@example.gr\"}");
        await(() -> String.valueOf(web().getLastEvaluatedJavascript()).contains("\"type\":\"compose\""));
    }

    @Test public void quitStopsTheService() throws Exception {
        launch();
        command("{\"type\":\"quit\"}");
        await(() -> activity.get().isFinishing());
        assertEquals(MailService.ACTION_STOP, shadowOf(app()).getNextStartedService().getAction());
    }
}
