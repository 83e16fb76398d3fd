/*
 * Drives one game screen from Cast connection events and JSON messages sent by the receiver. The
 * consumer created in onCreate turns the connection callbacks and the "event" field of each
 * message into calls to transition(), which swaps the one fragment in fragment_placeholder for the
 * current GameState. The client and session IDs are kept in shared preferences so a reconnect to
 * the same session sends "sync" instead of starting a new player. The consumer gets events only
 * between onResume and onPause, and on each resume the activity either shows the cast selection
 * screen or sends "sync" to rebuild its state.
 */
package com.alrifen.piratedice.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.alrifen.piratedice.android.fragment.CastSelectFragment;
import com.alrifen.piratedice.android.fragment.GameFragment;
import com.alrifen.piratedice.android.fragment.JoinFragment;
import com.alrifen.piratedice.android.fragment.PlayersFragment;
import com.alrifen.piratedice.android.fragment.ReadyFragment;
import com.alrifen.piratedice.android.util.LogWrap;
import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.Status;
import com.google.sample.castcompanionlibrary.cast.DataCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.DataCastConsumerImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity: a single game screen backed by Google Cast that swaps
 * fragments as the game state changes.
 *
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Key used both in outgoing "sync" payloads and in incoming "joinedLobby" messages and player
     * entries.
     */
    private static final String JSON_FIELD_CLIENT_ID = "clientId";
    private static final String JSON_FIELD_EVENT = "event";
    /**
     * The two preference keys are written together by setClientId, so a stored client ID always
     * belongs to the stored session ID.
     */
    private static final String PREF_CLIENT_ID = "client_id";
    private static final String PREF_SESSION_ID = "session_id";
    protected static final String TAG = "MainActivity";
    private static final String TAG_FRAG_CAST_SELECT = "frag_cast_select";
    private static final String TAG_FRAG_READY = "frag_ready";
    private static final String TAG_FRAG_GAME = "frag_game";
    private static final String TAG_PLAYERS_FRAG = "players_frag";
    private static final String TAG_FRAG_JOIN = "frag_join";
    /**
     * Registered with the manager in onResume and removed in onPause, so no Cast callback reaches
     * this activity while it is paused.
     */
    private DataCastConsumerImpl mCastConsumer;
    private DataCastManager mDataCastManager;
    private SharedPreferences mSharedPrefs;
    protected String mCurrentClientId;
    /**
     * Latest "players" array from the receiver; the IDLE transition hands it to the players
     * fragment.
     */
    private JSONArray mPlayers;
    private PowerManager.WakeLock mWakelock;
    private View mRelativeLayoutLoading;
    /**
     * Starts as STARTUP, which is never passed to transition, so the first transition always
     * replaces the fragment.
     */
    private GameState mCurrentGameState = GameState.STARTUP;
    protected String mCurrentSessionId;
    /**
     * Created lazily by processPlayers on the first non-turn player list, then reused and only
     * updated.
     */
    protected PlayersFragment mPlayersFrag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogWrap.l("onCreate");
        Crashlytics.start(this);
        setContentView(R.layout.activity_main);

        mRelativeLayoutLoading = findViewById(R.id.relativeLayoutLoading);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mDataCastManager = CastApplication.getDataCastManager(this);
        // Lets the library try to restore an earlier Cast session when the activity starts.
        mDataCastManager.reconnectSessionIfPossible(this, false);
        // Null until a "joinedLobby" message has been stored for some session.
        mCurrentClientId = mSharedPrefs.getString(PREF_CLIENT_ID, null);

        /*
         * React to cast connection events and messages from the receiver
         */
        mCastConsumer = new DataCastConsumerImpl() {

            @Override
            public void onConnecting() {
                LogWrap.d(TAG, "onConnecting");
                // Shows the loading overlay; it is hidden again on suspension, on app connection
                // or on disconnect.
                mRelativeLayoutLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onVolumeChanged(double value, boolean isMute) {
                LogWrap.d(TAG, "onVolumeChanged");

            }

            @Override
            public void onConnectionSuspended(int cause) {
                super.onConnectionSuspended(cause);
                LogWrap.d(TAG, "onConnectionSuspended " + cause);
                mRelativeLayoutLoading.setVisibility(View.GONE);
            }

            @Override
            public boolean onApplicationConnectionFailed(int errorCode) {
                // Only tells the user; the game state and fragment stay as they are.
                Toast.makeText(MainActivity.this, 
                        "Unable to connect to Chromecast.  Please try again.",
                        Toast.LENGTH_LONG).show();
                return true;
            }

            @Override
            public void onApplicationConnected(
                    ApplicationMetadata appMetadata, String applicationStatus,
                    String sessionId, boolean wasLaunched) {
                super.onApplicationConnected(appMetadata, applicationStatus,
                        sessionId, wasLaunched);
                mRelativeLayoutLoading.setVisibility(View.GONE);
                LogWrap.d(TAG, "onApplicationConnected: " 
                        + (wasLaunched ? " and launched." : ""));
                LogWrap.d(TAG, "sessionId: " + sessionId);
                
                // Kept so a later "joinedLobby" can store the client ID under this session.
                mCurrentSessionId = sessionId;
                
                // Check if this is a rejoin...
                final String prevSessionId = 
                        mSharedPrefs.getString(PREF_SESSION_ID, "");
                // The empty default means a first run never counts as a rejoin, since the session
                // ID is compared against "".
                boolean sameSessionId = mCurrentSessionId.equals(prevSessionId);
                boolean hasClientId = mSharedPrefs.contains(PREF_CLIENT_ID);
                // For example, stored session "abc" plus a stored client ID, reconnecting to
                // session "abc", counts as a rejoin; the same client ID with session "xyz" starts
                // over as a new player.
                boolean iGuessWereRejoining = sameSessionId && hasClientId;
                if (iGuessWereRejoining) {
                    LogWrap.d(TAG, 
                            "Found matching session ID from a previous " +
                            "session, sending rejoin with client id " +
                            mCurrentClientId);
                    Toast.makeText(MainActivity.this, 
                            "Rejoining game...",
                            Toast.LENGTH_LONG).show();
                    // The receiver's "sync" reply then picks JOIN or READY from whether a player
                    // name is set.
                    sendSyncEvent();
                } else {
                    LogWrap.d(TAG, "No matching session ID from a previous " +
                            "session. Assume we are a new player.");
                    // Clearing the name makes any later "sync" reply route back to JOIN.
                    CastApplication.getInstance().setPlayerName(null);
                    transition(GameState.JOIN);
                }
                
            }

            @Override
            public void onApplicationStatusChanged(String appStatus) {
                super.onApplicationStatusChanged(appStatus);
                LogWrap.d(TAG, "onApplicationStatusChanged " + appStatus);
            }

            @Override
            public void onConnectivityRecovered() {
                super.onConnectivityRecovered();
                LogWrap.d(TAG, "onConnectivyRecovered");
            }

            @Override
            public void onConnected() {
                super.onConnected();
                LogWrap.d(TAG, "onConnected");
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                super.onApplicationDisconnected(errorCode);
                LogWrap.d(TAG, "onApplicationDisconnected " + errorCode);
            }


            @Override
            public void onDisconnected() {
                super.onDisconnected();
                LogWrap.d(TAG, "onDisconnected");
                CastApplication.getInstance().setPlayerName(null);
                mRelativeLayoutLoading.setVisibility(View.GONE);
                // Setting null rather than a real state means the next transition, even to the
                // state held before, is seen as a change and replaces the fragment.
                mCurrentGameState = null;
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_placeholder, 
                                CastSelectFragment.getInstance(),
                                TAG_FRAG_CAST_SELECT).commit();
              
            }

            @Override
            public void onMessageReceived(CastDevice castDevice, String namespace,
                    String message) {
                super.onMessageReceived(castDevice, namespace, message);
                LogWrap.d(TAG, "onMessageReceived: " + message);
                JSONObject jsonMessage = null;
                try {
                    // A message that is not valid JSON leaves jsonMessage null, so none of the
                    // branches below run.
                    jsonMessage = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                String castEvent = (null != jsonMessage)
                        ? jsonMessage.optString(JSON_FIELD_EVENT) : null;
                // Every branch checks for null first; optString returns "" when "event" is
                // missing, so such a message matches no branch.
                if ((null != jsonMessage) && (("sync".equals(castEvent)))) {
                    if (null == CastApplication.getInstance().getPlayerName()) {
                        transition(GameState.JOIN);
                    } else {
                        transition(GameState.READY);
                    }
                    
                } else if ((null != jsonMessage) && 
                        ("joinedLobby".equals(castEvent))) {
                    // optString gives "" if the receiver sent no clientId, and that value is then
                    // stored too.
                    mCurrentClientId = jsonMessage.optString(JSON_FIELD_CLIENT_ID);
                    setClientId(mCurrentSessionId, mCurrentClientId);
                    transition(GameState.READY);

                } else if ((null != jsonMessage) && 
                        ("startGame".equals(castEvent))) {
                    // Nothing to do here

                } else if ((null != jsonMessage) && 
                        ("gameOver".equals(castEvent))) {
                    // After a game ends every client goes back to the ready screen; "youWon" below
                    // only adds a dialog.
                    transition(GameState.READY);
                } else if ((null != jsonMessage) && 
                        ("youWon".equals(castEvent))) {
                    // Game over
                    AlertDialog.Builder b = 
                            new AlertDialog.Builder(
                                    new ContextThemeWrapper(
                                            MainActivity.this, 
                                            R.style.PirateDiceDialog));
                    b.setTitle("Game Over Matey");
                    b.setMessage("Arrr! Ye won!");
                    b.setPositiveButton("Okay...", null);
                    b.show();
                    
                } else if ((null != jsonMessage) && 
                        ("players".equals(castEvent))) {
                    // Decides between this player's turn screen and the player list.
                    processPlayers(jsonMessage);
                }
            }

            
            @Override
            public void onMessageSendFailed(Status status) {
                super.onMessageSendFailed(status);
                LogWrap.d(TAG, "onMessageSendFailed " + status.toString());
            }

        };

        /*
         * Show fragment that has the cast selection button right away.
         */
        if (null == savedInstanceState) {
            
            // Only on a fresh start, not after recreation, where the fragment manager restores its
            // own fragments.
            getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_placeholder, 
                    CastSelectFragment.getInstance(),
                    TAG_FRAG_CAST_SELECT).commit();
            // A fresh start drops any connection that reconnectSessionIfPossible restored, so the
            // user picks the device again.
            if (mDataCastManager.isConnected()) {
                LogWrap.d(TAG, "isConnected");
                mDataCastManager.disconnect(false);
            }
        }
    }


    /**
     * commit() writes synchronously, so the IDs are stored before the READY transition that
     * follows.
     */
    private void setClientId(String sessionId, String clientId) {
        mSharedPrefs.edit()
                .putString(PREF_SESSION_ID, sessionId)
                .putString(PREF_CLIENT_ID, clientId)
                .commit();
    }


    /**
     * Repeating the current state does nothing, so a second "sync" or "gameOver" while READY does
     * not rebuild the fragment.
     */
    protected void transition(GameState state) {
        LogWrap.d(TAG, "transition " + state);

        if (state != mCurrentGameState) {
            mCurrentGameState = state;
            // Handle state transitions here
            switch (state) {
                case JOIN:
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder,
                                    JoinFragment.getInstance(),
                                    TAG_FRAG_JOIN).commit();
                    break;
                case READY:
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder,
                                    ReadyFragment.getInstance(),
                                    TAG_FRAG_READY).commit();
                    break;
                case TURN:
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder, 
                                    GameFragment.getInstance(), 
                                    TAG_FRAG_GAME).commit();
                    break;
                case IDLE:
                    // Needs mPlayersFrag; processPlayers creates it before asking for IDLE.
                    mPlayersFrag.updatePlayers(mPlayers);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder,
                                    mPlayersFrag,
                                    TAG_PLAYERS_FRAG).commit();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acquired on every resume and released in onPause, so the screen stays on, dimmed, only
        // while the activity is in front.
        setupWakeLock();
        // Fetched again so the shared manager's context is set to this activity.
        mDataCastManager = CastApplication.getDataCastManager(this);
        mDataCastManager.addDataCastConsumer(mCastConsumer);

        /*
         * Not connected: show the cast selection screen.
         */
        if (!mDataCastManager.isConnected()) {
                // Without a connection no messages can arrive, so the user is sent back to pick a
                // Cast device.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_placeholder, 
                                CastSelectFragment.getInstance(),
                                TAG_FRAG_CAST_SELECT).commit();
        } else {
            /*
             * Re-establish context
             */
            sendSyncEvent();

        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with addDataCastConsumer in onResume; the release pairs with setupWakeLock.
        mDataCastManager.removeDataCastConsumer(mCastConsumer);
        if (null != mWakelock) {
            mWakelock.release();
        }
    }
    
    @Override
    public void onStart() {
      super.onStart();
      // Start and stop are reported as a pair for analytics activity tracking.
      EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Adds the Cast route button the user taps to choose a receiver.
        mDataCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                res = true;
                break;
            case R.id.action_instructions:
                Intent instructions = new Intent(this, InstructionsActivity.class);
                startActivity(instructions);
                res = true;
                break;
            default:
                // Items not handled here go to the superclass, which returns false for unknown
                // ones.
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }
    

    /**
     * Makes a new wake lock on each call and keeps only the newest in mWakelock.
     */
    private void setupWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakelock = 
                pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, 
                                   "Pirate Dice");
        mWakelock.acquire();
    }


    /**
     * For example, with client ID "c2" and players
     * [{clientId:"c1",isTurn:true},{clientId:"c2",isTurn:false}], the "c2" entry matches but is
     * not on its turn, so the list is shown in IDLE; with isTurn true for "c2" the state becomes
     * TURN.
     */
    private void processPlayers(JSONObject jsonMessage) {
        mPlayers = jsonMessage.optJSONArray("players");
        boolean isMyTurn = false;
        for (int i = 0; i < mPlayers.length(); i++) {
            JSONObject player = mPlayers.optJSONObject(i);
            // Without a stored client ID (no joinedLobby yet) no entry is this client's; player
            // entries without clientId give null and never match.
            if ((null != mCurrentClientId)
                    && mCurrentClientId.equals(player.optString("clientId", null))) {
                if (player.optBoolean("isTurn", false)) {
                    isMyTurn = true;
                    transition(GameState.TURN);
                    break;
                }
            }
        }
        
        // Runs when this client is not in the list or it is not its turn.
        if (!isMyTurn) {
            if (null == mPlayersFrag) {
                mPlayersFrag = PlayersFragment.getInstance(mPlayers);
            }
            // Updated every time, because transition skips a repeated IDLE and would not refresh
            // the list on its own.
            mPlayersFrag.updatePlayers(jsonMessage.optJSONArray("players"));
            transition(GameState.IDLE);
        }
    }


    /**
     * Asks the receiver to resend the state this client needs; sent on rejoin and on every resume
     * while connected.
     */
    private void sendSyncEvent() {
        JSONObject payLoad = new JSONObject();
        try {
            // putOpt skips null values, so with no client ID yet the payload carries only the
            // event.
            payLoad.putOpt(JSON_FIELD_CLIENT_ID, mCurrentClientId);
            payLoad.putOpt(JSON_FIELD_EVENT, "sync");
            CastApplication.getInstance().sendMessage(payLoad);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * STARTUP is only the starting value; JOIN, READY, TURN and IDLE each map to one fragment in
     * transition.
     */
    enum GameState { STARTUP, 
                     JOIN, 
                     READY, 
                     TURN, 
                     IDLE,
                    }
    
}
