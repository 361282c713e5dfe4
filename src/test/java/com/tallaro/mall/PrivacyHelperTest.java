/*
 * Checks PrivacyHelper.withdrawConsent on a stored "AGREED" state: the state becomes an empty
 * string, MainActivity is started in a cleared task, the process is killed, and exit status 0 is
 * asked for. ExitTrap turns that exit into the SecurityException the test expects, so the other
 * assertions check what withdrawConsent had done before it threw.
 */
package com.tallaro.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PrivacyHelperTest {

    @Test
    public void withdrawClearsStateRestartsLauncherAndEndsProcess() {
        BlockingQueue<Integer> exits = ExitTrap.install();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("reborn_mall_privacy_state", "AGREED").commit();

        // Everything checked below must already have happened by the time the refused exit throws.
        assertThrows(SecurityException.class, () -> PrivacyHelper.withdrawConsent(app));

        assertEquals("", prefs.getString("reborn_mall_privacy_state", null));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masking with these three flags checks that each is set while allowing any other flags
        // alongside them.
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(clearTask, restart.getFlags() & clearTask);
        // ShadowProcess records the kill of the test's own pid instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(exits.contains(0));
    }
}
