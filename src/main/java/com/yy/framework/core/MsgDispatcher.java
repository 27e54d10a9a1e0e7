/*
 * Routes integer-id messages to a single processor registered through init, either synchronously
 * on the caller's thread or asynchronously through a handler on the main looper. An asynchronous
 * send wraps the real Message in a MSG_SEND_MSG envelope and posts it. MyHandler later unwraps it
 * and calls dispatchMessage(real, false), while sendMessageSync calls dispatchMessage(msg, true)
 * at once. The processor and the auto-register are held only weakly, so init must run before
 * getInstance, and once either is collected the calls that need it quietly do nothing. Controllers
 * register and unregister message ids through the compatibility register.
 */
package com.yy.framework.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.logger.perf.PerfActionLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.SystemUtils;

import java.lang.ref.WeakReference;

/**
 * Msg分发器
 *
 */
public class MsgDispatcher extends AbstractMsgDispatcher {

    private final static String TAG = "MsgDispatcher";

    /**
     * Held weakly so the dispatcher does not keep the processor alive; after it is cleared, queued
     * messages are dropped in handleMessage and sendMessageSync returns null.
     */
    private WeakReference<IMsgProcessor> mMsgProcessorRef;

    private WeakReference<ICompatibilityAutoRegister> mICompatibilityAutoRegister;

    /**
     * Calling init again replaces both references; getInstance before any init finds a null
     * processor.
     */
    public static void init(IMsgProcessor handler, ICompatibilityAutoRegister iCompatibilityAutoRegister) {
        Holder.INSTANCE.setMsgProcessorRef(handler, iCompatibilityAutoRegister);
    }

    public static MsgDispatcher getInstance() {
        Should.notNull(Holder.INSTANCE.getMsgProcessor(), "msg handler is null");
        return Holder.INSTANCE;
    }

    /**
     * Lazy holder idiom: INSTANCE is built on first use of Holder, and the JVM's class
     * initialisation makes that creation happen once across threads.
     */
    private static class Holder {
        private static MsgDispatcher INSTANCE = new MsgDispatcher();
    }

    private MsgDispatcher() {
        // The handler is bound to the main looper, so every asynchronous dispatch runs on the main
        // thread whatever thread sent it.
        mHandler = new MyHandler(this);
    }

    private void setMsgProcessorRef(IMsgProcessor processor, ICompatibilityAutoRegister iCompatibilityAutoRegister) {
        mMsgProcessorRef = new WeakReference<>(processor);
        mICompatibilityAutoRegister = new WeakReference<>(iCompatibilityAutoRegister);
    }

    private IMsgProcessor getMsgProcessor() {
        return mMsgProcessorRef != null ? mMsgProcessorRef.get() : null;
    }

    /**
     * Does nothing when init has not run or the register has been collected.
     */
    protected void registerICompatibilityAutoMessage(int message, AbstractController abstractController) {
        if (mICompatibilityAutoRegister != null) {
            ICompatibilityAutoRegister iCompatibilityAutoRegister = mICompatibilityAutoRegister.get();
            if (iCompatibilityAutoRegister != null) {
                iCompatibilityAutoRegister.registerMessageController(message, abstractController);
            }
        }
    }

    protected void unRegisterICompatibilityAutoMessage(int message, AbstractController abstractController) {
        if (mICompatibilityAutoRegister != null) {
            ICompatibilityAutoRegister iCompatibilityAutoRegister = mICompatibilityAutoRegister.get();
            if (iCompatibilityAutoRegister != null) {
                iCompatibilityAutoRegister.unRegisterMessageController(message, abstractController);
            }
        }
    }


    /**
     * Only in env-setting builds: a missing handler is reported to the processor and logged with
     * an exception for its stack trace, but the message is still sent.
     */
    private void checkMsgHandler(int msgId) {
        if (SystemUtils.isShowEnvSetting()) {
            IMsgProcessor processor = getMsgProcessor();
            if (processor != null && !processor.hasMsgHandler(msgId)) {
                processor.callNotMsgHandler(msgId);
                MLog.error(TAG, new RuntimeException(msgId + " not find handler!"));
            }
        }
    }

    /**
     * Also false once the processor has been collected.
     */
    public boolean hasMsgHandler(int msgId) {
        IMsgProcessor processor = getMsgProcessor();
        if (processor != null) {
            return processor.hasMsgHandler(msgId);
        }
        return false;
    }

    @Override
    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        checkMsgHandler(what);
        mHandler.sendMessage(buildPostMessage(what, arg1, arg2, obj));
    }

    @Override
    public void sendMessageDelayed(int what, int arg1, int arg2, Object object, long delay) {
        checkMsgHandler(what);
        mHandler.sendMessageDelayed(buildPostMessage(what, arg1, arg2, object), delay);
    }

    @Override
    public Object sendMessageSync(Message msg) {
        if (!YYTaskExecutor.isMainThread()) {
            MLog.error("sendMessageSync", "non-ui thread, 注意线程安全");
        }
        Should.notNull(mMsgProcessorRef);
        if (mMsgProcessorRef != null) {
            Should.notNull(mMsgProcessorRef.get());
        }
        if (getMsgProcessor() != null) {
            return getMsgProcessor().dispatchMessage(msg, true);
        }
        return null;
    }

    @Override
    public void sendMessage(Message message) {
        if (message != null) {
            // Passes the Message itself as obj, so buildPostMessage reuses it instead of copying
            // its fields into a new one.
            sendMessage(message.what, message.arg1, message.arg2, message);
        }
    }

    @Override
    public void sendMessageDelayed(Message message, long delay) {
        if (message != null) {
            sendMessageDelayed(message.what, message.arg1, message.arg2, message, delay);
        }
    }

    /**
     * When obj is a Message it is posted as is and the what/arg1/arg2 arguments are ignored, e.g.
     * sendMessage(5, 0, 0, msgWithWhat7) dispatches what 7; otherwise a pooled Message carries the
     * four values.
     */
    private Message buildPostMessage(int what, int arg1, int arg2, Object obj) {
        Message real;
        if (obj instanceof Message) {
            real = (Message) obj;
        } else {
            real = Message.obtain();
            real.what = what;
            real.arg1 = arg1;
            real.arg2 = arg2;
            real.obj = obj;
        }

        // For ENTRY_CHANNEL in debug or env builds, the sender's stack is attached, cut before the
        // first "at android.os.Handler.dispatch" frame; if that marker is missing (endIdx -1), the
        // full trace is kept.
        if ((RuntimeContext.sIsDebuggable || SystemUtils.isShowEnvSetting()) && what == BaseMsgDef.ENTRY_CHANNEL) {
            String stack = Log.getStackTraceString(new Throwable());
            int endIdx = stack.indexOf("at android.os.Handler.dispatch");
            real.getData().putString("thread_stack", endIdx > 0 ? stack.substring(0, endIdx) : stack);
        }

        // Only the envelope enters the queue; the real message rides in obj, so its own what never
        // collides with MSG_SEND_MSG.
        final Message wrap = Message.obtain();
        wrap.what = MyHandler.MSG_SEND_MSG;
        wrap.obj = real;
        return wrap;
    }

    private static class MyHandler extends Handler {

        public static final int MSG_SEND_MSG = 1;

        private WeakReference<MsgDispatcher> mRef;

        public MyHandler(MsgDispatcher dispatcher) {
            super(Looper.getMainLooper());
            mRef = new WeakReference<>(dispatcher);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any other what is ignored.
            switch (msg.what) {
                case MSG_SEND_MSG:
                    if (mRef.get() != null) {
                        Message real = (Message) msg.obj;
                        if (YYTaskExecutor.isMainThread()) {
                            Should.notNull(mRef.get());
                            if (mRef.get() != null) {
                                IMsgProcessor iMsgProcessor = mRef.get().getMsgProcessor();
                                if (iMsgProcessor != null) {
                                    if (SystemUtils.isShowEnvSetting())
                                        PerfActionLog.add("MsgHandler_" + real.what);
                                    // false marks the asynchronous path, against sendMessageSync's
                                    // true.
                                    iMsgProcessor.dispatchMessage(real, false);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
