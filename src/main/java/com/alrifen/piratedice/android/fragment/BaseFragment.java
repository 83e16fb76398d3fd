package com.alrifen.piratedice.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Base of the app's fragments: holds the analytics tracker of the fragment's activity.
 */
public class BaseFragment extends Fragment {
	/**
	 * Null until onCreate; subclasses must call super.onCreate before touching it.
	 */
	protected EasyTracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTracker = EasyTracker.getInstance(getActivity());
	}
}
