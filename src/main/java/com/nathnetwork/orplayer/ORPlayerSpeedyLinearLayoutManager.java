/*
 * A LinearLayoutManager subclass that only passes the context, orientation and reverse-layout flag
 * through to its parent.
 */
package com.nathnetwork.orplayer;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ORPlayerSpeedyLinearLayoutManager extends LinearLayoutManager {

    public ORPlayerSpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
