/*
 * Robolectric tests of NavigationUtils. They cover animated activity starts, an error log for
 * starts from a non-activity context, the browser chooser, and explicit starts of the Play store
 * and of scheme handlers. They also cover intent: URIs with their web-view or app fallbacks, and
 * download starts that toast on failure. The handle helper stands in for installed apps by
 * registering VIEW filters on the shadow PackageManager.
 */
package com.yy.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.yy.base.env.RuntimeContext;
import com.yy.framework.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationUtilsTest {

    private Application app;
    private Activity activity;
    private final List<String> loaded = new ArrayList<>();
    /**
     * Records each URL handed to the web view, so the fallback tests can check what was loaded.
     */
    private final NavigationUtils.IWebView webView = loaded::add;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RuntimeContext.sApplicationContext = app;
        // A real activity run through setup, so its shadow records every start made from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Makes an activity of packageName handle ACTION_VIEW of scheme. */
    private void handle(String packageName, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // Registers the activity first, because a filter can only be added for a known component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Needs both DEFAULT and BROWSABLE so that it matches intents parsed from intent: URIs,
        // which carry BROWSABLE.
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void slideAndFadeStartsCarryTheirAnimations() {
        // With activity checks off, Robolectric records the start even though nothing resolves
        // this intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://page"));
        ShadowActivity shadow = shadowOf(activity);

        NavigationUtils.slideStartActivity(activity, intent);
        // A plain start is recorded with request code -1.
        assertAnimations(shadow.getNextStartedActivityForResult(), intent, -1,
                R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_from_left);
        NavigationUtils.slideStartActivityForResult(activity, intent, 7);
        assertAnimations(shadow.getNextStartedActivityForResult(), intent, 7,
                R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_from_left);
        NavigationUtils.fadeStartActivity(activity, intent);
        assertAnimations(shadow.getNextStartedActivityForResult(), intent, -1,
                R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    private static void assertAnimations(ShadowActivity.IntentForResult started, Intent intent, int requestCode,
                                         int enter, int exit) {
        assertEquals(intent, started.intent);
        assertEquals(requestCode, started.requestCode);
        Bundle options = started.options;
        // Reads the enter and exit animation resources out of the options bundle that the start
        // passed.
        assertEquals(enter, options.getInt("android:activity.animEnterRes"));
        assertEquals(exit, options.getInt("android:activity.animExitRes"));
    }

    @Test
    public void aStartFromANonActivityContextIsOnlyLogged() {
        // An application context cannot start this; the test expects nothing started and an error
        // logged.
        NavigationUtils.slideStartActivity(app, new Intent(Intent.ACTION_VIEW));
        assertNull(shadowOf(app).getNextStartedActivity());
        // MLog turns a non-String tag into its class's simple name, which is why the log tag is
        // "Application".
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Application").get(0).type);
    }

    @Test
    public void navToBrowerShowsAChooserForTheUrl() {
        NavigationUtils.navToBrower(activity, "https://example.org/page");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The URL is wrapped in a chooser whose target is a VIEW intent for it.
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals(Uri.parse("https://example.org/page"), target.getData());
    }

    @Test
    public void storeAndSchemeOpensStartTheResolvedPackageExplicitly() {
        // The Play store package now handles market and https links, and com.other handles other.
        handle("com.android.vending", "market");
        handle("com.android.vending", "https");
        handle("com.other", "other");

        assertTrue(NavigationUtils.openGooglePlay(app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.vending", "com.android.vending.Main"), started.getComponent());
        // The store page is opened for this app's own package id.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), started.getData());

        assertTrue(NavigationUtils.openGooglePlayHome(app));
        assertEquals(Uri.parse("https://play.google.com/store"), shadowOf(app).getNextStartedActivity().getData());

        // The resolved handler is started explicitly, by component.
        assertTrue(NavigationUtils.openAppWithScheme(app, "com.other", "other://x"));
        assertEquals("com.other", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        assertFalse(NavigationUtils.openAppWithScheme(app, "com.missing", "other://x"));
        // With no handler installed the result is false, yet an intent bound to that package is
        // still started and recorded.
        assertEquals("com.missing", shadowOf(app).getNextStartedActivity().getPackage());
        assertFalse(NavigationUtils.openAppWithScheme(app, "com.other", ""));
        // A null context or an empty scheme URL gives false.
        assertFalse(NavigationUtils.openGooglePlay(null));
    }

    @Test
    public void anIntentUriStartsItsParsedIntent() {
        handle("com.my.app", "myapp");
        // From here on, starting an intent that nothing resolves fails, so the fallback paths are
        // exercised.
        shadowOf(app).checkActivities(true);
        assertTrue(NavigationUtils.openAppWithScheme(webView, activity,
                "intent://open#Intent;scheme=myapp;package=com.my.app;S.browser_fallback_url=https%3A%2F%2Fexample.org%2F;end"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("myapp://open"), started.getData());
        assertEquals("com.my.app", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void anUnhandledUriFallsBack() {
        handle("com.my.app", "myapp");
        shadowOf(app).checkActivities(true);
        // No app handles scheme missing, so only the fallback URL can help.
        String httpFallback = "intent://open#Intent;scheme=missing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2F;end";

        // Without a web view the http fallback has nowhere to go, so the call returns false.
        assertFalse(NavigationUtils.openAppWithScheme(activity, httpFallback));
        assertTrue(NavigationUtils.openAppWithScheme(webView, activity, httpFallback));
        assertEquals("https://example.org/", loaded.get(0));

        assertTrue(NavigationUtils.openAppWithScheme(webView, activity,
                "intent://open#Intent;scheme=missing;S.browser_fallback_url=myapp%3A%2F%2Fhome;end"));
        // A non-http fallback is started as an app intent instead of being loaded in the web view.
        assertEquals(Uri.parse("myapp://home"), shadowOf(activity).getNextStartedActivity().getData());

        // A plain URI with no handler and no fallback returns false and loads nothing.
        assertFalse(NavigationUtils.openAppWithScheme(webView, activity, "missing://open"));
        assertEquals(1, loaded.size());
    }

    @Test
    public void aPlainUriFallsBackToTheValueOfItsFallbackKey() {
        shadowOf(app).checkActivities(true);
        assertTrue(NavigationUtils.openAppWithScheme(webView, activity,
                "missing://open?browser_fallback_url=https://example.org/;end"));
        assertEquals("https://example.org/", loaded.get(0));
    }

    @Test
    public void startDownloadStartsTheUrlOrToastsThatNoAppCanOpenIt() {
        // com.browser handles https, so the download URL has somewhere to open.
        handle("com.browser", "https");
        NavigationUtils.startDownload(activity, "https://example.org/game.apk");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/game.apk"), started.getData());

        NavigationUtils.startDownload(activity, "");
        NavigationUtils.startDownload(activity, "ftp://example.org/game.apk");
        // Runs anything posted to the main looper, such as a toast, before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.download_game_fail), ShadowToast.getTextOfLatestToast());
        // Neither the empty URL nor the ftp URL starts anything, and the two calls together show
        // exactly one toast, with the download_game_fail text.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
