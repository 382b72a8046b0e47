package com.mitenor.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.StrictMode;

import java.io.IOException;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/** Thin wrappers around newer platform APIs. */
public abstract class PlatformApi {

  /** Creates the high-importance reminder notification channel. */
  public static NotificationChannel createReminderChannel(String name) {
    // The channel id is fixed. Android keeps the importance of an existing channel, so
    // IMPORTANCE_HIGH applies only when the channel is first created.
    return new NotificationChannel("mitenor_reminders", name, NotificationManager.IMPORTANCE_HIGH);
  }

  public static void enableVibration(NotificationChannel channel) {
    channel.enableVibration(true);
  }

  public static void setColorMode(Configuration configuration, int colorMode) {
    configuration.colorMode = colorMode;
  }

  public static void clipOutRect(Canvas canvas, RectF rect) {
    canvas.clipOutRect(rect);
  }

  public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
    builder.detectUnbufferedIo();
  }

  /** Walks the file tree at {@code path} to a depth of one. */
  public static void walkTree(Path path, Set options, FileVisitor visitor) {
    try {
      // A max depth of 1 reports the direct entries of path through visitFile, including
      // directories, without descending into them.
      Files.walkFileTree(path, options, 1, visitor);
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException, so the original exception is thrown unchanged. The return
    // type only lets callers write throw.
    throw (T) thrown;
  }
}
