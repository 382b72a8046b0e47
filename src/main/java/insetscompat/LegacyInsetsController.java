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

    protected void setSystemUiFlag(int flag, boolean on) {
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    @Override
    public void setLightStatusBars(boolean light) {
        if (light) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public boolean isLightStatusBars() {
        return (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    @Override
    public void setLightNavigationBars(boolean light) {}
}
