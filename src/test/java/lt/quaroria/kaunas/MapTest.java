/*
 * Robolectric tests of the mapsforge map screen and of the map page inside the home pager. setUp
 * grants location permissions, turns off the GPS and network providers and starts the app, so
 * my-location begins off and the first press shows the GPS dialog. Helpers collect the marker
 * layers while skipping the my-location overlay, find a marker by position, tap a marker at a
 * pixel offset, uncheck the first row of the filter dialog, open a map screen, and feed in a GPS
 * fix. The tests cover the markers shown for each way of opening the map, a missing map file,
 * filter and near-me choices, and the state kept in TheGlobals.
 */
package lt.quaroria.kaunas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.table.CategoryTable;
import lt.quaroria.kaunas.db.table.UserFavoritesTable;
import lt.quaroria.kaunas.form.activity.FormListAct;
import lt.quaroria.kaunas.form.activity.FormObjectAct;
import lt.quaroria.kaunas.form.activity.HomePagerAct;
import lt.quaroria.kaunas.map.MapAct;
import lt.quaroria.kaunas.map.TheMyLocationOverlay;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private HomePagerAct home;
	private LocationManager locations;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshDevice();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers start disabled, so the tests control exactly when GPS becomes available.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// the app starts on an English device: object 14 is Lithuanian only
		home = (HomePagerAct) AppTestSupport.startApp();
	}

	static List<Marker> markers(Activity activity) {
		List<Marker> markers = new ArrayList<Marker>();
		// The layers come from the map view found under the decor view. TheMyLocationOverlay is
		// itself a Marker, so it is filtered out and the location dot never counts as a place.
		for (Layer layer : AppTestSupport.findMap(activity.getWindow().getDecorView()).getLayerManager().getLayers()) {
			if (layer instanceof Marker && !(layer instanceof TheMyLocationOverlay)) {
				markers.add((Marker) layer);
			}
		}
		return markers;
	}

	static Marker markerAt(Activity activity, double latitude, double longitude) {
		for (Marker marker : markers(activity)) {
			// Positions match within 1e-4 degrees on each axis, and the first marker that matches
			// is returned, or null if none does.
			if (Math.abs(marker.getLatLong().latitude - latitude) < 1e-4
					&& Math.abs(marker.getLatLong().longitude - longitude) < 1e-4) {
				return marker;
			}
		}
		return null;
	}

	static boolean tap(Marker marker, int dx) {
		// The layer is placed at pixel (100, 100) and the tap lands at that point plus the
		// marker's own offsets plus dx. With dx 0 the tap hits the marker's centre; with dx 1000
		// it falls far outside and onTap returns false.
		Point at = new Point(100, 100);
		return marker.onTap(marker.getLatLong(), at,
				new Point(100 + marker.getHorizontalOffset() + dx, 100 + marker.getVerticalOffset()));
	}

	/** Unchecks the first category of the filter dialog, as a tap on its shown row does. */
	static AlertDialog uncheckFirstFilterCategory() {
		// The view of every row is built before the checked state is read, so the rows go through
		// the adapter as they would on screen. clickOnItem then toggles row 0 as a user tap would.
		AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
		android.widget.ListView rows = filter.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			rows.getAdapter().getView(i, null, rows);
		}
		assertTrue(rows.isItemChecked(0));
		shadowOf(filter).clickOnItem(0);
		return filter;
	}

	private MapAct openMap(Intent intent) {
		// After setup the screen is also told it has window focus, so anything it does on gaining
		// focus has run before the tests read markers or the map centre.
		MapAct map = Robolectric.buildActivity(MapAct.class, intent).setup().get();
		map.onWindowFocusChanged(true);
		return map;
	}

	private MapAct mapFromList(String type, int id) {
		// The map is reached the way a user reaches it: a list titled "Kaunas" is opened, its map
		// menu item is pressed, and the intent that item starts is opened.
		FormListAct list = FormListActTest.openList(type, id, "Kaunas");
		shadowOf(list).clickMenuItem(R.id.menu_map);
		return openMap(shadowOf(list).getNextStartedActivity());
	}

	private static LatLong center(Activity map) {
		return AppTestSupport.findMap(map.getWindow().getDecorView()).getModel().mapViewPosition.getCenter();
	}

	private static int icon(android.view.Menu menu) {
		return shadowOf(menu.findItem(R.id.menu_my_location).getIcon()).getCreatedFromResId();
	}

	private Location fix(double latitude, double longitude) {
		// The fix is a GPS location stamped with the current time. Idling the main looper delivers
		// the callbacks that simulateLocation posts there before the caller checks the result.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}

	@Test
	public void categoryMapShowsTheCategoryTreeFittedAndOpensObjects() {
		// Category 42 is opened together with its sub-categories. The map centre is the middle of
		// the markers' bounds: latitude (54.8759 + 54.8991) / 2 = 54.8875 and longitude (23.8853 +
		// 24.0210) / 2 = 23.95315.
		MapAct map = mapFromList("category", 42);
		// 1, 2, 12 in the category, 3 and 4 in churches, 6 in museums, 5 in art museums; 13 has no position
		assertEquals(7, markers(map).size());
		LatLong center = center(map);
		assertEquals((54.8759 + 54.8991) / 2, center.latitude, 1e-3);
		assertEquals((23.8853 + 24.0210) / 2, center.longitude, 1e-3);

		Marker castle = markerAt(map, 54.8989, 23.8853);
		// A tap 1000 px to the side misses the castle. A centre tap opens a dialog titled with the
		// object name, and accepting it starts the object screen for id 1.
		assertFalse(tap(castle, 1000));
		assertTrue(tap(castle, 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Kaunas Castle", shadowOf(dialog).getTitle());
		Intent object = AppTestSupport.confirmDialog(map);
		assertEquals(FormObjectAct.class.getName(), object.getComponent().getClassName());
		assertEquals(1, object.getIntExtra("object_id", 0));

		// The list menu item closes the map, so the user returns to the list that opened it.
		shadowOf(map).clickMenuItem(R.id.menu_list);
		assertTrue(map.isFinishing());
	}

	@Test
	public void searchFavouritesAndOneObjectMaps() throws Exception {
		// A search intent for "town" yields a list whose map shows two markers.
		FormListAct search = Robolectric.buildActivity(FormListAct.class, new Intent(Intent.ACTION_SEARCH)
				.setClass(RuntimeEnvironment.getApplication(), FormListAct.class)
				.putExtra(android.app.SearchManager.QUERY, "town")).setup().get();
		shadowOf(search).clickMenuItem(R.id.menu_map);
		assertEquals(2, markers(openMap(shadowOf(search).getNextStartedActivity())).size());

		// Object 8 is written straight into the favourites table, so the favourites map shows only
		// that object, at its stored position.
		UserFavoritesTable.insert(DbCommons.getDbInstance().getWriteDB(), 8);
		MapAct favourites = mapFromList("favorite", -1);
		assertEquals(1, markers(favourites).size());
		assertNotNull(markerAt(favourites, 54.8906, 23.9146));

		FormObjectAct object = FormScreensTest.open(FormObjectAct.class, "object_id", 2);
		object.findViewById(R.id.button_map).performClick();
		// A map opened from a single object shows one marker at zoom 17 and hides the list item.
		// Tapping that marker finishes the map instead of opening a dialog.
		MapAct one = openMap(shadowOf(object).getNextStartedActivity());
		assertEquals(1, markers(one).size());
		assertEquals(17, AppTestSupport.findMap(one.getWindow().getDecorView()).getModel().mapViewPosition.getZoomLevel());
		RoboMenu menu = new RoboMenu(one);
		one.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_list).isVisible());
		assertTrue(tap(markers(one).get(0), 0));
		assertTrue(one.isFinishing());
	}

	@Test
	public void modeOrderAndMissingMap() {
		// Two mode extras are passed together here, and the marker counts fix what each of these
		// combinations shows.
		Intent both = new Intent(RuntimeEnvironment.getApplication(), MapAct.class);
		both.putExtra("_category_id", 101);
		both.putExtra("_object_id", 1);
		assertEquals(2, markers(openMap(both)).size());
		Intent searchAndFavourites = new Intent(RuntimeEnvironment.getApplication(), MapAct.class);
		searchAndFavourites.putExtra("_search", "castle");
		searchAndFavourites.putExtra("_favorites", 1);
		assertEquals(1, markers(openMap(searchAndFavourites)).size());

		// The map file must be deleted for real, or the following cases would not run without it.
		assertTrue(new File(ExStoManager.getAppMapFileName()).delete());
		MapAct missing = Robolectric.buildActivity(MapAct.class, both).setup().get();
		// Without the map file, the screen shows a toast naming "kaunas.map" and finishes during
		// setup.
		assertEquals(missing.getString(R.string.text_no_map_found, "kaunas.map"), ShadowToast.getTextOfLatestToast());
		assertTrue(missing.isFinishing());

		// The home map page without a map file must still take the my-location, near-me and filter
		// presses and a confirmed filter without failing. My-location stays off there even after
		// GPS is enabled.
		HomePagerAct noMap = Robolectric.buildActivity(HomePagerAct.class).setup().get();
		((android.support.v4.view.ViewPager) noMap.findViewById(R.id.pager)).setCurrentItem(1);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(noMap).clickMenuItem(R.id.menu_my_location);
		shadowOf(noMap).clickMenuItem(R.id.menu_near_me);
		shadowOf(noMap).clickMenuItem(R.id.menu_filter);
		uncheckFirstFilterCategory().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(TheGlobals.IS_MY_LOCATION_ENABLED);
	}

	@Test
	public void categoryIconsWalkUpToTheirMainCategory() {
		// Categories 106, 103 and 88 each resolve to the icon resource of a main category, looked
		// up by category id.
		HashMap<Integer, Integer> icons = CategoryTable.getCategoryIcons(DbCommons.getDbInstance().getReadDB());
		assertEquals(R.drawable.ic_left_discover, (int) icons.get(106));
		assertEquals(R.drawable.ic_left_stay, (int) icons.get(103));
		assertEquals(R.drawable.ic_left_transport, (int) icons.get(88));
	}

	@Test
	public void mapScreenMyLocationAndNearMe() {
		MapAct map = mapFromList("category", 42);
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);

		// With GPS off, the first press only offers the location settings; accepting starts the
		// ACTION_LOCATION_SOURCE_SETTINGS screen.
		shadowOf(map).clickMenuItem(R.id.menu_my_location);
		assertEquals(map.getString(R.string.dialog_gps), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		Intent settings = AppTestSupport.confirmDialog(map);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(map).clickMenuItem(R.id.menu_my_location);
		// Once GPS is on, my-location is enabled, but near-me stays disabled until a fix arrives.
		assertTrue(TheGlobals.IS_MY_LOCATION_ENABLED);
		assertFalse(menu.findItem(R.id.menu_near_me).isEnabled());
		shadowOf(Looper.getMainLooper()).idle();
		// Until a fix arrives, the icon alternates: it shows location_found once the looper idles,
		// and location_searching after another 500 ms.
		assertEquals(R.drawable.ic_action_location_found, icon(menu));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(R.drawable.ic_action_location_searching, icon(menu));
		fix(54.8989, 23.8853);
		// The fix is stored in TheGlobals and enables near-me. About 1500 ms later the icon
		// settles on location_found.
		assertEquals(54.8989, TheGlobals.LOC_LAT, 1e-6);
		assertTrue(menu.findItem(R.id.menu_near_me).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(R.drawable.ic_action_location_found, icon(menu));

		shadowOf(map).clickMenuItem(R.id.menu_near_me);
		assertEquals(View.VISIBLE, map.findViewById(R.id.near_me_meniu).getVisibility());
		// Near-me opens its panel with a 3.0 km range, which leaves 6 of the category's 7 markers.
		assertEquals("3.0 km.", ((TextView) map.findViewById(R.id.near_me_distance)).getText().toString());
		assertEquals(6, markers(map).size());
		SeekBar range = (SeekBar) map.findViewById(R.id.near_me_seek_bar);
		// The listener is called directly with fromUser true, as a drag would report it. Progress
		// 2 gives 0.3 km here, and progress 0 gives 100 m in the home-page test.
		range.setProgress(2);
		shadowOf(range).getOnSeekBarChangeListener().onProgressChanged(range, 2, true);
		// within 300 m of the castle: the castle, the cathedral and the town hall
		assertEquals(3, markers(map).size());
		assertEquals("0.3 km.", ((TextView) map.findViewById(R.id.near_me_distance)).getText().toString());
		// Pressing near-me again closes the range and brings back all 7 markers.
		shadowOf(map).clickMenuItem(R.id.menu_near_me);
		assertEquals(7, markers(map).size());

		shadowOf(map).clickMenuItem(R.id.menu_my_location);
		// Turning my-location off also removes every location update listener.
		assertFalse(TheGlobals.IS_MY_LOCATION_ENABLED);
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void homeMapPageFilterMyLocationAndNearMe() {
		// A MenuBuilder is used so that the item visibility the screen sets when the page changes
		// can be read back from this menu.
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) home.findViewById(R.id.pager);
		// Page 1 is the map. It hides the list-page items, shows filter and my-location, and turns
		// on the up arrow and the map title.
		pager.setCurrentItem(1);
		assertFalse(menu.findItem(R.id.menu_search).isVisible());
		assertFalse(menu.findItem(R.id.menu_update).isVisible());
		assertFalse(menu.findItem(R.id.menu_language).isVisible());
		assertTrue(menu.findItem(R.id.menu_filter).isVisible());
		assertTrue(menu.findItem(R.id.menu_my_location).isVisible());
		assertTrue((home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertEquals(home.getString(R.string.home_map_item), home.getSupportActionBar().getTitle());
		// categories shown and checked in the filter, with their sub-categories
		assertEquals(11, markers(home).size());

		shadowOf(home).clickMenuItem(R.id.menu_filter);
		AlertDialog filter = uncheckFirstFilterCategory();
		assertEquals("Discover Kaunas", filter.getListView().getAdapter().getItem(0).toString());
		// Cancel discards the unchecked row: five categories stay selected and all 11 markers
		// remain.
		filter.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(5, CategoryTable.getMapSelectedFilterCategories(DbCommons.getDbInstance().getReadDB()).size());
		assertEquals(11, markers(home).size());

		shadowOf(home).clickMenuItem(R.id.menu_filter);
		filter = uncheckFirstFilterCategory();
		// OK saves the change, leaving four selected categories. The markers are redrawn after the
		// looper idles, down to four.
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, CategoryTable.getMapSelectedFilterCategories(DbCommons.getDbInstance().getReadDB()).size());
		assertEquals(4, markers(home).size());

		shadowOf(home).clickMenuItem(R.id.menu_my_location);
		assertNotNull(ShadowDialog.getLatestDialog());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(home).clickMenuItem(R.id.menu_my_location);
		assertTrue(TheGlobals.IS_MY_LOCATION_ENABLED);
		fix(54.8980, 23.9150);
		assertTrue(menu.findItem(R.id.menu_near_me).isEnabled());
		shadowOf(home).clickMenuItem(R.id.menu_near_me);
		SeekBar range = (SeekBar) home.findViewById(R.id.near_me_seek_bar);
		// Progress 0 is the smallest range, 100 m, which leaves only the hotel near the fix.
		shadowOf(range).getOnSeekBarChangeListener().onProgressChanged(range, 0, true);
		// within 100 m of the hotel: the hotel
		assertEquals(1, markers(home).size());
		shadowOf(home).clickMenuItem(R.id.menu_near_me);
		// Closing near-me restores the four markers the filter allows, not all 11.
		assertEquals(4, markers(home).size());

		// Going back to page 0 restores the list-page menu and removes the up arrow.
		pager.setCurrentItem(0);
		assertTrue(menu.findItem(R.id.menu_search).isVisible());
		assertTrue((home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0);
		assertFalse(menu.findItem(R.id.menu_filter).isVisible());
	}

	@Test
	public void homeMapPageTurnsMyLocationOnBackFromTheLocationSettings() {
		((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		shadowOf(home).clickMenuItem(R.id.menu_my_location);
		Intent settings = AppTestSupport.confirmDialog(home);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the settings screen answers RESULT_CANCELED
		shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertTrue(TheGlobals.IS_MY_LOCATION_ENABLED);
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void homeMapPageFilterWorksAfterTheScreenIsRecreated() {
		// The home screen is recreated before the map page is chosen, so the filter is tested on
		// the recreated activity.
		HomePagerAct rotated = Robolectric.buildActivity(HomePagerAct.class).setup().recreate().get();
		((android.support.v4.view.ViewPager) rotated.findViewById(R.id.pager)).setCurrentItem(1);
		// Dialogs recorded earlier are cleared, so a non-null latest dialog can only be the filter
		// opened by this press.
		ShadowDialog.reset();
		shadowOf(rotated).clickMenuItem(R.id.menu_filter);
		assertNotNull(ShadowDialog.getLatestDialog());
	}
}
