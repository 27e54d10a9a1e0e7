/*
 * Robolectric tests of how YYSvgaImageView behaves with the auto-recycle switch on. setUp writes
 * the switch before any view is built, then makes a view that is not yet attached, so each test
 * decides when attach happens relative to a load. Loads go through SvgaLoader, and the tests check
 * the drawable and its running flag across attach, detach, window visibility changes and listener
 * callbacks, plus a setTag made from another thread.
 */
package com.yy.framework.core.ui.svga;

import static com.yy.framework.core.ui.svga.SvgaTestSupport.attachedContainer;
import static com.yy.framework.core.ui.svga.SvgaTestSupport.file;
import static com.yy.framework.core.ui.svga.SvgaTestSupport.waitFor;
import static com.yy.framework.core.ui.svga.SvgaTestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.opensource.svgaplayer.SVGADrawable;
import com.yy.base.env.RuntimeContext;
import com.yy.base.memoryrecycle.views.IRecycleView;
import com.yy.framework.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The view reads key_auto_recycle_svga once, when its class loads: each test sets it first, and
 * surefire runs this class in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class YYSvgaImageViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FrameLayout container;
    private YYSvgaImageView view;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        RuntimeContext.sApplicationContext = app;
        // commit writes the preference synchronously, before the view class reads the key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_auto_recycle_svga", true).commit();
        container = attachedContainer();
        view = new YYSvgaImageView(container.getContext());
    }

    private SVGADrawable loadSvga() throws Exception {
        SvgaTestSupport.Recorder recorder = new SvgaTestSupport.Recorder();
        // The view may still be detached here; the callback is awaited and the shown drawable is
        // returned.
        SvgaLoader.load(view, file(folder.getRoot(), "a.svga", zip("movie.spec")), true, 0, 0, null, null, recorder);
        waitFor(() -> recorder.done);
        return (SVGADrawable) view.getDrawable();
    }

    @Test
    public void attachPutsTheSvgaBackAndStartsItAndDetachStopsIt() throws Exception {
        SVGADrawable drawable = loadSvga();
        // Loaded while detached, the drawable is shown but not started; attaching keeps the same
        // drawable and starts it.
        assertFalse(drawable.isRunning());
        container.addView(view);
        assertSame(drawable, view.getDrawable());
        assertTrue(drawable.isRunning());

        container.removeView(view);
        assertFalse(drawable.isRunning());
        // After detach, startAnimation leaves the drawable stopped.
        view.startAnimation();
        assertFalse(drawable.isRunning());
    }

    @Test
    public void setTagOffTheMainThreadLandsOnTheMainThread() throws Exception {
        container.addView(view);
        Thread other = new Thread(() -> view.setTag(R.id.hg_fix_async_img_url, "value"));
        other.start();
        other.join();
        // Set from another thread, the tag is not applied until the main looper runs.
        assertNull(view.getTag(R.id.hg_fix_async_img_url));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("value", view.getTag(R.id.hg_fix_async_img_url));
    }

    @Test
    public void anInvisibleWindowRecyclesTheSvgaAndAVisibleOneRestoresItOnce() throws Exception {
        container.addView(view);
        SVGADrawable drawable = loadSvga();
        assertTrue(drawable.isRunning());

        // An invisible window removes the drawable and stops it.
        view.onWindowInvisible();
        assertNull(view.getDrawable());
        assertFalse(drawable.isRunning());

        view.onWindowRealVisible();
        // Becoming visible builds a new SVGADrawable around the same entity and starts it.
        SVGADrawable restored = (SVGADrawable) view.getDrawable();
        assertSame(drawable.getVideoItem(), restored.getVideoItem());
        assertTrue(restored.isRunning());

        // Once the view's drawable has been cleared, a second visible event restores nothing.
        view.setImageDrawable(null);
        view.onWindowRealVisible();
        assertNull(view.getDrawable());
    }

    @Test
    public void listenersHearTheWindowEvents() {
        List<String> events = new ArrayList<>();
        IRecycleView.IRecycleViewCallback listener = new IRecycleView.IRecycleViewCallback() {
            @Override
            public void onAttachedToWindow(View v) {
                events.add("attached");
            }

            @Override
            public void onDettachedFromWindow(View v) {
                events.add("detached");
            }

            @Override
            public void onWindowRealVisible(View v) {
                events.add("visible");
            }

            @Override
            public void onWindowInvisible(View v) {
                events.add("invisible");
            }
        };
        view.addListener(listener);
        container.addView(view);
        view.onWindowInvisible();
        assertTrue(view.isWindowInVisible());
        view.onWindowRealVisible();
        assertFalse(view.isWindowInVisible());
        container.removeView(view);
        // Events arrive in the order the window changes happened.
        assertEquals(List.of("attached", "invisible", "visible", "detached"), events);

        view.removeListener(listener);
        // The removed listener hears nothing further, so the count stays at 4.
        container.addView(view);
        assertEquals(4, events.size());
    }
}
