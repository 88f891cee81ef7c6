package fi.misano.k_app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.b.k;

public class AlarmReceiver extends k {
    //Trims the log and restarts the location service when the alarm fires

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logDebug("###AlarmReceiver.onReceive");
        AppLog.trimLogFile();
        Utility.restartLocationService(context);
        Utility.checkLastLocUpdateTime(context);
    }
}
