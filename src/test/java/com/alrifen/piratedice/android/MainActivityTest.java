/*
 * Drives MainActivity under Robolectric's paused main looper. A test plays the TV's part through
 * DataCastManager's connect, receiveMessage, failConnection and disconnect, whose callbacks are
 * only posted, then advances the looper with later so they run before anything is checked. The
 * helpers build on each other, connect then joinLobby then startTurn, and each leaves the app one
 * step further along the cast flow. Results are read back from the messages DataCastManager
 * recorded as sent, the hits kept by EasyTracker, the fragment in the placeholder, and
 * Robolectric's latest toast, dialog, wake lock and media player state.
 */
package com.alrifen.piratedice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrifen.piratedice.android.fragment.CastSelectFragment;
import com.alrifen.piratedice.android.fragment.GameFragment;
import com.alrifen.piratedice.android.fragment.JoinFragment;
import com.alrifen.piratedice.android.fragment.PlayersFragment;
import com.alrifen.piratedice.android.fragment.ReadyFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.sample.castcompanionlibrary.cast.DataCastManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the app does, run from MainActivity in CastApplication, with the TV and the receiver played
 * through the cast stand-in's device side.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built fresh in setUp for every test; pause, stop and resume are driven through it to
     * exercise the app's lifecycle handling.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private DataCastManager mCast;

    @Before
    public void setUp() {
        // CastApplication keeps its manager in a static field; each test starts with a new one.
        ReflectionHelpers.setStaticField(CastApplication.class, "mCastMgr", null);
        // Every data source reports a 300 ms duration and no preparation delay, so the game's
        // MediaPlayers can prepare and play under Robolectric, which needs media info for each
        // source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // setup runs the activity through create, start and resume, so the app has already started
        // its services and shown its first fragment.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Read only after the activity is built: the static manager was cleared above, so the
        // instance found here is the one made while starting this run.
        mCast = DataCastManager.getInstance();
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due,
     * including postDelayed ones; later(0) runs only what is already due.
     */
    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A single step of CONNECT_DELAY_MS runs both the posted onConnecting and the delayed
     * onConnected and onApplicationConnected.
     */
    private void connect() {
        mCast.connect();
        later(DataCastManager.CONNECT_DELAY_MS);
    }

    /**
     * receiveMessage only posts the callback, so the looper is idled once before the caller looks
     * at the result.
     */
    private void receive(String message) {
        mCast.receiveMessage(message);
        later(0);
    }

    /**
     * joinedLobby gives this client the id 'me', which later players messages use to pick out this
     * client.
     */
    private void joinLobby() {
        connect();
        receive("{'event':'joinedLobby','clientId':'me'}");
    }

    /**
     * With this client's isTurn true the app switches to the game screen; the cast to GameFragment
     * relies on that switch, which the players test checks.
     */
    private GameFragment startTurn() {
        joinLobby();
        receive("{'event':'players','players':[{'clientId':'me','isTurn':true}]}");
        return (GameFragment) shown();
    }

    /**
     * Idles the looper after the click so any work the click posts has run.
     */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        later(0);
    }

    private Fragment shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    /**
     * The latest message the receiver got, parsed; this throws if nothing has been sent yet.
     */
    private JSONObject lastSent() throws JSONException {
        List<String> messages = mCast.getReceivedMessages();
        return new JSONObject(messages.get(messages.size() - 1));
    }

    /**
     * The latest analytics hit, from the single tracker instance that getInstance returns whatever
     * context is passed.
     */
    private Map<String, String> lastHit() {
        List<Map<String, String>> hits = EasyTracker.getInstance(mActivity).getHits();
        return hits.get(hits.size() - 1);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Only create, start and resume have run here, so the chooser fragment, the cast menu button
     * and the Settings and Instructions items are checked with no TV connected.
     */
    @Test
    public void startShowsCastSelectAndMenuAndStartsServices() {
        assertTrue(shown() instanceof CastSelectFragment);
        assertTrue(mActivity.findViewById(R.id.imageView).isShown());
        assertEquals("Launch on TV", text(mActivity.getWindow().getDecorView(), R.id.textViewLaunch));
        Menu menu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.media_route_menu_item).isVisible());
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        assertEquals("Instructions", menu.findItem(R.id.action_instructions).getTitle());
        // The Crashlytics log line is how starting crash reporting shows up in a run.
        assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty());
        assertEquals("MainActivity", lastHit().get("activityStart"));
        // The latest wake lock must be held while the activity runs and released once it is paused
        // and stopped, along with an activityStop hit.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        mController.pause().stop();
        assertFalse(lock.isHeld());
        assertEquals("MainActivity", lastHit().get("activityStop"));
    }

    @Test
    public void choosingTheTvConnectsAndANewPlayerGetsTheJoinScreen() {
        // The chooser opens from both the image and the launch text; the first is dismissed so the
        // second can be checked.
        click(R.id.imageView);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        chooser.dismiss();
        click(R.id.textViewLaunch);
        // Item 0 is the only route listed; picking it calls connect, which posts onConnecting at
        // once and the connection after the delay.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        later(0);
        View loading = mActivity.findViewById(R.id.relativeLayoutLoading);
        // After later(0) only onConnecting has run, so the loading overlay shows; CONNECT_DELAY_MS
        // later it is hidden and, with a freshly launched session, the join screen shows.
        assertEquals(View.VISIBLE, loading.getVisibility());
        later(DataCastManager.CONNECT_DELAY_MS);
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(shown() instanceof JoinFragment);
    }

    @Test
    public void joinSendsTheNameByButtonDoneOrEnter() throws JSONException {
        // Each of the three submit paths, the button, the IME done action and an Enter key press,
        // must send a join carrying the name typed at that moment.
        connect();
        EditText name = (EditText) mActivity.findViewById(R.id.editTextName);
        InputMethodManager imm =
                (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so the check after the click proves the join hid it.
        imm.showSoftInput(name, 0);
        name.setText("Jack");
        click(R.id.buttonJoin);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals("join", lastSent().getString("event"));
        assertEquals("Jack", lastSent().getString("name"));
        // The name is also stored in CastApplication, which sync later uses to choose between the
        // join and ready screens.
        assertEquals("Jack", CastApplication.getInstance().getPlayerName());
        name.setText("Anne");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Anne", lastSent().getString("name"));
        name.setText("Bill");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Bill", lastSent().getString("name"));
    }

    @Test
    public void joinedLobbyStoresTheIdsAndShowsReady() {
        joinLobby();
        assertTrue(shown() instanceof ReadyFragment);
        // The id from joinedLobby is kept in default SharedPreferences under client_id, the key
        // the settings screen reads back.
        assertEquals("me", PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("client_id", null));
    }

    @Test
    public void readyToggles() throws JSONException {
        joinLobby();
        Button ready = (Button) mActivity.findViewById(R.id.buttonReady);
        assertEquals("Ready", ready.getText().toString());
        // Each press flips the label and sends the new state: the first press sends true and shows
        // Not Ready, the next sends false.
        click(R.id.buttonReady);
        assertEquals("Not Ready", ready.getText().toString());
        assertEquals("ready", lastSent().getString("event"));
        assertEquals("true", lastSent().getString("ready"));
        click(R.id.buttonReady);
        assertEquals("Ready", ready.getText().toString());
        assertEquals("false", lastSent().getString("ready"));
    }

    @Test
    public void playersListAnotherTurnInPlaceAndMyTurnShowsTheGame() {
        connect();
        // A players message before joinedLobby, when the app has no client id yet, still shows the
        // players list.
        receive("{'event':'players','players':[{'clientId':'o'}]}");
        assertTrue(shown() instanceof PlayersFragment);
        receive("{'event':'joinedLobby','clientId':'me'}");
        receive("{'event':'players','players':[{'clientId':'o','name':'Anne','score':3,"
                + "'isTurn':true},{'clientId':'me'}]}");
        Fragment players = shown();
        assertTrue(players instanceof PlayersFragment);
        ListView list = (ListView) mActivity.findViewById(R.id.listView);
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Anne", text(first, R.id.textViewPlayerName));
        assertEquals("3", text(first, R.id.textViewPlayerScore));
        // Missing fields fall back on defaults: the second entry has no name or score and shows
        // Player and 0.
        assertEquals("Player", text(second, R.id.textViewPlayerName));
        assertEquals("0", text(second, R.id.textViewPlayerScore));
        // A new players message without this client on turn keeps the same fragment instance and
        // refreshes its list, now one entry with score 5.
        receive("{'event':'players','players':[{'clientId':'o','name':'Anne','score':5}]}");
        assertSame(players, shown());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("5", text(list.getAdapter().getView(0, null, list), R.id.textViewPlayerScore));
        // Only this client's turn replaces the list with the game screen.
        receive("{'event':'players','players':[{'clientId':'me','isTurn':true}]}");
        assertTrue(shown() instanceof GameFragment);
    }

    @Test
    public void rollAndStopReachTheReceiverAndAnalytics() throws JSONException {
        // Starting the turn vibrates; Roll then plays the throw sound, sends roll and tracks an
        // event labelled roll, and Stop sends and tracks stop.
        GameFragment game = startTurn();
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        click(R.id.buttonRoll);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(game, "mMediaPlayerDiceThrow"))
                .isPlaying());
        assertEquals("roll", lastSent().getString("event"));
        assertEquals("roll", lastHit().get("label"));
        click(R.id.buttonStop);
        assertEquals("stop", lastSent().getString("event"));
        assertEquals("stop", lastHit().get("label"));
    }

    @Test
    public void shakingRollsTwoSecondsAfterTheLastShake() throws JSONException {
        // Worked timing: shakes land 500 ms and 2000 ms into the turn. A roll timed from the first
        // shake would fire at 2500 ms, yet nothing is sent by 3900 ms, so the second shake
        // restarted the wait. The roll arrives by 4100 ms, 2000 ms after the second shake.
        GameFragment game = startTurn();
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        int sent = mCast.getReceivedMessages().size();
        later(500);
        // Each shake vibrates and plays the shake sound at once; only the roll waits.
        game.hearShake();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(game, "mMediaPlayerDiceShake"))
                .isPlaying());
        later(1500);
        game.hearShake();
        later(1900);
        assertEquals(sent, mCast.getReceivedMessages().size());
        later(200);
        assertEquals(sent + 1, mCast.getReceivedMessages().size());
        assertEquals("roll", lastSent().getString("event"));
    }

    @Test
    public void rollOrStopCancelAPendingShakeRoll() {
        GameFragment game = startTurn();
        // Stop is tried first, then Roll, each after a fresh shake; the count is taken after the
        // click, so the click's own message is excluded and the 3000 ms that follow must add
        // nothing.
        for (int button : new int[] {R.id.buttonStop, R.id.buttonRoll}) {
            game.hearShake();
            click(button);
            int sent = mCast.getReceivedMessages().size();
            later(3000);
            assertEquals(sent, mCast.getReceivedMessages().size());
        }
    }

    @Test
    public void gameOverShowsReadyAndAWinShowsTheDialog() {
        GameFragment game = startTurn();
        game.hearShake();
        // gameOver arriving while a shake roll is pending switches to the ready screen; after 3000
        // ms, past any roll timer, both of the game's media players have been released and reached
        // END.
        receive("{'event':'gameOver'}");
        assertTrue(shown() instanceof ReadyFragment);
        later(3000);
        for (String player : new String[] {"mMediaPlayerDiceShake", "mMediaPlayerDiceThrow"}) {
            assertEquals(ShadowMediaPlayer.State.END,
                    shadowOf((MediaPlayer) ReflectionHelpers.getField(game, player)).getState());
        }
        // youWon shows the win dialog over the ready screen.
        receive("{'event':'youWon'}");
        assertEquals("Game Over Matey",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void syncShowsJoinWithoutANameElseReadyAndResumeSendsSync() throws JSONException {
        joinLobby();
        // sync picks the screen from the stored player name: none gives the join screen, a name
        // gives the ready screen.
        receive("{'event':'sync'}");
        assertTrue(shown() instanceof JoinFragment);
        CastApplication.getInstance().setPlayerName("Jack");
        receive("{'event':'sync'}");
        assertTrue(shown() instanceof ReadyFragment);
        // Resuming sends sync with the client id stored by joinedLobby.
        mController.pause().resume();
        assertEquals("sync", lastSent().getString("event"));
        assertEquals("me", lastSent().getString("clientId"));
    }

    @Test
    public void theSameSessionRejoinsAndANewSessionJoins() throws JSONException {
        joinLobby();
        // disconnect(false) keeps the receiver's session, so the next connect reports it as joined
        // rather than launched; the app then toasts and sends sync with its client id.
        mCast.disconnect(false);
        connect();
        assertEquals("Rejoining game...", ShadowToast.getTextOfLatestToast());
        assertEquals("sync", lastSent().getString("event"));
        assertEquals("me", lastSent().getString("clientId"));
        // disconnect(true) ends the session, so the next connect launches a new one and the app
        // asks for a name again.
        mCast.disconnect(true);
        connect();
        assertTrue(shown() instanceof JoinFragment);
    }

    @Test
    public void disconnectForgetsTheNameAndAFreshLaunchDisconnects() {
        joinLobby();
        CastApplication.getInstance().setPlayerName("Jack");
        // Dropping the connection clears the stored player name and returns to the chooser.
        mCast.disconnect(false);
        later(0);
        assertNull(CastApplication.getInstance().getPlayerName());
        assertTrue(shown() instanceof CastSelectFragment);
        connect();
        // Connecting again and then building a second MainActivity must leave the manager
        // disconnected.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(mCast.isConnected());
    }

    @Test
    public void failuresAreShownOrIgnored() {
        // A failed application connection shows the toast and then disconnects; a send made while
        // disconnected never reaches the receiver, since sendDataMessage refuses it.
        mCast.failConnection(7);
        later(0);
        assertEquals("Unable to connect to Chromecast.  Please try again.",
                ShadowToast.getTextOfLatestToast());
        CastApplication.getInstance().sendMessage(new JSONObject());
        assertTrue(mCast.getReceivedMessages().isEmpty());
        joinLobby();
        // A message that is not JSON is dropped without changing the screen.
        receive("not json");
        assertTrue(shown() instanceof ReadyFragment);
    }

    @Test
    public void settingsShowTheStoredIds() {
        joinLobby();
        // The settings item starts SettingsActivity; building it from that intent shows the
        // client_id stored by joinedLobby as that preference's summary.
        shadowOf(mActivity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("me", settings.findPreference("client_id").getSummary());
    }

    @Test
    public void instructionsShowHowToPlay() {
        // Instructions opens its own activity, whose layout carries the how-to text.
        shadowOf(mActivity).clickMenuItem(R.id.action_instructions);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), intent.getComponent().getClassName());
        InstructionsActivity instructions =
                Robolectric.buildActivity(InstructionsActivity.class, intent).setup().get();
        assertTrue(text(instructions.getWindow().getDecorView(), R.id.textViewInstructions)
                .contains("tap Roll or shake the phone"));
    }
}
