package com.welbelia.common;

/**
 * Stand-in for the native game engine's renderer, which is not part of these sources. Creating it
 * starts the game: a new game state and its purchase table. The engine runs queued work on its own
 * thread; this stand-in has none and runs each piece of work at once, in the order it is raised,
 * and hands each event to the game through GameState.
 */
public class GameRenderer {
    private static long _gameStates = 0;

    private final long _luaState;

    public GameRenderer() {
        _luaState = ++_gameStates;
        GSPurchaseTable.Load();
    }

    public long getLuaState() {
        return _luaState;
    }

    public synchronized void threadSafeRaiseEvent(Runnable work) {
        work.run();
    }

    public void threadSafeRaiseEvent(final String event, final String[] args, final int count) {
        threadSafeRaiseEvent(new Runnable() { public void run() {
            GameState.RaiseExternalEvent(_luaState, event, args, count);
        }});
    }
}
