/*
 * Checks that DirtyStreamGuard cleans or refuses untrusted strings before they become files,
 * streams or names, coming from intent extras, write targets, content URIs, provider cursor
 * columns, JSON fields, upload paths and bare file names. Cleaning is chosen by key or column
 * name, so the same bad text passes unchanged under a name the guard does not watch. A refusal
 * shows as a null return or a FileNotFoundException, depending on the method.
 */
package com.tallaro.mall.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirtyStreamGuardTest {

    /**
     * The app's files directory is the only place these tests treat as a safe write target.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void imageSavePathExtraIsDroppedWhenUnsafe() {
        String safe = new File(app.getFilesDir(), "a.png").getPath();
        Intent intent = new Intent().putExtra("IMAGE_SAVE_PATH", safe).putExtra("title", "../x");
        assertEquals(safe, DirtyStreamGuard.getStringExtra(intent, "IMAGE_SAVE_PATH"));
        // The extra "title" keeps its "../x" because only the save-path key is checked.
        assertEquals("../x", DirtyStreamGuard.getStringExtra(intent, "title"));
        intent.putExtra("IMAGE_SAVE_PATH", "/data/data/com.tallaro.mall/shared_prefs/privacy_prefs.xml");
        // A path into the app's shared preferences is dropped to null, not cleaned.
        assertNull(DirtyStreamGuard.getStringExtra(intent, "IMAGE_SAVE_PATH"));
        assertNull(DirtyStreamGuard.getStringExtra(null, "IMAGE_SAVE_PATH"));
    }

    @Test
    public void writesOutsideSafePlacesAreRefused() throws Exception {
        File safe = new File(app.getFilesDir(), "poster.png");
        // A safe target comes back as the same File, so callers can chain it straight into a
        // write.
        assertEquals(safe, DirtyStreamGuard.checkWrite(safe));
        // Each entry breaks a different rule: the per-user data path, the webview directory, a
        // ".." that climbs out of the files directory, a CR/LF inside the name, and a
        // native-library suffix in upper case.
        String[] unsafe = {
            "/data/user/0/com.tallaro.mall/shared_prefs/a.xml",
            "/data/data/com.tallaro.mall/app_webview/x",
            app.getFilesDir() + "/../shared_prefs/a.xml",
            app.getFilesDir() + "/a.png\r\nb",
            app.getFilesDir() + "/libhook.SO",
        };
        for (String path : unsafe) {
            // The path is the assertion message, so a failure names the entry that got through.
            assertThrows(path, FileNotFoundException.class, () -> DirtyStreamGuard.checkWrite(new File(path)));
        }
        // A null file is refused with the same exception, not a NullPointerException.
        assertThrows(FileNotFoundException.class, () -> DirtyStreamGuard.checkWrite(null));
    }

    @Test
    public void urisWithEncodedTraversalAreNotOpened() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Uri safe = Uri.parse("content://com.tallaro.mall.provider/files/poster.png");
        // The single byte 7 proves that a safe URI's stream is the resolver's own stream, handed
        // back unread.
        shadowOf(resolver).registerInputStream(safe, new ByteArrayInputStream(new byte[] {7}));
        assertEquals(7, DirtyStreamGuard.openInputStream(resolver, safe).read());
        // "%252e" decodes once to "%2e" and again to ".", so the guard must see through double
        // encoding; a plain file URI with ".." is refused too.
        for (String uri : new String[] {"content://p/files/%252e%252e/shared_prefs/a.xml", "file:///sdcard/../data"}) {
            assertThrows(uri, FileNotFoundException.class, () -> DirtyStreamGuard.openInputStream(resolver, Uri.parse(uri)));
        }
    }

    @Test
    public void providerColumnsAreCleanedByName() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "mime_type", "title", "_data"});
        cursor.addRow(new Object[] {"../../etc/pa\"ss\r\n", "image/png\n\"", "../a \"b\"", null});
        cursor.moveToFirst();
        // "../../etc/pa\"ss\r\n" keeps its last segment "pa\"ss\r\n", then loses the quote and
        // line break, giving "pass".
        assertEquals("pass", DirtyStreamGuard.cursorGetString(cursor, 0));
        assertEquals("image/png", DirtyStreamGuard.cursorGetString(cursor, 1));
        // The title column is not cleaned, so its dots and quotes survive.
        assertEquals("../a \"b\"", DirtyStreamGuard.cursorGetString(cursor, 2));
        // A null _data value stays null rather than turning into an empty string.
        assertNull(DirtyStreamGuard.cursorGetString(cursor, 3));
    }

    @Test
    public void jsonNameKeyAndMimeAreCleaned() throws Exception {
        JSONObject json = new JSONObject()
                .put("name", "..\\..\\win.ini").put("key", "k\"1\n").put("mime", "text/plain\r").put("url", "../x");
        // Backslashes count as separators too, so only "win.ini" is left.
        assertEquals("win.ini", DirtyStreamGuard.optString(json, "name", null));
        assertEquals("k1", DirtyStreamGuard.optString(json, "key", null));
        assertEquals("text/plain", DirtyStreamGuard.optString(json, "mime", null));
        // The "url" key is outside the cleaned set and passes as given.
        assertEquals("../x", DirtyStreamGuard.optString(json, "url", null));
        // With a null object the default is returned, and it is cleaned like a value: "../f.txt"
        // becomes "f.txt".
        assertEquals("f.txt", DirtyStreamGuard.optString(null, "name", "../f.txt"));
    }

    @Test
    public void uploadPathsWithTraversalOrLineBreaksAreRefused() throws Exception {
        // A plain absolute path is returned unchanged, not normalised.
        assertEquals("/sdcard/DCIM/a.jpg", DirtyStreamGuard.checkUploadPath("/sdcard/DCIM/a.jpg"));
        for (String path : new String[] {"/sdcard/..\\data", "/sdcard/a\n.jpg", null}) {
            assertThrows(FileNotFoundException.class, () -> DirtyStreamGuard.checkUploadPath(path));
        }
    }

    @Test
    public void fileNamesKeepOnlyTheirLastSegment() {
        assertEquals("pass", DirtyStreamGuard.sanitizeFileName("../../etc/pa\"ss"));
        // A run of dots collapses to one ("a..b" becomes "a.b"), while spaces and non-ASCII
        // letters are kept.
        assertEquals("a.b 图片.png", DirtyStreamGuard.sanitizeFileName("a..b 图片.png"));
        // A name with nothing left after cleaning becomes "file_" and digits.
        assertTrue(DirtyStreamGuard.sanitizeFileName("....").matches("file_\\d+"));
    }
}
