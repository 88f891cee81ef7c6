/*
 * Stand-in for the Android support library's ActivityCompat, which no registry reached here
 * serves: the permission request, handed on to the platform.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
