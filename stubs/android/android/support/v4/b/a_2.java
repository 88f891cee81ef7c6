/*
 * Stand-in for the Android support library's context helper (shrunk name a_2): the permission
 * check, handed on to the platform.
 */
package android.support.v4.b;

import android.content.Context;
import android.os.Process;

public class a_2 {

    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
