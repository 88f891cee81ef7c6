/*
 * Stand-in for Google Play services' LocationRequest: keeps what the platform's request takes.
 */
package com.google.android.gms.location;

public class LocationRequest {

    long intervalMillis;
    float smallestDisplacementMeters;

    /** Sets the interval. */
    public void a(long millis) {
        intervalMillis = millis;
    }

    /** Sets the fastest interval; the platform's request has none. */
    public void b(long millis) {
    }

    /** Sets the priority; the stand-in always asks the GPS provider. */
    public void a(int priority) {
    }

    /** Sets the smallest displacement. */
    public void a(float meters) {
        smallestDisplacementMeters = meters;
    }
}
