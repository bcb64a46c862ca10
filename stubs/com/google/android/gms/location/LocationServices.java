// Stand-in for Google Play services' LocationServices, which no registry here serves:
// the last location is the device's last known one from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
	public static final Object API = "LocationServices.API";
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		public Location getLastLocation(GoogleApiClient client) {
			LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
			Location last = null;
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			return last;
		}
	}
}
