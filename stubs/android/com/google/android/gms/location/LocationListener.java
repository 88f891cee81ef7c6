/*
 * Stand-in for Google Play services' LocationListener. It is the platform's listener too, so the
 * fused location stand-in can hand it to LocationManager as it is.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener extends android.location.LocationListener {

    @Override
    void onLocationChanged(Location location);
}
