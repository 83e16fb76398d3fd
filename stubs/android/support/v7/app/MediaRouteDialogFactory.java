/*
 * Stand-in for mediarouter-v7's MediaRouteDialogFactory, which no registry serves: makes the
 * route chooser dialog.
 */
package android.support.v7.app;

public class MediaRouteDialogFactory {
    private static final MediaRouteDialogFactory sDefault = new MediaRouteDialogFactory();

    public static MediaRouteDialogFactory getDefault() {
        return sDefault;
    }

    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }
}
