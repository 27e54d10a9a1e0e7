/*
 * Small working replacement of androidx.core's ViewCompat, which no registry here serves; see
 * README. It hands on to the framework's View.
 */
package androidx.core.view;

import android.view.View;

public class ViewCompat {

    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }
}
