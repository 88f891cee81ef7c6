/*
 * Stand-in for the Android support library's wakeful receiver base (shrunk name k): a plain
 * BroadcastReceiver, as no subclass here asks it for a wake lock.
 */
package android.support.v4.b;

import android.content.BroadcastReceiver;

public abstract class k extends BroadcastReceiver {
}
