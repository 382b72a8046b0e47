package com.mitenor.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import host.AppHost;

public class MainActivityTest extends AppHost {
    @Test
    public void startsAndLoadsTheAppOrigin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://calendar.example", Shadows.shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
