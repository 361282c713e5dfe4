/*
 * Exercises ScreenshotListenerUtils against real files under Robolectric. screenshots() makes a
 * Screenshots folder under a public directory, registers a listener that counts only the calls
 * made on the main looper, and starts watching. shoot() then creates a file and polls until that
 * count changes or its time runs out. The tests show three things: a second screenshot within
 * about a second is not reported, stop() ends reporting, and a device whose manufacturer the
 * second test sets has its DCIM Screenshots folder watched.
 */
package com.brinetec.uniplugin_native.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotListenerUtilsTest {

    /**
     * The only state the tests assert on: a listener call made off the main looper leaves it
     * unchanged and so goes unseen.
     */
    private final AtomicInteger onMainThread = new AtomicInteger();
    private final ScreenshotListenerUtils listener = new ScreenshotListenerUtils();

    private File screenshots(String publicDir) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(publicDir), "Screenshots");
        // mkdirs() returns false when the folder already exists, so isDirectory() is checked first
        // and a folder left from earlier still passes.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        listener.setListener(() -> {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                onMainThread.incrementAndGet();
            }
        });
        listener.start();
        return dir;
    }

    /** Takes a screenshot, then lets the observer and the main looper run for up to the given time. */
    private void shoot(File dir, String name, long waitMillis) throws Exception {
        int before = onMainThread.get();
        assertTrue(new File(dir, name).createNewFile());
        long end = System.currentTimeMillis() + waitMillis;
        // The loop ends as soon as one main-thread call is counted, so waitMillis is only an upper
        // bound. For example, with 5000 ms and a call delivered after about 100 ms, it stops after
        // roughly five 20 ms rounds.
        while (onMainThread.get() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Under Robolectric, tasks posted to the main looper wait until the test idles it, so
            // a listener call delivered that way is run and counted only here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void newScreenshotCallsListenerOnceASecondUntilStopped() throws Exception {
        File dir = screenshots(Environment.DIRECTORY_PICTURES);
        shoot(dir, "Screenshot_1.png", 5000);
        assertEquals(1, onMainThread.get());
        // This file comes well within a second of the first, so the count staying at 1 shows that
        // the second event is dropped.
        shoot(dir, "Screenshot_2.png", 300);
        assertEquals(1, onMainThread.get());

        // Waiting past the one-second window means Screenshot_3 would be reported if watching
        // continued, so the unchanged count comes from stop().
        Thread.sleep(1000);
        listener.stop();
        shoot(dir, "Screenshot_3.png", 300);
        assertEquals(1, onMainThread.get());
    }

    @Test
    public void xiaomiScreenshotsAreWatchedInDcim() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        File dir = screenshots(Environment.DIRECTORY_DCIM);
        shoot(dir, "Screenshot_mi.png", 5000);
        assertEquals(1, onMainThread.get());
        listener.stop();
    }
}
