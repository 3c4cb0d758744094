package gr.alvorix.redinbox;

import static gr.alvorix.redinbox.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Android's part is played by Robolectric and Host. Not part of the plain test
 * run; `mvn -q test -Dtest=Start -Dseconds=N` (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        MainActivity a = launch();
        await(() -> shadowOf(a.web).getLastLoadedUrl() != null && !text(notification(MailService.ID_SERVICE)).equals("Σύνδεση…"));
        System.out.println("RedInbox: " + text(notification(MailService.ID_SERVICE)));
        System.out.println("page: " + shadowOf(a.web).getLastLoadedUrl());
        activity.pause().stop(); // the user leaves the app: new mail now gets notifications
        System.out.println("inbox (put .eml files here): " + new File(app().getFilesDir(), "data/inbox"));
        Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications())
                    if (seen.add(n)) System.out.println("[" + n.getChannelId() + "] "
                        + n.extras.getString(Notification.EXTRA_TITLE) + ": " + text(n));
                Thread.sleep(200);
            }
        } finally { stop(); }
    }
}
