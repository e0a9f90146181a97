package lt.quaroria.kaunas.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.MapViewPosition;

/**
 * Map layer that draws the bitmap at the last location fix of the enabled GPS and network
 * providers, and can centre the map on the first fix.
 */
public class TheMyLocationOverlay extends Marker implements LocationListener {

	private static final long UPDATE_INTERVAL = 1000;
	private static final float UPDATE_DISTANCE = 0;

	private final LocationManager locationManager;
	private final MapViewPosition mapViewPosition;
	private boolean centerAtNextFix = false;

	public TheMyLocationOverlay(Context context, MapViewPosition mapViewPosition, Bitmap bitmap) {
		// No position is drawn until the first fix; the bitmap is centred on it.
		super(null, bitmap, 0, 0);
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapViewPosition = mapViewPosition;
	}

	/**
	 * Starts listening to every enabled GPS or network provider; returns false when none is
	 * enabled.
	 */
	public synchronized boolean enableMyLocation(boolean centerAtFirstFix) {
		disableMyLocation();
		centerAtNextFix = centerAtFirstFix;
		boolean result = false;
		for (String provider : locationManager.getProviders(true)) {
			if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, this);
				result = true;
			}
		}
		return result;
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		LatLong latLong = new LatLong(location.getLatitude(), location.getLongitude());
		synchronized (this) {
			setLatLong(latLong);
			if (centerAtNextFix) {
				centerAtNextFix = false;
				mapViewPosition.setCenter(latLong);
			}
		}
		requestRedraw();
	}
}
