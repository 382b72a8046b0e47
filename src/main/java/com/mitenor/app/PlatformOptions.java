package com.mitenor.app;

import android.app.ActivityOptions;
import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Wrappers around the *Options platform APIs. */
public abstract class PlatformOptions {

  /** Enables sharing the sender's identity with the receiver. */
  public static BroadcastOptions enableShareIdentity(BroadcastOptions options) {
    // Lets the receiver read the sender's identity. The same options object is returned.
    return options.setShareIdentityEnabled(true);
  }

  /** Allows background activity starts by the PendingIntent creator. */
  public static void setBackgroundStartMode(ActivityOptions options) {
    options.setPendingIntentCreatorBackgroundActivityStartMode(
        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
  }

  /** Sends the broadcast with the given options bundle. */
  public static void sendBroadcastWithOptions(Context context, Intent intent, Bundle options) {
    // A null permission means the receiver needs no permission.
    context.sendBroadcast(intent, null, options);
  }
}
