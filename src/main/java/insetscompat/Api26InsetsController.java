package insetscompat;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import viewhost.ViewHost;

/** O through Q: light navigation bar icons through the decor view's flags too. */
public class Api26InsetsController extends LegacyInsetsController {
    public Api26InsetsController(Window window, ViewHost host) {
        super(window, host);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        setLightBar(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }
}
