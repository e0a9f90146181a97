package lt.quaroria.kaunas;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import lt.quaroria.kaunas.common.TheConstants;
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.form.activity.FormListAct;
import lt.quaroria.kaunas.form.adapter.FormListItemAdapter;
import lt.quaroria.kaunas.form.adapter.HomeListItemAdapter;
import lt.quaroria.kaunas.map.TheMapView;
import stubs.CityGuideBackend;

/** What the device and a fresh process give the app, for the tests and the start runner. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** A fresh process: static state cleared and external storage mounted. */
	public static void freshDevice() throws Exception {
		setStatic(DbCommons.class, "instance", null);
		setStatic(FormListItemAdapter.class, "inflater", null);
		setStatic(HomeListItemAdapter.class, "inflater", null);
		TheGlobals.language = TheConstants.LANGUAGES.lt;
		TheGlobals.rangeIndex = 8;
		TheGlobals.LOC_LAT = TheConstants.INT_NULL;
		TheGlobals.LOC_LON = TheConstants.INT_NULL;
		TheGlobals.IS_MY_LOCATION_ENABLED = false;
		TheGlobals.IS_RANGE_ENABLED = false;
		FormListAct.refresh_favorites = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Starts the backend stand-in on a free loopback port and points the JVM's HTTP proxy at it,
	 * so the app's own backend URLs reach it.
	 */
	public static CityGuideBackend startBackend() throws Exception {
		CityGuideBackend backend = new CityGuideBackend(0, new File("stubs/data"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
		return backend;
	}

	/** Waits for work on the app's own threads, running the main looper meanwhile. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher and follows it to the screen it opens. */
	public static Activity startApp() throws Exception {
		SplashScreenAct splash = Robolectric.buildActivity(SplashScreenAct.class).setup().get();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertNotNull("the splash screen opened nothing", next[0]);
		return open(next[0]);
	}

	/** Starts the activity an intent names, as the system would. */
	public static <T extends Activity> T open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The texts of one view in each row of a list, as the adapter draws them. */
	public static List<String> rowTexts(ListView list, int textViewId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(textViewId)).getText().toString());
		}
		return texts;
	}

	/** Taps a row of a list and returns the intent that the tap started, if any. */
	public static Intent tapRow(Activity activity, ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Presses the positive button of the dialog on screen and returns what it started. */
	public static Intent confirmDialog(Activity activity) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** How many layers the home map page draws: the map, the markers and my location. */
	public static int homeMapLayers(Activity home) {
		return findMap(home.getWindow().getDecorView()).getLayerManager().getLayers().size();
	}

	public static TheMapView findMap(View view) {
		if (view instanceof TheMapView) {
			return (TheMapView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TheMapView map = findMap(((ViewGroup) view).getChildAt(i));
				if (map != null) {
					return map;
				}
			}
		}
		return null;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
