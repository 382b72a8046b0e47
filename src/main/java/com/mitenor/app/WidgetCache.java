/*
 * Keeps one JSON string in a single file in internal storage. `write` replaces the whole contents,
 * and `read` returns null when the file is missing or unreadable. I/O errors are swallowed, and
 * the result of the delete in `clear` is ignored.
 */
package com.mitenor.app;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Manages the widget cache file in the app's internal files directory.
 */
public class WidgetCache {
    private static final String CACHE_FILE = "wgt_cache.json";

    public static boolean exists(Context context) {
        return new File(context.getFilesDir(), CACHE_FILE).exists();
    }

    public static void write(Context context, String json) {
        File file = new File(context.getFilesDir(), CACHE_FILE);
        // `false` truncates the file, so each write replaces the previous contents. `FileWriter`
        // and `FileReader` use the platform default charset, which is UTF-8 on Android.
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(json);
        } catch (IOException ignored) {
        }
    }

    public static String read(Context context) {
        File file = new File(context.getFilesDir(), CACHE_FILE);
        // A missing file gives null without attempting to open it.
        if (!file.exists()) return null;
        try (FileReader reader = new FileReader(file)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int len;
            while ((len = reader.read(buf)) != -1) sb.append(buf, 0, len);
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }

    public static void clear(Context context) {
        File file = new File(context.getFilesDir(), CACHE_FILE);
        // Deleting a file that does not exist simply returns false, which is ignored.
        file.delete();
    }
}
