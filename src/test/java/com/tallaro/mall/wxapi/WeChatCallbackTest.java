/*
 * Checks that the two WeChat callback activities are exported in the manifest and can be started
 * by an explicit component, the way an outside app reaches them.
 */
package com.tallaro.mall.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackTest {

    @Test
    public void callbacksAreDeclaredExportedAndStartAsWeChatStartsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Activity> type : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // WeChat starts the callback by package and class name, from outside the app.
            ComponentName name = new ComponentName("com.tallaro.mall", "com.tallaro.mall.wxapi." + type.getSimpleName());
            // Not being exported would block WeChat's start from outside the app.
            assertTrue(app.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA).exported);
            // setup() runs the activity through create, start and resume, so a crash in any of
            // them fails the test.
            Activity started = Robolectric.buildActivity(type, new Intent().setComponent(name)).setup().get();
            assertTrue(type.isInstance(started));
        }
    }
}
