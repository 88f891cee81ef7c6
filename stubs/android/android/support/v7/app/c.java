/*
 * Stand-in for the Android support library's activity base (shrunk name c), which no registry
 * reached here serves: the platform Activity with f() giving its action bar.
 */
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {

    public a f() {
        return new a(getActionBar());
    }
}
