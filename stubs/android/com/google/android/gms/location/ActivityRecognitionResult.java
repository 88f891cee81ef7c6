/*
 * Stand-in for Google Play services' ActivityRecognitionResult, carried in an intent's extras.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Carried as a Serializable extra here, while Play services' class is Parcelable.
 */
public class ActivityRecognitionResult implements Serializable {

    static final String EXTRA_RESULT = "activityRecognitionResult";

    private final ArrayList<DetectedActivity> activities;

    public ActivityRecognitionResult(List<DetectedActivity> activities) {
        this.activities = new ArrayList<>(activities);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT);
    }

    public List<DetectedActivity> getProbableActivities() {
        return activities;
    }

    public DetectedActivity getMostProbableActivity() {
        DetectedActivity mostProbable = activities.get(0);
        for (DetectedActivity activity : activities) {
            if (activity.getConfidence() > mostProbable.getConfidence()) {
                mostProbable = activity;
            }
        }
        return mostProbable;
    }
}
