/*
 * Covers MainActivity, the launcher entry, which routes on the privacy state stored under KEY in
 * "privacy_prefs". With no value it shows the consent dialog on a white window, "AGREED" forwards
 * the launch intent to io.dcloud.PandoraEntry, and "BASIC_MODE" opens BaseModeActivity. Declining
 * the first dialog shows a second one whose buttons go back to the first or choose basic mode. The
 * two links in the first dialog's text open agreement pages. ExitTrap is installed in setUp, so an
 * exit the app asks for is recorded in exits instead of ending the JVM.
 */
package com.tallaro.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.android.simple.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String KEY = "reborn_mall_privacy_state";

    private Application app;
    private BlockingQueue<Integer> exits;

    @Before
    public void setUp() {
        exits = ExitTrap.install();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes the state only when one is given, so null leaves nothing stored in a fresh test;
     * commit() writes synchronously before the activity is built.
     */
    private MainActivity launch(String state) {
        if (state != null) {
            prefs().edit().putString(KEY, state).commit();
        }
        // The same intent the launcher sends, so the activity sees a normal app start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void noChoiceShowsFirstDialogOnWhiteWindow() {
        MainActivity activity = launch(null);
        ColorDrawable background = (ColorDrawable) activity.getWindow().getDecorView().getBackground();
        // 0xFFFFFFFF is opaque white in ARGB.
        assertEquals(0xFFFFFFFF, background.getColor());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
        assertTrue(text.contains("《用户协议》《隐私政策》"));
    }

    @Test
    public void agreedHandsLaunchIntentToHostEntryThenChecksEndProcess() throws Exception {
        // Set directly instead of through launch(), because this test needs its own deep-link
        // intent.
        prefs().edit().putString(KEY, "AGREED").commit();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("tallaro://goods/7"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .putExtra("from", "push")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Action, data, category, extra and flags must all arrive unchanged; comparing flags for
        // equality also shows that nothing extra was added.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("io.dcloud.PandoraEntry", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tallaro://goods/7"), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("push", started.getStringExtra("from"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(activity.isFinishing());
        // This host looks rooted (its su is found), so the release-mode checks end the app.
        assertEquals(Integer.valueOf(10), exits.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void basicModeOpensBaseModeAndBackEndsApp() {
        MainActivity activity = launch("BASIC_MODE");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseModeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // An empty stored state does not route onward. Back then asks for exit status 0, which the
        // trap refuses with a SecurityException, and the activity is finishing all the same.
        MainActivity fresh = launch("");
        assertThrows(SecurityException.class, fresh::onBackPressed);
        assertTrue(exits.contains(0));
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void agreeStoresChoiceAndStartsHostEntry() {
        MainActivity activity = launch(null);
        click(ShadowDialog.getLatestDialog(), R.id.btn_agree);
        assertEquals("AGREED", prefs().getString(KEY, null));
        assertEquals("io.dcloud.PandoraEntry",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeLeadsToSecondDialogWhoseButtonsGoBackOrToBaseMode() {
        MainActivity activity = launch(null);
        Dialog first = ShadowDialog.getLatestDialog();
        click(first, R.id.btn_disagree);
        // Declining dismisses the first dialog; the second is recognised by its tv_content_sec
        // view.
        assertTrue(!first.isShowing());
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotNull(second.findViewById(R.id.tv_content_sec));

        // btn_agree_sec brings back the first dialog, recognised by tv_content, and stores
        // nothing, so reading with an empty default still gives "".
        click(second, R.id.btn_agree_sec);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertNotNull(again.findViewById(R.id.tv_content));
        assertEquals("", prefs().getString(KEY, ""));

        // From the returned first dialog, declining again and then choosing basic mode stores
        // BASIC_MODE and starts BaseModeActivity.
        click(again, R.id.btn_disagree);
        click(ShadowDialog.getLatestDialog(), R.id.btn_basemode_sec);
        assertEquals("BASIC_MODE", prefs().getString(KEY, null));
        assertEquals(BaseModeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenAgreementPagesOrToastWhenNothingCanOpenThem() {
        launch(null);
        TextView content = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // The consent text holds exactly two clickable spans; the second opens an agreement page
        // with ACTION_VIEW.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);

        links[1].onClick(content);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://mall.shop.example/subPackages/pagesB/agreement/index?key=privacyPolicy",
                view.getDataString());

        // Once activities must resolve, nothing handles that VIEW intent, so the first link's
        // start fails and a toast is shown instead.
        shadowOf(app).checkActivities(true);
        links[0].onClick(content);
        assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast());
    }
}
