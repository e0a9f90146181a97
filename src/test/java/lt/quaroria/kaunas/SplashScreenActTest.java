/*
 * Checks the two paths through the splash screen under Robolectric. On a first start the app loads
 * its bundled data, copies the map file and lands on the home list. On a later start it goes
 * straight to HomePagerAct with no dialog and no new map copy. Each test first calls
 * AppTestSupport.freshDevice().
 */
package lt.quaroria.kaunas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.DbDataGetter;
import lt.quaroria.kaunas.db.table.HashTable;
import lt.quaroria.kaunas.form.activity.HomePagerAct;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshDevice();
	}

	@Test
	public void firstStartLoadsDataCopiesMapAndOpensHome() throws Exception {
		// startApp returns whatever activity the start sequence ends on, so the instanceof check
		// below is what confirms that the sequence reached home.
		Activity home = AppTestSupport.startApp();

		assertTrue(home instanceof HomePagerAct);
		assertEquals(12, ((ListView) home.findViewById(R.id.home_list)).getAdapter().getCount());
		assertEquals(11, HashTable.getAllBeans(DbCommons.getDbInstance().getReadDB()).size());
		// 14 objects, one of them Lithuanian only; the device speaks English
		assertEquals(13, DbDataGetter.getObjects(DbCommons.getDbInstance().getReadDB(), (String) null, false).size());
		// Comparing the exact byte length, rather than only checking that the file exists, catches
		// a map copy that stopped partway.
		assertEquals(6273409L, new File(ExStoManager.getAppMapFileName()).length());
	}

	@Test
	public void laterStartGoesStraightHome() throws Exception {
		AppTestSupport.startApp();
		// The modification time is read after the first start. If it is unchanged at the end, the
		// second start did not copy the map again.
		long mapModified = new File(ExStoManager.getAppMapFileName()).lastModified();
		// This clears the dialog that the first start may have left, so the null check below only
		// sees dialogs opened by the second start.
		ShadowDialog.reset();

		// setup() takes the activity through create, start and resume, so any redirect to home has
		// already happened before the checks run.
		SplashScreenAct splash = Robolectric.buildActivity(SplashScreenAct.class).setup().get();

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomePagerAct.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(mapModified, new File(ExStoManager.getAppMapFileName()).lastModified());
	}
}
