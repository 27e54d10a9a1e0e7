/*
 * Base type for message dispatchers: a message can be sent by fields or as a Message, now or after
 * a delay, or synchronously to get the processor's answer back.
 */
package com.yy.framework.core;

import android.os.Handler;
import android.os.Message;

public abstract class AbstractMsgDispatcher {

    protected Handler mHandler;

    public abstract void sendMessage(int what, int arg1, int arg2, Object obj);

    public abstract void sendMessageDelayed(int what, int arg1, int arg2, Object obj, long delay);

    public abstract Object sendMessageSync(Message msg);

    public abstract void sendMessage(Message message);

    public abstract void sendMessageDelayed(Message message, long delay);
}
