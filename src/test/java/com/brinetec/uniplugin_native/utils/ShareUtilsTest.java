/*
 * Checks ShareUtils.shareToApp under Robolectric, whose package manager setUp teaches that the
 * WECHAT package has an activity accepting ACTION_SEND for images and plain text. The single test
 * first shares an image with text and then text alone, reading each started intent back from the
 * application's shadow. It then walks the failure replies: a missing file, a package that is not
 * installed, and an image in a private app directory. Every reply is a string, either "success" or
 * "failed:" followed by a reason.
 */
package com.brinetec.uniplugin_native.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

    private static final String WECHAT = "com.tencent.mm";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As on a device: only an installed app with a matching activity receives the share.
        ComponentName share = new ComponentName(WECHAT, WECHAT + ".ShareImgUI");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        filter.addDataType("text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
        // With checkActivities on, starting an intent that no registered activity resolves throws,
        // so a share aimed at any package other than WECHAT cannot pass unnoticed.
        shadowOf(app).checkActivities(true);
    }

    private static String imageIn(File dir) throws Exception {
        File image = new File(dir, "poster.png");
        // The contents do not matter to the assertions; only the file's path and the directory it
        // sits in do.
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        return image.getPath();
    }

    @Test
    public void sharesImageAndTextToThatAppOnlyOrSaysWhyNot() throws Exception {
        assertEquals("success", ShareUtils.shareToApp(app, WECHAT, imageIn(app.getFilesDir()), "看看这个"));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(WECHAT, sent.getPackage());
        assertEquals("image/*", sent.getType());
        // The file reaches the target as a content URI under the provider authority, with read
        // permission granted, rather than as a file path.
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        assertEquals("com.tallaro.mall.provider", stream.getAuthority());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("看看这个", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A null image path turns the share into a text/plain one with the same target package.
        assertEquals("success", ShareUtils.shareToApp(app, WECHAT, null, "只有文字"));
        assertEquals("text/plain", shadowOf(app).getNextStartedActivity().getType());

        // FileProvider keeps its roots for the process, so the failures share this test's data dir.
        String image = imageIn(app.getCacheDir());
        // Appending ".gone" to a real path gives a file that does not exist, while keeping it
        // inside the same cache directory.
        assertEquals("failed:图片不存在", ShareUtils.shareToApp(app, WECHAT, image + ".gone", null));
        assertEquals("failed:未安装 com.not.installed", ShareUtils.shareToApp(app, "com.not.installed", image, null));
        // getDir("outside") creates a separate private directory in the app's data dir; sharing an
        // image from it is answered with the generic exception reply.
        String outside = imageIn(app.getDir("outside", Context.MODE_PRIVATE));
        assertEquals("failed:分享异常", ShareUtils.shareToApp(app, WECHAT, outside, null));
    }
}
