package com.nathnetwork.orplayer;

import android.app.Activity;

/**
 * Opened from a search result card. Its own screen is not part of this project.
 */
public class PlayStreamEPGActivity extends Activity {
}
