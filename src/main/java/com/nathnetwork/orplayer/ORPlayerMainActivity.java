package com.nathnetwork.orplayer;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import fragments.SearchFragment;

/**
 * The launcher: shows the search screen.
 */
public class ORPlayerMainActivity extends FragmentActivity {

    // true while no results row is scrolling
    public static boolean scrollIdle = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a recreation the fragment manager restores the
        // SearchFragment itself, and replacing again would add a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SearchFragment())
                    .commit();
        }
    }
}
