/*
 * Stand-in for mediarouter-v7's MediaRouteChooserDialogFragment, which no registry serves: a
 * dialog that lists the stand-in TV for the selector it was given; choosing the TV connects the
 * stand-in DataCastManager.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.media.MediaRouteSelector;

import com.google.sample.castcompanionlibrary.cast.DataCastManager;

public class MediaRouteChooserDialogFragment extends DialogFragment {
    private MediaRouteSelector mSelector;

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String tv = "TV (receiver " + mSelector.getApplicationId() + ")";
        return new android.app.AlertDialog.Builder(getActivity())
                .setTitle("Cast to")
                .setItems(new String[] {tv}, (dialog, which) -> DataCastManager.getInstance().connect())
                .create();
    }
}
