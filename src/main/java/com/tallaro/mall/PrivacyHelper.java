/*
 * Resets the stored privacy choice to the empty string, which MainActivity treats as undecided. It
 * then starts the app's launcher entry in a fresh task and ends the current process. NEW_TASK is
 * needed because the context may not be an activity.
 */
package com.tallaro.mall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * 隐私同意相关工具。
 */
public class PrivacyHelper {

    /** 撤回隐私政策同意：清除已同意状态并重启 App，使下次启动重新显示隐私政策弹窗 */
    public static void withdrawConsent(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("reborn_mall_privacy_state", "").commit();

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
