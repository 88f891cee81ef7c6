/*
 * Foreground service that connects to Play services, receives fused location fixes on its own
 * handler thread, and posts each accepted fix to the server as JSON together with earlier unsent
 * ones. startTracking builds the client and both requests, and onConnected registers either the
 * active or the idle request plus activity recognition. handleLocation filters fixes using shared
 * Utility flags and waits for ConnectTask's reply. That reply can change the interval, switch
 * between active and idle, request an error report, or stop the app on 401 or 410. onStartCommand
 * rebuilds the connection when the stored flags mark updates as suspended, stale or forced.
 */
package fi.misano.k_app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status>,
        LocationListener {

    private static String logTag = "LocationService";
    protected GoogleApiClient apiClient;
    /**
     * Last fix that got past the filters; a new fix with the same coordinates is dropped unless an
     * update is forced or timed out.
     */
    protected Location lastLocation;
    /**
     * Both requests are rebuilt together by createLocationRequests; which one is registered
     * follows the stored active flag.
     */
    protected LocationRequest activeRequest;
    protected LocationRequest idleRequest;
    // Locations are handled on this thread, so waiting for the server doesn't hold the main thread.
    protected HandlerThread locationThread;
    /**
     * Static, so it counts fixes received across service instances in this process; it is used
     * only in the log line.
     */
    private static int locationCount;

    /**
     * Does nothing when no user token file exists; reportRequested is passed to the task
     * unchanged.
     */
    private void sendErrorReport(long reportRequested) {
        AppLog.logDebug("sendErrorReport");
        String token = Utility.readFile(getApplicationContext(), "user");
        if (token != null) {
            ErrorReportTask errorTask = new ErrorReportTask(reportRequested);
            errorTask.execute(token);
        }
    }

    /**
     * Re-registers only when the stored state changes, so repeated replies with the same outcome
     * leave the running request alone. The old updates are removed before the new request is
     * added.
     */
    private void setDeviceActive(boolean isActive) {
        if (Utility.isDeviceActive(this) != isActive) {
            Utility.setDeviceActive(this, isActive);
            AppLog.logDebug("setDeviceActive " + isActive);
            stopLocationUpdates();
            if (isActive) {
                startLocationUpdates(activeRequest);
            } else {
                startLocationUpdates(idleRequest);
            }
        }
    }

    /**
     * An unchanged interval is a no-op. On change, the requests are rebuilt from the newly stored
     * value and the active request is registered, whatever the stored active state is.
     */
    private void updateInterval(int interval) {
        if (interval != Utility.getLocUpdateInterval(this)) {
            Utility.setLocUpdateInterval(this, interval);
            AppLog.logDebug("updateInterval: " + interval);
            stopLocationUpdates();
            createLocationRequests();
            startLocationUpdates(activeRequest);
        }
    }

    private void handleLocation(Location loc) {
        // When an update is forced or timed out, all filtering below is skipped and the fix is
        // sent.
        if (!Utility.isForceLocUpdate(this) && !Utility.isLocUpdateTimedOut(this)) {
            // While still, the first fix passes and sets the block flag; later fixes are dropped
            // until ActivityRecognitionService clears the flag on a non-still result.
            if (Utility.isDeviceStill(this)) {
                if (!Utility.isBlockStillLocUpdate(this)) {
                    Utility.setBlockStillLocUpdate(this, true);
                } else {
                    AppLog.logDebug("onLocationChanged: ---DEVICE STILL, ignoring location update ---");
                    return;
                }
            }
            if (lastLocation != null) {
                // Exact double comparison, so only a fix with precisely the same coordinates
                // counts as unchanged.
                if (lastLocation.getLongitude() == loc.getLongitude() &&
                        lastLocation.getLatitude() == loc.getLatitude()) {
                    AppLog.logDebug("onLocationChanged: same loc");
                    return;
                }
            }
        }
        // Reset before sending, so one forced update is used up by this fix whatever the server
        // replies; the update time is likewise recorded even if the send then fails.
        Utility.setForceLocUpdate(this, false);
        Utility.setLastLocUpdateTime(this, System.currentTimeMillis());
        lastLocation = loc;
        // Without a stored token nothing is sent or queued, but the fix is already kept as
        // lastLocation.
        String token = Utility.readFile(getApplicationContext(), "user");
        if (token == null) {
            AppLog.logError("onLocationChanged: no user");
            return;
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH);

        String location = "\"lon\":" + lastLocation.getLongitude() +
                ",\"lat\":" + lastLocation.getLatitude();

        Date now = new Date();
        String date;
        // On older platforms the formatted offset ends in four digits, which the regex splits with
        // a colon, e.g. a trailing +0300 becomes +03:00.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            date = df.format(now);
        } else {
            date = df.format(now).replaceAll("(\\d\\d)(\\d\\d)$", "$1:$2");
        }
        //Remove GMT from timezone for correct format of date
        date = date.replace("GMT", "");
        location += ",\"time\":\"" + date + "\"";
        // The fix becomes one object such as {"lon":10.5,"lat":20.25,"time":"..."}.
        location = "{" + location + "}";

        int responseCode = 0;
        //create json-format string in format {"data":[{locdata1},{locdata2},...]}
        String msg = "{\"data\":[";
        // The data file holds earlier unsent fix objects, each ending in a comma, so prepending it
        // keeps the array well formed.
        String failedData = Utility.readFile(getApplicationContext(), "data");
        if (failedData != null) {
            AppLog.logInfo("onLocationChanged", "adding failed updates");
            msg += failedData;
        }
        msg += location;
        msg += "]}";

        ConnectTask connectTask = new ConnectTask(null);
        try {
            // Waits on the location thread at most 9 seconds; a timeout or any other error sets
            // code 900 and the location is queued for the next send.
            String response = connectTask.execute(msg, token, "POST")
                    .get(9000L, TimeUnit.MILLISECONDS);
            // A null reply leaves code 0, which reaches the final else below and marks the device
            // active.
            if (response == null) {
                responseCode = 0;
            } else {
                JSONObject json = null;
                // A reply that is neither JSON nor an integer makes parseInt throw, and the outer
                // catch then records code 900 and queues the fix.
                try {
                    json = new JSONObject(response);
                    // A JSON reply carries the new interval in seconds; a reply without it keeps
                    // the current one.
                    updateInterval(json.optInt("interval", Utility.getLocUpdateInterval(this)));
                } catch (JSONException e) {
                    //Not a json object: the response is a plain status code
                    responseCode = Integer.parseInt(response);
                    json = null;
                }
                if (json != null) {
                    try {
                        // A missing or non-numeric reportRequested throws and is ignored; only a
                        // positive value triggers a report.
                        long reportRequested = json.getLong("reportRequested");
                        if (reportRequested > 0) {
                            sendErrorReport(reportRequested);
                        }
                    } catch (JSONException e) {
                    }
                    // Any JSON reply counts as 200, even one without interval or reportRequested.
                    responseCode = 200;
                }
            }
        } catch (Exception e) {
            AppLog.logError("onLocationChanged", e.toString());
            responseCode = 900;
        }
        if (responseCode != 900) {
            AppLog.logDebug("onLocationChanged server response: " + responseCode);
        }
        // The fix is appended with a trailing comma so the next message can put the file's
        // contents in front of its own fix.
        if (responseCode == 900) {
            AppLog.logError("onLocationChanged: sending failed for timeout");
            Utility.appendToFile(this,"data", location + ",");
        } else if (responseCode == 401 || responseCode == 410) {
            // On 401 or 410 the token file is deleted, the result of the delete is logged, and the
            // app stops itself.
            AppLog.logError("onLocationChanged", "delete user file: "
                    + getApplicationContext().getFileStreamPath("user").delete()
                    + " and close app");
            stopApp();
        } else if (responseCode == 304) {
            setDeviceActive(false);
        } else {
            setDeviceActive(true);
        }
    }

    /**
     * The last update time is recorded and the suspended flag cleared before connecting, so the
     * checks in onStartCommand start counting from this moment.
     */
    private void startTracking () {
        Utility.setLastLocUpdateTime(this, System.currentTimeMillis());
        Utility.setPlayServiceSuspended(this, false);
        buildGoogleApiClient();
        apiClient.connect();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent on every call, which
     * lets stopApp remove the activity updates registered in onConnected.
     */
    private PendingIntent getActivityPendingIntent() {
        Intent intent = new Intent(this, ActivityRecognitionService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A new client is created on each call, and createLocationRequests runs here so both requests
     * exist before onConnected uses them.
     */
    protected synchronized void buildGoogleApiClient() {
        AppLog.logInfo(logTag, "buildGoogleApiClient");
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .build();
        createLocationRequests();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppLog.logError(logTag, "Connection suspended");
        // The flag stays set until onConnected or startTracking clears it; onStartCommand uses it
        // to rebuild the connection.
        Utility.setPlayServiceSuspended(this, true);
        apiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location){
        locationCount++;
        AppLog.logDebug(logTag, "-----onLocationChanged-----(count:" + locationCount + ")");
        AppLog.logDebug(logTag, location.toString());
        handleLocation(location);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Utility.setPlayServiceSuspended(this, false);
        AppLog.logDebug(logTag, "Connected to GoogleApiClient");
        // The request is chosen from the active flag that setDeviceActive maintains from server
        // replies.
        if (Utility.isDeviceActive(this)) {
            startLocationUpdates(activeRequest);
        } else {
            startLocationUpdates(idleRequest);
        }
        // Activity detection is requested at a 30000 ms interval, delivered as intents to
        // ActivityRecognitionService; onResult logs whether registration succeeded.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, 30000L,
                getActivityPendingIntent()).setResultCallback(this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        AppLog.logError(logTag, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onResult(Status status) {
        AppLog.logDebug(logTag, "ActivityUpdates onResult: " + status.toString());
        if (!status.isSuccess()) {
            AppLog.logError(logTag, "Error adding or removing activity detection: " + status.getStatusCode());
        }
    }

    /**
     * Does nothing while the client is not connected, because onConnected registers the request
     * once it is. A SecurityException from missing location permission is logged, and no updates
     * are registered.
     */
    protected void startLocationUpdates(LocationRequest request) {
        try {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this,
                        locationThread.getLooper());
            }
        } catch (SecurityException ex) {
            AppLog.logError(logTag, ex.toString());
        }
    }

    /**
     * The stored interval is in seconds, so 30 gives 30000 ms for both the interval and the
     * fastest interval. A negative stored value falls back to 10000 ms, while zero passes the
     * check and yields 0 ms.
     */
    protected void createLocationRequests() {
        activeRequest = new LocationRequest();
        int interval = Utility.getLocUpdateInterval(this);
        AppLog.logDebug("LocUpdateInterval: " + interval);
        if (interval >= 0) {
            activeRequest.setInterval(interval * 1000);
            activeRequest.setFastestInterval(interval * 1000);
        } else {
            activeRequest.setInterval(10000L);
            activeRequest.setFastestInterval(10000L);
        }
        activeRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        activeRequest.setSmallestDisplacement(10.0F);

        idleRequest = new LocationRequest();
        // The idle request asks for one fix every 30 minutes.
        idleRequest.setInterval(1800000L); //1800*1000
        idleRequest.setFastestInterval(1800000L);
        idleRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        idleRequest.setSmallestDisplacement(10.0F);
    }

    /**
     * Does nothing when no client has been built yet or it is not connected.
     */
    protected void stopLocationUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    /**
     * Tears down in order: location and activity updates are removed, the client is disconnected,
     * the AlarmReceiver alarm is cancelled, the notification is removed, the service is stopped,
     * and finally the process is killed. The cancel only matches an alarm that was set with an
     * equal PendingIntent.
     */
    protected void stopApp() {
        if (apiClient.isConnected()) {
            AppLog.logError(logTag, "stopApp: remove updates and disconnect");
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient,
                    getActivityPendingIntent()).setResultCallback(this);
            apiClient.disconnect();
        }
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        stopForeground(true);
        stopSelf();
        AppLog.logError("stopApp: killProcess");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        throw new UnsupportedOperationException("Not provided");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.logDebug("LocationService", "onCreate");
        // The thread must be running before startTracking, because startLocationUpdates takes its
        // looper.
        locationThread = new HandlerThread(logTag);
        locationThread.start();
        startTracking();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logError(logTag, "onDestroy");
        if (apiClient.isConnected()) {
            AppLog.logError(logTag, "onDestroy: remvove updates and disconnect");
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
        locationThread.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logDebug(logTag, "onStartCommand");
        // Any start, including the forced one from MainActivity, checks these flags. If any is
        // set, the force flag is raised so the next fix skips filtering, and the client is torn
        // down and rebuilt.
        if (Utility.isPlayServiceSuspended(this) || Utility.isLocUpdateTimedOut(this) ||
                Utility.isForceLocUpdate(this)) {
            AppLog.logDebug("onStartCommand", "loc update old or connection suspended");
            Utility.setForceLocUpdate(this, true);
            stopLocationUpdates();
            apiClient.disconnect();
            startTracking();
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setContentTitle("K-app")
                .setContentText("Location tracking is on")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setTicker("K-app location tracking is on")
                .build();
        // Runs on every start command with id 1, so the notification is replaced rather than added
        // again.
        startForeground(1, notification);

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and startTracking again.
        return START_STICKY;
    }
}
