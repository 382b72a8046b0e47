package com.mitenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import host.AppHost;

public class PushTest extends AppHost {
    private static final String DISTRIBUTOR = "org.example.distributor";
    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    private Context context;
    private NotificationManager notifications;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        context = controller.get().getApplicationContext();
        notifications = context.getSystemService(NotificationManager.class);
    }

    private void installDistributor() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = DISTRIBUTOR;
        info.activityInfo.name = DISTRIBUTOR + ".Receiver";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent("org.unifiedpush.android.distributor.REGISTER"), info);
    }

    /** The token that the app registered with the distributor. */
    private String registeredToken() {
        for (Intent sent : shadowOf(controller.get().getApplication()).getBroadcastIntents()) {
            if ("org.unifiedpush.android.distributor.REGISTER".equals(sent.getAction())) {
                assertEquals(DISTRIBUTOR, sent.getPackage());
                return sent.getStringExtra("token");
            }
        }
        throw new AssertionError("no registration was sent");
    }

    private void distributorSends(String action, String token, Bundle extras) {
        context.sendBroadcast(new Intent("org.unifiedpush.android.connector." + action)
                .setPackage(context.getPackageName()).putExtra("token", token).putExtras(extras));
        ShadowLooper.idleMainLooper();
    }

    private Bundle message(JSONObject json) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("bytesMessage", json.toString().getBytes());
        return bundle;
    }

    private List<Notification> posted() {
        return new ArrayList<>(shadowOf(notifications).getAllNotifications());
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : posted()) titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    @Test
    public void withoutDistributorNothingRegisters() {
        assertFalse(Web.await(bridge, "MitenorPush", "isDistributorAvailable", new JSObject()).data.getBool("available"));
        assertFalse(Web.await(bridge, "MitenorPush", "registerUnifiedPush", new JSObject()).data.getBool("available"));
        assertEquals("packageName required", Web.await(bridge, "MitenorPush", "selectDistributor", new JSObject()).error);
    }

    @Test
    public void endpointIsStoredForwardedAndCleared() throws Exception {
        installDistributor();
        assertTrue(Web.await(bridge, "MitenorPush", "isDistributorAvailable", new JSObject()).data.getBool("available"));
        assertEquals(DISTRIBUTOR, Web.await(bridge, "MitenorPush", "getDistributors", new JSObject())
                .data.getJSONArray("distributors").getString(0));
        Web.await(bridge, "MitenorPush", "selectDistributor", Web.args("packageName", DISTRIBUTOR));
        Web event = Web.call(bridge, "MitenorPush", "addListener", Web.args("eventName", "unifiedPushEndpoint"));
        Bundle endpoint = new Bundle();
        endpoint.putString("endpoint", "https://push.example/e/1");
        distributorSends("NEW_ENDPOINT", registeredToken(), endpoint);

        JSObject stored = Web.await(bridge, "MitenorPush", "getEndpoint", new JSObject()).data;
        assertEquals("https://push.example/e/1", stored.getString("endpointUrl"));
        assertEquals(87, stored.getString("p256dh").length());
        assertEquals(22, stored.getString("auth").length());
        Web.until(() -> event.done.getCount() == 0);
        assertEquals(stored.toString(), event.data.toString());

        Web.await(bridge, "MitenorPush", "unregisterUnifiedPush", new JSObject());
        assertTrue(Web.await(bridge, "MitenorPush", "getEndpoint", new JSObject()).data.isNull("endpointUrl"));
    }

    @Test
    public void messagesPostRemindersThatOpenTheApp() throws Exception {
        installDistributor();
        Web.await(bridge, "MitenorPush", "registerUnifiedPush", new JSObject());
        String token = registeredToken();
        distributorSends("MESSAGE", token, message(new JSONObject()
                .put("title", "Dentist").put("body", "At 10:00").put("tapToken", "a&b")));
        Notification reminder = posted().get(0);
        assertEquals("mitenor_reminders", reminder.getChannelId());
        assertEquals("Dentist", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("At 10:00", reminder.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        controller.newIntent(tap);
        assertEquals("https://calendar.example/app?tapToken=a%26b",
                shadowOf(bridge.getWebView()).getLastLoadedUrl());

        Web.await(bridge, "MitenorKey", "setCalendarKey", Web.args("calendarId", "cal-1", "keyHex", KeysTest.KEY_HEX));
        JSONObject encrypted = new JSONObject().put("calendarId", "cal-1").put("eventId", "event-9")
                .put("e2eeTitle", KeysTest.encryptTitle("Secret lunch", KeysTest.KEY_HEX, "cal-1", "event-9", 1));
        distributorSends("MESSAGE", token, message(encrypted));
        encrypted.put("e2eeTitle", KeysTest.encryptTitle("Secret lunch", KeysTest.KEY_HEX.replace('0', '2'), "cal-1", "event-9", 1));
        distributorSends("MESSAGE", token, message(encrypted));
        Bundle notJson = new Bundle();
        notJson.putByteArray("bytesMessage", "hello".getBytes());
        distributorSends("MESSAGE", token, notJson);

        assertEquals(3, posted().size());
        assertTrue(titles().contains("Secret lunch"));
        assertTrue(titles().contains(context.getString(R.string.push_reminder_fallback)));
    }

    @Test
    public void firebaseDataMessagesPostDecryptedReminders() throws Exception {
        Web.await(bridge, "MitenorKey", "setCalendarKey", Web.args("calendarId", "cal-1", "keyHex", KeysTest.KEY_HEX));
        MitenorMessagingService service = Robolectric.setupService(MitenorMessagingService.class);
        Bundle data = new Bundle();
        data.putString("calendarId", "cal-1");
        data.putString("eventId", "event-9");
        data.putString("tapToken", "t-9");
        data.putString("e2eeTitle", KeysTest.encryptTitle("Standup", KeysTest.KEY_HEX, "cal-1", "event-9", 1));
        service.onMessageReceived(new RemoteMessage(data));
        data.putString("calendarId", "cal-2");
        service.onMessageReceived(new RemoteMessage(data));
        data.remove("e2eeTitle");
        service.onMessageReceived(new RemoteMessage(data));

        assertEquals(2, posted().size());
        assertTrue(titles().contains("Standup"));
        assertTrue(titles().contains(context.getString(R.string.push_reminder_fallback)));
        assertEquals("https://calendar.example/app?tapToken=t-9",
                shadowOf(posted().get(0).contentIntent).getSavedIntent().getDataString());
    }
}
