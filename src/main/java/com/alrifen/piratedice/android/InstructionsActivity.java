/*
 * Displays the static how-to-play layout; it keeps no state and handles no input.
 */
package com.alrifen.piratedice.android;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows how to play the game.
 */
public class InstructionsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
    }
}
