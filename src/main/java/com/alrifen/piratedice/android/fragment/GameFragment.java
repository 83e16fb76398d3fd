/*
 * Runs the dice controls: a roll or stop tap, or a burst of shakes, ends up as a JSON event sent
 * through CastApplication. hearShake plays a shake sound, vibrates and records the time of the
 * latest shake, and a single Handler poll then waits for quiet before calling roll. Both roll and
 * stop clear that poll so the next shake starts a new one. The sound players are created in
 * onCreate and released in onDestroy, and the shake detector listens only between onResume and
 * onPause.
 */
package com.alrifen.piratedice.android.fragment;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alrifen.piratedice.android.CastApplication;
import com.alrifen.piratedice.android.R;
import com.alrifen.piratedice.android.util.LogWrap;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.seismic.ShakeDetector;

import org.json.JSONException;
import org.json.JSONObject;

public class GameFragment extends BaseFragment
		implements View.OnClickListener, ShakeDetector.Listener {
	private static final String TAG = "GameFragment";
	/**
	 * Milliseconds between checks for the end of a shake burst.
	 */
	private static final int SHAKE_CHECK_DELAY = 100;

	private Button mButtonRoll;
	private Button mButtonStop;

	private MediaPlayer mMediaPlayerDiceShake;
	private MediaPlayer mMediaPlayerDiceThrow;
	private Vibrator mVibrator;
	private SensorManager mSensorManager;
	private ShakeDetector mShakeDetector;
	private Handler mHandler = new Handler();
	/**
	 * Wall-clock time of the most recent shake, read by the poll to measure how long it has been
	 * quiet.
	 */
	private long mLastShakeTime;
	/**
	 * Non-null while a poll is pending; it keeps a second poll chain from being started.
	 */
	private Runnable mShakeRunnable;


	public static GameFragment getInstance() {
		return new GameFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMediaPlayerDiceShake = MediaPlayer.create(getActivity(), R.raw.diceshake);
		mMediaPlayerDiceThrow = MediaPlayer.create(getActivity(), R.raw.dice_throw);
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		mShakeDetector = new ShakeDetector(this);
		mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Short buzz as the game screen is created; vibrate skips it when no vibrator service was
		// returned.
		vibrate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.frag_game, container, false);
		mButtonRoll = (Button) v.findViewById(R.id.buttonRoll);
		mButtonStop = (Button) v.findViewById(R.id.buttonStop);
		mButtonRoll.setOnClickListener(this);
		mButtonStop.setOnClickListener(this);

		return v;
	}

    @Override
    public void onResume() {
        super.onResume();
        mShakeDetector.start(mSensorManager);
    }

    @Override
    public void onPause() {
        super.onPause();
        mShakeDetector.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending shake roll would start the released player, so it is cancelled first.
        mHandler.removeCallbacksAndMessages(null);
        mMediaPlayerDiceShake.release();
        mMediaPlayerDiceThrow.release();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonRoll:
			roll();
			break;
		case R.id.buttonStop:
			stop();
			break;
		default:
			break;
		}
	}

	@Override
	public void hearShake() {
		LogWrap.d(TAG, "hearShake");

		vibrate();
		if (!mMediaPlayerDiceShake.isPlaying()) {
			mMediaPlayerDiceShake.start();
		}
		mLastShakeTime = System.currentTimeMillis();
		// Poll until no shake has been heard for two seconds, then roll.
		if (mShakeRunnable == null) {
			mShakeRunnable = new Runnable() {
				@Override
				public void run() {
					// Each new shake pushes mLastShakeTime forward, so the wait restarts. Example:
					// with shakes at 0 ms and 1500 ms and checks every 100 ms, the first check at
					// or past 3500 ms rolls.
					if (System.currentTimeMillis() - mLastShakeTime >= 2000) {
						onDoneShaking();
					} else {
						mHandler.postDelayed(mShakeRunnable, SHAKE_CHECK_DELAY);
					}
				}
			};
			mHandler.postDelayed(mShakeRunnable, SHAKE_CHECK_DELAY);
		}
	}

	public void onDoneShaking() {
		LogWrap.d(TAG, " i think shaking is done.");
		vibrate();
		roll();
	}

	private void roll() {
		mTracker.send(MapBuilder
				.createEvent("ui_action",     // Event category (required)
						"button_press",  // Event action (required)
						"roll",   // Event label
						null)            // Event value
						.build());

		// Cancelling the pending poll and clearing the field keeps a shake burst in progress from
		// rolling a second time, and lets the next shake start a fresh poll.
		mHandler.removeCallbacksAndMessages(null);
		mShakeRunnable = null;
		mMediaPlayerDiceThrow.start();
		JSONObject payLoad = new JSONObject();
		try {
			payLoad.putOpt("event", "roll");
			CastApplication.getInstance().sendMessage(payLoad);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void stop() {
		mTracker.send(MapBuilder
				.createEvent("ui_action",     // Event category (required)
						 "button_press",  // Event action (required)
						 "stop",   // Event label
						  null)            // Event value
						  .build());

		// The same clearing as in roll, so a stop during a shake burst also cancels the delayed
		// roll.
		mHandler.removeCallbacksAndMessages(null);
		mShakeRunnable = null;
		JSONObject payLoad = new JSONObject();
		try {
			payLoad.putOpt("event", "stop");
			CastApplication.getInstance().sendMessage(payLoad);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Vibrates for 200 ms; the null check covers a missing vibrator service.
	 */
	public void vibrate() {
		if (mVibrator != null) {
			mVibrator.vibrate(200);
		}
	}
}
