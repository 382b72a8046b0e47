package com.mitenor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;

import securestore.SecureKeyBuilder;
import securestore.SecurePrefsFactory;

/**
 * Opens the store again on every call. Failures are swallowed: get returns null and the write
 * methods do nothing. apply() saves in the background.
 */
public class EncryptedPrefs {
	private static final String PREFS_FILE = "wgt_secure";

	private static SharedPreferences open(Context context) throws IOException, GeneralSecurityException {
		SecureKeyBuilder keyBuilder = new SecureKeyBuilder(context);
		keyBuilder.useDefaultScheme();
		return SecurePrefsFactory.create(context, PREFS_FILE, keyBuilder.build());
	}

	public static void put(Context context, String key, String value) {
		try {
			open(context).edit().putString(key, value).apply();
		} catch (Exception ignored) {
		}
	}

	public static String get(Context context, String key) {
		try {
			return open(context).getString(key, null);
		} catch (Exception e) {
			return null;
		}
	}

	public static void remove(Context context, String key) {
		try {
			open(context).edit().remove(key).apply();
		} catch (Exception ignored) {
		}
	}

	public static void clear(Context context) {
		try {
			open(context).edit().clear().apply();
		} catch (Exception ignored) {
		}
	}
}
