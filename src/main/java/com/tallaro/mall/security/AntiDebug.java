package com.tallaro.mall.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Static environment checks. Each logs a warning when it returns true, and none of them throws to
 * the caller.
 */
public class AntiDebug {

    private static final String TAG = "Security-AntiDebug";

    /**
     * Checks if the debugger is connected using the Android Debug API.
     * @return true if debugger is connected
     */
    public static boolean checkDebuggerConnected() {
        // waitingForDebugger covers the window where the app has been told to wait but no debugger
        // has attached yet.
        boolean isConnected = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
        if (isConnected) {
            Log.w(TAG, "Debugger connected or waiting for debugger detected via standard API.");
        }
        return isConnected;
    }

    /**
     * Checks if the application was built with debuggable=true in its manifest flags.
     * @param context Application context
     * @return true if FLAG_DEBUGGABLE is set
     */
    public static boolean checkDebuggableFlag(Context context) {
        boolean isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebuggable) {
            Log.w(TAG, "Application is flag-debuggable. This should be false in release builds.");
        }
        return isDebuggable;
    }

    /**
     * Checks for TracerPid in /proc/self/status which is non-zero when a debugger (like strace/gdb) is tracing.
     * @return true if a debugger/tracer is detected
     */
    public static boolean checkTracerPid() {
        try {
            File statusFile = new File("/proc/self/status");
            if (statusFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(statusFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // A nonzero TracerPid returns at once; a zero value lets the loop read on
                        // to the end of the file.
                        if (line.startsWith("TracerPid:")) {
                            String tracerPidStr = line.substring("TracerPid:".length()).trim();
                            // A value that fails to parse stays 0 and so counts as not traced.
                            int tracerPid = 0;
                            try {
                                tracerPid = Integer.parseInt(tracerPidStr);
                            } catch (NumberFormatException e) {
                                // Ignore parse error
                            }
                            if (tracerPid != 0) {
                                Log.w(TAG, "Debugger/Tracer detected via TracerPid: " + tracerPid);
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A read failure and a missing status file both report no tracer.
            Log.e(TAG, "Failed to check TracerPid", e);
        }
        return false;
    }

    /**
     * Checks if USB debugging / ADB is currently enabled on the device.
     * @param context Application context
     * @return true if ADB is enabled
     */
    public static boolean checkUsbDebuggingEnabled(Context context) {
        try {
            // If the setting is absent, the default 0 means disabled; any exception from the
            // lookup also reports false.
            int adbEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            boolean isAdbEnabled = adbEnabled != 0;
            if (isAdbEnabled) {
                Log.w(TAG, "USB debugging / ADB is enabled on the device.");
            }
            return isAdbEnabled;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs all basic anti-debug checks.
     * @param context Application context
     * @return true if any anti-debug signature is detected
     */
    public static boolean checkAll(Context context) {
        // Only the debugger and TracerPid checks feed this result; checkDebuggableFlag and
        // checkUsbDebuggingEnabled are not called here. `|=` does not short-circuit, so both
        // checks always run and log.
        boolean detected = checkDebuggerConnected();
        detected |= checkTracerPid();
        return detected;
    }
}
