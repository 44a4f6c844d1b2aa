/*
 * Passes context, orientation and reverse-layout flag straight to LinearLayoutManager and adds no
 * behaviour of its own.
 */
package com.nathnetwork.orplayer.util;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ORPlayerLinearLayoutManager extends LinearLayoutManager {

    public ORPlayerLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
