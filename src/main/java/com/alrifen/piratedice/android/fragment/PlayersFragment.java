/*
 * Lists players with their scores from a JSON array of player objects. The array can arrive
 * through getInstance before the view exists; onCreateView hands it to a PlayersAdapter, and later
 * updatePlayers calls replace the array and refresh the list. Each row shows a player's name and
 * score, with fallbacks for missing fields.
 */
package com.alrifen.piratedice.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrifen.piratedice.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayersFragment extends BaseFragment {
	private ListView mListView;
	private JSONArray mPlayers;
	private PlayersAdapter mAdapter;

	public static PlayersFragment getInstance(JSONArray players) {
		PlayersFragment frag = new PlayersFragment();
		frag.setPrecachedPlayers(players);
		return frag;
	}

	public void setPrecachedPlayers(JSONArray players) {
		mPlayers = players;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.frag_players, container, false);
		mListView = (ListView) v.findViewById(R.id.listView);
		mAdapter = new PlayersAdapter(getActivity(), mPlayers);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(getResources().getDrawable(R.drawable.btn_unpressed));
		mListView.setDividerHeight(10);
		return v;
	}

	/**
	 * Before onCreateView has made the adapter, only the field is updated, and the new array is
	 * picked up when the view is built.
	 */
	public void updatePlayers(JSONArray playerData) {
		mPlayers = playerData;
		if (mAdapter != null) {
			mAdapter.updateItems(playerData);
		}
	}

	public class PlayersAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private JSONArray mData;

		public PlayersAdapter(Context context, JSONArray data) {
			mInflater = LayoutInflater.from(context);
			mData = data;
		}

		public void updateItems(JSONArray data) {
			mData = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null array, as when no players were given, yields an empty list.
			return mData != null ? mData.length() : 0;
		}

		@Override
		public JSONObject getItem(int position) {
			return mData.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Reuses a recycled row when the list offers one and inflates a new one only
			// otherwise.
			if (v == null) {
				v = mInflater.inflate(R.layout.item_player, null);
			}

			JSONObject player = getItem(position);
			TextView textViewPlayerName = (TextView) v.findViewById(R.id.textViewPlayerName);
			TextView textViewPlayerScore = (TextView) v.findViewById(R.id.textViewPlayerScore);

			// A missing name shows as Player, and a missing or non-numeric score as 0.
			textViewPlayerName.setText(player.optString("name", "Player"));
			textViewPlayerScore.setText(String.valueOf(player.optInt("score", 0)));

			return v;
		}
	}

}
