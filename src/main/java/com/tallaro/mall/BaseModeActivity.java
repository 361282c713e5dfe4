/*
 * Shows the guest web page full screen in a WebView for users who have not agreed to the privacy
 * policy, and lets that page call useFullService through a JavaScript bridge. That call opens the
 * privacy dialogs on the UI thread. Agreeing stores AGREED under the key MainActivity reads, runs
 * the SecurityManager setup and hands off to the activity named by string. Choosing base mode
 * leaves this screen as it is.
 */
package com.tallaro.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.android.simple.R;

/**
 * 基础模式：全屏 WebView 加载访客页面，页面可通过 AndroidBridge 请求进入完整服务（先显示隐私政策弹窗）。
 */
public class BaseModeActivity extends Activity {

	private WebView webView;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_mode);
		// The preferences file and key are shared with MainActivity and PrivacyHelper, so a choice
		// saved here decides what the next launch shows.
		prefs = getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE);

		webView = findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();

		// 1. 开启 JavaScript
		settings.setJavaScriptEnabled(true);
		// 2. 开启 DOM Storage
		settings.setDomStorageEnabled(true);
		// 3. 开启 Database (H5 数据库支持)
		settings.setDatabaseEnabled(true);
		// 4. 缩放和自适应屏幕
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// 5. 缓存模式：默认
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// 6. 允许混合内容 (HTTPS 页面加载 HTTP 资源)
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Web links stay inside this WebView; returning true tells WebView the load was
				// handled here, so it starts no navigation of its own.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					view.loadUrl(url);
					return true;
				}
				// 电话、邮件、intent 等非网页链接交给系统打开对应应用
				try {
					// Other schemes, e.g. tel:, mailto: or intent: URIs, are parsed into an
					// Intent. Clearing component and selector and adding the browsable category
					// makes the system resolve it by action and data, not by a class named in the
					// URI.
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					startActivity(intent);
				} catch (Exception e) {
					// 无应用可打开或链接无效时停留在当前页面
				}
				// Returns true even after a failure, so WebView never tries to load a non-web
				// scheme itself.
				return true;
			}
		});
		webView.loadUrl("https://mall.shop.example/subPackages/pagesB/visitor/list");
		webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and only leaves the activity once there is no page
		// to go back to.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return;
		}
		super.onBackPressed();
	}

	public class AndroidBridge {
		@JavascriptInterface
		public void useFullService() {
			// JavascriptInterface methods are called on a WebView background thread, so the dialog
			// has to be posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showPrivacyDialogFirst();
				}
			});
		}
	}

	private void showPrivacyDialogFirst() {
		PrivacyDialogHelper.showPrivacyDialogFirst(this, new PrivacyDialogHelper.Listener() {
			@Override
			public void onAgree() {
				// commit writes synchronously, so the state is stored before this activity
				// finishes.
				prefs.edit().putString("reborn_mall_privacy_state", "AGREED").commit();
				com.tallaro.mall.security.SecurityManager.isReleaseMode = true;
				com.tallaro.mall.security.SecurityManager.enablePeriodicChecks = true;
				com.tallaro.mall.security.SecurityManager.init(BaseModeActivity.this);
				Intent i = new Intent();
				i.setClassName(BaseModeActivity.this, "io.dcloud.PandoraEntry");
				startActivity(i);
				finish();
			}

			@Override
			public void onUseBaseMode() {
				// 已处于基础模式，无需处理
			}
		});
	}
}
