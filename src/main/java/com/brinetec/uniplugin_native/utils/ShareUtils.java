/*
 * Sends an ACTION_SEND intent to one specific app, with an optional image and optional text. The
 * result is reported as a string, either "success" or "failed:" plus a reason. An image is exposed
 * through a FileProvider whose authority is the caller's package name plus ".provider", and the
 * receiving app is granted read access to it.
 */
package com.brinetec.uniplugin_native.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class ShareUtils {
    private static final String TAG = "ShareUtils";

    public static String shareToApp(Context context, String packageName, String imagePath, String text) {
        try {
            Log.e(TAG, "开始分享:imagePath:"+imagePath+"&text="+text);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // NEW_TASK lets startActivity work when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (imagePath != null && !imagePath.isEmpty()) {
                File imageFile = new File(imagePath);
                // Returns before launching anything, so a missing file gives "failed:图片不存在".
                if (!imageFile.exists()) {
                    return "failed:图片不存在";
                }
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", imageFile);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setType("text/plain");
            }

            // 文本处理
            if (text != null && !text.isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }

            // Limiting the intent to one package skips the chooser; if that app has no matching
            // activity, startActivity throws ActivityNotFoundException, which is handled below.
            intent.setPackage(packageName);
            context.startActivity(intent);
            return "success";

        } catch (ActivityNotFoundException e) {
            return "failed:未安装 " + packageName;
        } catch (Exception e) {
            Log.e(TAG, "分享失败", e);
            return "failed:分享异常";
        }
    }

    /**
     * Returns true when PackageManager finds the package; any exception, including
     * NameNotFoundException, yields false.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
