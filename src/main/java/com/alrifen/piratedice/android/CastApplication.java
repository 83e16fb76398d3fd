package com.alrifen.piratedice.android;

import android.app.Application;
import android.content.Context;

import com.alrifen.piratedice.android.util.LogWrap;
import com.google.sample.castcompanionlibrary.cast.DataCastManager;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.IOException;

import org.json.JSONObject;

/**
 * A class that extends Application which is a good place to hold onto our
 * Google Cast var's. All necessary calls to DataCastManager.initialize() should
 * happen here.
 * 
 * This also allows us to maintain a single DataCastManager instance for 
 * access throughout each Activity.
 *
 */
public class CastApplication extends Application {

    public static final String NAMESPACE = "urn:x-cast:com.alrifen.message";
    private static final String APP_ID_TEST = "YOUR_TEST_CAST_APP_ID";
    private static final String APP_ID_PROD = "YOUR_CAST_APP_ID";
    private static final String TAG = "CastApplication";
    
    /**
     * Test receiver ID in debug builds, production ID otherwise; BuildConfig.DEBUG is a
     * compile-time constant, so only one branch survives.
     */
    private static final String APP_ID =
            BuildConfig.DEBUG ? APP_ID_TEST : APP_ID_PROD;
    
    

    /**
     * Static so every Activity shares one manager; it stays null until the first
     * getDataCastManager call.
     */
    private static DataCastManager mCastMgr;
    private static CastApplication INSTANCE = null;
    private String mPlayerName = null;

    @Override
    public void onCreate() {
        super.onCreate();
        LogWrap.d(TAG, "onCreate");
        // Set here so getInstance returns null before onCreate has run.
        INSTANCE = this;

    }

    /**
     * Get the CastApplication instance (singleton)
     * 
     * @return the application instance
     */
    public static CastApplication getInstance() {
        return INSTANCE;
    }


    /**
     * Retrieves a singleton data cast manager.
     * @param ctx context the manager is bound to
     * 
     * @return the data cast manager
     */
    public static DataCastManager getDataCastManager(Context ctx) {
        // Initialized only once; later callers reuse the same manager even though they pass a
        // different context.
        if (null == mCastMgr) {
            mCastMgr = DataCastManager.initialize(ctx, APP_ID, NAMESPACE);
        }
        // Rebinds the shared manager to the latest caller's context on every call, so the most
        // recent Activity is the one it points at.
        mCastMgr.setContext(ctx);
        return mCastMgr;
    }



    /**
     * Get the player name (convenience)
     * @return the player name, or null if none is set
     */
    public String getPlayerName() {
        return mPlayerName;
    }


    /**
     * Set the player name (convenience)
     * @param name the player name
     */
    public void setPlayerName(String name) {
        this.mPlayerName = name;
    }


    /**
     * Send a message to the cast receiver web app.
     * 
     * @param jsonobj message to send
     */
    public void sendMessage(JSONObject jsonobj) {
        try {
            // mCastMgr is only set by getDataCastManager, so calling this before that method has
            // run throws a NullPointerException, which none of the catches handle.
            mCastMgr.sendDataMessage(jsonobj.toString(), NAMESPACE);

        } catch (IllegalArgumentException e) {
            // Every send failure is only printed; the caller gets no signal that the message was
            // lost.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
    }


}
