/*
 * Exercises the update flow against a local backend that is started for each test on a fresh
 * device and stopped afterwards. The tests cover the menu item and the first-run prompt that
 * launch UpdateAct, and a run that reloads only tables whose hash changed and fetches missing
 * photos and audio. They check that one worker thread survives a rotation and a pause, and that
 * nothing starts while offline. Lower-level checks cover hash comparison, reconciling files on
 * disk with the database, and refusing file names that leave the app folders. StartApp reuses
 * runUpdate.
 */
package lt.quaroria.kaunas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.DbCreator;
import lt.quaroria.kaunas.db.DbDataGetter;
import lt.quaroria.kaunas.db.bean.HashBean;
import lt.quaroria.kaunas.db.table.HashTable;
import lt.quaroria.kaunas.form.activity.HomePagerAct;
import lt.quaroria.kaunas.form.activity.UpdateAct;
import stubs.CityGuideBackend;

@RunWith(RobolectricTestRunner.class)
public class UpdateActTest {

	/**
	 * Created in setUp and stopped in tearDown, so every test talks to its own server.
	 */
	private CityGuideBackend backend;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshDevice();
		backend = AppTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Marks the mobile network as disconnected in the shadow ConnectivityManager, so the app's
	 * connectivity check finds no connection.
	 */
	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.DISCONNECTED));
	}

	/** Runs UpdateAct as the intent starts it, until it finishes. */
	static UpdateAct runUpdate(Intent intent) throws Exception {
		UpdateAct update = Robolectric.buildActivity(UpdateAct.class, intent).setup().get();
		// The update work runs on its own thread, so this blocks until the activity reports
		// isFinishing instead of returning straight after setup.
		AppTestSupport.waitFor(update::isFinishing);
		return update;
	}

	/**
	 * Scans the stored hash rows for a title equal to the table name. It returns null when that
	 * table has no row.
	 */
	private static String hashOf(String table) {
		for (HashBean bean : HashTable.getAllBeans(DbCommons.getDbInstance().getReadDB())) {
			if (bean.getTitle().equals(table)) {
				return bean.getHash();
			}
		}
		return null;
	}

	private static String stubHash(String table) throws Exception {
		// The expected value is computed with the backend's own md5 over the same data file the
		// backend serves, so the assertion follows whatever that file contains.
		return CityGuideBackend.md5(Files.readAllBytes(new File("stubs/data", table).toPath()));
	}

	@Test
	public void updateFromTheMenuReloadsChangedTablesAndFiles() throws Exception {
		HomePagerAct home = (HomePagerAct) AppTestSupport.startApp();
		// Read before the update, so that an equal value afterwards shows the events table was
		// left untouched.
		String eventsHash = hashOf("events");
		// A photo on disk that no database row names. The update is expected to delete it.
		File orphan = new File(ExStoManager.getAppImgDir(), "o99/99.jpg");
		orphan.getParentFile().mkdirs();
		orphan.createNewFile();
		int layersBefore = AppTestSupport.homeMapLayers(home);

		shadowOf(home).clickMenuItem(R.id.menu_update);
		Intent intent = AppTestSupport.confirmDialog(home);
		assertEquals(UpdateAct.class.getName(), intent.getComponent().getClassName());
		UpdateAct update = runUpdate(intent);

		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
		assertEquals(update.getString(R.string.text_update_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Aleksoto funikulierius",
				DbDataGetter.getObject(DbCommons.getDbInstance().getReadDB(), 15, false).getTitleLt());
		// The objects and objects_photos hashes now match the served files, while events keeps its
		// old hash. Only tables whose hash differed were taken.
		assertEquals(stubHash("objects"), hashOf("objects"));
		assertEquals(stubHash("objects_photos"), hashOf("objects_photos"));
		assertEquals(eventsHash, hashOf("events"));
		// The set must match exactly: the five default photos plus o15/6.jpg. Any leftover file,
		// such as the orphan, would make it differ.
		assertEquals(new HashSet<String>(Arrays.asList("o1/1.jpg", "o1/2.jpg", "c101/3.jpg", "e1/4.jpg", "t2/5.jpg",
				"o15/6.jpg")), ExStoManager.getExistingImgFileList());
		assertFalse(orphan.exists());
		for (String audio : new String[] {"lt/kauno_pilis_lt.mp3", "en/kauno_pilis_en.mp3", "lt/rotuse_lt.mp3"}) {
			// Each audio file must be 8340 bytes long, so an empty or cut-short download fails the
			// check.
			assertEquals(8340, new File(ExStoManager.getAppAudioDir(), audio).length());
		}

		shadowOf(home).receiveResult(intent, Activity.RESULT_OK, new Intent());
		// Handing RESULT_OK back to home must add exactly one map layer to what it showed before.
		assertEquals(layersBefore + 1, AppTestSupport.homeMapLayers(home));

		long photoTime = new File(ExStoManager.getAppImgDir(), "o1/1.jpg").lastModified();
		// The photo's time is moved back by 60000 ms. If a second update leaves it at photoTime -
		// 60000, a file that was already present was not downloaded again.
		new File(ExStoManager.getAppImgDir(), "o1/1.jpg").setLastModified(photoTime - 60000);
		ShadowDialog.reset();
		runUpdate(intent);
		assertEquals(photoTime - 60000, new File(ExStoManager.getAppImgDir(), "o1/1.jpg").lastModified());
		assertTrue(ExStoManager.getMissingImageList().isEmpty());
	}

	@Test
	public void oneUpdateRunsThroughARotationAndAPause() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateAct.class);
		// progressThread is private, so it is read by reflection to compare the worker object
		// before and after the lifecycle changes.
		java.lang.reflect.Field thread = UpdateAct.class.getDeclaredField("progressThread");
		thread.setAccessible(true);
		ActivityController<UpdateAct> controller;
		// the update waits at the file stage until the lock is let go
		synchronized (ExStoManager.class) {
			controller = Robolectric.buildActivity(UpdateAct.class, intent).setup();
			Object running = thread.get(controller.get());
			Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
			landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
			// controller.get() is read again after each step, because a configuration change can
			// replace the activity instance.
			controller.configurationChange(landscape);
			controller.pause().resume();
			// Getting the same thread object back means the recreated activity reattached to the
			// running update instead of starting a second one.
			assertSame(running, thread.get(controller.get()));
		}
		// Once the lock is released the single update can finish, and its result is read from
		// whichever instance the controller now holds.
		AppTestSupport.waitFor(controller.get()::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		assertTrue(ExStoManager.getMissingImageList().isEmpty());
	}

	@Test
	public void firstRunPromptStartsTheUpdate() throws Exception {
		HomePagerAct home = (HomePagerAct) AppTestSupport.startApp();
		assertEquals(home.getString(R.string.dialog_first_update_text),
				shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		Intent intent = AppTestSupport.confirmDialog(home);
		assertEquals(UpdateAct.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void withoutConnectionNothingStarts() throws Exception {
		HomePagerAct home = (HomePagerAct) AppTestSupport.startApp();
		// Clears the first-run prompt left by startApp, so the null check below only sees a dialog
		// opened by the menu click.
		ShadowDialog.reset();
		offline();
		shadowOf(home).clickMenuItem(R.id.menu_update);
		assertEquals(home.getString(R.string.no_internet_text), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void hashValidity() {
		ArrayList<HashBean> stored = new ArrayList<HashBean>(Arrays.asList(new HashBean("events", "a1"),
				new HashBean("texts", "b1")));
		// isHashValid returns 1 when the stored hash matches, 0 when the table is stored with
		// another hash, and -1 when the table is absent or the list is null.
		assertEquals(1, HashTable.isHashValid(stored, "events", "a1"));
		assertEquals(0, HashTable.isHashValid(stored, "texts", "b2"));
		assertEquals(-1, HashTable.isHashValid(stored, "objects", "c1"));
		assertEquals(-1, HashTable.isHashValid(null, "events", "a1"));
	}

	@Test
	public void hashTableUpdatesFromTheService() throws Exception {
		DbCreator.loadDefaultData();
		// Starting from the default data, updating the hash table from the service must succeed
		// and store the served hash for objects.
		assertTrue(DbCreator.getTable(HashTable.TABLE_NAME).updateTableData(DbCommons.getDbInstance().getWriteDB()));
		assertEquals(stubHash("objects"), hashOf("objects"));
	}

	@Test
	public void reconciliationListsMissingFilesAndDeletesOrphans() throws Exception {
		DbCreator.loadDefaultData();
		// Two files the database expects (o1/1.jpg and the Lithuanian castle audio) and two it
		// does not know (o7/9.jpg and lt/old.mp3).
		File[] files = {new File(ExStoManager.getAppImgDir(), "o1/1.jpg"), new File(ExStoManager.getAppImgDir(), "o7/9.jpg"),
				new File(ExStoManager.getAppAudioDir(), "lt/kauno_pilis_lt.mp3"), new File(ExStoManager.getAppAudioDir(), "lt/old.mp3")};
		for (File file : files) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		// The missing lists keep a fixed order and leave out files already on disk. Building them
		// also deletes the unknown files, as the checks below show.
		assertEquals(Arrays.asList("o1/2.jpg", "c101/3.jpg", "e1/4.jpg", "t2/5.jpg"), ExStoManager.getMissingImageList());
		assertEquals(Arrays.asList("en/kauno_pilis_en.mp3", "lt/rotuse_lt.mp3"), ExStoManager.getMissingAudioList());
		assertTrue(files[0].exists() && files[2].exists());
		assertFalse(files[1].exists() || files[3].exists());
	}

	@Test
	public void pathsLeavingTheAppFoldersAreRefused() throws Exception {
		DbCreator.loadDefaultData();
		ExStoManager.createAppDir();
		try {
			// Each call must throw an IOException with the given message prefix. Reaching the
			// AssertionError means a path outside the folder was accepted.
			ExStoManager.downloadImageToAppImg("http://" + CityGuideBackend.HOST + "/photos/", "o1/../../../1.jpg");
			throw new AssertionError("a photo name leaving the folder was taken");
		} catch (java.io.IOException expected) {
			assertTrue(expected.getMessage().startsWith("Invalid photo name"));
		}
		try {
			ExStoManager.downloadObjectAudioFile("..", "kauno_pilis_lt.mp3");
			throw new AssertionError("an audio folder outside Music was taken");
		} catch (java.io.IOException expected) {
			assertTrue(expected.getMessage().startsWith("Invalid audio name"));
		}
		// keep.mp3 sits beside the audio folder. Looking it up through .. segments must return
		// null, and deleting through them must leave it in place.
		File outside = new File(new File(ExStoManager.getAppAudioDir()).getParentFile(), "keep.mp3");
		outside.createNewFile();
		assertNull(ExStoManager.getObjectAudioFile("../../keep.mp3"));
		ExStoManager.deleteObjectAudioFile("../../keep.mp3");
		assertTrue(outside.exists());
	}
}
