/*
 * Stand-in for the Android support library's AppCompatActivity, which no registry reached here
 * serves: the platform Activity, whose action bar getSupportActionBar() gives.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        // Never null here, unlike AppCompatActivity, which gives null when there is no action bar.
        return new ActionBar(getActionBar());
    }
}
