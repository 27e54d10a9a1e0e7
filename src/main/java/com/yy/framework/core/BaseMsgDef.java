/*
 * Shared message ids; the dispatcher attaches the sender's stack to ENTRY_CHANNEL messages in
 * debuggable builds.
 */
package com.yy.framework.core;

public class BaseMsgDef {

    public static final int ENTRY_CHANNEL = 100;
}
