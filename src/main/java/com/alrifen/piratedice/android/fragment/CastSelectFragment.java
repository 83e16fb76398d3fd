/*
 * Shows a cast prompt screen whose image and launch button both open the media route chooser
 * dialog. The data cast manager is fetched in onCreate, before any view exists, and onClick later
 * uses its route selector to decide which routes the chooser offers.
 */
package com.alrifen.piratedice.android.fragment;

import android.os.Bundle;
import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.alrifen.piratedice.android.CastApplication;
import com.alrifen.piratedice.android.R;
import com.google.sample.castcompanionlibrary.cast.DataCastManager;

public class CastSelectFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Tag under which the chooser dialog is added to the fragment manager.
	 */
	private static final String TAG_FRAG_CAST_SELECT_DIAG = "frag_cast_select_diag";
	private DataCastManager mDataCastManager;

	public static CastSelectFragment getInstance() {
		return new CastSelectFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataCastManager = CastApplication.getDataCastManager(getActivity());
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.frag_cast_select, container, false);
		ImageView imageViewCast = (ImageView) v.findViewById(R.id.imageView);
		Button buttonLaunch = (Button) v.findViewById(R.id.textViewLaunch);
		buttonLaunch.setOnClickListener(this);
		imageViewCast.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		MediaRouteChooserDialogFragment chooser =
				MediaRouteDialogFactory.getDefault().onCreateChooserDialogFragment();
		// The selector from the data cast manager decides which routes the chooser lists, so a
		// click relies on onCreate having already set mDataCastManager.
		chooser.setRouteSelector(mDataCastManager.getMediaRouteSelector());
		chooser.show(getFragmentManager(), TAG_FRAG_CAST_SELECT_DIAG);
	}

}
