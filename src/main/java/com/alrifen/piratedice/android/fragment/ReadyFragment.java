/*
 * Toggles the player's ready state with one button and reports each change as a ready event.
 */
package com.alrifen.piratedice.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alrifen.piratedice.android.CastApplication;
import com.alrifen.piratedice.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadyFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "ReadyFragment";
	private Button mButtonReady;
	/**
	 * Starts false, so the first tap sends ready as true.
	 */
	private boolean mIsReady = false;

	public static ReadyFragment getInstance() {
		return new ReadyFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.frag_ready, container, false);
		mButtonReady = (Button) v.findViewById(R.id.buttonReady);
		mButtonReady.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		mIsReady = !mIsReady;
		// The label offers the opposite action: once ready, the button reads Not Ready.
		mButtonReady.setText(mIsReady ? "Not Ready" : "Ready");
		
		JSONObject payLoad = new JSONObject();
		try {
			payLoad.putOpt("event", "ready");
			// The flag goes out as the string true or false, not as a JSON boolean.
			payLoad.putOpt("ready", String.valueOf(mIsReady));
			CastApplication.getInstance().sendMessage(payLoad);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
