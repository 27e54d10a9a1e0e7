/*
 * Stand-in for the SVGA animation player library, which no registry here serves; see README.
 * An ImageView that shows an SVGADrawable; starting and stopping mark the drawable running.
 */
package com.opensource.svgaplayer;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {

    public SVGAImageView(Context context) {
        super(context);
    }

    /**
     * Attributes here go only to ImageView; the library's SVGAImageView also reads its own, such
     * as source, autoPlay and loopCount.
     */
    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SVGAImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startAnimation() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    public void stopAnimation() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
    }

    public void setVideoItem(SVGAVideoEntity videoItem) {
        setVideoItem(videoItem, null);
    }

    public void setVideoItem(SVGAVideoEntity videoItem, SVGADynamicEntity dynamicItem) {
        setImageDrawable(new SVGADrawable(videoItem, dynamicItem));
    }
}
