package com.mitenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import host.AppHost;
import host.ShadowServiceWorkerController;

public class MainActivityTest extends AppHost {
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private String loaded() {
        return shadowOf(controller.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    private String afterIntent(Intent intent) {
        controller.newIntent(intent);
        return loaded();
    }

    @Test
    public void startLoadsTheOriginWithItsSettings() {
        assertEquals("https://calendar.example", loaded());
        WebView webView = controller.get().getBridge().getWebView();
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getDatabaseEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertNotNull(ShadowServiceWorkerController.client);
    }

    @Test
    public void calendarIntentsLoadTheirLaunchUrls() {
        Intent insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, "Dentist & co")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 1767607200000L)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, 1767610800000L);
        assertEquals("https://calendar.example/app/calendar#mitenor-launch:compose=1&title=Dentist+%26+co"
                + "&start=2026-01-05T10%3A00%3A00Z&end=2026-01-05T11%3A00%3A00Z", afterIntent(insert));
        assertEquals("https://calendar.example/app/calendar#mitenor-launch:date=2026-01-05T10:00:00Z",
                afterIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time/1767607200000"))));
        assertEquals("https://calendar.example/app/calendar#mitenor-launch:subscribe=webcal%3A%2F%2Ffeeds.example%2Fteam.ics",
                afterIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("webcal://feeds.example/team.ics"))));
        assertEquals("https://calendar.example/u/ann",
                afterIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar.example/u/ann"))));
    }

    @Test
    public void untrustedOrMalformedViewsAreIgnored() {
        afterIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar.example/u/ann")));
        assertEquals("https://calendar.example/u/ann",
                afterIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/app"))));
        assertEquals("https://calendar.example/u/ann",
                afterIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time/abc"))));
        assertEquals("https://calendar.example/u/ann",
                afterIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar.example/apps"))));
    }
}
