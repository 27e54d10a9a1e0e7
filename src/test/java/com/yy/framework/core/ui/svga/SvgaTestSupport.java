/*
 * Helpers shared by the SVGA tests. A Recorder is passed to a load and captures its callback. The
 * tests meanwhile drain Robolectric's main looper through waitFor, so that callbacks posted there
 * can run, and poll the recorder until it is done. zip and file write small SVGA-like archives to
 * disk, and attachedContainer supplies a parent already on a window, so that views added to it are
 * attached.
 */
package com.yy.framework.core.ui.svga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.opensource.svgaplayer.SVGAVideoEntity;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test data and waiting for the main looper, shared by the SVGA tests. */
class SvgaTestSupport {

    /** Records what a load calls back, and whether it was on the main thread. */
    static class Recorder implements ISvgaLoadCallback {
        /**
         * Volatile, because it is polled on the test thread; entity, error and onMainThread are
         * written before it, so they are visible once done reads true.
         */
        volatile boolean done;
        boolean onMainThread;
        SVGAVideoEntity entity;
        Exception error;

        @Override
        public void onFinished(SVGAVideoEntity svgaVideoEntity) {
            entity = svgaVideoEntity;
            finish();
        }

        @Override
        public void onFailed(Exception e) {
            error = e;
            finish();
        }

        private void finish() {
            // Notes the thread of the latest callback only.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }
    }

    /**
     * Only the entry names vary between tests; each entry holds a single byte.
     */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(1);
            }
        }
        return bytes.toByteArray();
    }

    static String file(File dir, String name, byte[] content) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Callbacks posted to the main looper run only when the test thread drains it, so this
            // happens on every round before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** A container attached to the window of a started activity. */
    static FrameLayout attachedContainer() {
        // setup() takes the activity through create, start and resume, so the content view has a
        // window and children added later get attached.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }
}
