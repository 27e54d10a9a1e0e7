/*
 * Builds a one-shot image load: with() fixes the view and URL, the chained setters add
 * placeholder, error image and listener, and load() runs it. load() posts the placeholder to the
 * main thread and downloads and decodes on the shared executor. It then posts either the bitmap or
 * the error image back to the main thread, together with the listener call. Nothing is cached, so
 * each load() opens a new connection.
 */
package com.yy.base.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.yy.base.taskexecutor.YYTaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image over HTTP off the main thread and sets it on an ImageView. The placeholder is
 * shown first and the error image on failure, a drawable before a resource id, ids only when > 0.
 * The listener is called on the main thread.
 */
public class ImageLoader {

    private final ImageView mView;
    private final String mUrl;
    private Drawable mPlaceholder;
    private int mPlaceholderRes;
    private Drawable mError;
    private int mErrorRes;
    private ImageLoadListener mListener;

    private ImageLoader(ImageView view, String url) {
        mView = view;
        mUrl = url;
    }

    public static ImageLoader with(ImageView view, String url) {
        return new ImageLoader(view, url);
    }

    public ImageLoader placeholder(Drawable placeholder) {
        mPlaceholder = placeholder;
        return this;
    }

    public ImageLoader placeholder(int placeholderRes) {
        mPlaceholderRes = placeholderRes;
        return this;
    }

    public ImageLoader error(Drawable error) {
        mError = error;
        return this;
    }

    public ImageLoader error(int errorRes) {
        mErrorRes = errorRes;
        return this;
    }

    public ImageLoader setListener(ImageLoadListener listener) {
        mListener = listener;
        return this;
    }

    public void load() {
        // Queued before the download starts, while the result is posted only after the download
        // ends, so on the main handler the placeholder always shows before the bitmap or error
        // image.
        YYTaskExecutor.postToMainThread(() -> show(mPlaceholder, mPlaceholderRes));
        YYTaskExecutor.execute(() -> {
            try {
                Bitmap bitmap = download();
                YYTaskExecutor.postToMainThread(() -> {
                    mView.setImageBitmap(bitmap);
                    if (mListener != null) {
                        // Always reported as a fresh remote load, because this loader has no
                        // memory cache.
                        mListener.onResourceReady(bitmap, false, DataSource.REMOTE);
                    }
                });
            } catch (Exception e) {
                // Any exception lands here, including a malformed URL or a body that is not an
                // image, so the listener hears of every failure.
                YYTaskExecutor.postToMainThread(() -> {
                    show(mError, mErrorRes);
                    if (mListener != null) {
                        mListener.onLoadFailed(e);
                    }
                });
            }
        });
    }

    private Bitmap download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try (InputStream in = connection.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null rather than throwing when the bytes are not an image;
            // raising an IOException instead sends that case down the error path.
            if (bitmap == null) {
                throw new IOException("not an image: " + mUrl);
            }
            return bitmap;
        } finally {
            // Runs after try-with-resources has closed the stream, so the connection is released
            // on success and on failure.
            connection.disconnect();
        }
    }

    private void show(Drawable drawable, int res) {
        if (drawable != null) {
            mView.setImageDrawable(drawable);
        } else if (res > 0) {
            mView.setImageResource(res);
        }
    }

    public interface ImageLoadListener {

        void onResourceReady(Object resource, boolean isFromMemoryCache, DataSource dataSource);

        void onLoadFailed(Exception exception);
    }
}
