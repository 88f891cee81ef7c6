package fi.misano.k_app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    //Trims the log and restarts the location service when the alarm fires

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logDebug("###AlarmReceiver.onReceive");
        AppLog.trimLogFile();
        Utility.restartLocationService(context);
        Utility.checkLastLocUpdateTime(context);
    }
}
