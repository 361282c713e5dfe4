/*
 * Stand-in for the uni-app host's WeChat sign-in callback activity, which no registry serves.
 * The WeChat SDK starts the app's wxapi.WXEntryActivity; here it is a plain activity.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
