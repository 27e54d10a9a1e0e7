package com.yy.framework.core.ui.svga;

/**
 * Told of each SVGA load, for metrics.
 */
public interface SvgaLoadListener {
  /**
   * @param from    1 for a download, 3 for a memory-cache hit
   * @param timeout whether a download failed by timing out
   */
  void onComplete(String url, boolean success, long costMillis, int from, boolean timeout);
}
