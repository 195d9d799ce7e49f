package com.welbelia.common;

import android.util.Log;

/**
 * Stand-in for the game's side of the native engine, which is not part of these sources: it logs
 * each event that it receives, with its arguments, so a run can read them.
 */
public class GameState {
    private static final String LOG_TAG = "GameState";

    public static void RaiseExternalEvent(long luaState, String event, String[] args, int count) {
        StringBuilder line = new StringBuilder(event);
        for (int i = 0; i < count; i++) {
            line.append(' ').append(args[i]);
        }
        Log.i(LOG_TAG, line.toString());
    }
}
