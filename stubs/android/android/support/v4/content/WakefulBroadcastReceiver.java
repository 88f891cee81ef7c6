/*
 * Stand-in for the Android support library's WakefulBroadcastReceiver: a plain BroadcastReceiver,
 * as no subclass here asks it for a wake lock.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
