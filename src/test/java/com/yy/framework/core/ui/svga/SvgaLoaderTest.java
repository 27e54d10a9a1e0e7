/*
 * Robolectric tests of SvgaLoader that load into a YYSvgaImageView from local files, assets and a
 * local HTTP server. setUp attaches the view to a started activity's window and starts the server,
 * which answers from the served map and holds any /slow path until release is counted down. setUp
 * also installs a load-metric hook that records "url success from" lines. Each test starts loads
 * and then polls its Recorder while draining the main looper. tearDown undoes the loader's static
 * settings (metric hook, memory cache) so that one test's cache or hook does not reach the next.
 */
package com.yy.framework.core.ui.svga;

import static com.yy.framework.core.ui.svga.SvgaTestSupport.attachedContainer;
import static com.yy.framework.core.ui.svga.SvgaTestSupport.file;
import static com.yy.framework.core.ui.svga.SvgaTestSupport.waitFor;
import static com.yy.framework.core.ui.svga.SvgaTestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.sun.net.httpserver.HttpServer;
import com.yy.base.env.RuntimeContext;
import com.yy.base.utils.SettingFlagBaseKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SvgaLoaderTest {

    /**
     * Framework drawables serve as placeholder and error resources, so shownResource can compare
     * the id a shown drawable was created from.
     */
    private static final int PLACEHOLDER_RES = android.R.drawable.ic_menu_add;
    private static final int ERROR_RES = android.R.drawable.ic_delete;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private FrameLayout container;
    private YYSvgaImageView view;
    private HttpServer server;
    /**
     * Request path to response body; a path that is absent here is answered with 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Counts every request, 404s included; the dedup test relies on it staying at 1.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Counted down once, after which no /slow request blocks again; tearDown counts it down too,
     * so no handler thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The metric hook writes entries under a lock on this list.
     */
    private final List<String> metrics = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RuntimeContext.sApplicationContext = app;
        container = attachedContainer();
        view = new YYSvgaImageView(container.getContext());
        container.addView(view);
        // Port 0 lets the system pick a free port; url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try {
                // Holding /slow requests keeps a download in flight, so tests can start more loads
                // before it completes.
                if (path.startsWith("/slow")) {
                    release.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = served.get(path);
            // A length of -1 sends no body for the 404; a 200 carries exactly the stored bytes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        SvgaLoader.setLoadMetric((url, success, costMillis, from, timeout) -> {
            synchronized (metrics) {
                metrics.add(url + " " + success + " " + from);
            }
        });
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        SvgaLoader.setLoadMetric(null);
        // Memory cache and metric hook are static in SvgaLoader, so they are reset here;
        // onTrimMemory empties anything cached.
        SvgaLoader.setIsEnableMemoryCache(false);
        SvgaLoader.onTrimMemory();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * Polls recorder.done for at most five seconds through waitFor, which also runs callbacks
     * posted to the main looper.
     */
    private SvgaTestSupport.Recorder load(YYSvgaImageView target, String url, int placeholderRes, int errorRes,
                                          Drawable placeholder, Drawable error) throws Exception {
        SvgaTestSupport.Recorder recorder = new SvgaTestSupport.Recorder();
        SvgaLoader.load(target, url, true, placeholderRes, errorRes, placeholder, error, recorder);
        waitFor(() -> recorder.done);
        return recorder;
    }

    private SvgaTestSupport.Recorder load(String url) throws Exception {
        return load(view, url, 0, 0, null, null);
    }

    /**
     * The shadow reports the resource id the drawable was loaded from; this only means something
     * for drawables built from resources.
     */
    private int shownResource() {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aLocalSvgaFileIsPlayedOnTheViewAndCalledBackOnTheMainThread() throws Exception {
        // A zip holding movie.spec decodes; since setUp attached the view, the resulting
        // SVGADrawable is already running when the callback returns.
        SvgaTestSupport.Recorder recorder = load(file(folder.getRoot(), "a.svga", zip("movie.spec")));
        assertTrue(recorder.onMainThread);
        SVGADrawable drawable = (SVGADrawable) view.getDrawable();
        assertSame(recorder.entity, drawable.getVideoItem());
        assertTrue(drawable.isRunning());

        // A file that is not a zip fails, and with no error drawable given, ERROR_RES is shown.
        recorder = load(view, file(folder.getRoot(), "b.svga", "not svga".getBytes()), 0, ERROR_RES, null, null);
        assertNotNull(recorder.error);
        assertEquals(ERROR_RES, shownResource());
    }

    @Test
    public void aNullViewInAReleaseBuildFailsWithoutLoading() throws Exception {
        String svga = file(folder.getRoot(), "a.svga", zip("movie.spec"));
        SvgaTestSupport.Recorder loaded = new SvgaTestSupport.Recorder();
        SvgaTestSupport.Recorder withoutAudio = new SvgaTestSupport.Recorder();
        // Neither call gets a completion condition to poll, so the test sleeps and then drains the
        // main looper once before checking both recorders.
        SvgaLoader.load(null, svga, loaded);
        SvgaLoader.loadWithoutAudio(null, svga, withoutAudio);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loaded.error instanceof NullPointerException);
        assertNull(loaded.entity);
        assertTrue(withoutAudio.error instanceof NullPointerException);
        assertNull(withoutAudio.entity);
    }

    @Test
    public void anAssetNameIsDecodedFromTheAssets() throws Exception {
        // A bare name with no scheme or path is expected to decode from the app's assets.
        assertNotNull(load("anim.svga").entity);
    }

    @Test
    public void anHttpSvgaIsDownloadedOnceForLoadsOfTheSameUrl() throws Exception {
        served.put("/slow.svga", zip("movie.spec"));
        YYSvgaImageView second = new YYSvgaImageView(container.getContext());
        SvgaTestSupport.Recorder first = new SvgaTestSupport.Recorder();
        SvgaTestSupport.Recorder other = new SvgaTestSupport.Recorder();
        SvgaLoader.load(view, url("/slow.svga"), true, 0, 0, null, null, first);
        SvgaLoader.load(second, url("/slow.svga"), true, 0, 0, null, null, other);
        // Wait until the first request is held, then sleep so the second load would have time to
        // send its own request if it did not join the first.
        waitFor(() -> hits.get() == 1);
        Thread.sleep(200);
        release.countDown();
        waitFor(() -> first.done && other.done);

        // One hit, one shared entity on both views and a single metric line show that the second
        // load reused the first download.
        assertEquals(1, hits.get());
        assertSame(first.entity, ((SVGADrawable) view.getDrawable()).getVideoItem());
        assertSame(first.entity, ((SVGADrawable) second.getDrawable()).getVideoItem());
        assertEquals(List.of(url("/slow.svga") + " true 1"), metrics);

        // A 404 gives an error callback and a metric line with false.
        assertNotNull(load(url("/missing.svga")).error);
        assertEquals(url("/missing.svga") + " false 1", metrics.get(1));
    }

    @Test
    public void anHttpImageGoesThroughTheImageLoader() throws Exception {
        served.put("/a.png", png());
        // A .png URL yields neither an entity nor an error; the view shows a bitmap instead of an
        // SVGADrawable.
        SvgaTestSupport.Recorder recorder = load(view, url("/a.png"), PLACEHOLDER_RES, ERROR_RES, null, null);
        assertNull(recorder.error);
        assertNull(recorder.entity);
        assertTrue(view.getDrawable() instanceof BitmapDrawable);

        // A 404 for an image shows ERROR_RES, as the SVGA path does.
        recorder = load(view, url("/missing.png"), PLACEHOLDER_RES, ERROR_RES, null, null);
        assertNotNull(recorder.error);
        assertEquals(ERROR_RES, shownResource());
    }

    @Test
    public void anIllegalUrlShowsTheErrorImageInItsFallbackOrder() throws Exception {
        Drawable placeholder = new ColorDrawable(1);
        Drawable error = new ColorDrawable(2);
        // The error drawable wins over ERROR_RES when both are given.
        SvgaTestSupport.Recorder recorder = load(view, "", PLACEHOLDER_RES, ERROR_RES, placeholder, error);
        assertTrue(recorder.error instanceof IllegalArgumentException);
        assertSame(error, view.getDrawable());

        // Without an error drawable, ERROR_RES comes next; with errorRes 0 the placeholder
        // drawable is used; with that null as well, PLACEHOLDER_RES. The order is error drawable,
        // error res, placeholder drawable, placeholder res.
        recorder = load(view, "unknown", PLACEHOLDER_RES, ERROR_RES, placeholder, null);
        assertTrue(recorder.error instanceof IllegalArgumentException);
        assertEquals(ERROR_RES, shownResource());
        load(view, "unknown", PLACEHOLDER_RES, 0, placeholder, null);
        assertSame(placeholder, view.getDrawable());
        load(view, "unknown", PLACEHOLDER_RES, 0, null, null);
        assertEquals(PLACEHOLDER_RES, shownResource());
    }

    @Test
    public void fixLoadOverlayDropsTheResultOfAnOlderUrl() throws Exception {
        served.put("/slow.svga", zip("movie.spec"));
        SvgaTestSupport.Recorder stale = new SvgaTestSupport.Recorder();
        SvgaTestSupport.Recorder latest = new SvgaTestSupport.Recorder();
        SvgaLoader.fixLoadOverlay(view, url("/slow.svga"), stale);
        // The slow download is in flight when the same view is handed a local file, which
        // completes first.
        waitFor(() -> hits.get() == 1);
        SvgaLoader.fixLoadOverlay(view, file(folder.getRoot(), "a.svga", zip("movie.spec")), latest);
        waitFor(() -> latest.done);

        // a load of the same URL joins the stale one and is called back after it
        SvgaTestSupport.Recorder joined = new SvgaTestSupport.Recorder();
        SvgaLoader.load(new YYSvgaImageView(app), url("/slow.svga"), joined);
        release.countDown();
        waitFor(() -> joined.done);
        // The joined load was called back after release; had the stale one been delivered, it
        // would already be done, and the view keeps the entity from the newer load.
        assertFalse(stale.done);
        assertSame(latest.entity, ((SVGADrawable) view.getDrawable()).getVideoItem());
    }

    @Test
    public void loadWithoutAudioLeavesTheAudioOut() throws Exception {
        SvgaTestSupport.Recorder fromFile = new SvgaTestSupport.Recorder();
        // The archive holds a.mp3, but the entity must come back without audio, from a file as
        // well as over HTTP.
        SvgaLoader.loadWithoutAudio(view, file(folder.getRoot(), "a.svga", zip("movie.spec", "a.mp3")), fromFile);
        served.put("/a.svga", zip("movie.binary", "a.mp3"));
        SvgaTestSupport.Recorder fromNet = new SvgaTestSupport.Recorder();
        SvgaLoader.loadWithoutAudio(view, url("/a.svga"), fromNet);
        waitFor(() -> fromFile.done && fromNet.done);
        assertFalse(fromFile.entity.hasAudio());
        assertFalse(fromNet.entity.hasAudio());
        // Only the HTTP load leaves a metric line; the file load adds none.
        assertEquals(List.of(url("/a.svga") + " true 1"), metrics);

        served.put("/a.png", png());
        SvgaTestSupport.Recorder image = new SvgaTestSupport.Recorder();
        // Image URLs still go to the image path under loadWithoutAudio.
        SvgaLoader.loadWithoutAudio(view, url("/a.png"), image);
        waitFor(() -> image.done);
        assertNull(image.error);
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void loadWithoutMemoryCacheHandsBackTheEntity() throws Exception {
        SvgaTestSupport.Recorder recorder = new SvgaTestSupport.Recorder();
        // Only a context is given, not a view; the entity comes back through the callback and
        // keeps its audio.
        SvgaLoader.loadWithoutMemoryCache(app, file(folder.getRoot(), "a.svga", zip("movie.spec", "a.mp3")), recorder);
        waitFor(() -> recorder.done);
        assertTrue(recorder.entity.hasAudio());
    }

    @Test
    public void theMemoryCacheServesSilentSvgaOnly() throws Exception {
        SvgaLoader.setIsEnableMemoryCache(true);
        File silent = new File(file(folder.getRoot(), "silent.svga", zip("movie.spec")));
        File loud = new File(file(folder.getRoot(), "loud.svga", zip("movie.spec", "a.mp3")));
        // The first loads of both files fill the cache with whatever it accepts.
        SVGAVideoEntity cached = load(silent.getPath()).entity;
        assertNotNull(load(loud.getPath()).entity);
        Thread.sleep(100);
        // With the files gone, any later success can only come from the memory cache.
        assertTrue(silent.delete() && loud.delete());

        // The silent file is served from the cache, the same instance, and its metric line ends in
        // 3.
        assertSame(cached, load(silent.getPath()).entity);
        assertTrue(metrics.contains(silent.getPath() + " true 3"));
        // The file with audio was not cached, so it now fails.
        assertNotNull(load(loud.getPath()).error);
        SvgaLoader.onTrimMemory();
        // After a trim the cache is empty, and the silent file fails as well.
        assertNotNull(load(silent.getPath()).error);
    }

    @Test
    public void nothingIsLoadedWhileSvgaIsDisabled() throws Exception {
        // commit writes the flag at once, before the load reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingFlagBaseKeys.KEY_ENABLE_SVG, false).commit();
        SvgaTestSupport.Recorder recorder = new SvgaTestSupport.Recorder();
        // An empty URL with ERROR_RES would otherwise show the error image; here there is neither
        // a callback nor any drawable.
        SvgaLoader.load(view, "", true, 0, ERROR_RES, null, null, recorder);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recorder.done);
        assertNull(view.getDrawable());
    }

    @Test
    public void restartAndPauseReachTheRegisteredHandler() {
        // Called before a handler is registered, it must complete without throwing; only the calls
        // made after registration reach the handler.
        SvgaLoader.restartAllSvga(container);
        List<String> calls = new ArrayList<>();
        SvgaLoader.setSvgaRecycleHangler(new SvgaLoader.ISvgaRecycleHangler() {
            @Override
            public void restartAllSvga(ViewGroup group) {
                calls.add("restart");
            }

            @Override
            public void pauseAllSvga(ViewGroup group) {
                calls.add("pause");
            }
        });
        SvgaLoader.restartAllSvga(container);
        SvgaLoader.pauseAllSvga(container);
        assertEquals(List.of("restart", "pause"), calls);
    }

    /** The recycle switch is off in this JVM: key_auto_recycle_svga was never set. */
    @Test
    public void withTheRecycleSwitchOffAnInvisibleWindowKeepsTheSvga() throws Exception {
        // Compare YYSvgaImageViewTest, where the switch is on and the same call clears the
        // drawable.
        load(file(folder.getRoot(), "a.svga", zip("movie.spec")));
        Drawable drawable = view.getDrawable();
        view.onWindowInvisible();
        assertSame(drawable, view.getDrawable());
    }
}
