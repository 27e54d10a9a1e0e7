/*
 * Wraps the parser's downloader so that every download, successful or not, is timed and reported
 * to the load listener before the result is handed on.
 */
package com.yy.framework.core.ui.svga;

import com.opensource.svgaplayer.SVGAParser;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.function.Consumer;

/**
 * The parsers' downloader: it reports each download to the load listener.
 */
public class SvgaDownloader extends SVGAParser.FileDownloader {
  private static final int FROM_NETWORK = 1;
  /**
   * Volatile because it is set on one thread and read in download callbacks, which may run on
   * another.
   */
  private volatile SvgaLoadListener loadListener;

  public void setSvgaLoadListener(SvgaLoadListener loadListener) {
    this.loadListener = loadListener;
  }

  @Override
  public void resume(URL url, Consumer<InputStream> complete, Consumer<Exception> failure) {
    long start = System.currentTimeMillis();
    super.resume(url, inputStream -> {
      // Reported before the stream is passed on, so the cost covers only the download and not the
      // parsing that follows.
      report(url, true, start, false);
      complete.accept(inputStream);
    }, e -> {
      // Only a SocketTimeoutException counts as a timeout; every other failure reports false.
      report(url, false, start, e instanceof SocketTimeoutException);
      failure.accept(e);
    });
  }

  private void report(URL url, boolean success, long start, boolean timeout) {
    SvgaLoadListener listener = loadListener;
    if (listener != null) {
      listener.onComplete(url.toString(), success, System.currentTimeMillis() - start, FROM_NETWORK, timeout);
    }
  }
}
