package com.mitenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import host.AppHost;

public class KeysTest extends AppHost {
    static final String KEY_HEX = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
    private Bridge bridge;
    private Context context;

    @Before
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        context = activity.getApplicationContext();
    }

    /** An e2ee2n title encrypted under keyHex for the calendar, event and key version. */
    static String encryptTitle(String title, String keyHex, String calendarId, String eventId, int version) throws Exception {
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(MitenorNotificationCrypto.INSTANCE.notificationAad(calendarId, eventId, version).getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(title.getBytes(StandardCharsets.UTF_8));
        return "e2ee2n." + version + "." + Base64.getEncoder().encodeToString(iv) + "." + Base64.getEncoder().encodeToString(sealed);
    }

    private String decrypt(String wire, int version) {
        return MitenorNotificationCrypto.INSTANCE.decryptTitle(context, wire, "cal-1", "event-9", version);
    }

    @Test
    public void masterKeyIsStoredReadAndCleared() {
        assertEquals("", Web.await(bridge, "MitenorKey", "getMasterKey", new JSObject()).data.getString("value"));
        assertEquals("missing value", Web.await(bridge, "MitenorKey", "setMasterKey", new JSObject()).error);
        assertNull(Web.await(bridge, "MitenorKey", "setMasterKey", Web.args("value", "m-1")).error);
        assertEquals("m-1", Web.await(bridge, "MitenorKey", "getMasterKey", new JSObject()).data.getString("value"));
        Web.await(bridge, "MitenorKey", "clearMasterKey", new JSObject());
        assertEquals("", Web.await(bridge, "MitenorKey", "getMasterKey", new JSObject()).data.getString("value"));
    }

    @Test
    public void calendarKeysDecryptTitlesUntilCleared() throws Exception {
        assertNull(Web.await(bridge, "MitenorKey", "setCalendarKey", Web.args("calendarId", "cal-1", "keyHex", KEY_HEX)).error);
        assertEquals("Dentist", decrypt(encryptTitle("Dentist", KEY_HEX, "cal-1", "event-9", 1), 1));
        // Bound to its event: the same title under another event id fails the tag check.
        assertNull(MitenorNotificationCrypto.INSTANCE.decryptTitle(context,
                encryptTitle("Dentist", KEY_HEX, "cal-1", "event-9", 1), "cal-1", "event-8", 1));

        JSObject version3 = Web.args("calendarId", "cal-1", "keyHex", KEY_HEX.replace('0', '1'));
        version3.put("version", 3);
        Web.await(bridge, "MitenorKey", "setCalendarKey", version3);
        assertEquals("Lunch", decrypt(encryptTitle("Lunch", KEY_HEX.replace('0', '1'), "cal-1", "event-9", 3), 1));

        assertEquals("missing calendarId", Web.await(bridge, "MitenorKey", "setCalendarKey", Web.args("keyHex", KEY_HEX)).error);
        assertEquals("missing keyHex", Web.await(bridge, "MitenorKey", "setCalendarKey", Web.args("calendarId", "cal-1")).error);

        Web.await(bridge, "MitenorKey", "setMasterKey", Web.args("value", "m-1"));
        Web.await(bridge, "MitenorKey", "clearCalendarKeys", new JSObject());
        assertNull(decrypt(encryptTitle("Dentist", KEY_HEX, "cal-1", "event-9", 1), 1));
        assertEquals("m-1", Web.await(bridge, "MitenorKey", "getMasterKey", new JSObject()).data.getString("value"));
    }

    @Test
    public void storedValuesAreNotPlainText() throws Exception {
        Web.await(bridge, "MitenorKey", "setCalendarKey", Web.args("calendarId", "cal-1", "keyHex", KEY_HEX));
        Web.await(bridge, "MitenorKey", "setMasterKey", Web.args("value", "master-secret"));
        File prefs = new File(context.getDataDir(), "shared_prefs/mitenor_cal_keys.xml");
        Web.until(prefs::exists);
        String stored = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8);
        assertFalse(stored.contains(KEY_HEX));
        assertFalse(stored.contains("master-secret"));
        assertFalse(stored.contains("cal-1#1"));
    }

    @Test
    public void deviceIdIsStableAndActivateNeedsAToken() {
        String id = Web.await(bridge, "Widget", "getDeviceId", new JSObject()).data.getString("deviceId");
        assertEquals(id, Web.await(bridge, "Widget", "getDeviceId", new JSObject()).data.getString("deviceId"));
        assertEquals("token is required", Web.await(bridge, "Widget", "activate", Web.args("token", "")).error);
        assertEquals("token is required", Web.await(bridge, "Widget", "activate", new JSObject()).error);
        assertNull(EncryptedPrefs.get(context, EncryptedPrefsKeys.TOKEN));
        assertTrue(id.length() > 0);
    }
}
