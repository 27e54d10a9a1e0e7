package com.yy.framework.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.utils.FP;
import com.yy.base.utils.PackageUtils;
import com.yy.base.utils.ResourceUtils;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.ToastUtils;
import com.yy.framework.R;

import java.net.URISyntaxException;
import java.util.List;

/**
 * 与导航相关的工具类
 *
 */
public class NavigationUtils {

    private static final String TAG = "NavigationUtils";
    private static final String FALLBACK_KEY = "browser_fallback_url";

    /**
     * 滑动动画启动Activity：新页面从右侧滑入，当前页面向左滑出
     */
    public static void slideStartActivity(Context context, Intent intent) {
        // The Activity cast sits inside the try, so a non-Activity context is logged rather than
        // thrown; every Throwable gets the same parcel-size log text whatever its cause.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.activity_slide_in_from_right,
                R.anim.activity_slide_out_from_left);
        try {
            ActivityCompat.startActivity((Activity) context, intent, options.toBundle());
        } catch (Throwable e) {
            MLog.error(context, "[nav][start activity exception] parcel data too large!", e);
        }
    }

    /**
     * Same as slideStartActivity, with requestCode returned to that activity's onActivityResult.
     */
    public static void slideStartActivityForResult(Context context, Intent intent, int requestCode) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.activity_slide_in_from_right,
                R.anim.activity_slide_out_from_left);
        try {
            ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, options.toBundle());
        } catch (Throwable e) {
            MLog.error(context, "[nav][start activity exception] parcel data too large!", e);
        }
    }

    public static void fadeStartActivity(Context context, Intent intent) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.activity_fade_in, R.anim.activity_fade_out);
        try {
            ActivityCompat.startActivity((Activity) context, intent, options.toBundle());
        } catch (Throwable e) {
            MLog.error(context, "[nav][start activity exception] parcel data too large!", e);
        }
    }

    /**
     * The chooser lets the user pick a handler for the URL; it is started with the slide
     * animation, so context must be an Activity.
     */
    public static void navToBrower(Context context, String url) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(Uri.parse(url));
        it = Intent.createChooser(it, null);
        NavigationUtils.slideStartActivity(context, it);
    }

    /**
     * 打开Google Play，可能是跳转到客户端，或者网页
     *
     * @param context
     */
    public static boolean openGooglePlay(Context context) {
        if (context == null) {
            return false;
        }
        String appId = context.getPackageName();
        String scheme = "market://details?id=" + appId;
        return openGooglePlayWithScheme(context, scheme);
    }

    /**
     * 打开Google Play的首页
     *
     * @param context
     */
    public static boolean openGooglePlayHome(Context context) {
        return openGooglePlayWithScheme(context, "https://play.google.com/store");
    }

    public static boolean openGooglePlayWithScheme(Context context, String scheme) {
        return openAppWithScheme(context, "com.android.vending", scheme);
    }

    /**
     * Returns true only when a queried activity belongs to packageName; the intent is then pinned
     * to that exact component. Any exception, such as no activity to start, is logged and gives
     * false.
     */
    public static boolean openAppWithScheme(Context context, String packageName, String scheme) {
        if (context == null || TextUtils.isEmpty(scheme)) {
            return false;
        }
        Uri uri = null;
        try {
            uri = Uri.parse(scheme);
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
            // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity context.
            rateIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            rateIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

            ResolveInfo otherApp = findAppInfo(context, packageName, rateIntent);

            if (otherApp != null) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(otherAppActivity.applicationInfo.packageName, otherAppActivity.name);
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                return true;
            } else {
                // From API 30, queryIntentActivities lists only packages visible to this app, so
                // with no match the launch is still tried with the package set, though the method
                // then returns false.
                if (Build.VERSION.SDK_INT >= 30) {
                    rateIntent.setPackage(packageName);
                    context.startActivity(rateIntent);
                }
            }
        } catch (Exception e) {
            MLog.error(TAG, e);
        }
        return false;
    }

    public static boolean openAppWithScheme(Context context, String uri) {
        // With no web view, an http(s) fallback cannot be loaded and yields false.
        return openAppWithScheme(null, context, uri);
    }

    public static boolean openAppWithScheme(IWebView webView, Context context, String uri) {
        if (context == null || TextUtils.isEmpty(uri)) {
            return false;
        }

        Intent rateIntent = null;
        if (uri.startsWith("intent://")) {
            try {
                rateIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                rateIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                rateIntent.setComponent(null);
                rateIntent.setSelector(null);
            } catch (URISyntaxException e) {
                MLog.error(TAG, e);
                rateIntent = createNewTaskIntent(uri);
            }
        } else {
            rateIntent = createNewTaskIntent(uri);
        }

        // Build.VERSION_CODES.R is API 30: below it the launch is checked first, from it the
        // launch is simply attempted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!startIntentBelow11(context, uri, rateIntent)) {
                return tryFallbackUrl(webView, context, rateIntent, uri);
            }
        } else {
            if (!startIntentAbove11(context, rateIntent)) {
                return tryFallbackUrl(webView, context, rateIntent, uri);
            }
        }

        return true;
    }

    /**
     * A named package that is not installed fails early so the fallback is tried; otherwise the
     * intent is launched only if some activity resolves it.
     */
    private static boolean startIntentBelow11(Context context, String uri, Intent rateIntent) {
        try {
            String packageName = rateIntent.getPackage();
            if (!TextUtils.isEmpty(packageName)) {
                if (!PackageUtils.isAppInstalled(context, packageName)) {
                    MLog.error(TAG, "no install app %s", packageName);
                    return false;
                }
            }
            List<ResolveInfo> infos = getResolveInfos(context, rateIntent);

            if (!FP.empty(infos)) {
                context.startActivity(rateIntent);
                return true;
            } else {
                MLog.error(TAG, "no app handle scheme %s", uri);
            }

        } catch (Exception e) {
            MLog.error(TAG, e);
        }

        return false;
    }

    /**
     * No query beforehand; the launch attempt decides, and a thrown exception means false.
     */
    private static boolean startIntentAbove11(Context context, Intent rateIntent) {
        try {
            //使用Intent cate启动，可以自动拉起该protocol的任意app
            context.startActivity(rateIntent);
            return true;
        } catch (Exception e) {
            MLog.error(TAG, e);
        }

        return false;
    }

    /**
     * The fallback comes from the parsed intent's extra, else from the raw string. An http(s) link
     * is loaded in the web view and counts as success, and any other scheme recurses through
     * openAppWithScheme, which may fall back again; none found gives false.
     */
    private static boolean tryFallbackUrl(IWebView webView, Context context, Intent intent, String uri) {
        try {
            String fallbackUrl = intent.getStringExtra(FALLBACK_KEY);
            if (TextUtils.isEmpty(fallbackUrl)) {
                //如果是使用/uri/scheme 这种调用不能解析出fallback，只能自己做了
                fallbackUrl = parseFallback(uri);
            }

            if (TextUtils.isEmpty(fallbackUrl)) {
                return false;
            } else if (fallbackUrl.startsWith("http://") || fallbackUrl.startsWith("https://")) {
                if (webView != null) {
                    webView.loadUrl(fallbackUrl);
                } else {
                    return false;
                }
            } else {
                return openAppWithScheme(webView, context, fallbackUrl);
            }
        } catch (Exception e) {
            MLog.error(TAG, "tryFallbackUrl", e);
            return false;
        }
        return true;
    }

    /**
     * This returns the value after "browser_fallback_url=" up to the next ';'. It returns "" when
     * the key or a following ';' is absent.
     */
    private static String parseFallback(String uri) {
        String fallback = "";
        int start = uri.indexOf(FALLBACK_KEY + "=");
        if (start >= 0) {
            // The search for ';' starts at the key, so earlier separators are skipped.
            int end = uri.indexOf(";", start);
            if (end > 0 && end < uri.length()) {
                fallback = uri.substring(start + FALLBACK_KEY.length() + 1, end);
            }
        }

        return fallback;
    }

    @Nullable
    private static ResolveInfo findAppInfo(Context context, String packageName, Intent rateIntent) {
        ResolveInfo otherApp = null;
        try {
            List<ResolveInfo> otherApps = getResolveInfos(context, rateIntent);
            for (ResolveInfo otherAppTemp : otherApps) {
                if (packageName.equals(otherAppTemp.activityInfo.applicationInfo.packageName)) {
                    otherApp = otherAppTemp;
                    break;
                }
            }
        } catch (Exception e) {
            MLog.error(TAG, e);
        }
        return otherApp;
    }

    public static List<ResolveInfo> getResolveInfos(Context context, Intent rateIntent) {
        // Flags 0 omits MATCH_DEFAULT_ONLY, so results may include activities outside the default
        // category.
        return context.getPackageManager().queryIntentActivities(rateIntent, 0);
    }

    private static Intent createNewTaskIntent(String uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // If setting the data throws, the intent is returned without data but keeps its action and
        // flags.
        try {
            intent.setData(Uri.parse(uri));
        } catch (Exception e) {
            MLog.error(TAG, e);
        }

        return intent;
    }

    /**
     * 使用浏览器打开应用下载地址
     *
     * @param context
     * @param url     下载链接
     */
    public static void startDownload(final Activity context, final String url) {
        // A null context or empty url does nothing.
        if (StringUtils.isEmpty(url) || context == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        //这里最好使用 PackageManager#resolveActivity() 来处理下隐式意图，防止因找不到对应的Activity而出现崩溃问题：
        if (intent.resolveActivity(RuntimeContext.sApplicationContext.getPackageManager()) != null) {
            if (context instanceof Activity) {
                context.startActivity(intent);
            }
        } else {
            MLog.info("startDownload", "can not found activity by this intent:" + intent);
            ToastUtils.showToast(context, ResourceUtils.getString(R.string.download_game_fail), 0);
        }
    }


    /**
     * Lets a fallback http(s) URL open in the caller's web view.
     */
    public interface IWebView {
        void loadUrl(String url);
    }
}
