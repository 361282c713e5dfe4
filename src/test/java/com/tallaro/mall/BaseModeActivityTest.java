/*
 * Checks BaseModeActivity, which loads a page in its WebView with JavaScript and DOM storage on
 * and exposes an "AndroidBridge" object to it. setUp installs ExitTrap before the activity starts,
 * so System.exit from app code is refused and recorded in exits. One test calls the bridge's
 * useFullService and agrees in the dialog it shows. It then expects the state stored as AGREED,
 * the host entry started, the activity finishing and exit status 10. The other test keeps links
 * inside the WebView and walks back through history.
 */
package com.tallaro.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import com.android.simple.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BaseModeActivityTest {

    private BlockingQueue<Integer> exits;
    private BaseModeActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // The returned queue is emptied on install, so a status left by an earlier test cannot
        // satisfy this test's poll.
        exits = ExitTrap.install();
        activity = Robolectric.buildActivity(BaseModeActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    @Test
    public void fullServiceFromPageShowsDialogAndAgreeOpensHostEntry() throws Exception {
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://mall.shop.example/subPackages/pagesB/visitor/list", web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        ((BaseModeActivity.AndroidBridge) web.getJavascriptInterface("AndroidBridge")).useFullService();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_agree).performClick();

        assertEquals("AGREED", activity.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
                .getString("reborn_mall_privacy_state", null));
        assertEquals("io.dcloud.PandoraEntry",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // poll waits up to 30 seconds, so the exit may be asked for later, from another thread; a
        // null means none came in time and fails the test.
        assertEquals(Integer.valueOf(10), exits.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void linksStayInWebViewAndBackWalksHistory() {
        ShadowWebView web = shadowOf(webView);
        String next = "https://mall.shop.example/subPackages/pagesB/visitor/detail";
        // Returning true means the client handled the URL itself, and the last loaded URL shows
        // that it loaded the link in the same WebView.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, next));
        assertEquals(next, web.getLastLoadedUrl());

        // With history present, back steps back one page and the activity stays; with none, back
        // finishes the activity.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
