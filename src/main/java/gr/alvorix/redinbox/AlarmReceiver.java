package gr.alvorix.redinbox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * Εφεδρικός ξυπνητής: κάθε 15 λεπτά ζητάει συγχρονισμό από την υπηρεσία,
 * και μετά την εκκίνηση της συσκευής την ξεκινάει ξανά.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())) {
            if (Util.prefs(ctx).getBoolean("boot", true)) MailService.start(ctx);
            return;
        }
        MailService s = MailService.instance;
        if (s != null) s.onAlarm();
    }

    private static PendingIntent alarm(Context ctx) {
        return PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void schedule(Context ctx) {
        ctx.getSystemService(AlarmManager.class).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm(ctx));
    }

    static void cancel(Context ctx) { ctx.getSystemService(AlarmManager.class).cancel(alarm(ctx)); }

    /** Κρατάει τη συσκευή ξύπνια για ms· το wake lock αφήνεται μόνο του. */
    static void wake(Context ctx, long ms) {
        ctx.getSystemService(PowerManager.class)
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RedInbox:wake").acquire(ms);
    }
}
