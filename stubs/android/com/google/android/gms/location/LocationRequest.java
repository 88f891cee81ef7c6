/*
 * Stand-in for Google Play services' LocationRequest: keeps what the platform's request takes.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Unset, the interval is 0 here, unlike Play services' default of one hour.
     */
    long intervalMillis;
    float smallestDisplacementMeters;

    public void setInterval(long millis) {
        intervalMillis = millis;
    }

    /** The platform's request has no fastest interval. */
    public void setFastestInterval(long millis) {
    }

    /** The stand-in always asks the GPS provider. */
    public void setPriority(int priority) {
    }

    public void setSmallestDisplacement(float meters) {
        smallestDisplacementMeters = meters;
    }
}
