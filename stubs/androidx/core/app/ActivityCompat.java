/*
 * Small working replacement of androidx.core's ActivityCompat, which no registry here serves;
 * see README. Each call hands on to the Android framework.
 */
package androidx.core.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityCompat {

    public static void startActivity(Activity activity, Intent intent, Bundle options) {
        activity.startActivity(intent, options);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
        activity.startActivityForResult(intent, requestCode, options);
    }
}
