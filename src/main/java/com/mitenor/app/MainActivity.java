/*
 * Capacitor host activity. It registers plugins, then lets the bridge start, and sets up
 * edge-to-edge bars and a pass-through service worker client. Launch and new intents are turned
 * into URLs on the bridge's server origin through `CalendarLaunchUrl`. A resolved URL is then
 * loaded into the bridge's WebView unless it is already showing.
 */
package com.mitenor.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.view.Window;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.capacitorjs.plugins.haptics.HapticsPlugin;
import com.capacitorjs.plugins.keyboard.KeyboardPlugin;
import com.capacitorjs.plugins.network.NetworkPlugin;
import com.capacitorjs.plugins.splashscreen.SplashScreenPlugin;
import com.getcapacitor.BridgeActivity;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class MainActivity extends BridgeActivity {
	/**
	 * Draws behind the system bars. `false` asks for light-coloured status and navigation bar
	 * icons.
	 */
	private void configureEdgeToEdge() {
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		Window window = getWindow();
		View decorView = getWindow().getDecorView();
		WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
		controller.setAppearanceLightStatusBars(false);
		controller.setAppearanceLightNavigationBars(false);
	}

	private void configureServiceWorkerController() {
		ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
				// Returning null leaves service worker requests to the default loader.
				return null;
			}
		});
	}

	/**
	 * No-op until the bridge and WebView exist. The exact-match check avoids reloading a URL
	 * already shown.
	 */
	private void loadLaunchUrl(String launchUrl) {
		if (bridge == null) return;
		WebView webView = bridge.getWebView();
		if (webView == null) return;
		String currentUrl = webView.getUrl();
		if (launchUrl.equals(currentUrl)) return;
		webView.loadUrl(launchUrl);
	}

	private String resolveLaunchIntent(Intent intent) {
		if (intent == null || bridge == null) return null;

		String origin = bridge.getServerUrl();
		try {
			if (
				Intent.ACTION_INSERT.equals(intent.getAction()) &&
				(
					"vnd.android.cursor.item/event".equals(intent.getType()) ||
					"vnd.android.cursor.dir/event".equals(intent.getType()) ||
					CalendarContract.Events.CONTENT_URI.equals(intent.getData())
				)
			) {
				// `hasExtra` keeps an absent time as null instead of 0, which would read as the
				// epoch.
				Long startMs = intent.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME)
						? intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)
						: null;
				Long endMs = intent.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME)
						? intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
						: null;
				return CalendarLaunchUrl.insert(
						origin,
						intent.getStringExtra(CalendarContract.Events.TITLE),
						startMs,
						endMs,
						intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false),
						intent.getStringExtra(CalendarContract.Events.DESCRIPTION),
						intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION)
				);
			}

			if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
				Uri data = intent.getData();
				if (
					ContentResolver.SCHEME_CONTENT.equals(data.getScheme()) &&
					"com.android.calendar".equals(data.getAuthority()) &&
					data.getPathSegments().size() == 2 &&
					"time".equals(data.getPathSegments().get(0))
				) {
					return CalendarLaunchUrl.atTime(
							origin,
							Long.parseLong(data.getLastPathSegment())
					);
				}

				if ("webcal".equalsIgnoreCase(data.getScheme())) {
					return CalendarLaunchUrl.subscribe(origin, data.toString());
				}

				return CalendarLaunchUrl.trustedView(data.toString(), origin);
			}
		} catch (RuntimeException malformedIntent) {
			// Malformed intent data: drop the launch URL rather than crash.
		}

		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Plugins are registered before `super.onCreate`, so they are included when the bridge is
		// created there.
		this.registerPlugin(SafePushNotificationsPlugin.class);
		this.registerPlugin(SafeLocalNotificationsPlugin.class);
		this.registerPlugin(MitenorKeyPlugin.class);
		this.registerPlugin(MitenorSessionPlugin.class);
		this.registerPlugin(MitenorPushPlugin.class);
		this.registerPlugin(WidgetPlugin.class);
		this.registerPlugin(MitenorUpdatesPlugin.class);
		this.registerPlugin(HapticsPlugin.class);
		this.registerPlugin(SplashScreenPlugin.class);
		this.registerPlugin(KeyboardPlugin.class);
		this.registerPlugin(NetworkPlugin.class);
		this.registerPlugin(MitenorStatusBarPlugin.class);
		// `ServiceWorkerController` exists only from API 24.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			configureServiceWorkerController();
		}
		super.onCreate(savedInstanceState);
		configureEdgeToEdge();
		AppUpdateManager.checkForUpdates(this);
	}

	/**
	 * VIEW intents that do not resolve to a launch URL are ignored. Otherwise the
	 * intent is passed on, kept as the current intent, and its launch URL loaded.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Non-VIEW intents, such as an unresolved INSERT, are still passed on and kept as the
		// current intent. Only a VIEW intent whose URL fails to resolve is dropped.
		String launchUrl = resolveLaunchIntent(intent);
		if (
			intent != null &&
			Intent.ACTION_VIEW.equals(intent.getAction()) &&
			intent.getData() != null &&
			launchUrl == null
		) {
			return;
		}
		super.onNewIntent(intent);
		setIntent(intent);
		if (launchUrl != null) loadLaunchUrl(launchUrl);
	}

	@Override
	public void onStart() {
		// Runs on every start once the WebView exists, enabling DOM storage and the database API
		// and restoring default caching.
		super.onStart();
		if (bridge == null) return;
		WebView webView = bridge.getWebView();
		if (webView == null) return;
		WebSettings settings = webView.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
	}
}
