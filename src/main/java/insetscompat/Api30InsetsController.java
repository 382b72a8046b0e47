package insetscompat;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import insetscontrol.InsetsControllerImpl;
import viewhost.ViewHost;

/**
 * R and up: the window's WindowInsetsController. With {@link #window} set, the decor view's
 * light flags follow too, as older code reads them.
 */
public class Api30InsetsController extends InsetsControllerImpl {
    private final WindowInsetsController controller;
    private final ViewHost host;
    public Window window;

    public Api30InsetsController(WindowInsetsController controller, ViewHost host) {
        this.controller = controller;
        this.host = host;
    }

    private void setAppearance(int appearance, int legacyFlag, boolean light) {
        if (window != null) {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(light ? flags | legacyFlag : flags & ~legacyFlag);
        }
        controller.setSystemBarsAppearance(light ? appearance : 0, appearance);
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public boolean isLightStatusBars() {
        return (controller.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0;
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }
}
