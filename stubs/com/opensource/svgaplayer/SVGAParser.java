/*
 * Stand-in for the SVGA animation player library, which no registry here serves; see README.
 * It reads an SVGA 1.x archive (a ZIP) and decodes it when the archive holds movie.spec or
 * movie.binary; the entity keeps the entry names. Anything else calls onError. Completion is
 * called on the thread that decoded.
 */
package com.opensource.svgaplayer;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every call blocks the caller until decoding ends, unlike the library, which parses on a
 * background pool and posts results to the main thread.
 */
public class SVGAParser {

    private final Context context;
    private final boolean keepAudio;
    protected FileDownloader fileDownloader = new FileDownloader();

    public SVGAParser(Context context) {
        this(context, true);
    }

    protected SVGAParser(Context context, boolean keepAudio) {
        this.context = context;
        this.keepAudio = keepAudio;
    }

    public void setFileDownloader(FileDownloader fileDownloader) {
        this.fileDownloader = fileDownloader;
    }

    public void decodeFromInputStream(InputStream inputStream, String cacheKey, ParseCompletion callback,
                                      boolean closeInputStream, Object playCallback, String alias) {
        List<String> entries = new ArrayList<>();
        try {
            ZipInputStream zip = new ZipInputStream(inputStream);
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (keepAudio || !entry.getName().endsWith(".mp3")) {
                    entries.add(entry.getName());
                }
            }
            if (closeInputStream) {
                zip.close();
            }
        } catch (IOException e) {
            callback.onError();
            return;
        }
        // The library also inflates non-ZIP SVGA 2.x data; here such input gives no entries and so
        // calls onError.
        if (entries.contains("movie.spec") || entries.contains("movie.binary")) {
            callback.onComplete(new SVGAVideoEntity(entries));
        } else {
            callback.onError();
        }
    }

    public void decodeFromAssets(String name, ParseCompletion callback, Object playCallback) {
        InputStream inputStream;
        try {
            inputStream = context.getAssets().open(name);
        } catch (IOException e) {
            callback.onError();
            return;
        }
        decodeFromInputStream(inputStream, name, callback, true, playCallback, name);
    }

    public interface ParseCompletion {

        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    /**
     * Fetches a URL over HTTP and hands back its bytes, or the failure.
     */
    public static class FileDownloader {

        /**
         * Fetches on the calling thread and returns nothing, unlike the library's resume, which
         * runs in the background and returns a cancel function.
         */
        public void resume(URL url, Consumer<InputStream> complete, Consumer<Exception> failure) {
            byte[] bytes;
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try (InputStream in = connection.getInputStream()) {
                    bytes = in.readAllBytes();
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                failure.accept(e);
                return;
            }
            complete.accept(new ByteArrayInputStream(bytes));
        }
    }
}
