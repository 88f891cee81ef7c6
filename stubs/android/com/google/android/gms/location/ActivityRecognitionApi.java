/*
 * Stand-in for Google Play services' activity recognition API. No sensor stands behind it: it
 * keeps the PendingIntent that asked for updates, and report() sends a result there as Play
 * services would.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class ActivityRecognitionApi {

    private PendingIntent callbackIntent;

    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long intervalMillis,
            PendingIntent callbackIntent) {
        // The client and interval are ignored and the status is always 0, where Play services can
        // answer failure.
        this.callbackIntent = callbackIntent;
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        this.callbackIntent = null;
        return new PendingResult<>(new Status(0));
    }

    public void report(Context context, ActivityRecognitionResult result)
            throws PendingIntent.CanceledException {
        callbackIntent.send(context, 0,
                new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result));
    }
}
