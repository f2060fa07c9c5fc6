/*
 * Registers for updates every 1000 ms, with no minimum distance, on whichever of the GPS and
 * network providers are enabled when it is built, and keeps the latest fix. A new fix sets hasFix
 * and passes a status text to Finalizar.setLoc. getLastKnow fills the position from the providers'
 * cached locations, and the coordinate getters read whatever position is held. Remove stops the
 * updates.
 */
package br.com.minetra.outloglogistica;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Escuta os provedores GPS e de rede ativos desde a criação e guarda a última posição recebida
 */
public class GPSTracker implements LocationListener {
    private static final String LOG_ID = "GPSTracker";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private Location location;
    /**
     * Set only by onLocationChanged, so a position loaded by getLastKnow leaves it false;
     * hasPosition therefore tells a live fix from a cached one.
     */
    private boolean hasFix;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                // A provider that is disabled at this point is skipped and is not registered
                // later, since onProviderEnabled does nothing.
                if (locationManager.isProviderEnabled(provider))
                    locationManager.requestLocationUpdates(provider, 1000, 0, this);
            } catch (SecurityException e) {
                Log.e(LOG_ID, "Sem permissão para " + provider);
            }
        }
    }

    public boolean hasPosition() {
        return hasFix;
    }

    public boolean canGetLocation() {
        return hasFix;
    }

    /**
     * Sem posição recebida, usa a última conhecida dos provedores
     */
    public boolean getLastKnow() {
        for (String provider : PROVIDERS) {
            // Stops at the first non-null location, trying GPS before network; a live fix already
            // held makes the method return true without querying either provider.
            if (location != null)
                break;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                Log.e(LOG_ID, "Sem permissão para " + provider);
            }
        }
        return location != null;
    }

    /**
     * Call this and the getters below only after hasPosition or getLastKnow returned true, because
     * location stays null until then.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public String getProvider() {
        return location.getProvider();
    }

    public void Remove() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location loc) {
        location = loc;
        hasFix = true;
        Finalizar.setLoc("Localização OK");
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
}
