/*
 * Shows objects from the local database as tappable markers on an offline map file, with an
 * optional my-location overlay and a distance filter. onCreateView builds the map only when the
 * map file exists: init wires the range seek bar, loadMap creates the view, tile cache, renderer
 * layer and location overlay, and then the first markers are drawn. Object rows are cached in
 * mapDataList; getMapData queries only when it is empty, so callers that need fresh rows (a new
 * location fix, a saved filter) clear it before calling loadMapData. Flags and coordinates in
 * TheGlobals carry the range index, the range and location switches and the last fix across this
 * fragment and its host.
 */
package lt.quaroria.kaunas.form.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CommonUtil;
import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.common.TheConstants;
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.common.TheLists;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.DbDataGetter;
import lt.quaroria.kaunas.db.bean.CategoryBean;
import lt.quaroria.kaunas.db.table.CategoryTable;
import lt.quaroria.kaunas.form.activity.FormObjectAct;
import lt.quaroria.kaunas.form.bean.FormMapBean;
import lt.quaroria.kaunas.form.bean.MapObjectBean;
import lt.quaroria.kaunas.map.MapAct;
import lt.quaroria.kaunas.map.TheMapView;
import lt.quaroria.kaunas.map.TheMyLocationOverlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class HomeMapFragment extends Fragment
{
	private static final String CLASS_NAME = HomeMapFragment.class.getSimpleName();

	/**
	 * Both menu items stay null until setMenuItems is called, so every use of them checks for null
	 * first.
	 */
	private MenuItem myLocationMenuItem = null;
	private MenuItem nearMeMenuItem = null;

	private TextView rangeView = null;

	private TheMapView mapView = null;
	private TileCache tileCache = null;
	private TileRendererLayer tileRendererLayer = null;
	private TheMyLocationOverlay myLocationOverlay = null;
	/**
	 * When non-null, the next window focus gain fits the map to these bounds, and
	 * onWindowFocusChanged then clears it.
	 */
	private BoundingBox objectBoundingBox = null;

	private LinearLayout nearMeLayout = null;

	/**
	 * Markers currently on the map layers, kept so loadMapData can take them off before drawing a
	 * new set.
	 */
	private ArrayList<Marker> markerList = new ArrayList<Marker>();
	/**
	 * Cached object rows; an empty list means the next getMapData call queries the database again.
	 */
	private ArrayList<FormMapBean> mapDataList = new ArrayList<FormMapBean>();

	private boolean myLocationIconFound = false;
	private Handler myLocationWaitingHandler = new Handler();
	/**
	 * Blinks the location icon while waiting for a fix, switching icons every 500 ms (found,
	 * searching, found and so on). It reposts itself unconditionally, so it runs until
	 * removeCallbacks is called in onStop, on a location fix, when location is switched off, or
	 * before a restart in enableAnimatedMyLocation.
	 */
	private Runnable myLocationWaitingRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(myLocationMenuItem != null)
			{
				myLocationIconFound = !myLocationIconFound;
				if(myLocationIconFound)
				{
					myLocationMenuItem.setIcon(R.drawable.ic_action_location_found);
				}
				else
				{
					myLocationMenuItem.setIcon(R.drawable.ic_action_location_searching);
				}
			}
			myLocationWaitingHandler.postDelayed(this, 500);
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
		// myLocationOverlay is null when the map file was missing. Location is turned back on only
		// if the user had it on before the pause.
		if(myLocationOverlay != null && TheGlobals.IS_MY_LOCATION_ENABLED)
		{
			enableAnimatedMyLocation();
		}
	}

	@Override
	public void onPause()
	{
		// Location updates stop while paused; onResume restarts them if the global flag is still
		// set.
		if(myLocationOverlay != null)
		{
			myLocationOverlay.disableMyLocation();
		}
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// Only the blinking stops here; if location is still enabled, onResume restarts it through
		// enableAnimatedMyLocation.
		if(myLocationWaitingHandler != null)
		{
			myLocationWaitingHandler.removeCallbacks(myLocationWaitingRunnable);
		}
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// The renderer layer is taken off the map before it and the tile cache are destroyed, so
		// the view no longer draws from them. Once the handler is nulled, the overlay's
		// onLocationChanged skips removeCallbacks because of its null check.
		if(mapView != null && mapView.getLayerManager() != null && mapView.getLayerManager().getLayers() != null)
		{
			mapView.getLayerManager().getLayers().remove(tileRendererLayer);
		}
		if(tileRendererLayer != null)
		{
			tileRendererLayer.onDestroy();
		}
		if(tileCache != null)
		{
			tileCache.destroy();
		}
		if(myLocationWaitingHandler != null)
		{
			myLocationWaitingHandler = null;
		}
		if(myLocationWaitingRunnable != null)
		{
			myLocationWaitingRunnable = null;
		}

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.form_map, container, false);

		// Without the map file init is skipped, leaving mapView, the overlay and the near-me panel
		// null; loadMapData, onMyLocationPress and onNearMePress test for that and return early.
		File mapFile = new File(ExStoManager.getAppMapFileName());
		if(!mapFile.isFile())
		{
			MsgUtil.showMessage(getString(R.string.text_no_map_found, TheConstants.MAP_NAME));
		}
		else
		{
			init(rootView);
		}
		return rootView;
	}

	public void setMenuItems(MenuItem myLocationMenuItem, MenuItem nearMeMenuItem)
	{
		this.myLocationMenuItem = myLocationMenuItem;
		this.nearMeMenuItem = nearMeMenuItem;
	}

	/**
	 * Not a Fragment callback, so the host activity must forward it. It acts only on the first
	 * focus gain after objectBoundingBox is set.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if(hasFocus && objectBoundingBox != null)
		{
			try
			{
				Dimension dimension = mapView.getModel().mapViewDimension.getDimension();
				int tileSize = this.mapView.getModel().displayModel.getTileSize();
				// zoomForBounds gives the largest zoom at which the whole box fits the current
				// view size in pixels for this tile size.
				byte zoom = LatLongUtils.zoomForBounds(dimension, objectBoundingBox, tileSize);
				// Bounds that need a wider view than the zoom controls' minimum fall back to the
				// default centre one level above it.
				if(zoom >= MapAct.MIN_ZOOM)
				{
					mapView.getModel().mapViewPosition.setCenter(objectBoundingBox.getCenterPoint());
					mapView.getModel().mapViewPosition.setZoomLevel(zoom);
				}
				else
				{
					mapView.getModel().mapViewPosition.setCenter(MapAct.DEFAULT_LOCATION);
					mapView.getModel().mapViewPosition.setZoomLevel((byte) (MapAct.MIN_ZOOM + 1));
				}
				objectBoundingBox = null; // kad antra karta default centruotu
			}
			catch(Exception e)
			{
				MsgUtil.logError(e);
				// If fitting fails, for example when the view has no size yet, the map falls back
				// to the default centre and zoom.
				try
				{
					mapView.getModel().mapViewPosition.setCenter(MapAct.DEFAULT_LOCATION);
					mapView.getModel().mapViewPosition.setZoomLevel(MapAct.DEFAULT_ZOOM);
				}
				catch(Exception ee)
				{
					MsgUtil.logError(ee);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch(requestCode)
		{
			// The location settings screen opened in onMyLocationPress answers here. Enabling is
			// retried whatever the resultCode.
			case MapAct.ENABLE_GPS_RESULT:
				// enableAnimatedMyLocation checks the result of enableMyLocation itself, so a
				// provider that is still off only logs an error.
				enableAnimatedMyLocation();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	/** prideda mapView objekta i xml faila */
	private void init(View rootView)
	{
		FrameLayout mapLayout = (FrameLayout) rootView.findViewById(R.id.form_map);
		Typeface fontMedium = Typeface.createFromAsset(getActivity().getAssets(), "pf_din_display_pro_med.ttf");

		// near me
		nearMeLayout = (LinearLayout) rootView.findViewById(R.id.near_me_meniu);
		rangeView = (TextView) rootView.findViewById(R.id.near_me_distance);
		rangeView.setTypeface(fontMedium);
		SeekBar nearMeSeekBar = (SeekBar) rootView.findViewById(R.id.near_me_seek_bar);
		// The maximum is size - 1, so each progress value indexes RANGE_LIST directly; five ranges
		// give positions 0 to 4.
		nearMeSeekBar.setMax(TheLists.RANGE_LIST.size() - 1);
		nearMeSeekBar.setProgress(TheGlobals.rangeIndex);
		nearMeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Progress set from code, such as setProgress in init, is ignored. The cache is
				// not cleared because range filtering happens in loadMapData over the rows already
				// loaded.
				if(!fromUser)
				{
					return;
				}
				TheGlobals.rangeIndex = progress;
				showNewRange();
				loadMapData(getMapData());
			}
		});

		// loadMap must run first, because loadMapData returns without drawing while mapView is
		// null.
		loadMap(mapLayout);
		loadMapData(getMapData());
	}

	/** ikrauna karta */
	private void loadMap(FrameLayout mapLayout)
	{
		// The graphic factory must exist before convertToBitmap and the renderer layer, which both
		// use AndroidGraphicFactory.INSTANCE.
		AndroidGraphicFactory.createInstance(this.getActivity().getApplication());

		mapView = new TheMapView(this.getActivity());
		mapView.setOnTouchListener(new View.OnTouchListener()
		{
			// Time at which a secondary finger last lifted, used to tell the end of a pinch from a
			// tap.
			private long mills = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// A pinch ends with ACTION_POINTER_UP and then ACTION_UP of the last finger. If
				// that ACTION_UP comes within 250 ms, returning true consumes it so the map does
				// not treat it as a tap on a marker.
				if(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
				{
					mills = System.currentTimeMillis();
				}
				else if(event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - mills < 250)
				{
					return true; // kad ignoruotu pirst du judesius
				}
				return false;
			}
		});
		this.mapView.setClickable(true);
		this.mapView.setBuiltInZoomControls(true);
		this.mapView.getMapScaleBar().setVisible(true);
		this.mapView.getMapZoomControls().setZoomLevelMin(MapAct.MIN_ZOOM);
		this.mapView.getMapZoomControls().setZoomLevelMax(MapAct.MAX_ZOOM);

		// pasidaro default zoom lygi ir pozicija
		this.mapView.getModel().mapViewPosition.setCenter(MapAct.DEFAULT_LOCATION);
		this.mapView.getModel().mapViewPosition.setZoomLevel(MapAct.DEFAULT_ZOOM);
		mapLayout.addView(this.mapView);

		// map setup
		this.tileCache = AndroidUtil.createTileCache(this.getActivity(), "mapcache", this.mapView.getModel().displayModel.getTileSize(), 1f,
				this.mapView.getModel().frameBufferModel.getOverdrawFactor());

		// tileRendererLayer complete and add the layer to the mapView.
		File mapFile = new File(ExStoManager.getAppMapFileName());
		this.tileRendererLayer = new TileRendererLayer(tileCache, new MapFile(mapFile), this.mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
		this.tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
		this.mapView.getLayerManager().getLayers().add(this.tileRendererLayer);

		Drawable drawable = getResources().getDrawable(R.drawable.point);
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
		// Each non-null fix stops the blinking, sets the found icon, stores the coordinates in
		// TheGlobals and refreshes the range label. It then clears the cache so the objects are
		// queried again after the new coordinates are stored.
		myLocationOverlay = new TheMyLocationOverlay(getActivity(), this.mapView.getModel().mapViewPosition, bitmap)
		{
			@Override
			public void onLocationChanged(Location location)
			{
				super.onLocationChanged(location);

				if(location != null)
				{
					if(myLocationWaitingHandler != null)
					{
						myLocationWaitingHandler.removeCallbacks(myLocationWaitingRunnable);
					}
					if(myLocationMenuItem != null)
					{
						myLocationMenuItem.setIcon(R.drawable.ic_action_location_found);
					}
					Log.d(CLASS_NAME, "location changed " + location.toString());
					TheGlobals.LOC_LAT = location.getLatitude();
					TheGlobals.LOC_LON = location.getLongitude();
					showNewRange();
					mapDataList.clear();
					loadMapData(getMapData());
				}
			}
		};
		this.mapView.getLayerManager().getLayers().add(myLocationOverlay);
	}


	public ArrayList<FormMapBean> getMapData()
	{
		// A query that returns nothing leaves the list empty, so every later call queries the
		// database again.
		if(mapDataList.size() == 0)
		{
			mapDataList.addAll(getFilteredObjects());
		}
		return mapDataList;
	}

	/** priklausomai nuo kategoriju filtro rodom tik tuos objektus kuriu kategorijos pazymetos */
	private ArrayList<FormMapBean> getFilteredObjects()
	{
		ArrayList<FormMapBean> dataList = new ArrayList<FormMapBean>();
		ArrayList<MapObjectBean> objects = null;
		DbCommons db = DbCommons.getDbInstance();
		try
		{
			// uzpildom filtruotu kategoriu saraza
			ArrayList<CategoryBean> categoryList = CategoryTable.getMapSelectedFilterCategories(db.getReadDB());
			HashSet<Integer> categories = DbDataGetter.getCategoriesAllChilds(db.getReadDB(), categoryList);
			// With no category selected, -1 is added so the object query gets a one-element set
			// instead of an empty one.
			if(categories.size() == 0)
			{
				categories.add(-1);
			}
			objects = DbDataGetter.getObjects(db.getReadDB(), categories, true);
			addObjectsToMapBeanList(db, dataList, objects);
		}
		catch(Exception e)
		{
			MsgUtil.logError(e);
		}
		finally
		{
			// Runs on success and on failure; a failed query leaves dataList empty or partly
			// filled.
			db.closeAllDB();
		}
		return dataList;
	}

	private void addObjectsToMapBeanList(DbCommons db, ArrayList<FormMapBean> dataList, ArrayList<MapObjectBean> objects)
	{
		if(objects != null)
		{
			Log.d(CLASS_NAME, "Objects size: " + objects.size());
			// Maps a category id to the drawable resource id later passed to setImageResource for
			// that object's pin.
			HashMap<Integer, Integer> categoryIcons = CategoryTable.getCategoryIcons(db.getReadDB());
			for(MapObjectBean objectBean : objects)
			{
				addObjectToMapBeanList(categoryIcons, dataList, objectBean);
			}
		}
	}

	private void addObjectToMapBeanList(HashMap<Integer, Integer> categoryIcons, ArrayList<FormMapBean> dataList, MapObjectBean objectBean)
	{
		// Only objects with both coordinates positive are kept; loadMapData applies the same test
		// again to whatever list it is given.
		if(objectBean.getLongitude() > 0 && objectBean.getLatitude() > 0)
		{
			dataList.add(new FormMapBean(objectBean.getId(), objectBean.getTitle(), objectBean.getLongitude(), objectBean.getLatitude(), categoryIcons.get(objectBean.getCategoryId()), objectBean.getRange()));
		}
	}

	/** uzkraunami duomenys (bet gali but toks readius kad nieko neuzkraus) */
	public ArrayList<LatLong> loadMapData(ArrayList<FormMapBean> mapData)
	{
		// One ImageView is reused for every marker; createMarker copies its pixels each time, so
		// changing the image for the next item leaves earlier markers unchanged.
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ImageView pinImage = (ImageView) inflater.inflate(R.layout.item_map_elem, null);

		Marker marker;
		ArrayList<LatLong> iconPositions = new ArrayList<LatLong>();
		// Without the map file there is no map to put the markers on.
		if(mapView == null)
		{
			return iconPositions;
		}
		Layers layers = this.mapView.getLayerManager().getLayers();
		// Old markers and the location overlay are removed first and the overlay is added back
		// last, so it stays above the new markers in drawing order.
		for(Marker i : markerList)
		{
			layers.remove(i);
		}
		layers.remove(myLocationOverlay);
		markerList.clear();

		// Range values are in metres, as showNewRange shows them divided by 1000 as kilometres.
		int rangeLimit = TheLists.RANGE_LIST.get(TheGlobals.rangeIndex);
		for(FormMapBean item : mapData)
		{
			if(item.getLatitude() > 0 && item.getLongitude() > 0)
			{
				// An item is shown when the range filter is off, the near-me panel is hidden, or
				// its range is strictly below the limit; with a limit of 1000, ranges of 999 are
				// shown and 1000 is not.
				if(!TheGlobals.IS_RANGE_ENABLED || nearMeLayout.getVisibility() != View.VISIBLE || item.getRange() < rangeLimit)
				{
					LatLong point = new LatLong(item.getLatitude(), item.getLongitude());
					iconPositions.add(point);

					pinImage.setImageResource(item.getIconResId());
					marker = createMarker(this.getActivity(), pinImage, point, item.getObjectTitle(), item.getObjectId());
					if(marker != null)
					{
						layers.add(marker);
						markerList.add(marker);
					}
				}
			}
		}
		layers.add(myLocationOverlay);
		// The positions of the items placed on the map, in the order they were added.
		return iconPositions;
	}

	/** sukuria znacke */
	private Marker createMarker(final Context c, ImageView image, LatLong latLong, final String title, final int id)
	{
		Bitmap bitmap = viewToBitmap(c, image);
		if(bitmap == null)
		{
			return null;
		}
		// The offsets shift the bitmap right by a sixth of its width and up by half its height; a
		// 60 by 90 bitmap gets offsets 10 and -45.
		Marker marker = new Marker(latLong, bitmap, bitmap.getWidth() / 6, -bitmap.getHeight() / 2)
		{
			@Override
			public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint)
			{
				// Only taps inside this marker's bitmap open the dialog; returning false lets
				// other layers handle the tap.
				if(contains(viewPosition, tapPoint))
				{
					CommonUtil.createDialog(c, title, 0, R.string.dialog_open, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Intent i = new Intent(c, FormObjectAct.class);
							i.putExtra(FormObjectAct.EXTRA_INT_OBJECT_ID, id);
							c.startActivity(i);
						}
					}).show();
					return true;
				}
				return false;
			}
		};

		return marker;
	}

	/** nuimamas screenshotas */
	private android.graphics.Bitmap getScreenshot(Context c, View view)
	{
		// The view is laid out at its measured size so that the drawing cache has pixels to
		// capture.
		view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()), View.MeasureSpec.getSize(view.getMeasuredHeight()));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		android.graphics.Bitmap screenshot = view.getDrawingCache();
		if(screenshot == null)
		{
			return null;
		}
		// The cached bitmap is copied before the cache is turned off, which releases the cached
		// image.
		screenshot = android.graphics.Bitmap.createBitmap(screenshot);
		view.setDrawingCacheEnabled(false);
		return screenshot;
	}

	/** sukuriam bitmapa is paveiksliuko */
	private Bitmap viewToBitmap(Context c, View view)
	{
		android.graphics.Bitmap screenshot = getScreenshot(c, view);
		if(screenshot == null)
		{
			return null;
		}
		// Wraps the Android bitmap in a drawable so mapsforge can convert it to its own Bitmap
		// type.
		Drawable drawable = new BitmapDrawable(c.getResources(), screenshot);
		return AndroidGraphicFactory.convertToBitmap(drawable);
	}

	/** atnaujina virsui uzrasyta readiusa */
	private void showNewRange()
	{
		// An index pointing at 1500 metres shows "1.5 km.".
		double range = TheLists.RANGE_LIST.get(TheGlobals.rangeIndex) / 1000.0;
		if(rangeView != null)
		{
			rangeView.setText(range + " km.");
		}
		if(nearMeMenuItem != null)
		{
			// The near-me item is enabled whenever a range is shown, that is after a location fix;
			// switching location off disables it again.
			nearMeMenuItem.setEnabled(true);
		}
		if(TheGlobals.IS_RANGE_ENABLED)
		{
			nearMeLayout.setVisibility(LinearLayout.VISIBLE);
		}
		else
		{
			nearMeLayout.setVisibility(LinearLayout.GONE);
		}
	}

	/** valdo mano buvimo vieta */
	public void onMyLocationPress()
	{
		// Without the map file there is no location overlay.
		if(myLocationOverlay == null)
		{
			return;
		}
		// uzdraugiam jei znaciukas buvo rodomas
		if(TheGlobals.IS_MY_LOCATION_ENABLED)
		{
			TheGlobals.IS_MY_LOCATION_ENABLED = false;
			myLocationWaitingHandler.removeCallbacks(myLocationWaitingRunnable);
			myLocationOverlay.disableMyLocation();
			if(myLocationMenuItem != null)
			{
				myLocationMenuItem.setIcon(R.drawable.ic_action_location_searching);
			}

			nearMeLayout.setVisibility(LinearLayout.GONE);
			if(nearMeMenuItem != null)
			{
				nearMeMenuItem.setEnabled(false);
			}
		}
		else
		{
			LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			boolean network_enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean gps_enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// The dialog appears when no provider is on, or only the network provider is on while
			// the internet is off. GPS on, or network on with internet, goes straight to enabling.
			if((!gps_enabled && !network_enabled) || (!gps_enabled && network_enabled && !CommonUtil.isInternetOn()))
			{
				CommonUtil.createDialog(getActivity(), getString(R.string.dialog_gps), R.string.dialog_gps_text, R.string.dialog_enable,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// The result returns to onActivityResult with ENABLE_GPS_RESULT,
								// which tries enabling again.
								startActivityForResult(i, MapAct.ENABLE_GPS_RESULT);
							}
						}).show();
			}
			else
			{
				enableAnimatedMyLocation();
			}
		}
		// Redraws in every branch so the range filter follows the panel's visibility.
		loadMapData(getMapData());
	}

	/** animuoja paima vietova ir pradeda stebeti */
	private void enableAnimatedMyLocation()
	{
		// The blinking starts, and the global flag is set, only when enabling succeeds and either
		// the internet or GPS is available; otherwise the flag keeps its old value.
		boolean locationEnabled = myLocationOverlay.enableMyLocation(false);
		if(locationEnabled)
		{
			LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			if(CommonUtil.isInternetOn() || service.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				myLocationIconFound = false;
				// Removing before posting keeps one blink chain; a second queued runnable would
				// make the icon switch twice per interval.
				myLocationWaitingHandler.removeCallbacks(myLocationWaitingRunnable);
				myLocationWaitingHandler.post(myLocationWaitingRunnable);
				TheGlobals.IS_MY_LOCATION_ENABLED = true;
			}
		}
		else
		{
			Log.e(CLASS_NAME, "Location not enabled");
		}
	}

	/** tikriname arti mans ar toli */
	public void onNearMePress()
	{
		if(myLocationOverlay == null)
		{
			return;
		}
		// Switching the range filter on also starts location updates, but it does not set
		// IS_MY_LOCATION_ENABLED or start the blinking.
		TheGlobals.IS_RANGE_ENABLED = !TheGlobals.IS_RANGE_ENABLED;
		if(TheGlobals.IS_RANGE_ENABLED)
		{
			myLocationOverlay.enableMyLocation(true);
			nearMeLayout.setVisibility(LinearLayout.VISIBLE);
		}
		else
		{
			nearMeLayout.setVisibility(LinearLayout.GONE);
		}
		loadMapData(getMapData());
	}

	/** ikrauna filtravimo checkbox ir mygtukus */
	public void onFilterPress()
	{
		// Ticking a box edits the fresh beans in place; Filter saves and reloads them, while
		// Cancel drops the edits because the next dialog reads the categories again.
		final ArrayList<CategoryBean> categoryList = getMapFilterCategories();
		String[] categoryNames = new String[categoryList.size()];
		boolean[] categorySelected = new boolean[categoryList.size()];
		for(int i = 0; i < categoryList.size(); i++)
		{
			categoryNames[i] = categoryList.get(i).getTitle();
			categorySelected[i] = categoryList.get(i).getFilterChecked() > 0;
		}
		new AlertDialog.Builder(getActivity()).setMultiChoiceItems(categoryNames, categorySelected, new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked)
			{
				categoryList.get(whichButton).setFilterChecked(isChecked ? 1 : 0);
			}
		}).setPositiveButton(R.string.dialog_filter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				doFilter(categoryList);
			}
		}).setNegativeButton(R.string.dialog_cancel, null).show();
	}

	private ArrayList<CategoryBean> getMapFilterCategories()
	{
		ArrayList<CategoryBean> dataList = new ArrayList<CategoryBean>();
		DbCommons db = DbCommons.getDbInstance();
		try
		{
			dataList.addAll(CategoryTable.getMapFilterCategories(db.getReadDB()));
		}
		catch(Exception e)
		{
			MsgUtil.logError(e);
		}
		finally
		{
			// Runs on success and on failure; if reading fails, the dialog shows no categories.
			db.closeAllDB();
		}
		return dataList;
	}

	/** duomenu kategoriju filtravimas pagal pasirinkima */
	private void doFilter(ArrayList<CategoryBean> categoryList)
	{
		DbCommons db = DbCommons.getDbInstance();
		try
		{
			CategoryTable.updateCategoriesFilter(db.getWriteDB(), categoryList);
		}
		catch(Exception e)
		{
			MsgUtil.logError(e);
		}
		finally
		{
			db.closeAllDB();
		}
		// The cache is cleared after the write so getMapData queries with the saved category
		// filter.
		mapDataList.clear();
		loadMapData(getMapData());
	}
}
