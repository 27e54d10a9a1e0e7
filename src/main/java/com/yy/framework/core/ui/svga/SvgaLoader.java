/*
 * Loads SVGA animations into an SVGAImageView, or loads a non-SVGA http address as a plain image.
 * The public entry points check the view, then run the work on a YYTaskExecutor task. There, a URL
 * ending in ".svga" or naming an existing file goes to loadSvga, any other http URL goes to
 * ImageLoader, and anything else shows the error image and reports failure. loadSvga tries the
 * optional LRU cache, shows the placeholder, and parses through a lazily created shared parser.
 * Drawing and callbacks are posted to the main thread. View tags set by fixLoadOverlay let results
 * for a URL the view no longer expects be dropped.
 */
package com.yy.framework.core.ui.svga;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.DataSource;
import com.opensource.svgaplayer.NoAudioSVGAParser;
import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.ImageLoader;
import com.yy.base.logger.MLog;
import com.yy.base.logger.perf.PerfActionLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.SettingFlagBaseKeys;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.YYFileUtils;
import com.yy.framework.R;
import com.yy.framework.core.ui.svga.request.SingleRequestManager;

import java.io.FileInputStream;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SvgaLoader {
  private static final String TAG = "SvgaLoader";
  /**
   * Keyed by URL. Read and written only while isEnableMemoryCache is true, and it only ever holds
   * entities without audio.
   */
  private static final SvgaLruCache mSvgaLruCache = new SvgaLruCache();
  /**
   * Volatile so the double-checked creation in getShareParser never hands out a partly built
   * parser to another thread.
   */
  private static volatile SVGAParser shareParse;
  private static volatile NoAudioSVGAParser noAudioShareParse;

  /**
   * Off by default. Until setIsEnableMemoryCache(true) is called, getFromCache always returns null
   * and putToCache stores nothing.
   */
  private static boolean isEnableMemoryCache = false;

  /**
   * The overloads pass 0 ids and null drawables to mean "no placeholder and no error image",
   * because setPlaceholder and setErrorImage act only on non-null drawables or ids above 0.
   */
  public static void load(SVGAImageView svgaImageView, String url) {
    load(svgaImageView, url, false, 0, 0, null,
        null, null);
  }

  public static void load(SVGAImageView svgaImageView, String url, boolean autoPlaySvga) {
    load(svgaImageView, url, autoPlaySvga, 0, 0, null,
        null, null);
  }

  public static void load(SVGAImageView svgaImageView, String url, boolean autoPlaySvga, int placeholderRes,
      int errorRes) {
    load(svgaImageView, url, autoPlaySvga, placeholderRes, errorRes, null,
        null, null);
  }

  public static void load(SVGAImageView svgaImageView, String url, ISvgaLoadCallback callback) {
    load(svgaImageView, url, false, 0, 0, null,
        null, callback);
  }

  /**
   * Stores the expected URL on the view before loading. If the same view is later given another
   * URL here, results of this earlier load fail isUrlValid, so they are neither drawn nor passed
   * to the callback. The enable tag is never cleared in this class, so later plain load calls on
   * this view are also checked against the last stored URL.
   */
  public static void fixLoadOverlay(SVGAImageView svgaImageView, String url, ISvgaLoadCallback callback) {
    svgaImageView.setTag(R.id.hg_fix_async_img_url, url);
    svgaImageView.setTag(R.id.hg_fix_async_img_url_enable, true);
    load(svgaImageView, url, false, 0,
        0, null, null,
        new ISvgaLoadCallback() {
          @Override
          public void onFinished(SVGAVideoEntity svgaVideoEntity) {
            if (isUrlValid(url, svgaImageView) && callback != null) {
              callback.onFinished(svgaVideoEntity);
            }
          }

          @Override
          public void onFailed(Exception e) {
            if (isUrlValid(url, svgaImageView) && callback != null) {
              callback.onFailed(e);
            }
          }
        });
  }

  public static void load(SVGAImageView svgaImageView, String url, @DrawableRes int placeholderRes) {
    load(svgaImageView, url, false, placeholderRes, 0, null,
        null, null);
  }

  /**
   * 加载svga动画，非svga的网络地址按普通图片加载
   */
  public static void load(final SVGAImageView svgaImageView, final String url, final boolean autoPlaySvga, final int placeholderRes,
      final int errorRes, final Drawable placeholder, final Drawable error, final ISvgaLoadCallback callback) {

    if (!MLog.isLogLevelAboveDebug()) {
      MLog.debug(TAG, "url=%s", url);
    }

    // In debuggable builds a null view throws. Otherwise the failure is reported through the
    // callback and nothing is loaded.
    if (svgaImageView == null) {
      if (RuntimeContext.sIsDebuggable) {
        throw new NullPointerException("SVGAImageView is null");
      } else {
        if (callback != null) {
          callback.onFailed(new NullPointerException("SVGAImageView is null"));
        }
        return;
      }
    }
    // With the enableSvg flag off, nothing is loaded and the callback is never called, neither
    // success nor failure. Otherwise all URL checks, file lookups and parsing start on an executor
    // task instead of the calling thread.
    if (SettingFlagBaseKeys.enableSvg()) {
      PerfActionLog.add("Svgaload_%s", url);
      YYTaskExecutor.execute(new Runnable() {
        @Override
        public void run() {
          loadAsync(svgaImageView, url, autoPlaySvga, placeholderRes, errorRes, placeholder, error, callback);
        }
      });
    }
  }

  private static void load(final SVGAImageView svgaImageView, final String url, final boolean autoPlaySvga, final int placeholderRes,
      final int errorRes, final Drawable placeholder, final Drawable error, final ISvgaLoadCallback callback, final boolean isWhite) {

    if (!MLog.isLogLevelAboveDebug()) {
      MLog.debug(TAG, "url=%s", url);
    }

    if (svgaImageView == null) {
      if (RuntimeContext.sIsDebuggable) {
        throw new NullPointerException("SVGAImageView is null");
      } else {
        if (callback != null) {
          callback.onFailed(new NullPointerException("SVGAImageView is null"));
        }
        return;
      }
    }
    if (SettingFlagBaseKeys.enableSvg()) {
      PerfActionLog.add("Svgaload_%s", url);
      YYTaskExecutor.execute(new Runnable() {
        @Override
        public void run() {
          loadAsync(svgaImageView, url, autoPlaySvga, placeholderRes, errorRes, placeholder, error, callback);
        }
      });
    }

  }

  /**
   * 加载不带音频的svga动画
   */
  public static void loadWithoutAudio(final SVGAImageView svgaImageView, final String url, final ISvgaLoadCallback callback) {
    loadWithoutAudioInner(svgaImageView, url, callback);
  }

  /**
   * Follows the same routing as loadAsync, but with no placeholder or error image, and it passes
   * loadAudio as false so parsing uses the no-audio parser. With the enableSvg flag off, the
   * callback is never called.
   */
  private static void loadWithoutAudioInner(final SVGAImageView svgaImageView,
      final String url, final ISvgaLoadCallback callback) {

    if (!MLog.isLogLevelAboveDebug()) {
      MLog.debug(TAG, "url=%s", url);
    }

    if (svgaImageView == null) {
      if (RuntimeContext.sIsDebuggable) {
        throw new NullPointerException("SVGAImageView is null");
      } else {
        if (callback != null) {
          callback.onFailed(new NullPointerException("SVGAImageView is null"));
        }
        return;
      }
    }
    if (SettingFlagBaseKeys.enableSvg()) {
      YYTaskExecutor.execute(() -> {
        if (TextUtils.isEmpty(url)) {
          setErrorImage(svgaImageView, 0, 0, null, null);
          onSvgaLoadFailed(callback, new IllegalArgumentException("argument is illegal with url " + url));
          return;
        }

        if (url.endsWith(".svga") || isFilePath(url)) {
          loadSvga(svgaImageView, url, false, 0, 0, null, null, callback, false);
        } else if (url.startsWith("http")) {
          // The null placeholder and error values and the 0 ids clear any image setting, and
          // success is reported with a null entity because nothing was parsed as SVGA.
          ImageLoader.with(svgaImageView, url).placeholder(null).placeholder(0).error(0).error(null).setListener(new ImageLoader.ImageLoadListener() {
            public void onResourceReady(Object resource, boolean isFromMemoryCache, DataSource source) {
              onSvgaLoadFinished(callback, null);
            }

            public void onLoadFailed(Exception exception) {
              onSvgaLoadFailed(callback, exception);
            }
          }).load();
        } else {
          setErrorImage(svgaImageView, 0, 0, null, null);
          onSvgaLoadFailed(callback, new IllegalArgumentException("argument is illegal with url " + url));
        }
      });
    }
  }

  /**
   * 在子线程中加载svga动画
   */
  private static void loadAsync(final SVGAImageView svgaImageView, final String url, final boolean autoPlaySvga, final int placeholderRes,
      final int errorRes, final Drawable placeholder, final Drawable error, final ISvgaLoadCallback callback) {

    if (!MLog.isLogLevelAboveDebug()) {
      MLog.debug(TAG, "loadAsync url=%s", url);
    }

    // Covers both null and "". The error image is chosen by setErrorImage's priority before the
    // failure is posted.
    if (TextUtils.isEmpty(url)) {
      setErrorImage(svgaImageView, placeholderRes, errorRes, placeholder, error);
      onSvgaLoadFailed(callback, new IllegalArgumentException("argument is illegal with url " + url));
      return;
    }

    // isFilePath checks that the path exists on disk, so a local file without the ".svga" suffix
    // is still parsed as SVGA and never handed to ImageLoader.
    if (url.endsWith(".svga") || isFilePath(url)) {
      loadSvga(svgaImageView, url, autoPlaySvga, placeholderRes, errorRes, placeholder, error, callback, true);
    } else if (url.startsWith("http")) {
      // For a plain image, onFinished receives a null SVGAVideoEntity, so callbacks have to accept
      // null on success.
      ImageLoader.with(svgaImageView, url).placeholder(placeholder).placeholder(placeholderRes).error(errorRes).error(error).setListener(
          new ImageLoader.ImageLoadListener() {
            public void onResourceReady(Object resource, boolean isFromMemoryCache, DataSource source) {
              onSvgaLoadFinished(callback, null);
            }

            public void onLoadFailed(Exception exception) {
              onSvgaLoadFailed(callback, exception);
            }
          }).load();
    } else {
      // Reached for non-empty input that has no ".svga" suffix, is not an existing file and does
      // not start with "http", for example "icon_gift".
      setErrorImage(svgaImageView, placeholderRes, errorRes, placeholder, error);
      onSvgaLoadFailed(callback, new IllegalArgumentException("argument is illegal with url " + url));
    }
  }

  private static boolean isFilePath(String url) {
    return YYFileUtils.isPathExist(url);
  }

  /**
   * 加载svga，优先使用内存缓存
   */
  private static void loadSvga(final SVGAImageView svgaImageView, final String url, final boolean autoPlaySvga,
      final int placeholderRes, final int errorRes, final Drawable placeholder, final Drawable error, final ISvgaLoadCallback callback, boolean loadAudio) {

    if (!MLog.isLogLevelAboveDebug()) {
      MLog.debug(TAG, "loadSvga url=%s", url);
    }

    // A cache hit skips the placeholder and parsing. The drawable and callback are delivered at
    // once, posted to the main thread when this runs on a worker.
    SVGAVideoEntity videoEntity = getFromCache(url);
    if (videoEntity != null) {
      SVGADrawable drawable = new SVGADrawable(videoEntity);
      setSvgaDrawable(url, svgaImageView, drawable, autoPlaySvga);
      onSvgaLoadFinished(callback, videoEntity);
      return;
    }
    // Shown only while parsing; it is later replaced by the animation or by setErrorImage's
    // choice.
    setPlaceholder(svgaImageView, placeholderRes, placeholder);
    SVGAParser.ParseCompletion parseCompletion = new SVGAParser.ParseCompletion() {

      @Override
      public void onComplete(@NotNull SVGAVideoEntity videoItem) {
        // Cached before display, so a following getFromCache for the same URL can hit, provided
        // the cache is enabled and the entity has no audio.
        putToCache(url, videoItem);
        SVGADrawable drawable = new SVGADrawable(videoItem);
        setSvgaDrawable(url, svgaImageView, drawable, autoPlaySvga);
        onSvgaLoadFinished(callback, videoItem);
      }

      @Override
      public void onError() {
        MLog.info(TAG, "load svga error: %s", url);
        setErrorImage(svgaImageView, placeholderRes, errorRes, placeholder, error);
        onSvgaLoadFailed(callback, new Exception("parse svga failed"));
      }

      public void onError2(@Nullable Throwable error, @NotNull String reason) {

      }
    };

    // Parsing is queued as a further executor task. loadAudio picks the shared SVGAParser (true)
    // or the shared NoAudioSVGAParser (false).
    if (loadAudio) {
      YYTaskExecutor.execute(() -> parseUriInSubThread(url, getShareParser(), parseCompletion));
    } else {
      YYTaskExecutor.execute(() -> parseUriInSubThreadWithoutAudio(url, parseCompletion));
    }
  }

  private static void parseUriInSubThread(String src, SVGAParser svgaParser, SVGAParser.ParseCompletion listener) {
    // http sources go through loadSvgaFromNet, which does not use the parser passed in. Only local
    // files and assets use svgaParser.
    if (src.startsWith("http")) {
      loadSvgaFromNet(src, svgaParser, listener);
    } else if (isFilePath(src)) {
      // The wrapper forwards onComplete and onError only when listener is non-null. If opening the
      // stream throws, for example because the file vanished after isFilePath, the same path is
      // retried as an asset name.
      try {
        svgaParser
            .decodeFromInputStream(new FileInputStream(src),
                src, new SVGAParser.ParseCompletion() {
                  @Override
                  public void onError() {
                    if (listener != null) {
                      listener.onError();
                    }
                  }

                  @Override
                  public void onComplete(SVGAVideoEntity svgaVideoEntity) {
                    if (listener != null) {
                      listener.onComplete(svgaVideoEntity);
                    }
                  }

                  public void onError2(@Nullable Throwable error, @NotNull String reason) {

                  }
                }, true, null, src);
      } catch (Exception e) {
        MLog.error(TAG, e);
        svgaParser.decodeFromAssets(src, listener, null);
      }
    } else {
      // Neither http nor an existing file, so the string is taken as an asset name.
      svgaParser.decodeFromAssets(src, listener, null);
    }
  }

  /**
   * 不加载音频的svga动画
   */
  private static void parseUriInSubThreadWithoutAudio(String uri, SVGAParser.ParseCompletion completion) {
    // Unlike parseUriInSubThread, http URLs are decoded directly with decodeFromURL and not
    // through SingleRequestManager. A malformed URL throws from new URL and falls back to decoding
    // the string as an asset name.
    final NoAudioSVGAParser svgaParser = getNoAudioShareParser();
    if (uri.startsWith("http")) {
      try {
        svgaParser.decodeFromURL(new URL(uri), completion);
      } catch (Exception e) {
        MLog.error(TAG, e);
        svgaParser.decodeFromAssets(uri, completion);
      }
    } else if (isFilePath(uri)) {
      try {
        svgaParser.decodeFromInputStream(new FileInputStream(uri), uri, new SVGAParser.ParseCompletion() {
          @Override
          public void onError() {
            if (completion != null) {
              completion.onError();
            }
          }

          @Override
          public void onComplete(SVGAVideoEntity svgaVideoEntity) {
            if (completion != null) {
              completion.onComplete(svgaVideoEntity);
            }
          }

          public void onError2(@Nullable Throwable error, @NotNull String reason) {

          }
        }, true, uri);
      } catch (Exception e) {
        MLog.error(TAG, e);
        svgaParser.decodeFromAssets(uri, completion);
      }
    } else {
      svgaParser.decodeFromAssets(uri, completion);
    }
  }

  /**
   * 加载svga，但不缓存《内存》
   */
  public static void loadWithoutMemoryCache(final Context context, final String url, final ISvgaLoadCallback callback) {
    if (!MLog.isLogLevelAboveDebug()) {
      MLog.debug(TAG, "loadSvga url=%s", url);
    }

    // The cache is read but never written here. A hit reports the entity without touching any
    // view.
    SVGAVideoEntity videoEntity = getFromCache(url);
    if (videoEntity != null) {
      onSvgaLoadFinished(callback, videoEntity);
      return;
    }

    YYTaskExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // A fresh parser per call, built from the caller's context. http URLs still go through
        // loadSvgaFromNet in parseUriInSubThread.
        SVGAParser parser = new SVGAParser(context);
        SVGAParser.ParseCompletion parseCompletion = new SVGAParser.ParseCompletion() {

          @Override
          public void onComplete(@NotNull SVGAVideoEntity videoItem) {
            onSvgaLoadFinished(callback, videoItem);
          }

          @Override
          public void onError() {
            onSvgaLoadFailed(callback, new Exception("parse svga failed"));
          }

          public void onError2(@Nullable Throwable error, @NotNull String reason) {

          }
        };

        parseUriInSubThread(url, parser, parseCompletion);
      }
    });
  }

  private static void setSvgaDrawable(final String url, final SVGAImageView svgaImageView,
      final SVGADrawable drawable, final boolean autoPlaySvga) {
    if (svgaImageView == null) {
      MLog.error(TAG, "setSvgaDrawable svgaImageView is null");
      return;
    }

    // Drops a late result for a view that fixLoadOverlay has since bound to another URL.
    boolean isValid = isUrlValid(url, svgaImageView);
    if (!isValid) {
      return;
    }

    if (YYTaskExecutor.isMainThread()) {
      setInnerImageDrawable(svgaImageView, drawable);
      // The drawable is always set, but playback starts only when autoPlaySvga is true and the
      // view is attached. A detached view keeps the drawable without starting.
      if (autoPlaySvga && ViewCompat.isAttachedToWindow(svgaImageView)) {
        svgaImageView.startAnimation();
      }
    } else {
      YYTaskExecutor.postToMainThread(() -> {
        setInnerImageDrawable(svgaImageView, drawable);
        if (autoPlaySvga && ViewCompat.isAttachedToWindow(svgaImageView)) {
          svgaImageView.startAnimation();
        }
      });
    }

  }

  private static boolean isUrlValid(String url, final SVGAImageView svgaImageView) {
    boolean isValid = true;
    // The check applies only when the enable tag is exactly Boolean.TRUE; otherwise every URL
    // counts as valid. Example: tag "a.svga" with result URL "b.svga" gives false. Both null gives
    // true. A null url with tag "a.svga" gives false.
    if (Boolean.TRUE.equals(svgaImageView.getTag(R.id.hg_fix_async_img_url_enable))) {
      Object tagUrl = svgaImageView.getTag(R.id.hg_fix_async_img_url);
      isValid = (url == null && tagUrl == null) || ((tagUrl instanceof String) && StringUtils.equal(url, (String) tagUrl));
      MLog.info(TAG, "setSvgaDrawable isValid %s, url %s, tagUrl %s", isValid, url, tagUrl);
    }
    return isValid;
  }

  private static void setInnerImageDrawable(SVGAImageView svgaImageView, SVGADrawable drawable) {
    // A YYSvgaImageView also receives the drawable through setSVGADrawable before the usual
    // setImageDrawable.
    if (svgaImageView instanceof YYSvgaImageView) {
      ((YYSvgaImageView) svgaImageView).setSVGADrawable(drawable);
      svgaImageView.setImageDrawable(drawable);
    } else {
      svgaImageView.setImageDrawable(drawable);
    }
  }

  private static void setImageDrawable(final SVGAImageView svgaImageView, final Drawable drawable) {
    if (svgaImageView == null) {
      MLog.error(TAG, "setImageDrawable svgaImageView is null");
      return;
    }
    // View changes must happen on the main thread, so calls from workers are posted there.
    if (YYTaskExecutor.isMainThread()) {
      svgaImageView.setImageDrawable(drawable);
    } else {
      YYTaskExecutor.postToMainThread(() -> svgaImageView.setImageDrawable(drawable));
    }
  }

  private static void setImageRes(SVGAImageView svgaImageView, final int res) {
    if (svgaImageView == null) {
      MLog.error(TAG, "setImageRes svgaImageView is null");
      return;
    }
    if (YYTaskExecutor.isMainThread()) {
      svgaImageView.setImageResource(res);
    } else {
      YYTaskExecutor.postToMainThread(() -> svgaImageView.setImageResource(res));
    }
  }

  private static void setErrorImage(SVGAImageView svgaImageView, final int placeholderRes,
      final int errorRes, final Drawable placeholder, final Drawable error) {
    // Priority: error drawable, errorRes, placeholder drawable, placeholderRes. Ids count only
    // when above 0. Example: error null, errorRes 0 and placeholder set shows the placeholder. If
    // all four are empty, the view is left as it was.
    if (error != null) {
      setImageDrawable(svgaImageView, error);
    } else if (errorRes > 0) {
      setImageRes(svgaImageView, errorRes);
    } else if (placeholder != null) {
      setImageDrawable(svgaImageView, placeholder);
    } else if (placeholderRes > 0) {
      setImageRes(svgaImageView, placeholderRes);
    }
  }

  private static void setPlaceholder(final SVGAImageView svgaImageView, final int placeholderRes, final Drawable placeholder) {
    if (placeholder != null) {
      setImageDrawable(svgaImageView, placeholder);
    } else if (placeholderRes > 0) {
      setImageRes(svgaImageView, placeholderRes);
    }
  }

  private static SVGAVideoEntity getFromCache(String url) {
    if (!isEnableMemoryCache) {
      return null;
    }
    SVGAVideoEntity svgaVideoEntity = mSvgaLruCache.get(url);
    // An entity whose isClear() is true has been released and is treated as a miss, even though it
    // stays in the LRU cache.
    if (svgaVideoEntity != null) {
      //已释放
      if (svgaVideoEntity.isClear()) {
        return null;
      }
    }
    // Only real hits are reported to the metrics listener, with fixed arguments.
    if (sLoadListener != null && svgaVideoEntity != null) {
      sLoadListener.onComplete(url, true, 0L, 3, false);
    }
    return svgaVideoEntity;
  }

  private static void putToCache(String url, SVGAVideoEntity svgaVideoEntity) {
    if (isEnableMemoryCache && isSupportCache(svgaVideoEntity)) {
      // Stored on a separate task, so a lookup made right after this call may still miss.
      YYTaskExecutor.execute(() -> mSvgaLruCache.put(url, svgaVideoEntity));
    }
  }

  private static void onSvgaLoadFinished(final ISvgaLoadCallback callback, final SVGAVideoEntity svgaVideoEntity) {
    if (callback == null) {
      return;
    }
    // Callbacks always run on the main thread: directly when already there, otherwise posted. A
    // null callback is ignored.
    if (YYTaskExecutor.isMainThread()) {
      callback.onFinished(svgaVideoEntity);
    } else {
      YYTaskExecutor.postToMainThread(() -> callback.onFinished(svgaVideoEntity));
    }
  }

  private static void onSvgaLoadFailed(final ISvgaLoadCallback callback, final Exception exception) {
    if (callback == null) {
      return;
    }
    if (YYTaskExecutor.isMainThread()) {
      callback.onFailed(exception);
    } else {
      YYTaskExecutor.postToMainThread(() -> callback.onFailed(exception));
    }
  }

  public static SVGAParser getShareParser() {
    // Double-checked locking: the class lock is taken only while no parser exists. The shared
    // svgaDownloader and any metrics listener are attached once, at creation.
    if (shareParse == null) {
      synchronized (SvgaLoader.class) {
        if (shareParse == null) {
          shareParse = new SVGAParser(RuntimeContext.sApplicationContext);
          if (sLoadListener != null) {
            svgaDownloader.setSvgaLoadListener(sLoadListener);
          }
          shareParse.setFileDownloader(svgaDownloader);
        }
      }
    }
    return shareParse;
  }

  public static NoAudioSVGAParser getNoAudioShareParser() {
    if (noAudioShareParse == null) {
      synchronized (SvgaLoader.class) {
        if (noAudioShareParse == null) {
          // Uses the same lock and the same svgaDownloader as getShareParser, so both parsers
          // share one downloader and its listener.
          noAudioShareParse = new NoAudioSVGAParser(RuntimeContext.sApplicationContext);
          if (sLoadListener != null) {
            svgaDownloader.setSvgaLoadListener(sLoadListener);
          }
          noAudioShareParse.setFileDownloader(svgaDownloader);
        }
      }
    }
    return noAudioShareParse;
  }

  /**
   * Initialized during class initialization, before any static method can run, so the parser
   * getters always find it non-null even though it is declared after them.
   */
  private static final SvgaDownloader svgaDownloader = new SvgaDownloader();
  private static SvgaLoadListener sLoadListener;
  private static ISvgaRecycleHangler sSvgaRecycleHangler;

  private static void loadSvgaFromNet(String url, SVGAParser svgaParser, SVGAParser.ParseCompletion listener) {
    // The request is keyed by URL. The lambda builds a SvgaReqTask with the metrics listener
    // current at that moment.
    SingleRequestManager.INSTANCE.startRequest(url, new SvgaSingleRequestCallback(listener), () -> {
      return new SvgaReqTask(url, sLoadListener);
    });
  }

  public static void setLoadMetric(SvgaLoadListener loadListener) {
    // Updates both the field, read by getFromCache, SvgaReqTask creation and parser creation, and
    // the already shared downloader. A later call therefore also reaches parsers that already
    // exist.
    sLoadListener = loadListener;
    svgaDownloader.setSvgaLoadListener(loadListener);
  }

  public static void setIsEnableMemoryCache(boolean isEnableMemory) {
    isEnableMemoryCache = isEnableMemory;
  }

  private static boolean isSupportCache(SVGAVideoEntity svgaVideoEntity) {
    // 无声音才支持缓存
    return !svgaVideoEntity.hasAudio();
  }

  public static void onTrimMemory() {
    MLog.info(TAG, "onTrimMemory");
    // Leaves trimming entirely to the LRU cache; the parsers and the listener are kept.
    mSvgaLruCache.onTrimMemory();
  }

  /**
   * Installed with setSvgaRecycleHangler. Until one is set, restartAllSvga and pauseAllSvga do
   * nothing.
   */
  public interface ISvgaRecycleHangler {
    void restartAllSvga(ViewGroup container);

    void pauseAllSvga(ViewGroup container);
  }

  public static void restartAllSvga(ViewGroup viewGroup) {
    if (sSvgaRecycleHangler != null) {
      sSvgaRecycleHangler.restartAllSvga(viewGroup);
    }
  }

  public static void pauseAllSvga(ViewGroup viewGroup) {
    if (sSvgaRecycleHangler != null) {
      sSvgaRecycleHangler.pauseAllSvga(viewGroup);
    }
  }

  public static void setSvgaRecycleHangler(ISvgaRecycleHangler svgaRecycleHangler) {
    sSvgaRecycleHangler = svgaRecycleHangler;
  }
}
