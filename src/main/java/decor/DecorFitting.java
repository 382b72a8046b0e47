package decor;

import android.view.Window;

import androidx.core.view.WindowCompat;

/** Whether the window's decor view fits its content inside the system bars. */
public final class DecorFitting {
    private DecorFitting() {}

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
    }
}
