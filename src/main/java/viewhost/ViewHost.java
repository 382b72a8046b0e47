package viewhost;

import android.view.View;

/** The view whose window's system bars an insets controller styles. */
public final class ViewHost {
    public final View view;

    public ViewHost(View view) {
        this.view = view;
    }
}
