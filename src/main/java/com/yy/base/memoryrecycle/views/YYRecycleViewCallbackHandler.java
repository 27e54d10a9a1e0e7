/*
 * Passes a view's attach, detach and visibility events to the registered callbacks in registration
 * order. Only the two visibility events update the invisible flag that isWindowInVisible reports.
 */
package com.yy.base.memoryrecycle.views;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners of a view's window events and remembers whether the window is invisible.
 */
public class YYRecycleViewCallbackHandler {

    /**
     * Copy-on-write, so a callback may add or remove listeners while an event is being delivered;
     * that delivery still walks the old list.
     */
    private final List<IRecycleView.IRecycleViewCallback> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Starts false, so a view counts as visible until onWindowInvisible is first called.
     */
    private boolean mWindowInVisible;

    public void addListener(IRecycleView.IRecycleViewCallback callback) {
        mListeners.add(callback);
    }

    public void removeListener(IRecycleView.IRecycleViewCallback callback) {
        mListeners.remove(callback);
    }

    public boolean isWindowInVisible() {
        return mWindowInVisible;
    }

    public void onAttachedToWindow(View view) {
        for (IRecycleView.IRecycleViewCallback listener : mListeners) {
            listener.onAttachedToWindow(view);
        }
    }

    public void onDettachedFromWindow(View view) {
        for (IRecycleView.IRecycleViewCallback listener : mListeners) {
            listener.onDettachedFromWindow(view);
        }
    }

    public void onWindowRealVisible(View view) {
        // The flag is set before anyone is notified, so a listener that asks isWindowInVisible
        // already sees the new state.
        mWindowInVisible = false;
        for (IRecycleView.IRecycleViewCallback listener : mListeners) {
            listener.onWindowRealVisible(view);
        }
    }

    public void onWindowInvisible(View view) {
        mWindowInVisible = true;
        for (IRecycleView.IRecycleViewCallback listener : mListeners) {
            listener.onWindowInvisible(view);
        }
    }
}
