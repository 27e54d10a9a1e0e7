/*
 * Checks that asking for the dispatcher before any init throws in debuggable builds.
 */
package com.yy.framework.core;

import static org.junit.Assert.assertThrows;

import com.yy.base.env.RuntimeContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In a class of its own: surefire runs each test class in a new JVM, so no init came before. */
@RunWith(RobolectricTestRunner.class)
public class MsgDispatcherInitTest {

    @Test
    public void getInstanceBeforeInitAssertsInDebuggableBuilds() {
        // Debuggable, so the missing-init check throws instead of only logging.
        RuntimeContext.sIsDebuggable = true;
        assertThrows(AssertionError.class, MsgDispatcher::getInstance);
    }
}
