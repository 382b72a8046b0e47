// The start command (see README): MainActivity created, started and resumed in the host as the
// launcher does, with an optional launch intent and an optional second intent for onNewIntent,
// each from system properties: <prefix>.action, .data, .type and .extras (name=value;…, whole
// numbers as long, true/false as boolean). Prints the URL the WebView loaded after each.
package host;

import android.content.Intent;
import android.net.Uri;

import com.mitenor.app.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

public class StartApp extends AppHost {
    private static Intent intent(String prefix) {
        String action = System.getProperty(prefix + ".action");
        String data = System.getProperty(prefix + ".data");
        String extras = System.getProperty(prefix + ".extras");
        if (action == null && data == null && extras == null) return null;
        Intent intent = new Intent(action != null ? action : Intent.ACTION_VIEW);
        String type = System.getProperty(prefix + ".type");
        if (data != null && type != null) intent.setDataAndType(Uri.parse(data), type);
        else if (data != null) intent.setData(Uri.parse(data));
        else if (type != null) intent.setType(type);
        if (extras != null) {
            for (String extra : extras.split(";")) {
                String[] pair = extra.split("=", 2);
                if (pair[1].matches("-?\\d+")) intent.putExtra(pair[0], Long.parseLong(pair[1]));
                else if (pair[1].matches("true|false")) intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
                else intent.putExtra(pair[0], pair[1]);
            }
        }
        return intent;
    }

    private static void printLoaded(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        System.out.println("Loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void start() {
        Intent launch = intent("launch");
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).setup();
        printLoaded(controller.get());
        Intent next = intent("new");
        if (next != null) {
            controller.newIntent(next);
            printLoaded(controller.get());
        }
    }
}
