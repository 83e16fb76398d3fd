/*
 * Collects a player name and sends a join event, triggered by the join button or by the keyboard's
 * done or Enter action. attemptJoin hides the soft keyboard, sends a JSON payload with the name
 * and the join event through CastApplication, then stores the same name there as the local
 * player's name.
 */
package com.alrifen.piratedice.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alrifen.piratedice.android.CastApplication;
import com.alrifen.piratedice.android.R;
import com.alrifen.piratedice.android.util.LogWrap;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "JoinFragment";

	private EditText mEditTextName;

	public static JoinFragment getInstance() {
		return new JoinFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.frag_join, container, false);
		mEditTextName = (EditText) v.findViewById(R.id.editTextName);
		Button buttonJoin = (Button) v.findViewById(R.id.buttonJoin);

		mEditTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true marks Enter and the done action as handled; any other action
				// returns false and is left to the default handling.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					// The Enter key comes here on key down and again on key up; it joins once.
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						attemptJoin();
					}
					return true;
				}
				return false;
			}
		});
		buttonJoin.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		LogWrap.d(TAG, "Player name: " + mEditTextName.getText().toString());
		attemptJoin();
	}

	private void attemptJoin() {
		InputMethodManager imm =
		        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// A flags value of 0 puts no condition on hiding; the name field supplies the window
		// token.
		imm.hideSoftInputFromWindow(mEditTextName.getWindowToken(),0);
		JSONObject payLoad = new JSONObject();
		try {
			// The text goes in as typed, so an empty field sends an empty name.
			payLoad.putOpt("name", mEditTextName.getText().toString());
			payLoad.putOpt("event", "join");
			CastApplication.getInstance().sendMessage(payLoad);
			// The name is stored only after sendMessage returns without a JSONException.
			CastApplication.getInstance().setPlayerName(mEditTextName.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
