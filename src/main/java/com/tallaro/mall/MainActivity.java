/*
 * Routes app startup from the saved privacy choice without showing any UI of its own: AGREED opens
 * the full app, BASIC_MODE opens BaseModeActivity, and anything else shows the privacy dialogs on
 * a white window. A dialog result is saved under the same key before the matching launch. Each
 * launch method finishes this activity so it does not stay in the back stack.
 */
package com.tallaro.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

public class MainActivity extends Activity {

    private SharedPreferences prefs;
    private static final String KEY_PRIVACY_STATE = "reborn_mall_privacy_state";
    private static final String STATE_AGREED = "AGREED";
    private static final String STATE_BASIC_MODE = "BASIC_MODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE);

        // A missing key and the empty string written by PrivacyHelper.withdrawConsent both fall
        // through to the dialog branch.
        String state = prefs.getString(KEY_PRIVACY_STATE, "");

        if (STATE_AGREED.equals(state)) {
            launchMainApp();
        } else if (STATE_BASIC_MODE.equals(state)) {
            launchBaseMode();
        } else {
            // 尚未选择：白色背景上显示隐私政策弹窗
            getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
            showPrivacyDialogFirst();
        }
    }

    @Override
    public void onBackPressed() {
        // 结束并直接退出进程
        finish();
        System.exit(0);
    }

    private void launchMainApp() {
        // The same flag settings and init call are repeated in BaseModeActivity's agree path, so
        // the two should be kept in step.
        com.tallaro.mall.security.SecurityManager.isReleaseMode = true;
        com.tallaro.mall.security.SecurityManager.enablePeriodicChecks = true;
        com.tallaro.mall.security.SecurityManager.init(this);

        Intent i = new Intent();
        // The target is named only by string, so nothing checks at build time that it exists; a
        // wrong name fails at startActivity.
        i.setClassName(this, "io.dcloud.PandoraEntry");

        // 传递原有的 Intent 数据（Action, Data, Categories, Extras）
        Intent originalIntent = getIntent();
        if (originalIntent != null) {
            i.setAction(originalIntent.getAction());
            i.setData(originalIntent.getData());
            if (originalIntent.getCategories() != null) {
                for (String cat : originalIntent.getCategories()) {
                    i.addCategory(cat);
                }
            }
            if (originalIntent.getExtras() != null) {
                i.putExtras(originalIntent.getExtras());
            }
            // 复制原 Intent 的标志
            i.setFlags(originalIntent.getFlags());
        }

        startActivity(i);
        finish();
    }

    private void launchBaseMode() {
        Intent i = new Intent(this, BaseModeActivity.class);
        startActivity(i);
        finish();
    }

    private void showPrivacyDialogFirst() {
        PrivacyDialogHelper.showPrivacyDialogFirst(this, new PrivacyDialogHelper.Listener() {
            @Override
            public void onAgree() {
                prefs.edit().putString(KEY_PRIVACY_STATE, STATE_AGREED).commit();
                launchMainApp();
            }

            @Override
            public void onUseBaseMode() {
                prefs.edit().putString(KEY_PRIVACY_STATE, STATE_BASIC_MODE).commit();
                launchBaseMode();
            }
        });
    }
}
