/*
 * Keeps string values in an encrypted `SharedPreferences` file: keys are encrypted with AES-SIV
 * and values with AES-GCM under a `MasterKey` of scheme AES256_GCM. Every call reopens the file,
 * and any failure is swallowed, so writes silently do nothing and reads return null.
 */
package com.mitenor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public class EncryptedPrefs {
	private static final String PREFS_FILE = "wgt_secure";

	/**
	 * Rebuilds the master key and the encrypted preferences on each call. Nothing is cached
	 * between calls.
	 */
	private static SharedPreferences open(Context context) throws IOException, GeneralSecurityException {
		MasterKey.Builder keyBuilder = new MasterKey.Builder(context);
		keyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
		return EncryptedSharedPreferences.create(context, PREFS_FILE, keyBuilder.build(),
				EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
				EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
	}

	public static void put(Context context, String key, String value) {
		try {
			// `apply` persists asynchronously, so a failure to write to disk is not reported here.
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
