/*
 * Streams GPS fixes to in-process listeners for as long as a bound client keeps it subscribed. A
 * client binds, calls getService() through LocalBinder, then calls subscribeToLocationUpdates. The
 * last known GPS position is broadcast first, then each new fix as the listener receives it.
 * unsubscribeToLocationUpdates, also called from onDestroy, detaches the listener so no further
 * broadcasts go out.
 */
package net.solnemex.SolneMex.Services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.solnemex.SolneMex.Utils.Application.Support;

/**
 * A bound service that, while subscribed, sends each position of the device's GPS as a local
 * broadcast (ACTION_FOREGROUND_ONLY_LOCATION_BROADCAST, the android.location.Location in
 * EXTRA_LOCATION). The last known position, if any, is sent first.
 */
public class ForegroundOnlyLocationService extends Service {

    public static final String ACTION_FOREGROUND_ONLY_LOCATION_BROADCAST = "net.solnemex.SolneMex.action.FOREGROUND_ONLY_LOCATION_BROADCAST";
    public static final String EXTRA_LOCATION = "net.solnemex.SolneMex.extra.LOCATION";

    /**
     * Minimum time between GPS updates in milliseconds. The minimum distance passed with it is 0,
     * so fixes are limited by time alone.
     */
    private static final long UPDATE_INTERVAL = 5000;

    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager;

    /**
     * Only position changes are forwarded. Status and provider enable or disable callbacks are
     * ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            broadcast(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Lets a client in the same process reach the service instance directly after binding.
     */
    public class LocalBinder extends Binder {
        public ForegroundOnlyLocationService getService() {
            return ForegroundOnlyLocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void broadcast(Location location) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(ACTION_FOREGROUND_ONLY_LOCATION_BROADCAST).putExtra(EXTRA_LOCATION, location));
    }

    /**
     * Callers hold the location permission before they subscribe; without it nothing is sent.
     */
    @SuppressLint("MissingPermission")
    public void subscribeToLocationUpdates() {
        Support.notifyBugsnag("ForegroundOnlyLocationService", "subscribeToLocationUpdates()");
        try {
            // May be null when the GPS provider has no earlier fix, in which case nothing is sent
            // until the first update.
            Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnown != null) {
                broadcast(lastKnown);
            }
            // Callbacks run on the main looper, so broadcast is called on the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0f, locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // Catches SecurityException when the permission is missing and
            // IllegalArgumentException when the GPS provider doesn't exist on the device. Both
            // only report, and no updates are requested.
            Support.notifyBugsnag("ForegroundOnlyLocationService", "subscribeToLocationUpdates() - no location");
        }
    }

    public void unsubscribeToLocationUpdates() {
        // Safe to call when not subscribed, which is why onDestroy can call it unconditionally.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onDestroy() {
        unsubscribeToLocationUpdates();
        super.onDestroy();
    }
}
