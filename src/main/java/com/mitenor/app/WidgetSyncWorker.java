package com.mitenor.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Widget sync worker: GET /api/widget/data with the stored token, cache the
 * response, and request a widget update.
 */
public class WidgetSyncWorker extends Worker {

  static final String WORK_NAME = "wgt_sync";
  /**
   * Timeouts limit how long one run can block the worker thread: 10 s to connect and 20 s for each
   * read.
   */
  private static final int CONNECT_TIMEOUT_MS = 10_000;
  private static final int READ_TIMEOUT_MS = 20_000;

  public WidgetSyncWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  private static String readStream(InputStream in) throws IOException {
    // Collect all bytes before decoding so multi-byte characters are not split across chunks.
    ByteArrayOutputStream bufferedStream = new ByteArrayOutputStream();
    byte[] chunk = new byte[8 * 1024];
    int n;
    while ((n = in.read(chunk)) != -1) {
      bufferedStream.write(chunk, 0, n);
    }
    in.close();
    return bufferedStream.toString(StandardCharsets.UTF_8.name());
  }

  @Override
  public Result doWork() {
    Context ctx = getApplicationContext();

    String token = EncryptedPrefs.get(ctx, EncryptedPrefsKeys.TOKEN);
    // This returns failure rather than retry, because retrying cannot succeed until activate
    // stores a token.
    if (token == null) {
      // Not activated.
      return Result.failure();
    }

    HttpURLConnection conn = null;
    try {
      String urlStr = NativeAppOrigin.apiUrl(ctx, "/api/widget/data");
      conn = (HttpURLConnection) new URL(urlStr).openConnection();
      try {
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // Caching is disabled so each run fetches fresh data.
        conn.setUseCaches(false);

        int code = conn.getResponseCode();
        // Auth rejection is final and is not retried with the same token. Only a new activate
        // brings sync back.
        if (code == 401 || code == 403) {
          // Token rejected by the API: drop it and the cached data.
          EncryptedPrefs.remove(ctx, EncryptedPrefsKeys.TOKEN);
          WidgetCache.clear(ctx);
          return Result.failure();
        }
        if (code >= 200 && code < 300) {
          // The body is cached exactly as received, decoded as UTF-8 and not parsed.
          String body = readStream(conn.getInputStream());
          // A run stopped meanwhile, as deactivate does, leaves the cache as deactivate left it.
          if (isStopped()) {
            return Result.failure();
          }
          WidgetCache.write(ctx, body);
          // The update is requested only after the cache write, so the widget reads the new data.
          WidgetUpdater.requestUpdate(ctx);
          return Result.success();
        }
        // Any other status: retry later.
        return Result.retry();
      } finally {
        // This runs on every return path above, including failure and retry.
        conn.disconnect();
      }
    } catch (IOException e) {
      // Network and other I/O failures: retry later.
      return Result.retry();
    }
  }
}
