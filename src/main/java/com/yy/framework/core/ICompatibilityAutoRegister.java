/*
 * Receives the dispatcher's controller registrations by message id; when none is handed in,
 * registrations are dropped.
 */
package com.yy.framework.core;

/**
 * Handed in by the caller of MsgDispatcher.init.
 */
public interface ICompatibilityAutoRegister {

    void registerMessageController(int message, AbstractController controller);

    void unRegisterMessageController(int message, AbstractController controller);
}
