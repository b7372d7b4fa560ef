/*
 * Finds one position and turns it into an address for the static listener. onStartCommand takes
 * the newest last-known fix among enabled providers, or else registers this service for updates on
 * each of them. onLocationChanged accepts only the first fix, geocodes it on a worker thread and
 * posts the result to the main thread. The service stops itself after that post, or at once when
 * no provider is enabled or permission is missing.
 */
package com.mirovio.holo.holo.helper;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mirovio.holo.holo.helper.callback.StringCallback;

import java.util.List;
import java.util.Locale;

/**
 * Finds the device's position once, turns it into an address "province city district" and hands
 * it to the listener on the main thread, then stops. Start it, then set the listener.
 */
public class LocationServiceHelper extends Service implements LocationListener {

	/**
	 * Static, so it is shared by every instance. It is read only when the result is posted, so a
	 * listener set after start still gets the address if it is set before geocoding ends.
	 */
	private static StringCallback addressListener;

	private LocationManager locationManager;
	private Handler mainHandler;
	private boolean located;

	public static void setAddressListener(StringCallback listener) {
		addressListener = listener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mainHandler = new Handler(Looper.getMainLooper());
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Reset on each start so that a restarted service accepts a new fix.
		located = false;
		try {
			List<String> providers = locationManager.getProviders(true);
			Location last = null;
			for (String provider : providers) {
				Location location = locationManager.getLastKnownLocation(provider);
				// Picks the newest fix by time: a network fix newer than a GPS fix wins.
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			if (last != null) {
				onLocationChanged(last);
			} else if (providers.isEmpty()) {
				// With no enabled provider nothing could ever arrive, so the service stops and the
				// listener is never called.
				stopSelf();
			} else {
				for (String provider : providers) {
					// Zero time and distance let the first fix from any provider end the search.
					// Updates come on the main looper, so located is only checked and set on one
					// thread.
					locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				}
			}
		} catch (SecurityException e) {
			// no location permission
			e.printStackTrace();
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onLocationChanged(final Location location) {
		// Several providers may each deliver a fix; only the first counts.
		if (located) {
			return;
		}
		located = true;
		locationManager.removeUpdates(this);
		// The geocoder blocks on the network.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String address = findAddress(location);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (address != null && addressListener != null) {
							addressListener.onResult(address);
						}
						// Stops even when no address was found, in which case the listener is not
						// called.
						stopSelf();
					}
				});
			}
		}).start();
	}

	private String findAddress(Location location) {
		try {
			List<Address> addresses = new Geocoder(this, Locale.getDefault())
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}
			Address address = addresses.get(0);
			StringBuilder text = new StringBuilder();
			for (String part : new String[] { address.getAdminArea(), address.getLocality(), address.getSubLocality() }) {
				if (part != null && !part.isEmpty()) {
					// Empty parts are skipped: area "A", locality "B" and no sub-locality give "A
					// B".
					text.append(text.length() == 0 ? "" : " ").append(part);
				}
			}
			return text.length() == 0 ? null : text.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		super.onDestroy();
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
