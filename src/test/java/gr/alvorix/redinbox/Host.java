package gr.alvorix.redinbox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Does the host's part that Android does on a device: installs bun, starts the app and its service. */
final class Host {
    static ServiceController<MailService> service;
    static ActivityController<MainActivity> activity;

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Puts bun where the installer puts native libraries, as libbun.so in nativeLibraryDir. */
    static void install() throws Exception {
        File lib = new File(app().getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        app().getApplicationInfo().nativeLibraryDir = lib.getPath();
        for (String arch : new String[] {"x64-baseline", "aarch64"}) {
            File bun = new File("node_modules/@oven/bun-linux-" + arch + "/bin/bun").getAbsoluteFile();
            if (bun.exists()) Files.createSymbolicLink(new File(lib, "libbun.so").toPath(), bun.toPath());
        }
    }

    /** Starts the app's service as MailService.start asks for it, and waits for the backend. */
    static MailService startService() throws Exception {
        install();
        MailService.start(app());
        return run();
    }

    /** Launches MainActivity, which asks for the service, then starts that service. */
    static MainActivity launch() throws Exception {
        install();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        run();
        return activity.get();
    }

    private static MailService run() throws Exception {
        service = Robolectric.buildService(MailService.class, shadowOf(app()).getNextStartedService())
            .create().startCommand(0, 1);
        await(() -> service.get().isReady());
        return service.get();
    }

    static void stop() {
        if (activity != null) activity.pause().stop().destroy();
        if (service != null && MailService.instance != null) service.destroy();
        activity = null; service = null;
    }

    static void await(Callable<Boolean> ok) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !ok.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(Notification n) { return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT); }

    static Notification notification(int id) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String log() throws Exception {
        File f = new File(app().getFilesDir(), "backend.log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Posts a command to the backend, which hands it on to the service as a @@RIB line. */
    static void command(String json) throws Exception {
        MailService s = service.get();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.port + "/command").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("X-RIB-Token", s.token);
        try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
        if (c.getResponseCode() != 200) fail("command refused");
    }

    /** Puts a message into the backend's mailbox. */
    static void mail(String id, String from, String subject) throws Exception {
        File inbox = new File(app().getFilesDir(), "data/inbox");
        inbox.mkdirs();
        Files.writeString(new File(inbox, id + ".eml").toPath(),
            "From: " + from + "\r\nTo: me@example.gr\r\nSubject: " + subject + "\r\n\r\nHello\r\n");
    }
}
