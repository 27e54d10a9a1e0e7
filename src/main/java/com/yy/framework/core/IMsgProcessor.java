/*
 * Back end that the dispatcher consults: it says whether an id has a handler, hears of ids without
 * one, and runs each message, returning its answer.
 */
package com.yy.framework.core;

import android.os.Message;

/**
 * Handed in by the caller of MsgDispatcher.init.
 */
public interface IMsgProcessor {

    boolean hasMsgHandler(int msgId);

    void callNotMsgHandler(int msgId);

    /**
     * @param sync true when called from sendMessageSync on the caller's thread, false for a
     *             message posted to the main thread
     */
    Object dispatchMessage(Message msg, boolean sync);
}
