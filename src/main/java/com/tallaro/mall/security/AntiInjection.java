package com.tallaro.mall.security;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Socket;

public class AntiInjection {

    private static final String TAG = "Security-AntiInjection";

    /**
     * Checks for XposedBridge class presence.
     * @return true if Xposed is detected
     */
    public static boolean checkXposedClass() {
        try {
            // Single-argument forName uses this class's loader, so the class is found only when it
            // is reachable from the app's loader.
            Class.forName("de.robv.android.xposed.XposedBridge");
            Log.w(TAG, "XposedBridge class detected.");
            return true;
        } catch (ClassNotFoundException e) {
            // Not finding the class is the normal case and is not logged.
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Exception during XposedBridge class check", e);
            return false;
        }
    }

    /**
     * Checks the current stack trace for Xposed signatures.
     * @return true if Xposed traces are found
     */
    public static boolean checkXposedStackTrace() {
        try {
            // Throwing captures the current thread's call stack, so frames that wrap this call
            // appear in it.
            throw new Exception("Xposed check exception");
        } catch (Exception e) {
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            for (StackTraceElement element : stackTraceElements) {
                String className = element.getClassName();
                String methodName = element.getMethodName();
                // The class test matches on the package prefix. The method test is case-sensitive
                // and matches only lowercase "xposed".
                if (className.contains("de.robv.android.xposed") || methodName.contains("xposed")) {
                    Log.w(TAG, "Xposed traces detected in StackTrace: " + className + "." + methodName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans /proc/self/maps for Frida gadget and gum-js signature libraries.
     * @return true if Frida libraries are found in the memory map
     */
    public static boolean checkFridaMaps() {
        try {
            File mapsFile = new File("/proc/self/maps");
            if (mapsFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(mapsFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // "frida" alone already covers "frida-agent". "gadget" matches any mapped
                        // path containing that word, so unrelated libraries with it in their name
                        // are reported too.
                        if (line.contains("frida-agent") || line.contains("gum-js") || line.contains("gadget") || line.contains("frida")) {
                            Log.w(TAG, "Frida library keyword detected in memory mapping: " + line);
                            return true;
                        }
                        // All four conditions must hold: an executable (r-xp) .so mapped from
                        // /data/local/tmp whose file has since been deleted.
                        if (line.contains("/data/local/tmp/") && line.contains(".so") && line.contains("(deleted)") && line.contains("r-xp")) {
                            Log.w(TAG, "Suspicious deleted executable mapping from /data/local/tmp: " + line);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read memory maps for Frida check", e);
        }
        return false;
    }

    /**
     * Joins lines with no separator and trims the result. On a read failure it returns whatever
     * was read so far, possibly "".
     */
    private static String readFileToString(File file) {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (Exception e) {
            // Ignore read errors
        }
        return content.toString().trim();
    }

    /**
     * Checks for active thread names commonly used by Frida Gum (gmain, gdbus, gum-js-loop).
     * @return true if Frida threads are detected
     */
    public static boolean checkFridaThreads() {
        try {
            File taskDir = new File("/proc/self/task");
            if (taskDir.exists() && taskDir.isDirectory()) {
                File[] tasks = taskDir.listFiles();
                if (tasks != null) {
                    for (File task : tasks) {
                        File commFile = new File(task, "comm");
                        if (commFile.exists()) {
                            String threadName = readFileToString(commFile);
                            // Names must match exactly, except "frida", which may appear anywhere
                            // in the name. Every thread of the process is scanned, including the
                            // one running this check.
                            if ("gmain".equals(threadName) || "gum-js-loop".equals(threadName) || "gdbus".equals(threadName) || threadName.contains("frida")) {
                                Log.w(TAG, "Frida thread signature detected: " + threadName);
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ignore thread check failure
        }
        return false;
    }

    /**
     * Checks if the default Frida port (27042) is open on localhost.
     * @return true if Frida default port is reachable
     */
    public static boolean checkFridaPort() {
        Socket socket = null;
        try {
            // The constructor connects immediately. Success only means something is listening on
            // that port. A refused or failed connection lands in the catch and reports false.
            socket = new Socket("127.0.0.1", 27042);
            Log.w(TAG, "Frida default port 27042 is open and reachable.");
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The socket is non-null only when the connection succeeded. It is opened solely as a
            // probe and closed right away.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    // Ignore close error
                }
            }
        }
    }

    /**
     * Runs all active injection checks.
     * @return true if any injection/hooking signature is detected
     */
    public static boolean checkAll() {
        // All five checks always run, so each one can log its own finding.
        boolean detected = checkXposedClass();
        detected |= checkXposedStackTrace();
        detected |= checkFridaMaps();
        detected |= checkFridaThreads();
        detected |= checkFridaPort();
        return detected;
    }
}
