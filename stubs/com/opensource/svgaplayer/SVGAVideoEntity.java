/*
 * Stand-in for the SVGA animation player library, which no registry here serves; see README.
 * An entity keeps the entry names of the decoded SVGA archive, nothing is rendered.
 */
package com.opensource.svgaplayer;

import java.util.List;

public class SVGAVideoEntity {

    private final List<String> entries;

    public SVGAVideoEntity(List<String> entries) {
        this.entries = entries;
    }

    /**
     * Only entry names ending in .mp3 count; no audio is decoded.
     */
    public boolean hasAudio() {
        for (String entry : entries) {
            if (entry.endsWith(".mp3")) {
                return true;
            }
        }
        return false;
    }

    /** True once the entity holds no decoded entries. */
    public boolean isClear() {
        return entries.isEmpty();
    }
}
