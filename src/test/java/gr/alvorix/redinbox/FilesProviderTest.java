package gr.alvorix.redinbox;

import static gr.alvorix.redinbox.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesProviderTest {
    @After public void tearDown() { stop(); }

    private static File file(String name, String body) throws Exception {
        File f = new File(app().getCacheDir(), name);
        Files.writeString(f.toPath(), body);
        return f;
    }

    private static Intent started() throws Exception {
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Has the page ask the service to open or share a file, and returns what the service started. */
    private static Intent open(String type, File f) throws Exception {
        startService();
        command(new JSONObject().put("type", type).put("path", f.getPath()).toString());
        return started();
    }

    private static byte[] read(Uri uri) throws Exception {
        try (InputStream in = app().getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    @Test public void openExternalViewsTheLink() throws Exception {
        startService();
        command("{\"type\":\"openExternal\",\"url\":\"https://example.gr/a?b=1\"}");
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.gr/a?b=1", i.getDataString());
    }

    @Test public void openFileGivesAReadableContentUri() throws Exception {
        Intent i = open("openFile", file("bill.pdf", "%PDF-1.4 test"));
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content", i.getData().getScheme());
        assertEquals(FilesProvider.AUTHORITY, i.getData().getAuthority());
        assertEquals("application/pdf", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("%PDF-1.4 test", new String(read(i.getData())));
        try (Cursor c = app().getContentResolver().query(i.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("bill.pdf", c.getString(0));
            assertEquals(13, c.getLong(1));
        }
    }

    @Test public void shareFileOffersAChooser() throws Exception {
        Intent i = open("shareFile", file("notes.txt", "hello"));
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertEquals("notes.txt", i.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", new String(read(send.getParcelableExtra(Intent.EXTRA_STREAM))));
    }

    @Test public void saveToDownloadsStoresEachFile() throws Exception {
        startService();
        File a = file("a.txt", "first"), b = file("b.pdf", "second");
        command(new JSONObject().put("type", "saveToDownloads").put("dir", "inv").put("files", new org.json.JSONArray()
            .put(new JSONObject().put("path", a.getPath())).put(new JSONObject().put("path", b.getPath()).put("name", "B.pdf")))
            .toString());
        await(() -> "Αποθηκεύτηκε στις Λήψεις/RedInbox".equals(ShadowToast.getTextOfLatestToast()));
        StringBuilder saved = new StringBuilder();
        try (Cursor c = app().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH},
                null, null, MediaStore.Downloads._ID)) {
            while (c.moveToNext()) saved.append(c.getString(1)).append(' ').append(c.getString(2)).append(' ')
                .append(new String(read(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(0))))).append('\n');
        }
        assertEquals("a.txt Download/RedInbox/inv first\nB.pdf Download/RedInbox/inv second\n", saved.toString());
        command("{\"type\":\"saveToDownloads\",\"files\":[{\"path\":\"/no/such/file\"}]}");
        await(() -> "Η αποθήκευση απέτυχε".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void openFileWithNoAppSaysSo() throws Exception {
        startService();
        shadowOf(app()).checkActivities(true);
        File f = file("x.pdf", "x");
        command(new JSONObject().put("type", "openFile").put("path", f.getPath()).toString());
        await(() -> "Δεν βρέθηκε εφαρμογή για να ανοίξει αυτό το αρχείο".equals(ShadowToast.getTextOfLatestToast()));
    }
}
