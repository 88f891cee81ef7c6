/*
 * Receives activity-recognition results as intents, logs each probable activity with its
 * confidence, and uses the most probable one to set the shared still flag that LocationService
 * reads when filtering fixes. The device counts as still only when this result is STILL at 100%
 * and the previously stored type was also STILL. Any other result clears the still flag and the
 * still-update block, then restarts the location service. Each result's type is stored afterwards
 * for the next comparison.
 */
package fi.misano.k_app;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

public class ActivityRecognitionService extends IntentService {

    public ActivityRecognitionService() {
        // The name passed to super labels the worker thread on which each intent is handled in
        // turn.
        super("TAG");
    }

    /**
     * Any type outside the eight listed constants maps to UNIDENTIFIABLE_ACTIVITY.
     */
    public static String getActivityName(int type) {
        String name;
        switch (type) {
            case DetectedActivity.ON_BICYCLE:
                name = "ON_BICYCLE";
                break;
            case DetectedActivity.ON_FOOT:
                name = "ON_FOOT";
                break;
            case DetectedActivity.RUNNING:
                name = "RUNNING";
                break;
            case DetectedActivity.WALKING:
                name = "WALKING";
                break;
            case DetectedActivity.IN_VEHICLE:
                name = "IN_VEHICLE";
                break;
            case DetectedActivity.STILL:
                name = "STILL";
                break;
            case DetectedActivity.TILTING:
                name = "TILTING";
                break;
            case DetectedActivity.UNKNOWN:
                name = "UNKNOWN";
                break;
            default:
                name = "UNIDENTIFIABLE_ACTIVITY";
                break;
        }
        return name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        String logText = "***Activity probability: ";
        List<DetectedActivity> detectedActivities = result.getProbableActivities();
        for (DetectedActivity activity : detectedActivities) {
            // Builds one line such as "STILL 92%, WALKING 5%, ", with the trailing comma left in
            // place.
            logText += getActivityName(activity.getType()) + " " + activity.getConfidence() + "%, ";
        }
        AppLog.logInfo(logText);
        DetectedActivity mostProbableActivity = result.getMostProbableActivity();
        int type = mostProbableActivity.getType();
        int probability = mostProbableActivity.getConfidence();

        // Example: STILL at 100% after a stored STILL sets the flag; STILL at 99%, or STILL at
        // 100% after WALKING, takes the else branch.
        if (type == DetectedActivity.STILL && probability == 100 &&
                Utility.getLastActivity(this) == DetectedActivity.STILL) {
            Utility.setDeviceStill(this, true);
        } else {
            Utility.setDeviceStill(this, false);
            Utility.setBlockStillLocUpdate(this, false);
            Utility.restartLocationService(getApplicationContext());
        }
        // Stored only after the comparison, so the check above sees the previous result's type.
        Utility.setLastActivity(this, type);
        Utility.checkLastLocUpdateTime(this);
    }
}
