package insetscompat;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import insetscontrol.InsetsControllerImpl;
import viewhost.ViewHost;

/** Below O: light status bar icons through the decor view's flags; no light navigation bar. */
public class LegacyInsetsController extends InsetsControllerImpl {
    protected final Window window;
    protected final ViewHost host;

    public LegacyInsetsController(Window window, ViewHost host) {
        this.window = window;
        this.host = host;
    }

    /** A light bar draws its own background, not a translucent one, with dark icons. */
    protected void setLightBar(int translucentFlag, int lightFlag, boolean light) {
        if (light) {
            window.clearFlags(translucentFlag);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(light ? flags | lightFlag : flags & ~lightFlag);
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setLightBar(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public boolean isLightStatusBars() {
        return (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    @Override
    public void setLightNavigationBars(boolean light) {}
}
