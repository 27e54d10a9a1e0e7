/*
 * One request for SingleRequestManager: it parses the URL, downloads through its own
 * SvgaDownloader so the listener hears the timing, then decodes with the shared parser. A bad URL,
 * a failed download and a failed decode all end in callback.onFail.
 */
package com.yy.framework.core.ui.svga;

import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.yy.framework.core.ui.svga.request.SingleRequestManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One network load of an http .svga: downloads it, reporting to the listener, and decodes it with
 * the shared parser.
 */
public class SvgaReqTask implements SingleRequestManager.RequestTask<SVGAVideoEntity> {
  private final String url;
  /**
   * One downloader per task, so each task reports to its own listener.
   */
  private final SvgaDownloader downloader = new SvgaDownloader();

  public SvgaReqTask(String url, SvgaLoadListener loadListener) {
    this.url = url;
    downloader.setSvgaLoadListener(loadListener);
  }

  @Override
  public void start(SingleRequestManager.RequestCallback<SVGAVideoEntity> callback) {
    URL target;
    try {
      // A malformed URL fails at once, before any download starts or any listener report is made.
      target = new URL(url);
    } catch (MalformedURLException e) {
      callback.onFail(e);
      return;
    }
    downloader.resume(target, inputStream -> SvgaLoader.getShareParser().decodeFromInputStream(inputStream, url,
        new SVGAParser.ParseCompletion() {
          @Override
          public void onComplete(SVGAVideoEntity videoItem) {
            callback.onSuccess(videoItem);
          }

          @Override
          public void onError() {
            // The parser's onError carries no cause, so a new exception naming the URL identifies
            // which load failed.
            callback.onFail(new Exception("parse svga failed: " + url));
          }
        }, true, null, url), callback::onFail);
  }
}
