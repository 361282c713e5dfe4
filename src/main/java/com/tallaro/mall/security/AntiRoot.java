package com.tallaro.mall.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class AntiRoot {

    private static final String TAG = "Security-AntiRoot";

    /**
     * Checks Build.TAGS for test-keys, which is standard on custom/rooted ROMs.
     * @return true if rooted
     */
    public static boolean checkBuildTags() {
        String tags = Build.TAGS;
        // A null Build.TAGS counts as not rooted.
        boolean hasTestKeys = tags != null && tags.contains("test-keys");
        if (hasTestKeys) {
            Log.w(TAG, "Root environment tags detected: " + tags);
        }
        return hasTestKeys;
    }

    /**
     * Checks for common 'su' binary file paths.
     * @return true if root binaries exist
     */
    public static boolean checkSuBinaries() {
        // The last entry is an APK, not a binary. Existence of any single entry is enough.
        String[] paths = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/system/app/Superuser.apk"
        };

        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                Log.w(TAG, "Root su binary detected at: " + path);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks for BusyBox binary file paths.
     * @return true if BusyBox is present
     */
    public static boolean checkBusyBoxBinaries() {
        String[] paths = {
            "/system/bin/busybox",
            "/system/xbin/busybox",
            "/sbin/busybox",
            "/system/sd/xbin/busybox",
            "/vendor/bin/busybox"
        };

        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                Log.w(TAG, "BusyBox binary detected at: " + path);
                return true;
            }
        }
        return false;
    }

    /**
     * Executes "which su". Rooted devices will return a path to su.
     * @return true if su is executable in PATH
     */
    public static boolean checkSuCommand() {
        Process process = null;
        try {
            // which prints the path of su when it is on PATH, and any output at all counts as
            // root. If the command cannot be run, the Throwable is swallowed and the check reports
            // false.
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            // Only stdout is read, until the process closes it.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                StringBuilder outputString = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    outputString.append(line);
                }
                if (outputString.length() > 0) {
                    Log.w(TAG, "Root detected via 'which su' command: " + outputString.toString());
                    return true;
                }
            }
        } catch (Throwable t) {
            // Ignore
        } finally {
            if (process != null) {
                // destroy runs on every path, including the early return after a match.
                process.destroy();
            }
        }
        return false;
    }

    /**
     * Checks if common Root Management packages (Magisk, SuperSU, etc.) are installed.
     * @param context Application context
     * @return true if root management apps are installed
     */
    public static boolean checkRootPackages(Context context) {
        // These lookups only see packages visible to this app under the platform's package
        // visibility rules.
        String[] rootPackages = {
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su"
        };

        PackageManager pm = context.getPackageManager();
        if (pm == null) return false;

        for (String pkg : rootPackages) {
            try {
                // Returning normally means the package is installed. Other exceptions are logged,
                // and the next package is tried.
                pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                Log.w(TAG, "Root management app detected: " + pkg);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed
            } catch (Exception e) {
                Log.e(TAG, "Error checking package: " + pkg, e);
            }
        }
        return false;
    }

    /**
     * Checks for Magisk-specific paths (/sbin/.magisk, /data/adb/magisk).
     * @return true if Magisk paths exist
     */
    public static boolean checkMagiskSpecificPaths() {
        String[] magiskPaths = {
            "/sbin/.magisk",
            "/data/adb/magisk",
            "/data/adb/magisk.db"
        };
        for (String path : magiskPaths) {
            File file = new File(path);
            if (file.exists()) {
                Log.w(TAG, "Magisk specific path detected: " + path);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs all root-check mechanisms.
     * @param context Application context
     * @return true if rooted device is detected
     */
    public static boolean checkAll(Context context) {
        // Every check runs on every call, including the exec of which su.
        boolean detected = checkBuildTags();
        detected |= checkSuBinaries();
        detected |= checkBusyBoxBinaries();
        detected |= checkSuCommand();
        detected |= checkRootPackages(context);
        detected |= checkMagiskSpecificPaths();
        return detected;
    }
}
