/*
 * Holds at most 20 parsed entities. LruCache's default sizeOf counts each entry as one, so entity
 * size in bytes plays no part.
 */
package com.yy.framework.core.ui.svga;

import android.util.LruCache;

import com.opensource.svgaplayer.SVGAVideoEntity;

/**
 * Parsed entities by URL, least recently used dropped first.
 */
public class SvgaLruCache extends LruCache<String, SVGAVideoEntity> {
  private static final int MAX_ENTITIES = 20;

  public SvgaLruCache() {
    super(MAX_ENTITIES);
  }

  /**
   * Drops every entity at once instead of trimming down to a size.
   */
  public void onTrimMemory() {
    evictAll();
  }
}
