/*
 * Adapts a SingleRequestManager result to the parser's ParseCompletion, so each caller that joins
 * one request still gets its own completion.
 */
package com.yy.framework.core.ui.svga;

import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.yy.base.logger.MLog;
import com.yy.framework.core.ui.svga.request.SingleRequestManager;

/**
 * Hands a request's result on to the parse completion.
 */
public class SvgaSingleRequestCallback implements SingleRequestManager.RequestCallback<SVGAVideoEntity> {
  private static final String TAG = "SvgaSingleRequestCallback";
  private final SVGAParser.ParseCompletion completion;

  public SvgaSingleRequestCallback(SVGAParser.ParseCompletion completion) {
    this.completion = completion;
  }

  @Override
  public void onSuccess(SVGAVideoEntity result) {
    completion.onComplete(result);
  }

  @Override
  public void onFail(Exception e) {
    // ParseCompletion.onError takes no exception, so the cause is logged here; otherwise it would
    // be lost.
    MLog.error(TAG, e);
    completion.onError();
  }
}
