/*
 * On any broadcast it is registered for, this receiver logs version info, starts LocationService
 * and hands the alarm check to Utility.
 */
package fi.misano.k_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Launcher extends BroadcastReceiver {
    public Launcher() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logDebug("Launcher:onReceive");
        Utility.logVersionInfo(context);
        context.startService(new Intent(context, LocationService.class));
        Utility.checkAndStartAlarm(context);
    }
}
