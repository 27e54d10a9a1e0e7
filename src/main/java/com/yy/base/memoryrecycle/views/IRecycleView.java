/*
 * A view takes real-visible and invisible window signals, and its callbacks hear attach, detach
 * and both visibility changes, each with the view passed in.
 */
package com.yy.base.memoryrecycle.views;

import android.view.View;

/**
 * A view whose drawables a recycler may release while its window is invisible.
 */
public interface IRecycleView {

    void onWindowRealVisible();

    void onWindowInvisible();

    boolean isWindowInVisible();

    interface IRecycleViewCallback {

        void onAttachedToWindow(View view);

        void onDettachedFromWindow(View view);

        void onWindowRealVisible(View view);

        void onWindowInvisible(View view);
    }
}
