/*
 * Lets an SVGA animation view release its animation while its window is hidden and restore it when
 * the window becomes visible again, under a global switch read once when the class loads. On hide,
 * recycleViewDrawable stores the current video and dynamic entities in view tags, stops playback,
 * clears the image and sets a recycle flag tag. On show, recoveryViewDrawable reads that flag,
 * reloads the stored entities only if the view still has no drawable, and restarts playback.
 * Attach state gates every animation start, and each visibility or attach event is also passed on
 * to the registered recycle callbacks.
 */
package com.yy.framework.core.ui.svga;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;

import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGADynamicEntity;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.yy.base.logger.MLog;
import com.yy.base.memoryrecycle.views.IRecycleView;
import com.yy.base.memoryrecycle.views.ViewSetTagRunnable;
import com.yy.base.memoryrecycle.views.YYRecycleViewCallbackHandler;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.SystemUtils;

import org.jetbrains.annotations.Nullable;

public class YYSvgaImageView extends SVGAImageView implements IRecycleView {

    private static final String TAG = "YYSvgaImageView";
    private SVGADrawable mSVGADrawable;
    private static final int TAG_KEY_RECYCLE_FLAG_ID = -1313134;
    private static final int TAG_KEY_IMAGE_SVGA_VIDEOENTITY = -1313131;
    private static final int TAG_KEY_IMAGE_SVGA_DYNAMICENTITY = -1313132;
    /**
     * Read only at class load, so later changes to the setting have no effect; if the settings
     * store is not yet initialised, recycling stays off for the life of the process.
     */
    private static volatile boolean sSwitch = SettingFlags.hasInited() ? SettingFlags.getBoolean("key_auto_recycle_svga", false) : false;

    public YYSvgaImageView(@Nullable Context context) {
        super(context);
    }

    public YYSvgaImageView(@Nullable Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public YYSvgaImageView(@Nullable Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSVGADrawable(SVGADrawable svgaDrawable) {
        mSVGADrawable = svgaDrawable;
    }

    @Override
    protected void onAttachedToWindow() {
        // Set before the superclass call so that the startAnimation call below passes its attach
        // check.
        mIsAttachToWindow = true;
        super.onAttachedToWindow();
        // Holds only a drawable given through setSVGADrawable; it is cleared once recycling sets
        // the image to null, so recovery relies on the stored tags instead.
        if (mSVGADrawable != null) {
            setImageDrawable(mSVGADrawable);
            startAnimation();
        }
        mCallbackHandler.onAttachedToWindow(this);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        mSVGADrawable = null;
    }

    @Override
    public void setImageURI(@Nullable Uri uri) {
        super.setImageURI(uri);
        mSVGADrawable = null;
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // An SVGADrawable keeps the remembered drawable; any other drawable, or null, clears it.
        if (!(drawable instanceof SVGADrawable)) {
            mSVGADrawable = null;
        }
    }
    @Override
    public void startAnimation() {
        // Playback runs only while attached, so starts requested while detached are ignored.
        if (isAttachToWindow()) {
            super.startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mIsAttachToWindow = false;
        super.onDetachedFromWindow();
        stopAnimation();
        mCallbackHandler.onDettachedFromWindow(this);
    }

    @Override
    public void setTag(int key, Object tag) {
        // Off the main thread the tag is posted and written later, so a getTag called right after
        // it may not yet see the new value.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.setTag(key, tag);
        } else {
            post(new ViewSetTagRunnable(this, key, tag));
        }
    }

    @Override
    public Object getTag(int key) {
        try {
            // Any exception from the lookup is logged and null is returned, which the recovery
            // checks treat as no stored value.
            return super.getTag(key);
        } catch (Exception e) {
            MLog.error("YYImageView", e);
        }
        return null;
    }

    public void setBackgroundToNull() {
        super.setBackgroundDrawable(null);
    }

    public Drawable getBackgroundInner() {
        return super.getBackground();
    }

    private boolean mIsAttachToWindow = false;

    public boolean isAttachToWindow() {
        return mIsAttachToWindow;
    }

    /**
     * Returns false here; an override returning true makes recycleViewDrawable return before
     * touching the drawable.
     */
    public boolean closeAutoRecycleDrawables() {
        return false;
    }

    public void onWindowRealVisible() {
        /**
         * 恢复Svga
         */
        recoveryViewDrawable();
        mCallbackHandler.onWindowRealVisible(this);
    }

    public void onWindowInvisible() {
        // A detached view has no animation to release, so only the callbacks are notified.
        if (isAttachToWindow()) {
            //终止动画
            recycleViewDrawable();
        }

        mCallbackHandler.onWindowInvisible(this);
    }

    public void recoveryViewDrawable() {
        if (!sSwitch) {
            if (SystemUtils.isShowEnvSetting()) {
                MLog.info(TAG, "recoveryViewDrawable cancel switch is off");
            }
            return;
        }

        Object flag = getTag(TAG_KEY_RECYCLE_FLAG_ID);
        // Acts only when the flag is Boolean true, and resets it first so a second visible event
        // does nothing.
        if (flag instanceof Boolean) {
            if ((Boolean) flag) {
                setTag(TAG_KEY_RECYCLE_FLAG_ID, false);
                //框架的逻辑调用了刷新画面。所以判断下。
                Drawable drawableNow = getDrawable();
                // If a drawable was set again after recycling, the stored entities are left in the
                // tags and are not reapplied.
                if (drawableNow != null) {
                    //有内容了，即为正常
                } else {
                    //无内容。恢复。
                    Object videoEntity = getTag(TAG_KEY_IMAGE_SVGA_VIDEOENTITY);
                    if (videoEntity instanceof SVGAVideoEntity) {
                        Object dynamicEntity = getTag(TAG_KEY_IMAGE_SVGA_DYNAMICENTITY);
                        if (dynamicEntity instanceof SVGADynamicEntity) {
                            // For example, after a hide stored a video entity and a dynamic
                            // entity, both are passed back here; a null dynamic tag fails the type
                            // check, so only the video entity is restored.
                            setVideoItem((SVGAVideoEntity) videoEntity, (SVGADynamicEntity) dynamicEntity);
                        } else {
                            setVideoItem((SVGAVideoEntity) videoEntity);
                        }
                        // Cleared so the stored entities are not held by the view once they are
                        // back in use.
                        setTag(TAG_KEY_IMAGE_SVGA_VIDEOENTITY, null);
                        setTag(TAG_KEY_IMAGE_SVGA_DYNAMICENTITY, null);
                        if (isAttachToWindow()) {
                            //如果在后台。就不resume了。
                            startAnimation();
                        }
                        MLog.debug(TAG, "recovery svgAimage from view:");
                    }
                }
            }
        }
    }

    public int recycleViewDrawable() {
        if (!sSwitch) {
            if (SystemUtils.isShowEnvSetting()) {
                MLog.info(TAG, "recycleViewDrawableInner cancel switch is off");
            }
            return 0;
        }

        int recycleSize = 0;
        if (closeAutoRecycleDrawables()) {
            return 0;
        }

        boolean recycle = false;
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Only SVGA drawables are released; any other drawable stays in place and no flag is
            // set.
            if (drawable instanceof SVGADrawable) {
                SVGAVideoEntity videoEntity = ((SVGADrawable)drawable).getVideoItem();
                SVGADynamicEntity dynamicEntity = ((SVGADrawable)drawable).getDynamicItem();
                setTag(TAG_KEY_IMAGE_SVGA_VIDEOENTITY, videoEntity);
                setTag(TAG_KEY_IMAGE_SVGA_DYNAMICENTITY, dynamicEntity);
                stopAnimation();
                // Runs after both entities are stored, since setting the image to null drops this
                // view's drawable.
                setImageDrawable(null);
                recycle = true;
            }
        }

        // The flag is written only when something was stored, so an earlier true flag stays until
        // recovery resets it.
        if (recycle) {
            setTag(TAG_KEY_RECYCLE_FLAG_ID, recycle);
        }

        return recycleSize;
    }

    public boolean isWindowInVisible() {
        return mCallbackHandler.isWindowInVisible();
    }

    private YYRecycleViewCallbackHandler mCallbackHandler = new YYRecycleViewCallbackHandler();

    public void addListener(IRecycleViewCallback callback) {
        mCallbackHandler.addListener(callback);
    }

    public void removeListener(IRecycleViewCallback callback) {
        mCallbackHandler.removeListener(callback);
    }
}
