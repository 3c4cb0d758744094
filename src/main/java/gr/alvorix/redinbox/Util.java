package gr.alvorix.redinbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

final class Util {
    private static final SecureRandom RANDOM = new SecureRandom();

    static String randomHex(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder(2 * n);
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("redinbox", Context.MODE_PRIVATE);
    }

    /** Αντιγράφει τα assets/app στο files/app. */
    static void extractAssets(Context ctx) throws IOException {
        copyAsset(ctx.getAssets(), "app", ctx.getFilesDir());
    }

    private static void copyAsset(AssetManager am, String path, File root) throws IOException {
        String[] children = am.list(path);
        if (children == null || children.length == 0) {
            File out = new File(root, path);
            out.getParentFile().mkdirs();
            try (InputStream in = am.open(path); OutputStream o = new FileOutputStream(out)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
            }
        } else for (String c : children) copyAsset(am, path + "/" + c, root);
    }

    /** Το κλειδί δεδομένων του backend: φτιάχνεται μία φορά και μένει στις ρυθμίσεις. */
    static synchronized String dataKey(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String key = p.getString("dataKey", null);
        if (key == null) {
            key = randomHex(32);
            p.edit().putString("dataKey", key).apply();
        }
        return key;
    }
}
