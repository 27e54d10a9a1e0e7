/*
 * Robolectric tests of MsgDispatcher through a recording processor: posted messages reach the
 * processor only on the main looper and in order; sync sends return its answer; once the processor
 * is garbage-collected the dispatcher answers null; unhandled ids are reported only in debuggable
 * builds; ENTRY_CHANNEL messages carry the sender's stack; and controller registrations reach the
 * auto-register handed to init.
 */
package com.yy.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.yy.base.env.RuntimeContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MsgDispatcherTest {

    /** A processor as the library's caller hands it in: it records what reaches it. */
    static class RecordingProcessor implements IMsgProcessor {
        /**
         * Every message the processor ran, in delivery order.
         */
        final List<Message> delivered = new ArrayList<>();
        /**
         * The sync argument of each delivery, index-aligned with delivered.
         */
        final List<Boolean> syncFlags = new ArrayList<>();
        /**
         * Whether each delivery ran on the main looper, also index-aligned with delivered.
         */
        final List<Boolean> onMainThread = new ArrayList<>();
        /**
         * Ids passed to callNotMsgHandler, which the dispatcher uses to report a message that has
         * no handler.
         */
        final List<Integer> notHandled = new ArrayList<>();
        /**
         * Ids 1, 2 and ENTRY_CHANNEL count as handled, so 9 serves as the unhandled id in the
         * tests.
         */
        final Set<Integer> handled = new HashSet<>(Arrays.asList(1, 2, BaseMsgDef.ENTRY_CHANNEL));

        @Override
        public boolean hasMsgHandler(int msgId) {
            return handled.contains(msgId);
        }

        @Override
        public void callNotMsgHandler(int msgId) {
            notHandled.add(msgId);
        }

        @Override
        public Object dispatchMessage(Message msg, boolean sync) {
            delivered.add(msg);
            syncFlags.add(sync);
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            // Echoes the id so that sync tests can check the answer is passed through; what 7
            // gives "answer 7".
            return "answer " + msg.what;
        }
    }

    /**
     * Held by the test instance, which keeps it reachable for the whole test even if the
     * dispatcher does not.
     */
    private final RecordingProcessor processor = new RecordingProcessor();

    @Before
    public void setUp() {
        // Tests start non-debuggable and re-init the dispatcher with this test's processor, so no
        // state carries over from an earlier test.
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        RuntimeContext.sIsDebuggable = false;
        MsgDispatcher.init(processor, null);
    }

    @Test
    public void postedMessagesReachTheProcessorOnTheMainThread() throws Exception {
        MsgDispatcher dispatcher = MsgDispatcher.getInstance();
        // Sent from a plain thread, yet it must still be delivered on the main looper.
        Thread sender = new Thread(() -> dispatcher.sendMessage(1, 10, 20, "obj"));
        sender.start();
        sender.join();
        Message message = Message.obtain();
        message.what = 2;
        message.arg1 = 30;
        dispatcher.sendMessage(message);
        dispatcher.sendMessageDelayed(3, 40, 50, "later", 1000);
        Message delayed = Message.obtain();
        delayed.what = 4;
        dispatcher.sendMessageDelayed(delayed, 1000);
        // Sending only queues: nothing reaches the processor until the paused main looper runs.
        assertTrue(processor.delivered.isEmpty());

        // Runs only the messages already due, so the two sent with a 1000 ms delay stay queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, processor.delivered.size());
        Message first = processor.delivered.get(0);
        // The field form builds a Message holding exactly the given what, arg1, arg2 and obj.
        assertEquals(Arrays.asList(1, 10, 20, "obj"), Arrays.asList(first.what, first.arg1, first.arg2, first.obj));
        // A Message sent as an object is delivered as that same instance, not as a copy.
        assertSame(message, processor.delivered.get(1));
        assertEquals(30, processor.delivered.get(1).arg1);

        // Advancing the clock by 1000 ms releases both delayed messages, in the order they were
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(4, processor.delivered.size());
        Message third = processor.delivered.get(2);
        assertEquals(Arrays.asList(3, 40, 50, "later"), Arrays.asList(third.what, third.arg1, third.arg2, third.obj));
        assertSame(delayed, processor.delivered.get(3));
        assertEquals(Arrays.asList(false, false, false, false), processor.syncFlags);
        assertEquals(Arrays.asList(true, true, true, true), processor.onMainThread);
    }

    @Test
    public void sendMessageSyncReturnsTheAnswerAndNullOnceTheProcessorIsGone() {
        Message message = Message.obtain();
        message.what = 7;
        // A sync send runs on the caller's thread, returns the processor's answer, and passes sync
        // as true.
        assertEquals("answer 7", MsgDispatcher.getInstance().sendMessageSync(message));
        assertEquals(Arrays.asList(true), processor.syncFlags);

        // A separate method so that no local in this frame keeps the new processor reachable; the
        // test expects the dispatcher not to keep it alive.
        initWithUnreferencedProcessor();
        // Up to 50 collections, because System.gc is only a request.
        for (int i = 0; i < 50 && MsgDispatcher.getInstance().hasMsgHandler(1); i++) {
            System.gc();
        }
        assertFalse(MsgDispatcher.getInstance().hasMsgHandler(1));
        // Once the processor has been collected, a sync send answers null instead of failing.
        assertNull(MsgDispatcher.getInstance().sendMessageSync(message));
        // Posting and running a message with the processor gone must not throw.
        MsgDispatcher.getInstance().sendMessage(1, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void initWithUnreferencedProcessor() {
        MsgDispatcher.init(new RecordingProcessor(), null);
    }

    @Test
    public void aMessageWithoutHandlerIsReportedWhenEnvSettingsShowAndStillDelivered() {
        MsgDispatcher dispatcher = MsgDispatcher.getInstance();
        assertTrue(dispatcher.hasMsgHandler(1));
        assertFalse(dispatcher.hasMsgHandler(9));

        // In a non-debuggable build an unhandled id is sent without any report.
        dispatcher.sendMessage(9, 0, 0, null);
        assertTrue(processor.notHandled.isEmpty());

        RuntimeContext.sIsDebuggable = true;
        dispatcher.sendMessage(1, 0, 0, null);
        dispatcher.sendMessageDelayed(9, 0, 0, null, 10);
        // In a debuggable build only unhandled 9 is reported, at send time, even for the delayed
        // send and before the looper runs; handled 1 is not reported.
        assertEquals(Arrays.asList(9), processor.notHandled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The earlier 9, then 1, then the delayed 9: unhandled messages are still delivered.
        assertEquals(3, processor.delivered.size());
        assertEquals(9, processor.delivered.get(2).what);
    }

    @Test
    public void entryChannelMessagesCarryTheSendersStackInDebuggableBuilds() {
        MsgDispatcher dispatcher = MsgDispatcher.getInstance();
        dispatcher.sendMessage(BaseMsgDef.ENTRY_CHANNEL, 0, 0, null);
        RuntimeContext.sIsDebuggable = true;
        // Debuggable, but id 1 is not ENTRY_CHANNEL, so it gets no stack.
        dispatcher.sendMessage(1, 0, 0, null);
        Message entry = Message.obtain();
        entry.what = BaseMsgDef.ENTRY_CHANNEL;
        dispatcher.sendMessage(entry);
        shadowOf(Looper.getMainLooper()).idle();

        // peekData is null when no Bundle was ever created, so the first two messages have no data
        // attached at all.
        assertNull(processor.delivered.get(0).peekData());
        assertNull(processor.delivered.get(1).peekData());
        String stack = processor.delivered.get(2).getData().getString("thread_stack");
        assertNotNull(stack);
        // The stack names this test method, so it was captured on the sender's thread at send
        // time.
        assertTrue(stack, stack.contains("entryChannelMessagesCarryTheSendersStackInDebuggableBuilds"));
    }

    @Test
    public void controllerRegistrationsReachTheAutoRegister() {
        List<String> calls = new ArrayList<>();
        ICompatibilityAutoRegister register = new ICompatibilityAutoRegister() {
            @Override
            public void registerMessageController(int message, AbstractController controller) {
                calls.add("register " + message + " " + controller);
            }

            @Override
            public void unRegisterMessageController(int message, AbstractController controller) {
                calls.add("unregister " + message + " " + controller);
            }
        };
        // toString gives the recorded call a readable name.
        AbstractController controller = new AbstractController() {
            @Override
            public String toString() {
                return "controller";
            }
        };
        // Sent while the auto-register is still null from setUp, so this registration is dropped
        // without error and never recorded.
        MsgDispatcher.getInstance().registerICompatibilityAutoMessage(5, controller);
        MsgDispatcher.init(processor, register);
        MsgDispatcher.getInstance().registerICompatibilityAutoMessage(5, controller);
        MsgDispatcher.getInstance().unRegisterICompatibilityAutoMessage(5, controller);
        // Only the calls made after init with the register reach it, in order.
        assertEquals(Arrays.asList("register 5 controller", "unregister 5 controller"), calls);
    }
}
