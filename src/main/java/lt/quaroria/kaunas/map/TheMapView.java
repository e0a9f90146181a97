/*
 * Map view that checks the zoom level after every draw and raises it to the zoom controls' minimum
 * whenever it has fallen below.
 */
package lt.quaroria.kaunas.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import org.mapsforge.map.android.view.MapView;

public class TheMapView extends MapView {

	public TheMapView(Context context) {
		super(context);
	}

	public TheMapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override 
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// Skips the check until the model, its position and the zoom controls all exist.
		if (getModel() == null || getModel().mapViewPosition == null || getMapZoomControls() == null ) return;
		
		byte zoomLevel = getModel().mapViewPosition.getZoomLevel();
		byte minZoomLevel = getMapZoomControls().getZoomLevelMin();
		
		// For example, zoom 10 with a minimum of 12 is reset to 12.
		if (zoomLevel < minZoomLevel )
			getModel().mapViewPosition.setZoomLevel(minZoomLevel);
		
	}
	
}
