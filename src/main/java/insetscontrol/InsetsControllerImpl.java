package insetscontrol;

/** Light or dark system bar icons, on the window API of one API level range. */
public abstract class InsetsControllerImpl {
    public abstract void setLightStatusBars(boolean light);

    public abstract boolean isLightStatusBars();

    public abstract void setLightNavigationBars(boolean light);
}
