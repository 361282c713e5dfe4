/*
 * Decides whether the app is running in an emulator by two independent probes: matching lowercased
 * Build fields against emulator keywords, and testing whether emulator-specific device and system
 * paths exist. checkAll runs both probes and ORs their results. Neither probe keeps state, so they
 * can be called in any order and from any thread. Each probe logs a warning on a match.
 */
package com.tallaro.mall.security;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class AntiEmulator {

    private static final String TAG = "Security-AntiEmulator";

    /**
     * Checks common Build fields for typical emulator signatures.
     * @return true if running on emulator based on build properties
     */
    public static boolean checkBuildProperties() {
        // Each field is lowercased before matching because every keyword below is lowercase; the
        // conversion uses the device's default locale.
        String fingerprint = Build.FINGERPRINT.toLowerCase(Locale.getDefault());
        String model = Build.MODEL.toLowerCase(Locale.getDefault());
        String hardware = Build.HARDWARE.toLowerCase(Locale.getDefault());
        String product = Build.PRODUCT.toLowerCase(Locale.getDefault());
        String board = Build.BOARD.toLowerCase(Locale.getDefault());
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
        String brand = Build.BRAND.toLowerCase(Locale.getDefault());
        String device = Build.DEVICE.toLowerCase(Locale.getDefault());

        // The result is one OR over prefix and substring tests, so a single hit on any field marks
        // an emulator; for example a product of "sdk_gphone64_arm64" matches at the plain "sdk"
        // test before the more specific ones are reached.
        boolean isEmulator = fingerprint.startsWith("generic") ||
                             fingerprint.startsWith("unknown") ||
                             model.contains("google_sdk") ||
                             model.contains("emulator") ||
                             model.contains("android sdk built for x86") ||
                             hardware.contains("goldfish") ||
                             hardware.contains("ranchu") ||
                             hardware.contains("vbox86") ||
                             hardware.contains("nox") ||
                             product.contains("google_sdk") ||
                             product.contains("sdk_gphone") ||
                             product.contains("sdk") ||
                             product.contains("sdk_x86") ||
                             product.contains("vbox86p") ||
                             product.contains("emulator") ||
                             product.contains("simulator") ||
                             board.contains("unknown") ||
                             board.startsWith("generic") ||
                             manufacturer.contains("genymotion") ||
                             manufacturer.contains("bluestacks") ||
                             manufacturer.contains("nox") ||
                             brand.startsWith("generic") ||
                             device.startsWith("generic");

        if (isEmulator) {
            // Logs all eight lowercased fields, not only the one that matched, so the triggering
            // value has to be spotted in the dump.
            Log.w(TAG, "Emulator detected via Build Properties:\n" +
                        "- Fingerprint: " + fingerprint + "\n" +
                        "- Model: " + model + "\n" +
                        "- Hardware: " + hardware + "\n" +
                        "- Product: " + product + "\n" +
                        "- Board: " + board + "\n" +
                        "- Manufacturer: " + manufacturer + "\n" +
                        "- Brand: " + brand + "\n" +
                        "- Device: " + device);
        }
        return isEmulator;
    }

    /**
     * Checks for specific files that exist on Android Emulators.
     * @return true if emulator files are found
     */
    public static boolean checkEmulatorFiles() {
        // Probed in array order with File.exists(); the loop returns at the first path found.
        String[] emulatorFiles = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props"
        };

        for (String path : emulatorFiles) {
            File file = new File(path);
            // exists() is also false when a path is present but not visible to the app, so such a
            // path counts as absent.
            if (file.exists()) {
                Log.w(TAG, "Emulator unique file detected: " + path);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs all emulator checks.
     * @return true if running in an emulator
     */
    public static boolean checkAll() {
        // The non-short-circuit |= lets the file probe run and log even when the build-property
        // check has already matched.
        boolean detected = checkBuildProperties();
        detected |= checkEmulatorFiles();
        return detected;
    }
}
