/*
 * Stand-in for the uni-app host's WeChat Pay callback activity, which no registry serves.
 * The WeChat SDK starts the app's wxapi.WXPayEntryActivity; here it is a plain activity.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXPayCallbackActivity extends Activity {
}
