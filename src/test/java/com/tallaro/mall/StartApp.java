package com.tallaro.mall;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on its host as the launcher does on a fresh install and prints what the screen
 * then shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("MainActivity shows a dialog:");
        print(dialog.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            String role = view.hasOnClickListeners() ? "[button] " : "";
            System.out.println(role + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
