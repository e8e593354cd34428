/*
 * Supplies device positions to an osmdroid location consumer, choosing once at construction
 * between the Google Play Services fused provider, used when Play Services reports success, and
 * the platform LocationManager. startLocationProvider stores the consumer and either registers for
 * GPS and network updates directly or connects the GoogleApiClient, asking for fused updates at
 * once if already connected or later from onConnected. Both paths end in onLocationChanged, which
 * filters a fix, caches it and forwards it; fused fixes arrive through WeakLocationListener, which
 * holds this provider only weakly. The googleStart flag, set by start and cleared by stop, keeps a
 * late connection from requesting updates after stop.
 */
package ru.rallerel.gelios.gogpsme.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.List;

import org.osmdroid.util.NetworkLocationIgnorer;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

public class GpsLocationProvider implements IMyLocationProvider, LocationListener
{
    private final Logger logger = LoggerFactory.getLogger(GpsLocationProvider.class);

    private LocationManager mLocationManager = null;
    private IMyLocationConsumer mMyLocationConsumer;

    private Location mLocation;
    private final long mLocationUpdateMinTime = 0;
    private final float mLocationUpdateMinDistance = 0.0f;
    private final NetworkLocationIgnorer mIgnorer = new NetworkLocationIgnorer();

    FusedLocationProviderApi mFusedLocationProvider = null;
    WeakLocationListener weakListener = null;
    GoogleApiClient client;
    LocationRequest locationRequest;
    boolean googleStart = false;

    public GpsLocationProvider(final Context context)
    {
        // Only ConnectionResult.SUCCESS selects the fused path; any other result code falls back
        // to LocationManager.
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        logger.debug("GoogleApiAvailability: " + availability);

        if (ConnectionResult.SUCCESS == availability)
        {
            mFusedLocationProvider = LocationServices.FusedLocationApi;
            mLocationManager = null;

            // Built from the application context rather than the passed one, so the client does
            // not hold a reference to a shorter-lived context such as an activity.
            client = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addApi(LocationServices.API).build();

            // Interval 0 and smallest displacement 0 ask for fixes as often as the fused provider
            // will deliver them, with no distance filter.
            locationRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(0)
                    .setSmallestDisplacement(0);
        }
        else
        {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            mFusedLocationProvider = null;
        }

        // Created on both paths, though only the fused path passes it to a provider.
        weakListener = new WeakLocationListener(this);
    }

    @Override
    public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer)
    {
        mMyLocationConsumer = myLocationConsumer;
        // Stays true on the fused path, because connecting is asynchronous and its outcome is not
        // known when this returns.
        boolean result = true;

        if (mLocationManager != null)
        {
            result = false;

            // getProviders(true) lists only enabled providers, and of those only gps and network
            // are registered, with zero minimum time and distance; if neither is enabled the
            // method returns false.
            final List<String> providers = this.mLocationManager.getProviders(true);
            for (final String provider : providers)
            {
                if (LocationManager.GPS_PROVIDER.equals(provider)
                        || LocationManager.NETWORK_PROVIDER.equals(provider))
                {
                    this.mLocationManager.requestLocationUpdates(provider,
                            mLocationUpdateMinTime, mLocationUpdateMinDistance, this);
                    result = true;
                }
            }
        }
        else
        {
            // Set before connect so that onConnected, which checks this flag, will request
            // updates.
            googleStart = true;

            client.registerConnectionCallbacks(connectionCallbacks);
            client.connect();

            // connect() does not block, so the client is usually not connected yet and onConnected
            // makes the request instead; this covers a client that is already connected.
            if (client.isConnected())
                mFusedLocationProvider.requestLocationUpdates(client, locationRequest, weakListener);
        }

        return result;
    }

    /**
     * Registered on each start and unregistered on each stop; a suspended connection is left
     * alone, and if it reconnects onConnected requests updates again.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
    {
        @Override
        public void onConnected(Bundle bundle)
        {
            // If stop ran before the connection finished, googleStart is false and no request is
            // made.
            if (googleStart && client.isConnected())
                mFusedLocationProvider.requestLocationUpdates(client, locationRequest, weakListener);
        }

        @Override
        public void onConnectionSuspended(int i)
        {
        }
    };

    @Override
    public void stopLocationProvider()
    {
        // Cleared first, so a fix arriving during teardown is still cached but no longer
        // forwarded.
        mMyLocationConsumer = null;

        if (mLocationManager != null)
        {
            mLocationManager.removeUpdates(this);
        }

        // The client exists only on the fused path.
        if (client != null)
        {
            // Cleared before disconnecting so a pending onConnected does nothing.
            googleStart = false;
            if (client.isConnected())
            {
                // Updates can be removed only over a connected client; without a connection no
                // request was made.
                mFusedLocationProvider.removeLocationUpdates(client, weakListener);
            }
            // Also cancels a connection still in progress.
            client.disconnect();
            // Pairs with the registration in startLocationProvider, so each start registers the
            // callbacks afresh.
            client.unregisterConnectionCallbacks(connectionCallbacks);
        }

        if (!subscriptionLocationUpdate.isUnsubscribed())
            subscriptionLocationUpdate.unsubscribe();
    }

    @Override
    public Location getLastKnownLocation()
    {
        // The last fix accepted by onLocationChanged, null until one arrives; stopping does not
        // clear it.
        return mLocation;
    }

    @Override
    public void destroy()
    {
        this.stopLocationProvider();
    }

    @Override
    public void onLocationChanged(final Location location)
    {
        // Platform updates come here directly and fused ones through WeakLocationListener; a fix
        // mIgnorer flags for its provider and the current time is dropped without touching the
        // cache.
        if (mIgnorer.shouldIgnore(location.getProvider(), System.currentTimeMillis())) return;
        mLocation = location;
        if (mMyLocationConsumer != null)
        {
            mMyLocationConsumer.onLocationChanged(location, this);
        }
    }

    /**
     * Enabling or disabling a provider is ignored; the set registered at start stays until stop.
     */
    @Override
    public void onProviderDisabled(final String provider)
    {
    }

    @Override
    public void onProviderEnabled(final String provider)
    {
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras)
    {
    }

    // Holds the listener weakly so the fused provider does not keep it alive
    public class WeakLocationListener implements com.google.android.gms.location.LocationListener
    {
        /**
         * Once the provider is garbage-collected, fused updates reaching this listener are
         * dropped.
         */
        private final WeakReference<LocationListener> locationListenerRef;

        public WeakLocationListener(LocationListener locationListener)
        {
            locationListenerRef = new WeakReference<>(locationListener);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            if (locationListenerRef.get() != null)
            {
                locationListenerRef.get().onLocationChanged(location);
            }
        }
    }

    private Observable<Location> locationObservable;
    private Subscription subscriptionLocationUpdate = Subscriptions.unsubscribed();
}
