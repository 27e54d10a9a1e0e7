/*
 * Deduplicates concurrent requests by key. Only the first caller for a key builds a task and runs
 * it on the shared executor, and the task's single callback then relays the result to every
 * waiter.
 */
package com.yy.framework.core.ui.svga.request;

import com.yy.base.taskexecutor.YYTaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * One task per key at a time: a request for a key already in flight only joins it. When the task
 * ends, every waiting callback gets its result and the key is free again.
 */
public enum SingleRequestManager {
  INSTANCE;

  /**
   * A key is in flight exactly while it has an entry here, and every access is synchronized on
   * this map.
   */
  private final Map<String, List<RequestCallback<?>>> waiting = new HashMap<>();

  public <T> void startRequest(String key, RequestCallback<T> callback, Supplier<? extends RequestTask<T>> taskFactory) {
    synchronized (waiting) {
      List<RequestCallback<?>> callbacks = waiting.get(key);
      // Because joining happens under the lock, a callback either lands in the list that finish
      // later takes, or arrives after that and starts a fresh task.
      if (callbacks != null) {
        callbacks.add(callback);
        return;
      }
      callbacks = new ArrayList<>();
      callbacks.add(callback);
      waiting.put(key, callbacks);
    }
    // Built and started outside the lock, on a pool thread. If A and then B ask for key k, only
    // A's factory runs and both get its single result; a caller C arriving after that result gets
    // a new task.
    YYTaskExecutor.execute(() -> taskFactory.get().start(new RequestCallback<T>() {
      @Override
      @SuppressWarnings("unchecked")
      public void onSuccess(T result) {
        // Assumes that every caller of the same key expects the same result type T.
        for (RequestCallback<?> each : finish(key)) {
          ((RequestCallback<T>) each).onSuccess(result);
        }
      }

      @Override
      public void onFail(Exception e) {
        for (RequestCallback<?> each : finish(key)) {
          each.onFail(e);
        }
      }
    }));
  }

  private List<RequestCallback<?>> finish(String key) {
    synchronized (waiting) {
      return waiting.remove(key);
    }
  }

  public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFail(Exception e);
  }

  public interface RequestTask<T> {
    void start(RequestCallback<T> callback);
  }
}
