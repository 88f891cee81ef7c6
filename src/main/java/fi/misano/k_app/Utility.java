/*
 * Static helpers shared across the app. They cover typed getters and setters over one
 * SharedPreferences file, reading and appending private files, and control of LocationService and
 * its restart alarm. The setters use commit(), so each value is written to disk before the call
 * returns. The location-update time stored here feeds isLocUpdateTimedOut, which
 * checkLastLocUpdateTime uses to start LocationService. restartLocationService starts the service
 * when it is not running or when the suspended flag is set, and checkAndStartAlarm schedules
 * AlarmReceiver every 30 minutes. deleteLocBuffer removes the "data" file, which ConnectTask
 * clears after a server response.
 */
package fi.misano.k_app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

class Utility {

    /**
     * Returns -1 while no activity key has been stored.
     */
    public static int getLastActivity(Context context) {
        // Every helper opens the same preferences name in private mode, so the keys from all
        // setters live in one store.
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getInt("lastActivityKey", -1);
    }

    /**
     * Returns null when the file does not exist or reading fails. Otherwise it returns the lines
     * joined with no separator, so a file holding "a", a newline and "b" comes back as "ab". An
     * existing empty file gives "".
     */
    public static String readFile(Context context, String file) {

            /*
                Check existing file
             */
        File testFile = context.getFileStreamPath(file);
        if(testFile.exists()) {
            try {
                InputStream inputStream = context.openFileInput(file);
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();

                /*
                    Join all lines into one String
                 */
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }
                    inputStream.close();
                    return stringBuilder.toString();
                }
            } catch (Exception e) {
                AppLog.logError("Utility.readFile", e.toString());
            }
        }
        return null;
    }

    /**
     * Uses the application context, so background code can call it without passing a context. A
     * missing file only makes delete return false, and nothing is logged. A null context ends in
     * the catch and is logged there.
     */
    public static void deleteLocBuffer() {
        try {
            Context context = KAppApplication.getAppContext();
            File file = context.getFileStreamPath("data");
            if (file.delete()) {
                AppLog.logDebug("loc buffer deleted");
            }
        } catch (Exception ex) {
            AppLog.logError("deleteLocBuffer: ", ex.toString());
        }
    }

    public static void setLastActivity(Context context, int key) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lastActivityKey", key);
        editor.commit();
    }

    /**
     * The value must be in System.currentTimeMillis units, because isLocUpdateTimedOut subtracts
     * it from that clock.
     */
    public static void setLastLocUpdateTime(Context context, long time) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastLocUpdateTimeKey", time);
        editor.commit();
    }

    /**
     * Creates the file if it is missing. Any failure is logged and not rethrown.
     */
    public static void appendToFile(Context context, String file, String newConfig) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_APPEND))) {
            outputStreamWriter.write(newConfig);
        }
        catch (Exception ex) {
            AppLog.logError("appendToFile: ", ex.toString());
        }
    }

    public static void setDeviceStill(Context context, boolean still) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("deviceStillKey", still);
        editor.commit();
    }

    /**
     * Matches the fully qualified class name against each entry that ActivityManager reports;
     * Integer.MAX_VALUE asks for as many entries as exist.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void setLocUpdateInterval(Context context, int interval) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("locUpdateIntervalKey", interval);
        editor.commit();
    }

    public static void setDeviceActive(Context context, boolean active) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("deviceActiveKey", active);
        editor.commit();
    }

    public static boolean isDeviceStill(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getBoolean("deviceStillKey", false);
    }

    public static void setPlayServiceSuspended(Context context, boolean suspended) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("playServiceSuspendedKey", suspended);
        editor.commit();
    }

    public static boolean isDeviceActive(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        // Defaults to true, while every other boolean here defaults to false, so the device counts
        // as active until false has been stored.
        return prefs.getBoolean("deviceActiveKey", true);
    }

    public static int getLocUpdateInterval(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        // -1 means that no interval has been stored.
        return prefs.getInt("locUpdateIntervalKey", -1);
    }

    public static void setForceLocUpdate(Context context, boolean force) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("forceLocUpdateKey", force);
        editor.commit();
    }

    public static void setBlockStillLocUpdate(Context context, boolean stillBlock) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("blockStillLocUpdateKey", stillBlock);
        editor.commit();
    }

    public static boolean isPlayServiceSuspended(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getBoolean("playServiceSuspendedKey", false);
    }

    public static long getLastLocUpdateTime(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        // -1 means that no update time has been recorded. isLocUpdateTimedOut treats any value of
        // 0 or below as no timeout.
        return prefs.getLong("lastLocUpdateTimeKey", -1);
    }

    public static boolean isForceLocUpdate(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getBoolean("forceLocUpdateKey", false);
    }

    public static boolean isBlockStillLocUpdate(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("fi.misano.k_app.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getBoolean("blockStillLocUpdateKey", false);
    }

    public static void restartLocationService(Context context) {

        final boolean locationServiceRunning = Utility.isServiceRunning(LocationService.class, context);

        /*
            Check if location service is running and restart it.
         */
        if (!locationServiceRunning || Utility.isPlayServiceSuspended(context)) {

            // The service is also started when it is running but flagged as suspended;
            // startService then delivers a new start command to the running instance.
            AppLog.logError("###### restarting location service");

            /*
                Start location service.
              */
            Intent i = new Intent(context, LocationService.class);
            context.startService(i);
        }
    }

    public static boolean isLocUpdateTimedOut(Context context) {

        boolean locUpdateTimedOut = false;

        long lastUpdateTime = getLastLocUpdateTime(context);
        // Example: a last update at 10:00:00 with now at 11:00:01 gives 3,601,000 ms. That is
        // above 3,600,000, so the update has timed out. A gap of exactly one hour does not count.
        if (lastUpdateTime > 0) {

            long now = System.currentTimeMillis();
            if (now - lastUpdateTime > (1000 * 60 * 60)) {
                locUpdateTimedOut = true;
            }
        }

        return locUpdateTimedOut;
    }

    public static void checkLastLocUpdateTime(Context context) {

        final String TAG = "checkLastLocUpdateTime";
        // Unlike restartLocationService, this does not check whether the service is already
        // running before it starts it.
        if (isLocUpdateTimedOut(context)) {

            AppLog.logDebug(TAG + " timeout");

            Intent intent = new Intent(context, LocationService.class);
            context.startService(intent);
        }
    }

    public static void checkAndStartAlarm(Context context) {

        final String TAG = "checkAndStartAlarm";

        AppLog.logDebug(TAG);

        // Check if alarm pending intent exists.
        Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        // The same intent and flags are used for the existence check below and for the creation
        // after it, so both refer to one PendingIntent.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // FLAG_NO_CREATE returns null instead of creating, so a non-null result means that a
        // PendingIntent with request code 0 and a matching intent already exists.
        boolean alarmUp = (PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                intent,
                PendingIntent.FLAG_NO_CREATE) != null);

        // Schedule new alarm.
        if (!alarmUp) {

            AppLog.logDebug(TAG + " - start");

            /*
                Set timed alarm to restart location service.
             */
            PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                    intent,
                    0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Fires first at the current elapsed time and then every 1000 * 60 * 30 = 1,800,000
            // ms. ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device. From API 19
            // onward the repeats are inexact.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 1000 * 60 * 30, pi);
        }

    }

    public static void logVersionInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            AppLog.logDebug("VersionName: " + info.versionName);

            // The name is that of the VERSION_CODES constant whose value is the SDK level.
            String androidVersion = "";
            // Several constants can share one value, and the last matching field wins. When no
            // field matches, the name stays empty.
            for (Field field : Build.VERSION_CODES.class.getFields()) {
                if (field.getType() == int.class && field.getInt(null) == android.os.Build.VERSION.SDK_INT) {
                    androidVersion = field.getName();
                }
            }

            final String deviceModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + " " + androidVersion;

            AppLog.logDebug("Model: " + deviceModel);

        } catch (Exception e) {
            // Any failure in the package lookup or in the reflection is logged with its stack
            // trace. The method then ends without logging the model.
            AppLog.logError(e);
        }
    }
}
