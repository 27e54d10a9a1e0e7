/*
 * Wraps a keyed View.setTag call as a Runnable so it can be queued and run later; the view, key
 * and tag are fixed when it is built.
 */
package com.yy.base.memoryrecycle.views;

import android.view.View;

public class ViewSetTagRunnable implements Runnable {

    private final View mView;
    private final int mKey;
    private final Object mTag;

    public ViewSetTagRunnable(View view, int key, Object tag) {
        mView = view;
        mKey = key;
        mTag = tag;
    }

    @Override
    public void run() {
        mView.setTag(mKey, mTag);
    }
}
