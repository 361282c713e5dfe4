/*
 * Drives SecurityManager end to end and its root, emulator, debug, injection and signature checks
 * one by one under Robolectric. Each test first captures process exits in a queue and turns off
 * periodic checks, so one pass runs and no test ends the JVM. The full-run tests start the checks
 * through a context that signals once a pass asks for the package manager, then wait for an exit
 * status in release mode or a toast otherwise. The single-check tests change Build fields,
 * installed packages, application flags, global settings or a loopback socket and expect the
 * check's answer to flip.
 */
package com.tallaro.mall.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import com.tallaro.mall.ExitTrap;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecurityChecksTest {

    private Application app;
    /**
     * Exit statuses captured in place of a real process exit, read with a timeout.
     */
    private BlockingQueue<Integer> exits;

    @Before
    public void setUp() {
        exits = ExitTrap.install();
        app = RuntimeEnvironment.getApplication();
        // These are static fields, so each test sets the mode it needs before starting.
        SecurityManager.enablePeriodicChecks = false;
    }

    /** Starts the checks with a context that tells when a pass has reached the package checks. */
    private void initAndAwaitPass() throws Exception {
        CountDownLatch checked = new CountDownLatch(1);
        SecurityManager.init(new ContextWrapper(app) {
            @Override
            public PackageManager getPackageManager() {
                // Counting down here marks that a pass has reached the package checks, so the wait
                // below does not depend on timing.
                checked.countDown();
                return super.getPackageManager();
            }
        });
        assertTrue(checked.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void releaseModeEndsProcessOnThisRootedHost() throws Exception {
        SecurityManager.isReleaseMode = true;
        initAndAwaitPass();
        // In release mode the Robolectric host is treated as rooted and the pass ends with exit
        // status 10.
        assertEquals(Integer.valueOf(10), exits.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void otherModeListsFindingsInToastAndGoesOn() throws Exception {
        SecurityManager.isReleaseMode = false;
        initAndAwaitPass();
        long end = System.currentTimeMillis() + 30_000;
        // The toast is posted to the main looper, so the loop idles it every 50 ms until a toast
        // appears or 30 seconds pass.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("- 设备已 Root\n"));
    }

    @Test
    public void rootShowsInBuildTagsAndInstalledRootApps() {
        ShadowBuild.setTags("release-keys");
        // "release-keys" tags read as clean, and "test-keys" read as rooted.
        assertFalse(AntiRoot.checkBuildTags());
        ShadowBuild.setTags("test-keys");
        assertTrue(AntiRoot.checkBuildTags());

        assertFalse(AntiRoot.checkRootPackages(app));
        // Installing a package by this name is enough; no code or signature is checked.
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);
        assertTrue(AntiRoot.checkRootPackages(app));
    }

    @Test
    public void emulatorShowsInBuildProperties() {
        // A consistent phone profile across every Build field reads as a real device.
        ShadowBuild.setFingerprint("Xiaomi/venus/venus:12/SKQ1/V13:user/release-keys");
        ShadowBuild.setModel("M2011K2C");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setProduct("venus");
        ShadowBuild.setBoard("venus");
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setDevice("venus");
        assertFalse(AntiEmulator.checkBuildProperties());
        // One emulator hardware name alone flips the result.
        ShadowBuild.setHardware("Nox");
        assertTrue(AntiEmulator.checkBuildProperties());
        ShadowBuild.setHardware("qcom");
        // With hardware clean again, a generic fingerprint also flips it.
        ShadowBuild.setFingerprint("generic/sdk/generic:12");
        assertTrue(AntiEmulator.checkBuildProperties());
    }

    @Test
    public void debugShowsInDebuggableFlagAndAdbSetting() {
        assertFalse(AntiDebug.checkDebuggableFlag(app));
        // The flag is set on the live ApplicationInfo, so the check reads it at call time.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(AntiDebug.checkDebuggableFlag(app));

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        assertFalse(AntiDebug.checkUsbDebuggingEnabled(app));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertTrue(AntiDebug.checkUsbDebuggingEnabled(app));
    }

    @Test
    public void injectionShowsInFridaPortButNotOnCleanStack() throws Exception {
        assertFalse(AntiInjection.checkXposedClass());
        assertFalse(AntiInjection.checkXposedStackTrace());
        // A listener on port 27042 of the loopback address makes the port check true; once the
        // socket closes, it is false again.
        try (ServerSocket frida = new ServerSocket(27042, 1, InetAddress.getLoopbackAddress())) {
            assertTrue(AntiInjection.checkFridaPort());
        }
        assertFalse(AntiInjection.checkFridaPort());
    }

    @Test
    public void signatureHashIsUpperHexSha256OfSigningCertificate() throws Exception {
        // The byte values do not matter, since the expected hash is computed from the same array.
        byte[] certificate = {0x30, (byte) 0x82, 0x01, 0x0a, 0x02, 0x7f};
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature(certificate)});
        // The signing info is put on the app's own package record, where the verifier looks it up
        // by package name.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;

        String expected = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate));
        assertEquals(expected, SignatureVerifier.getAppSignatureHash(app));
        // The verifier accepts the signing certificate set up above.
        assertTrue(SignatureVerifier.verifySignature(app));
    }
}
