package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider, a device service that can't run
 * here: a Robolectric shadow of FusedLocationProviderClient (play-services-location 20.0.0)
 * that answers from the device's LocationManager, whose positions a test or the start example
 * sets through Robolectric's ShadowLocationManager. The last location is the newest last-known
 * fix of the GPS and network providers; requested updates are the GPS provider's new fixes.
 */
@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {

	private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	@Resetter
	public static void reset() {
		listeners.clear();
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@Implementation
	protected Task<Location> getLastLocation() {
		Location gps = locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location network = locationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (gps == null || (network != null && network.getTime() > gps.getTime()))
			return Tasks.forResult(network);
		return Tasks.forResult(gps);
	}

	@Implementation
	protected Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
			}
		};
		listeners.put(callback, listener);
		locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener, looper);
		return Tasks.forResult(null);
	}

	@Implementation
	protected Task<Void> removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null)
			locationManager().removeUpdates(listener);
		return Tasks.forResult(null);
	}
}
