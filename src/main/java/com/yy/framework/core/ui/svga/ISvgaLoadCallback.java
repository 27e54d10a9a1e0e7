/*
 * Receives the outcome of one SVGA load: either the parsed entity or the exception that stopped
 * it.
 */
package com.yy.framework.core.ui.svga;

import com.opensource.svgaplayer.SVGAVideoEntity;

/**
 * Called on the main thread. onFinished gets null for a plain image.
 */
public interface ISvgaLoadCallback {
  void onFinished(SVGAVideoEntity svgaVideoEntity);

  void onFailed(Exception e);
}
