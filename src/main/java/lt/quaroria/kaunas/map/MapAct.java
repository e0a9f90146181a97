/*
 * Shows database objects as tappable pins on an offline mapsforge map drawn from a map file in
 * external storage, and lets the user track their own location, limit pins to a chosen distance
 * and filter the pins by category. onCreate checks that the map file exists, init reads the intent
 * extras that pick one data source, and loadForm builds the layer stack and the first set of pins.
 * getMapData caches the chosen source's rows in mapDataList, and loadMapData rebuilds the marker
 * layers from that cache whenever the location, range or filter changes; clearing mapDataList
 * first forces a fresh database read. Tracking and range flags, coordinates and the range index
 * live in static TheGlobals fields, so they outlive this activity, and a Handler loop blinks the
 * location icon until a fix arrives.
 */
package lt.quaroria.kaunas.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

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
import lt.quaroria.kaunas.form.activity.BaseAct;
import lt.quaroria.kaunas.form.activity.FormObjectAct;
import lt.quaroria.kaunas.form.bean.FormMapBean;
import lt.quaroria.kaunas.form.bean.MapObjectBean;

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

public class MapAct extends BaseAct {
	private static final String CLASS_NAME = MapAct.class.getSimpleName();
	/**
	 * Request code for the system location settings screen; onActivityResult matches it and tries
	 * to start tracking again.
	 */
	public static final int ENABLE_GPS_RESULT = 1;
	
	/**
	 * Intent extra keys read in init; getMapData uses the first one set, in the order category,
	 * object, search, favorites, show all.
	 */
	public static final String EXTRA_INT_OBJECT_ID = "_object_id";
	public static final String EXTRA_INT_CATEGORY_ID = "_category_id";
	public static final String EXTRA_STRING_TITLE_NAME = "_title_name";
	public static final String EXTRA_STRING_SEARCH = "_search";
	public static final String EXTRA_INT_FAVORITES = "_favorites";
	public static final String EXTRA_INT_SHOW_ALL = "_show_all";
	
	private MenuItem myLocationMenuItem = null;
	private MenuItem nearMeMenuItem = null;
	
	/**
	 * MIN_ZOOM and MAX_ZOOM bound the zoom controls, DEFAULT_OBJECT_ZOOM is used when exactly one
	 * pin is shown, and DEFAULT_LOCATION is the fallback centre.
	 */
	public static final byte MAX_ZOOM = 18;
	public static final byte MIN_ZOOM = 9;
	public static final byte DEFAULT_ZOOM = 12;
	public static final byte DEFAULT_OBJECT_ZOOM = 17;
	public static final LatLong DEFAULT_LOCATION = new LatLong(54.897981, 23.900139);
	private TheMapView mapView = null;
	private TileCache tileCache = null;
	private TileRendererLayer tileRendererLayer = null;
	private TheMyLocationOverlay myLocationOverlay = null;
	/**
	 * Set by setMapPosition when more than one pin is shown, then used once in
	 * onWindowFocusChanged to fit the zoom to the pins, and nulled there.
	 */
	private BoundingBox objectBoundingBox = null;
	
	private LinearLayout nearMeLayout = null;
	/**
	 * Markers now on the map, kept so loadMapData can remove them before it adds the new set.
	 */
	private ArrayList<Marker> markerList = new ArrayList<Marker>();
	/**
	 * Cache of rows for the current mode; an empty list tells getMapData to query the database
	 * again.
	 */
	private ArrayList<FormMapBean> mapDataList = new ArrayList<FormMapBean>();
	
	private String mTitle = null;
	/**
	 * Mode values read from the intent; a positive id or count, or a non-empty search string,
	 * selects that mode in getMapData.
	 */
	private int mCategoryId = 0;
	private int mObjectId = 0;
	private String mSearch = null;
	private int mFavorites = 0;
	private int mShowAll = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_map);
		// Without the map file the activity finishes before init, so mapView, tileCache and the
		// overlay stay null; the null checks in the lifecycle methods cover that case.
		File mapFile = new File(ExStoManager.getAppMapFileName());
		if (mapFile.isFile()) {
			init();
		} else {
			MsgUtil.showMessage(getString(R.string.text_no_map_found, TheConstants.MAP_NAME));
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.form_map_menu, menu);
	    MenuItem listItem = menu.findItem(R.id.menu_list);
	    // The list action is hidden when a single object is shown, and the filter action is shown
	    // only in show-all mode, the only mode that reads the filter.
	    if (mObjectId > 0) {
	    	listItem.setVisible(false);
	    }
	    MenuItem filterItem = menu.findItem(R.id.menu_filter);
	    if (mShowAll > 0) {
	    	filterItem.setVisible(true);
	    }
	    myLocationMenuItem = menu.findItem(R.id.menu_my_location);
	    // Near-me stays disabled until showNewRange enables it, which happens after a location fix
	    // or a slider move.
	    nearMeMenuItem = menu.findItem(R.id.menu_near_me);
	    if (nearMeMenuItem != null) {
	    	nearMeMenuItem.setEnabled(false);
	    }
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean returnVal = true;
		switch (item.getItemId()) {
			case R.id.menu_near_me:
				onNearMePress();
				break;
			case R.id.menu_filter:
				onFilterPress();
				break;
			case R.id.menu_my_location:
				onMyLocationPress();
				break;
			case R.id.menu_list:
				// Closes the map and returns to the screen that started it.
				finish();
				break;
			default:
				returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Tracking restarts only if the user had it on; onPause turns location updates off so they
		// do not run while the screen is hidden.
		if (myLocationOverlay != null && TheGlobals.IS_MY_LOCATION_ENABLED) {
			enableAnimatedMyLocation();
		}
	}

	@Override
	protected void onPause() {
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Stops the icon blink loop, which otherwise reposts itself every 500 ms.
		if (myLocationWaitingHandler != null) {
			myLocationWaitingHandler.removeCallbacks(myLocationWaitingRunnable);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The renderer layer is taken off the map before it and its tile cache are destroyed.
		if (mapView != null && mapView.getLayerManager() != null && mapView.getLayerManager().getLayers() != null) {
			mapView.getLayerManager().getLayers().remove(this.tileRendererLayer);
		}
		if (this.tileRendererLayer != null) {
			this.tileRendererLayer.onDestroy();
		}
		if (this.tileCache != null) {
			this.tileCache.destroy();
		}
		if (myLocationWaitingHandler != null) {
			myLocationWaitingHandler = null;
		}
		if (myLocationWaitingRunnable != null) {
			myLocationWaitingRunnable = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The fitted zoom needs the view's real size, so it is computed here once the window has
		// focus. If the pins span too wide an area, for example a zoom of 8 below MIN_ZOOM 9, the
		// map falls back to DEFAULT_LOCATION at zoom 10.
		if (hasFocus && objectBoundingBox != null) {
			try {
				Dimension dimension = mapView.getModel().mapViewDimension.getDimension();
				int tileSize = mapView.getModel().displayModel.getTileSize();
				byte zoomLevel = LatLongUtils.zoomForBounds(dimension, objectBoundingBox, tileSize);
				if (zoomLevel >= MIN_ZOOM) {
					mapView.getModel().mapViewPosition.setCenter(objectBoundingBox.getCenterPoint());
					mapView.getModel().mapViewPosition.setZoomLevel(zoomLevel);
				} else {
					mapView.getModel().mapViewPosition.setCenter(DEFAULT_LOCATION);
					mapView.getModel().mapViewPosition.setZoomLevel((byte) (MIN_ZOOM + 1));
				}
				// Cleared so later focus changes do not move the map again.
				objectBoundingBox = null;
			} catch (Exception e) {
				MsgUtil.logError(e);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ENABLE_GPS_RESULT:
				// Runs whatever the settings screen returned; enableAnimatedMyLocation checks the
				// providers itself.
				enableAnimatedMyLocation();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void init() {
		Intent intent = getIntent();
		mTitle = CommonUtil.getExtraValueString(intent, EXTRA_STRING_TITLE_NAME);
		mCategoryId = CommonUtil.getExtraValueInt(intent, EXTRA_INT_CATEGORY_ID);
		mObjectId = CommonUtil.getExtraValueInt(intent, EXTRA_INT_OBJECT_ID);
		mSearch = CommonUtil.getExtraValueString(intent, EXTRA_STRING_SEARCH);
		mFavorites = CommonUtil.getExtraValueInt(intent, EXTRA_INT_FAVORITES);
		mShowAll = CommonUtil.getExtraValueInt(intent, EXTRA_INT_SHOW_ALL);
		setTitle(mTitle);
		loadForm();
	}
	
	private void loadForm() {
		FrameLayout mapLayout = (FrameLayout) findViewById(R.id.form_map);
		nearMeLayout = (LinearLayout) findViewById(R.id.near_me_meniu);
		SeekBar nearMeSeekBar = (SeekBar) findViewById(R.id.near_me_seek_bar);
		// The slider picks an index into RANGE_LIST; with five ranges it runs from 0 to 4, and it
		// starts at the index stored globally.
		nearMeSeekBar.setMax(TheLists.RANGE_LIST.size() - 1);
		nearMeSeekBar.setProgress(TheGlobals.rangeIndex);
		nearMeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags act here, so the programmatic setProgress above does not trigger
				// a reload; the reload reuses the cached rows without a database read.
				if (fromUser) {
					TheGlobals.rangeIndex = progress;
					showNewRange();
					loadMapData(getMapData());
				}
			}
		});
		loadMap(mapLayout);
		ArrayList<LatLong> iconPositions = loadMapData(getMapData());
		setMapPosition(iconPositions);
	}

	private void loadMap(FrameLayout mapLayout) {
		// The graphic factory must exist before any bitmap conversion or layer creation below.
		AndroidGraphicFactory.createInstance(this.getApplication());
		mapView = new TheMapView(this);
		mapView.setOnTouchListener(new View.OnTouchListener() {
			// Time of the last pointer-up. An up within 250 ms of it is consumed, so the map never
			// receives it; for example, a pointer-up at 1000 ms followed by an up at 1100 ms is
			// swallowed.
			private long mills = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swallow an up event that comes right after a pointer-up (end of a multi-touch gesture)
				if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
					mills = System.currentTimeMillis();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (System.currentTimeMillis() - mills < 250) {
						return true;
					}
				}
				return false;
			}
		});
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);
		mapView.getMapScaleBar().setVisible(true);
		mapView.getMapZoomControls().setZoomLevelMin(MIN_ZOOM);
		mapView.getMapZoomControls().setZoomLevelMax(MAX_ZOOM);
		mapLayout.addView(mapView);
		// Tile cache sized from the display tile size, a screen ratio of 1 and the frame buffer
		// overdraw factor.
		this.tileCache = AndroidUtil.createTileCache(this, "mapcache",
				mapView.getModel().displayModel.getTileSize(), 1f,
				mapView.getModel().frameBufferModel.getOverdrawFactor());
		File mapFile = new File(ExStoManager.getAppMapFileName());
		this.tileRendererLayer = new TileRendererLayer(this.tileCache, new MapFile(mapFile), mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
		
		this.tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
		this.mapView.getLayerManager().getLayers().add(this.tileRendererLayer);
		
		Drawable drawable = getResources().getDrawable(R.drawable.point);
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
		
		// On each non-null fix this stops the blink loop, shows the found icon, stores the
		// coordinates globally, updates the range display and clears mapDataList, so the rows are
		// read again after LOC_LAT and LOC_LON change.
		this.myLocationOverlay = new TheMyLocationOverlay(this, mapView.getModel().mapViewPosition, bitmap) {
			@Override
			public void onLocationChanged(Location location) {
				super.onLocationChanged(location);
				if (location != null) {
					if (myLocationWaitingHandler != null) {
						myLocationWaitingHandler.removeCallbacks(myLocationWaitingRunnable);
					}
					if (myLocationMenuItem != null) {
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
		// The location overlay is added after the tile layer so it draws above it; loadMapData
		// keeps it last by removing it and adding it again after the markers.
		this.mapView.getLayerManager().getLayers().add(this.myLocationOverlay);
	}
	
	private ArrayList<FormMapBean> getMapData() {
		// The cache is refilled only when empty, so a mode that returns no rows queries the
		// database on every call. With both a category and a search set, only the category is
		// used.
		if (mapDataList.size() == 0) {
			if (mCategoryId > 0) {
				mapDataList.addAll(getCategoryObjects(mCategoryId));
			} else if (mObjectId > 0) {
				mapDataList.addAll(getObject(mObjectId));
			} else if (mSearch != null && mSearch.length() > 0) {
				mapDataList.addAll(getSearchObjects(mSearch));
			} else if (mFavorites > 0) {
				mapDataList.addAll(getFavoriteObjects());
			} else if (mShowAll > 0) {
				mapDataList.addAll(getFilteredObjects());
			}
		}
		return mapDataList;
	}
	
	/**
	 * Each getter opens the database and closes it in finally; on an exception it logs the error
	 * and returns whatever was collected, possibly an empty list.
	 */
	private ArrayList<FormMapBean> getCategoryObjects(int categoryId) {
		ArrayList<FormMapBean> dataList = new ArrayList<FormMapBean>();
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			// The set holds the category and all of its descendants, so objects in subcategories
			// are shown too.
			HashSet<Integer> categories = DbDataGetter.getCategoriesAllChilds(dbCaller.getReadDB(), categoryId);
			ArrayList<MapObjectBean> objects = DbDataGetter.getObjects(dbCaller.getReadDB(), categories, true);
			addObjectsToMapBeanList(dbCaller, dataList, objects);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return dataList;
	}
	private ArrayList<FormMapBean> getObject(int objectId) {
		ArrayList<FormMapBean> dataList = new ArrayList<FormMapBean>();
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			MapObjectBean item = DbDataGetter.getObject(dbCaller.getReadDB(), objectId, true);
			if (item != null) {
				HashMap<Integer, Integer> categoryIcons = CategoryTable.getCategoryIcons(dbCaller.getReadDB());
				addObjectToMapBeanList(categoryIcons, dataList, item);
			}
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return dataList;
	}
	private ArrayList<FormMapBean> getSearchObjects(String searchString) {
		ArrayList<FormMapBean> dataList = new ArrayList<FormMapBean>();
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			ArrayList<MapObjectBean> objects = DbDataGetter.getObjects(dbCaller.getReadDB(), searchString, true);
			addObjectsToMapBeanList(dbCaller, dataList, objects);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return dataList;
	}
	private ArrayList<FormMapBean> getFilteredObjects() {
		ArrayList<FormMapBean> dataList = new ArrayList<FormMapBean>();
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			ArrayList<CategoryBean> categoryList = CategoryTable.getMapSelectedFilterCategories(dbCaller.getReadDB());
			HashSet<Integer> categories = DbDataGetter.getCategoriesAllChilds(dbCaller.getReadDB(), categoryList);
			// -1 is added when no filter category is selected, so the set passed to getObjects is
			// never empty.
			if (categories.size() == 0) {
				categories.add(-1);
			}
			ArrayList<MapObjectBean> objects = DbDataGetter.getObjects(dbCaller.getReadDB(), categories, true);
			addObjectsToMapBeanList(dbCaller, dataList, objects);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return dataList;
	}
	private ArrayList<FormMapBean> getFavoriteObjects() {
		ArrayList<FormMapBean> dataList = new ArrayList<FormMapBean>();
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			ArrayList<MapObjectBean> objects = DbDataGetter.getFavoriteObjects(dbCaller.getReadDB(), true);
			addObjectsToMapBeanList(dbCaller, dataList, objects);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return dataList;
	}
	private void addObjectsToMapBeanList(DbCommons dbCaller, ArrayList<FormMapBean> dataList, ArrayList<MapObjectBean> objects) {
		if (objects != null) {
			Log.d(CLASS_NAME, "Objects size: " + objects.size());
			// Category icons are loaded once per batch rather than once per object.
			HashMap<Integer, Integer> categoryIcons = CategoryTable.getCategoryIcons(dbCaller.getReadDB());
			for (MapObjectBean objectBean : objects) {
				addObjectToMapBeanList(categoryIcons, dataList, objectBean);
			}
		}
	}
	private void addObjectToMapBeanList(HashMap<Integer, Integer> categoryIcons, ArrayList<FormMapBean> dataList, MapObjectBean objectBean) {
		// Only objects with positive latitude and longitude are kept, so an object stored at 0,0
		// gets no pin.
		if (objectBean.getLongitude() > 0 && objectBean.getLatitude() > 0) {
			dataList.add(new FormMapBean(objectBean.getId(), objectBean.getTitle(), objectBean.getLongitude(), objectBean.getLatitude(), categoryIcons.get(objectBean.getCategoryId()), objectBean.getRange()));
		}
	}
	
	private ArrayList<LatLong> loadMapData(ArrayList<FormMapBean> mapData) {
		// One inflated ImageView is reused for every pin; createMarker snapshots it into a
		// separate bitmap for each marker, so changing its image afterwards does not alter earlier
		// markers.
		ImageView pinImage = (ImageView) (((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_map_elem, null));
		Layers layers = mapView.getLayerManager().getLayers();
		for (Marker marker : markerList) {
			layers.remove(marker);
		}
		// The overlay is removed here and added again at the end so it stays above the new
		// markers.
		layers.remove(this.myLocationOverlay);
		markerList.clear();
		ArrayList<LatLong> iconPositions = new ArrayList<LatLong>();
		int rangeLimit = TheLists.RANGE_LIST.get(TheGlobals.rangeIndex); 
		for (FormMapBean item : mapData) {
			if (item.getLatitude() > 0 && item.getLongitude() > 0) {
				// The distance limit applies only while range mode is on and the near-me panel is
				// visible; otherwise every positioned row gets a pin. With a 1000 m limit, a row
				// with range 1500 is skipped and a row with range 999 is shown.
				if (!TheGlobals.IS_RANGE_ENABLED || nearMeLayout.getVisibility() != View.VISIBLE || item.getRange() < rangeLimit) {
					LatLong latLong = new LatLong(item.getLatitude(), item.getLongitude());
					iconPositions.add(latLong);
					pinImage.setImageResource(item.getIconResId());
					Marker marker = createMarker(this, pinImage, latLong, item.getObjectTitle(), item.getObjectId());
					layers.add(marker);
					markerList.add(marker);
				}
			}
		}
		layers.add(this.myLocationOverlay);
		return iconPositions;
	}

	private Marker createMarker(Context c, ImageView image, LatLong latLong, String title, int id) {
		final Bitmap bitmap = viewToBitmap(c, image);
		// The offsets move the bitmap right by a sixth of its width and up by half its height, so
		// for a 60 by 90 bitmap the image sits 10 px right and 45 px up, with its lower edge at
		// the point.
		return new Marker(latLong, bitmap, bitmap.getWidth() / 6, -bitmap.getHeight() / 2) {
			@Override
			public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
				boolean returnVal = false;
				// Only taps inside the bitmap count. In single-object mode a tap closes the map;
				// otherwise a dialog offers to open the object's screen. Returning true stops the
				// tap from reaching other layers.
				if (contains(viewPosition, tapPoint)) {
					if (mObjectId > 0) {
						finish();
					} else {
						CommonUtil.createDialog(c, title, 0,
								R.string.dialog_open, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(c, FormObjectAct.class);
										intent.putExtra(FormObjectAct.EXTRA_INT_OBJECT_ID, id);
										c.startActivity(intent);
									}
								}).show();
					}
					returnVal = true;
				}
				return returnVal;
			}
		};
	}
	
	private Bitmap viewToBitmap(Context c, View view) {
		// MeasureSpec.getSize yields a spec with UNSPECIFIED mode, so the ImageView measures to
		// its drawable's size.
		view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()), View.MeasureSpec.getSize(view.getMeasuredHeight()));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	    view.setDrawingCacheEnabled(true);
	    // The drawing cache is copied before it is disabled, because disabling it releases the
	    // cached bitmap.
	    Drawable drawable = new BitmapDrawable(c.getResources(), android.graphics.Bitmap.createBitmap(view.getDrawingCache()));
	    view.setDrawingCacheEnabled(false);
	    return AndroidGraphicFactory.convertToBitmap(drawable);
	}
	
	private void setMapPosition(ArrayList<LatLong> iconPositions) {
		// No pins centres on the default location, one pin centres on it at zoom 17, and more pins
		// centre on their bounding box at the default zoom, leaving the fitted zoom to
		// onWindowFocusChanged.
		if (iconPositions.size() == 0) {
			mapView.getModel().mapViewPosition.setCenter(DEFAULT_LOCATION);
			mapView.getModel().mapViewPosition.setZoomLevel(DEFAULT_ZOOM);
		} else if (iconPositions.size() == 1) {
			mapView.getModel().mapViewPosition.setCenter(iconPositions.get(0));
			mapView.getModel().mapViewPosition.setZoomLevel(DEFAULT_OBJECT_ZOOM);
		} else {
			objectBoundingBox = getBoundingBox(iconPositions);
			mapView.getModel().mapViewPosition.setCenter(objectBoundingBox.getCenterPoint());
			mapView.getModel().mapViewPosition.setZoomLevel(DEFAULT_ZOOM);
		}
	}
	
	/**
	 * Returns null for fewer than two points. For 54.9,23.9 and 54.8,24.0 the box spans latitudes
	 * 54.8 to 54.9 and longitudes 23.9 to 24.0.
	 */
	private BoundingBox getBoundingBox(ArrayList<LatLong> iconPositions) {
		BoundingBox returnVal = null;
		if (iconPositions != null && iconPositions.size() > 1) {
			LatLong ic = iconPositions.get(0);
			double minLongitude = ic.longitude;
			double maxLongitude = ic.longitude;
			double minLatitude = ic.latitude;
			double maxLatitude = ic.latitude;
			for (int i = 1; i < iconPositions.size(); i++) {
				ic = iconPositions.get(i);
				minLongitude = Math.min(minLongitude, ic.longitude);
				maxLongitude = Math.max(maxLongitude, ic.longitude);
				minLatitude = Math.min(minLatitude, ic.latitude);
				maxLatitude = Math.max(maxLatitude, ic.latitude);
			}
			returnVal = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
		}
		return returnVal;
	}

	private void showNewRange() {
		// Metres are shown as kilometres through String.valueOf, so 1500 shows "1.5 km." and 1000
		// shows "1.0 km.".
		double rangeMeters = TheLists.RANGE_LIST.get(TheGlobals.rangeIndex);
		double d = rangeMeters / 1000d;
		setValue(R.id.near_me_distance, String.valueOf(d) + " km.", fontMedium);
		if (nearMeMenuItem != null) {
			nearMeMenuItem.setEnabled(true);
		}
		if (TheGlobals.IS_RANGE_ENABLED) {
			nearMeLayout.setVisibility(View.VISIBLE);
		} else {
			nearMeLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Blink state. The runnable flips the icon every 500 ms and reposts itself until a location
	 * fix, onStop or turning tracking off removes it.
	 */
	private boolean myLocationIconFound = false;
	private Handler myLocationWaitingHandler = new Handler();
	private Runnable myLocationWaitingRunnable = new Runnable() {
		@Override
		public void run() {
			if (myLocationMenuItem != null) {
				myLocationIconFound = !myLocationIconFound;
				if (myLocationIconFound) {
					myLocationMenuItem.setIcon(R.drawable.ic_action_location_found);
				} else {
					myLocationMenuItem.setIcon(R.drawable.ic_action_location_searching);
				}
			}
			myLocationWaitingHandler.postDelayed(myLocationWaitingRunnable, 500);
		}
	};
	
	private void onMyLocationPress() {
		// Turning tracking off hides the near-me panel but leaves IS_RANGE_ENABLED as it is; the
		// refresh at the end then shows every pin, because the distance filter needs the panel to
		// be visible.
		if (TheGlobals.IS_MY_LOCATION_ENABLED) {
			TheGlobals.IS_MY_LOCATION_ENABLED = false;
			myLocationWaitingHandler.removeCallbacks(myLocationWaitingRunnable);
			myLocationOverlay.disableMyLocation();
			if (myLocationMenuItem != null) {
				myLocationMenuItem.setIcon(R.drawable.ic_action_location_searching);
			}
			nearMeLayout.setVisibility(View.GONE);
			if (nearMeMenuItem != null) {
				nearMeMenuItem.setEnabled(false);
			}
		} else {
			final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean isNetworkProvider = manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
			boolean isGpsProvider = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
			// The settings dialog appears when neither provider is on, or when only the network
			// provider is on and there is no internet; GPS alone goes straight to tracking.
			if ((!isGpsProvider && !isNetworkProvider) || (!isGpsProvider && isNetworkProvider && !CommonUtil.isInternetOn())) {
				CommonUtil.createDialog(this, getString(R.string.dialog_gps), R.string.dialog_gps_text,
						R.string.dialog_enable, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						MapAct.this.startActivityForResult(intent, ENABLE_GPS_RESULT);
					}
				}).show();
			} else {
				enableAnimatedMyLocation();
			}
		}
		// Markers are rebuilt in every branch so the distance filter matches the new panel state.
		loadMapData(getMapData());
	}
	
	private void enableAnimatedMyLocation() {
		// Only when the overlay reports that tracking started, and internet or GPS is available,
		// does the blink loop start and the global flag turn on. removeCallbacks before post keeps
		// just one loop running.
		boolean isEnabled = myLocationOverlay.enableMyLocation(false);
		if (isEnabled) {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (CommonUtil.isInternetOn() || manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				myLocationIconFound = false;
				myLocationWaitingHandler.removeCallbacks(myLocationWaitingRunnable);
				myLocationWaitingHandler.post(myLocationWaitingRunnable);
				TheGlobals.IS_MY_LOCATION_ENABLED = true;
			}
		} else {
			Log.e(CLASS_NAME, "Location not enabled");
		}
	}
	
	private void onNearMePress() {
		// Toggles the global range mode; turning it on also starts location updates and shows the
		// panel, and the refresh then applies or lifts the distance filter.
		TheGlobals.IS_RANGE_ENABLED = !TheGlobals.IS_RANGE_ENABLED;
		if (TheGlobals.IS_RANGE_ENABLED) {
			myLocationOverlay.enableMyLocation(true);
			nearMeLayout.setVisibility(View.VISIBLE);
		} else {
			nearMeLayout.setVisibility(View.GONE);
		}
		loadMapData(getMapData());
	}
	
	private void onFilterPress() {
		// The dialog changes only these in-memory beans; they are written to the database only on
		// the positive button, so cancel discards the changes.
		final ArrayList<CategoryBean> categoryList = getMapFilterCategories();
		String[] categoryNames = new String[categoryList.size()];
		boolean[] categorySelected = new boolean[categoryList.size()];
		for (int i = 0; i < categoryList.size(); i++) {
			categoryNames[i] = categoryList.get(i).getTitle();
			categorySelected[i] = categoryList.get(i).getFilterChecked() > 0;
		}
	    new AlertDialog.Builder(this)
			.setMultiChoiceItems(categoryNames, categorySelected, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
					// whichButton indexes categoryList directly, since the name and checked arrays
					// were built in the same order.
					categoryList.get(whichButton).setFilterChecked(isChecked? 1 : 0);
				}
			})
			.setPositiveButton(R.string.dialog_filter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					doFilter(categoryList);
				}
			})
			.setNegativeButton(R.string.dialog_cancel, null)
			.show();
	}
	
	private ArrayList<CategoryBean> getMapFilterCategories() {
		ArrayList<CategoryBean> dataList = new ArrayList<CategoryBean>();
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			dataList.addAll(CategoryTable.getMapFilterCategories(dbCaller.getReadDB()));
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return dataList;
	}
	
	private void doFilter(ArrayList<CategoryBean> categoryList) {
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			// The filter flags are saved first, so clearing the cache makes getFilteredObjects
			// read the new selection before the map is repositioned.
			CategoryTable.updateCategoriesFilter(dbCaller.getWriteDB(), categoryList);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		mapDataList.clear();
		ArrayList<LatLong> iconPositions = loadMapData(getMapData());
		setMapPosition(iconPositions);
	}
}
