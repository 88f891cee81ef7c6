/*
 * Stand-in for the Android support library's activity helper (shrunk name a): the permission
 * request, handed on to the platform.
 */
package android.support.v4.a;

import android.app.Activity;

public class a {

    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
