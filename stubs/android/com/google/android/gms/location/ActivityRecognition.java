/*
 * Stand-in for Google Play services' ActivityRecognition.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class ActivityRecognition {

    public static final Api a = new Api();
    public static final ActivityRecognitionApi b = new ActivityRecognitionApi();
}
