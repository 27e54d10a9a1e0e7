/*
 * Stand-in for the SVGA animation player library, which no registry here serves; see README.
 * A parser whose entities never have audio: .mp3 entries are left out.
 */
package com.opensource.svgaplayer;

import android.content.Context;

import java.io.InputStream;
import java.net.URL;

public class NoAudioSVGAParser extends SVGAParser {

    public NoAudioSVGAParser(Context context) {
        super(context, false);
    }

    public void decodeFromURL(URL url, ParseCompletion callback) {
        fileDownloader.resume(url, inputStream -> decodeFromInputStream(inputStream, url.toString(), callback, true, url.toString()),
                e -> callback.onError());
    }

    public void decodeFromInputStream(InputStream inputStream, String cacheKey, ParseCompletion callback,
                                      boolean closeInputStream, String alias) {
        decodeFromInputStream(inputStream, cacheKey, callback, closeInputStream, null, alias);
    }

    public void decodeFromAssets(String name, ParseCompletion callback) {
        decodeFromAssets(name, callback, null);
    }
}
