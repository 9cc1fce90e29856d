/*
 * Subscribes to GPS fixes through the system LocationManager and forwards each fix to an optional
 * callback. startTracking must run before stopTracking, since stop uses the manager and listener
 * that start assigns.
 */
package com.alrato.changdu.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.alrato.changdu.MyApplication;

public class LocationTracker {
    /**
     * Five minutes in milliseconds (300000); with MIN_DISTANCE 0, only time throttles updates.
     */
    private static final long INTERVAL = 5 * 60 * 1000;
    private static final float MIN_DISTANCE = 0;
    private LocationManager locationManager;
    private LocationListener locationListener;

    public void setLocationCallbackListener(LocationCallbackListener locationCallbackListener) {
        this.locationCallbackListener = locationCallbackListener;
    }

    private  LocationCallbackListener locationCallbackListener;

    public interface LocationCallbackListener{
        void onLocation(Location location);
    }
    public void startTracking() {
        locationManager = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);

        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                Log.d("LocationTracker", "Latitude: " + location.getLatitude() + ", Longitude: " + location.getLongitude());
                // The callback field is read at each fix, so it may be set before or after
                // tracking starts; with none set, the fix is only logged.
                if (locationCallbackListener != null)
                locationCallbackListener.onLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        // This overload delivers fixes through the calling thread's Looper, so it must be called
        // from a thread that has one.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL, MIN_DISTANCE, locationListener);
    }

    public void stopTracking() {
        locationManager.removeUpdates(locationListener);
    }

}
