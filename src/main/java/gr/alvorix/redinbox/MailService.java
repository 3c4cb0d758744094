package gr.alvorix.redinbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Κρατάει τον backend (bun) ζωντανό, τον επανεκκινεί όταν τερματιστεί
 * και τον γεφυρώνει με το UI.
 */
public class MailService extends Service {
    /**
     * Both callbacks are delivered on the main thread, because handle posts them through the main
     * Handler instead of calling them from the output-reading thread.
     */
    interface Listener { void onBackendReady(int port, String token); void onBackendCommand(String type, JSONObject m); }

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service object is alive.
     */
    static volatile MailService instance;
    /**
     * CopyOnWriteArraySet lets handle iterate over a snapshot while listeners are added or removed
     * from another thread.
     */
    static final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    static final String ACTION_STOP = "gr.alvorix.redinbox.STOP";
    static final String CH_SERVICE = "service", CH_MAIL = "mail";
    static final int ID_SERVICE = 1;

    /**
     * Stays 0 until a "ready" command sets it, and is reset to 0 after every backend exit, so
     * post, onAlarm and the notification text all treat 0 as not connected.
     */
    volatile int port = 0;
    /**
     * Generated once per service object and reused across restarts: it is passed to the backend as
     * RIB_TOKEN, sent back as the X-RIB-Token header and handed to listeners.
     */
    final String token = Util.randomHex(16);
    /**
     * Replaced by each runBackend call, so it always refers to the most recent process.
     */
    private Process proc;
    private ConnectivityManager.NetworkCallback netCb;
    /**
     * Volatile because onDestroy and stopSelfCompletely set it on the main thread while the launch
     * thread reads it between runs.
     */
    private volatile boolean stopping = false;
    /**
     * Counts consecutive quick exits and drives the quadratic backoff in launch; it is reset both
     * by a "ready" command and by a run that lasted over a minute.
     */
    private int restarts = 0;
    private int unread = 0;
    /**
     * Starts at 100 so that mail notification ids and PendingIntent request codes begin at 101 and
     * never collide with ID_SERVICE.
     */
    private int notifSeq = 100;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Counts every alarm, including those that arrive while the port is 0, so the every-third rule
     * in onAlarm follows total alarms rather than alarms actually sent.
     */
    private int alarms = 0;
    private long lastReady = 0;
    private File logFile;

    /**
     * startForegroundService obliges the service to call startForeground soon after it is created,
     * which onCreate does through startForegroundCompat.
     */
    static void start(Context ctx) { ctx.startForegroundService(new Intent(ctx, MailService.class)); }
    boolean isReady() { return port > 0; }

    /**
     * The backend runs on its own thread because runBackend blocks on the process output for the
     * whole lifetime of the process.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        logFile = new File(getFilesDir(), "backend.log");
        createChannels();
        startForegroundCompat();
        registerNetwork();
        AlarmReceiver.schedule(this);
        new Thread(this::launch, "rib-launch").start();
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        if (i != null && ACTION_STOP.equals(i.getAction())) {
            stopSelfCompletely();
            return START_NOT_STICKY;
        }
        return START_STICKY; // START_STICKY: Android επανεκκινεί την υπηρεσία όταν σκοτωθεί
    }

    @Override public void onDestroy() {
        // Set before the process is destroyed, so that the launch loop sees it after runBackend
        // returns and breaks instead of scheduling a restart.
        stopping = true;
        if (netCb != null) { try { ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb); } catch (Exception e) {} }
        // Ζητάει από τον backend flush και περιμένει την απάντηση πριν τον τερματισμό του.
        Thread flush = post("/native/flush", 1500);
        // Blocks onDestroy until the flush request finishes or its 1500 ms connect and read
        // timeouts expire; when the port is 0, post returns null and nothing is awaited.
        if (flush != null) try { flush.join(); } catch (InterruptedException e) {}
        // Killing the process closes its output, which ends readLine in runBackend and lets the
        // launch loop exit.
        if (proc != null) proc.destroy();
        instance = null;
        super.onDestroy();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Η ρύθμιση «στο παρασκήνιο» αποφασίζει αν θα μείνει.
        if (!Util.prefs(this).getBoolean("background", true)) stopSelfCompletely();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Cancels the alarms and removes the ongoing notification before stopSelf, so nothing restarts
     * the work once onDestroy runs.
     */
    void stopSelfCompletely() {
        stopping = true;
        AlarmReceiver.cancel(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /* ---------- ειδοποιήσεις ---------- */

    private void createChannels() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel s = new NotificationChannel(CH_SERVICE, "Σύνδεση στο παρασκήνιο",
            NotificationManager.IMPORTANCE_MIN);
        s.setDescription("Κρατάει το RedInbox συνδεδεμένο για άμεσες ειδοποιήσεις. Μπορείς να την κρύψεις.");
        s.setShowBadge(false);
        nm.createNotificationChannel(s);
        NotificationChannel m = new NotificationChannel(CH_MAIL, "Νέα μηνύματα", NotificationManager.IMPORTANCE_HIGH);
        m.setDescription("Ειδοποίηση για κάθε νέο email");
        m.enableLights(true); m.setLightColor(Color.RED);
        m.setShowBadge(true);
        nm.createNotificationChannel(m);
    }

    private Notification serviceNotification() {
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // For example, with port 47831 and unread 3 the text reads "3 αδιάβαστα"; with unread 0 it
        // shows the waiting text, and with port 0 the connecting text.
        String text = port == 0 ? "Σύνδεση…" :
            (unread > 0 ? unread + " αδιάβαστα" : "Συνδεδεμένο, σε αναμονή για νέα email");
        return new Notification.Builder(this, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat).setColor(0xFFE0312B)
            .setContentTitle("RedInbox").setContentText(text)
            .setContentIntent(open).setOngoing(true).setShowWhen(false)
            .build();
    }

    private void startForegroundCompat() {
        // From API 34 a foreground service must declare a type at startForeground, so the
        // special-use type is passed there and the older two-argument form is used below that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(ID_SERVICE, serviceNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else
            startForeground(ID_SERVICE, serviceNotification());
    }

    private void refreshServiceNotification() {
        try { getSystemService(NotificationManager.class).notify(ID_SERVICE, serviceNotification()); } catch (Exception e) {}
    }

    private void showMailNotification(JSONObject msg) {
        if (MainActivity.foreground) return; // πάνω από το app, δεν ενοχλούμε
        JSONObject data = msg.optJSONObject("data");
        String acc = data != null ? data.optString("email", "") : "";
        // Μοναδικό action ώστε το PendingIntent να μη «κολλάει» ίδιους extras.
        Intent i = new Intent(this, MainActivity.class)
            .setAction("gr.alvorix.redinbox.OPEN_" + (notifSeq + 1))
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A direct-open extra is added only for a single message: count defaults to 1 when it is
        // absent, and a "message" object must be present.
        if (data != null && data.optInt("count", 1) == 1 && data.optJSONObject("message") != null)
            i.putExtra("openMessage", data.optJSONObject("message").toString());
        // The request code matches the action suffix (notifSeq + 1), so each notification gets its
        // own PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, notifSeq + 1, i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String who = msg.optString("body", "");
        // setNumber shows at least 1 even when no badge count has arrived yet, and the group key
        // is per account, becoming "mail-" when no email is given.
        Notification n = new Notification.Builder(this, CH_MAIL)
            .setSmallIcon(R.drawable.ic_stat).setColor(0xFFE0312B)
            .setContentTitle(msg.optString("title", "Νέο μήνυμα"))
            .setContentText(who)
            .setStyle(new Notification.BigTextStyle().bigText(who))
            .setSubText(acc)
            .setContentIntent(pi).setAutoCancel(true)
            .setCategory(Notification.CATEGORY_EMAIL)
            .setNumber(Math.max(unread, 1))
            .setGroup("mail-" + acc)
            .build();
        try {
            // Pre-incrementing makes the id equal to the notifSeq + 1 used for the action and
            // request code above; notifSeq is only touched on the main thread, because handle
            // posts this call there.
            getSystemService(NotificationManager.class).notify(++notifSeq, n);
        } catch (SecurityException e) { Log.w("RedInbox", "no notification permission"); }
    }

    static void clearMailNotifications(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Cancels every active notification of the app except the foreground one with id 1, whose
        // removal would not be the service's choice.
        for (StatusBarNotification sb : nm.getActiveNotifications())
            if (sb.getId() != ID_SERVICE) nm.cancel(sb.getId());
    }

    /* ---------- δίκτυο: άμεση επανασύνδεση όταν επιστρέψει ---------- */

    private void registerNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            netCb = new ConnectivityManager.NetworkCallback() {
                // Invoked on a ConnectivityManager thread, so the backend request is handed to the
                // main Handler and sent 1.5 s later with a 4000 ms timeout.
                @Override public void onAvailable(Network network) {
                    AlarmReceiver.wake(MailService.this, 30000);
                    main.postDelayed(() -> post("/native/network", 4000), 1500);
                }
            };
            cm.registerDefaultNetworkCallback(netCb);
        } catch (Exception e) { Log.w("RedInbox", "network callback", e); }
    }

    /** Ξύπνημα από τον εφεδρικό ξυπνητή: ζητάει από τον backend συγχρονισμό,
     *  και κάθε τρίτη φορά έλεγχο δικτύου. */
    void onAlarm() {
        alarms++;
        if (port == 0) return; // ο watchdog της launch() το αναλαμβάνει
        // With alarms counted 1, 2, 3, 4 the paths are sync, sync, network, sync, each with a 20 s
        // timeout.
        post(alarms % 3 == 0 ? "/native/network" : "/native/sync", 20000);
    }

    Thread post(String path, int timeout) {
        // Returns null rather than a thread when the backend is not ready, so callers that join
        // must check for null.
        if (port == 0) return null;
        // Copies the port so that a reset to 0 while the thread starts doesn't change the target.
        // The response is not read and every failure is dropped; the thread is returned so that a
        // caller can wait for the request.
        int p = port;
        Thread t = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + p + path).openConnection();
                c.setRequestMethod("POST"); c.setRequestProperty("X-RIB-Token", token);
                c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
                c.getResponseCode(); c.disconnect();
            } catch (Exception e) {}
        });
        t.start();
        return t;
    }

    /* ---------- εκτέλεση backend ---------- */

    private void launch() {
        // If extraction fails the loop never starts, no backend runs and port stays 0 until the
        // service is recreated.
        try { Util.extractAssets(this); } catch (Exception e) { log("asset extraction failed: " + e); return; }
        while (!stopping) {
            long t0 = System.currentTimeMillis();
            try { runBackend(); } catch (Exception e) { log("backend error: " + e); }
            port = 0;
            if (stopping) break;
            // A run longer than a minute counts as healthy, so the next delay starts again from 1
            // s.
            if (System.currentTimeMillis() - t0 > 60000) restarts = 0;
            restarts++;
            // Delay is restarts² seconds capped at a minute: 1 → 1000 ms, 2 → 4000 ms, 3 → 9000
            // ms, and 8 → 64000 ms, which is capped to 60000 ms.
            long backoff = Math.min(60000, 1000L * restarts * restarts);
            log("backend exited, restart in " + backoff + "ms");
            try { Thread.sleep(backoff); } catch (InterruptedException e) {}
        }
    }

    private void runBackend() throws Exception {
        File dir = new File(getFilesDir(), "app");
        File bun = new File(getApplicationInfo().nativeLibraryDir, "libbun.so");
        File tmp = new File(getCacheDir(), "tmp"); tmp.mkdirs();
        ProcessBuilder pb = new ProcessBuilder(bun.getAbsolutePath(),
            new File(dir, "backend/server.js").getAbsolutePath());
        pb.directory(dir);
        // Merges stderr into stdout, so one reader receives both the commands and all diagnostic
        // output.
        pb.redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        env.put("HOME", getFilesDir().getAbsolutePath());
        env.put("TMPDIR", tmp.getAbsolutePath());
        env.put("BUN_RUNTIME_TRANSPILER_CACHE_PATH", "0");
        env.put("BUN_INSTALL", new File(getFilesDir(), ".bun").getAbsolutePath());
        env.put("NO_COLOR", "1");
        // Απενεργοποίηση των memfd και RWF_NONBLOCK στο bun.
        env.put("BUN_FEATURE_FLAG_DISABLE_MEMFD", "1");
        env.put("BUN_FEATURE_FLAG_DISABLE_RWF_NONBLOCK", "1");
        env.put("RIB_DATA", new File(getFilesDir(), "data").getAbsolutePath());
        env.put("RIB_CACHE", new File(getCacheDir(), "rib").getAbsolutePath());
        env.put("RIB_UI", new File(dir, "ui").getAbsolutePath());
        env.put("RIB_BACKEND", new File(dir, "backend").getAbsolutePath());
        env.put("RIB_TOKEN", token);
        env.put("RIB_KEY", Util.dataKey(this));
        // Only a requested port: the port actually used comes from the "ready" command in handle.
        env.put("RIB_PORT", "47831");
        try { env.put("RIB_VERSION", getPackageManager().getPackageInfo(getPackageName(), 0).versionName); } catch (Exception ignore) {}

        log("starting " + bun + " exists=" + bun.exists());
        proc = pb.start();
        // The loop ends at end of stream, which happens when the process exits or is destroyed;
        // only then does waitFor collect the exit code.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // The 6-character "@@RIB " prefix is stripped and the rest must be one JSON
                // object; a malformed line is logged and reading continues.
                if (line.startsWith("@@RIB ")) {
                    try { handle(new JSONObject(line.substring(6))); }
                    catch (Exception e) { log("bad command: " + e); }
                } else log(line);
            }
        }
        // For example, exit code 137 is logged as killed by signal 9.
        int code = proc.waitFor();
        // Κωδικός πάνω από 128 = τερματισμός από σήμα (128 + αριθμός σήματος).
        if (code > 128) log("backend exit code " + code + " (σκοτώθηκε από signal " + (code - 128) + ")");
        else log("backend exit code " + code);
    }

    private void handle(JSONObject m) {
        String type = m.optString("type");
        switch (type) {
            // Runs on the launch thread; setting restarts to 0 here means that a backend which
            // reached ready restarts after only 1 s when it later exits.
            case "ready":
                port = m.optInt("port"); restarts = 0;
                main.post(this::refreshServiceNotification);
                for (Listener l : listeners) main.post(() -> l.onBackendReady(port, token));
                // Tells the freshly started backend whether the UI is in the foreground, sent as
                // v=1 or v=0.
                post("/native/foreground?v=" + (MainActivity.foreground ? 1 : 0), 3000);
                break;
            case "badge":
                // Only the ongoing service notification uses this count (and setNumber on mail
                // notifications); the text is refreshed on the main thread.
                unread = m.optInt("count");
                main.post(this::refreshServiceNotification);
                break;
            case "notify":
                // The wake call with 10000 comes before the notification is posted, and the
                // notification itself is built on the main thread.
                AlarmReceiver.wake(this, 10000);
                main.post(() -> showMailNotification(m));
                break;
            case "wake":
                AlarmReceiver.wake(this, m.optLong("ms", 30000)); break;
            case "service":
                // Stores the backend's settings; "background" is the value onTaskRemoved reads,
                // and both keys default to true when missing from the command.
                Util.prefs(this).edit()
                    .putBoolean("background", m.optBoolean("background", true))
                    .putBoolean("boot", m.optBoolean("boot", true)).apply();
                break;
            case "openExternal": case "openFile": case "shareFile":
                main.post(() -> openIntent(type, m)); break;
            case "saveToDownloads":
                new Thread(() -> saveToDownloads(m)).start(); break;
            // Any unrecognised type goes to every listener unchanged, so new UI commands need no
            // change in this switch.
            default:
                for (Listener l : listeners) main.post(() -> l.onBackendCommand(type, m));
        }
    }

    /**
     * Called on the main thread from handle, which the Toasts below rely on.
     */
    void openIntent(String type, JSONObject m) {
        try {
            Intent i;
            if (type.equals("openExternal")) {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(m.optString("url")));
            } else {
                File f = new File(m.optString("path"));
                Uri uri = FilesProvider.uriFor(this, f);
                String mime = FilesProvider.mimeOf(f.getName());
                if (type.equals("shareFile"))
                    i = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(mime)
                        .putExtra(Intent.EXTRA_STREAM, uri), f.getName());
                else i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // NEW_TASK is added in every case because the intent may be started from the service
            // context when no activity is current.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (MainActivity.current != null) MainActivity.current.startActivity(i); else startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Δεν βρέθηκε εφαρμογή για να ανοίξει αυτό το αρχείο", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            log("open failed: " + e);
            Toast.makeText(this, "Σφάλμα: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void saveToDownloads(JSONObject m) {
        JSONArray files = m.optJSONArray("files");
        String folder = m.optString("dir", "");
        int ok = 0;
        // For example, dir "inv" gives "Download/RedInbox/inv", and an empty dir gives
        // "Download/RedInbox".
        String rel = Environment.DIRECTORY_DOWNLOADS + "/RedInbox" + (folder.isEmpty() ? "" : "/" + folder);
        ContentResolver cr = getContentResolver();
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            File src = new File(f.optString("path"));
            Uri uri = null;
            try {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, f.optString("name", src.getName()));
                v.put(MediaStore.Downloads.MIME_TYPE, FilesProvider.mimeOf(src.getName()));
                v.put(MediaStore.Downloads.RELATIVE_PATH, rel);
                // The entry is inserted as pending so it stays hidden from other apps until the
                // copy completes and IS_PENDING is set back to 0.
                v.put(MediaStore.Downloads.IS_PENDING, 1);
                uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = cr.openOutputStream(uri)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                v.clear(); v.put(MediaStore.Downloads.IS_PENDING, 0);
                cr.update(uri, v, null, null);
                ok++;
            } catch (Exception e) {
                log("save failed: " + e);
                // Removes the pending entry that a failed copy leaves behind.
                if (uri != null) try { cr.delete(uri, null, null); } catch (Exception x) {}
            }
        }
        int done = ok;
        // Reports success if at least one file was saved, even when others failed; a null or empty
        // "files" array gives the failure message.
        main.post(() -> Toast.makeText(this, done > 0 ? "Αποθηκεύτηκε στις Λήψεις/RedInbox" : "Η αποθήκευση απέτυχε",
            Toast.LENGTH_SHORT).show());
    }

    /**
     * Synchronized because the launch thread, the main thread and the save threads all write to
     * the same file.
     */
    synchronized void log(String s) {
        Log.i("RedInbox", s);
        try {
            // Once the file exceeds 300000 bytes it replaces backend.old.log, so at most two log
            // files exist at any time.
            if (logFile.length() > 300000) { // rotate για να μη γεμίσει η συσκευή
                File old = new File(getFilesDir(), "backend.old.log");
                old.delete(); logFile.renameTo(old);
            }
            try (FileOutputStream f = new FileOutputStream(logFile, true)) {
                f.write((new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + s + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {}
    }

    static boolean isIgnoringBattery(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    /**
     * Returning null makes the service start-only; clients reach it through the static instance
     * and listeners instead of binding.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
