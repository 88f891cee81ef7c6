/*
 * Stand-in for Google Play services' fused location API: hands requests on to the platform's GPS
 * provider, whose locations reach the listener on the given looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /**
     * Returns nothing, where Play services returns a PendingResult<Status>.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener,
            Looper looper) {
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.intervalMillis, request.smallestDisplacementMeters, listener, looper);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        locationManager(client).removeUpdates(listener);
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
