/*
 * Checks how records are split and read, and what the category, object and event queries return,
 * using the default data loaded into a fresh database. Each test starts from freshDevice, which
 * resets the database singleton and the language, location and range globals before
 * DbCreator.loadDefaultData fills the tables. Tests that change TheGlobals or insert rows rely on
 * that reset and do not undo their own changes.
 */
package lt.quaroria.kaunas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lt.quaroria.kaunas.common.CSVReader;
import lt.quaroria.kaunas.common.FileParser;
import lt.quaroria.kaunas.common.TheConstants;
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.DbCreator;
import lt.quaroria.kaunas.db.DbDataGetter;
import lt.quaroria.kaunas.db.bean.CategoryBean;
import lt.quaroria.kaunas.db.bean.EventBean;
import lt.quaroria.kaunas.db.bean.EventCategoryBean;
import lt.quaroria.kaunas.db.table.EventCategoryTable;
import lt.quaroria.kaunas.db.table.EventTable;
import lt.quaroria.kaunas.db.table.UserFavoritesTable;
import lt.quaroria.kaunas.form.bean.MapObjectBean;

/** The record reading and the queries that the lists and the map rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

	/**
	 * Writable handle of the singleton database. Tests insert rows through it, and the getters
	 * read through it.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		// Must run before loading the data, because it clears the DbCommons instance. The load
		// below then goes through a new instance instead of the previous test's.
		AppTestSupport.freshDevice();
		DbCreator.loadDefaultData();
		db = DbCommons.getDbInstance().getWriteDB();
	}

	private static List<String> titles(List<MapObjectBean> objects) {
		List<String> titles = new ArrayList<String>();
		for (MapObjectBean object : objects) {
			titles.add(object.getTitle());
		}
		return titles;
	}

	@Test
	public void csvFieldsAndTheirValues() {
		// Trace: 7 stays as it is. "a, b" keeps its comma. The doubled quotes in the third field
		// become single ones, and the backslash-escaped quotes in the fourth field become plain
		// quotes. \N stays literal text, and the trailing comma adds a sixth, empty field.
		String[] fields = new CSVReader(null).parseLine("7,\"a, b\",\"say \"\"hi\"\"\",\"x \\\"y\\\"\",\\N,");
		assertArrayEquals(new String[] {"7", "a, b", "say \"hi\"", "x \"y\"", "\\N", ""}, fields);
		assertEquals(7, FileParser.getInt(fields[0]));
		// \N, the empty field and non-numeric text all read as -1, and getFloat gives -1.0 for \N.
		assertEquals(-1, FileParser.getInt(fields[4]));
		assertEquals(-1, FileParser.getInt(fields[5]));
		assertEquals(-1, FileParser.getInt("seven"));
		assertEquals(-1.0f, FileParser.getFloat(fields[4]), 0f);
		// Known entities are replaced, while an unknown entity and a bare ampersand stay as
		// written.
		assertEquals("A & \"B\" &unknown; & end", FileParser.getText("A &amp; &quot;B&quot; &unknown; & end"));
	}

	@Test
	public void recordsJoinContinuedLinesAndEndAtABlankLine() throws Exception {
		// The first record spans four physical lines because its quote is still open at each line
		// end.
		BufferedReader in = new BufferedReader(new StringReader("1,\"one<br />\n\\\ntwo<br />\nthree\",x\n2,y\n\n3,z\n"));
		// Expected result: each <br /> becomes a line break, the physical line ends are dropped,
		// and the lone backslash line adds nothing.
		assertEquals("1,\"one\ntwo\nthree\",x", FileParser.readRecordLine(in));
		assertEquals("2,y", FileParser.readRecordLine(in));
		// The blank line ends reading with an empty string, so the record starting with 3 is never
		// returned.
		assertEquals("", FileParser.readRecordLine(in));
	}

	@Test
	public void categoryClosureTakesEveryLevel() {
		// The closure holds the root itself and its descendants on every level below it, not just
		// the direct children.
		assertEquals(new HashSet<Integer>(Arrays.asList(42, 101, 102, 106)), DbDataGetter.getCategoriesAllChilds(db, 42));
		ArrayList<CategoryBean> roots = new ArrayList<CategoryBean>();
		// Only the ids of these roots matter to the closure; the other fields are left blank or as
		// ones.
		roots.add(new CategoryBean(44, "", "", 0, "", 1, 1));
		roots.add(new CategoryBean(88, "", "", 0, "", 1, 1));
		assertEquals(new HashSet<Integer>(Arrays.asList(44, 103, 88, 105)), DbDataGetter.getCategoriesAllChilds(db, roots));
		// An empty root list gives an empty set, not an error.
		assertTrue(DbDataGetter.getCategoriesAllChilds(db, new ArrayList<CategoryBean>()).isEmpty());
	}

	@Test
	public void objectFiltersLanguageAndRange() {
		assertEquals(Arrays.asList("Pažaislio vienuolynas", "Šv. Petro ir Povilo arkikatedra bazilika"),
				titles(DbDataGetter.getObjects(db, 101, false)));
		assertEquals(106, DbDataGetter.getObject(db, 5, false).getCategoryId());
		// With the Lithuanian language from freshDevice there are 14 objects. Switching to English
		// leaves 13, so the language filter drops one object.
		assertEquals(14, DbDataGetter.getObjects(db, (String) null, false).size());
		TheGlobals.language = TheConstants.LANGUAGES.en;
		assertEquals(13, DbDataGetter.getObjects(db, (String) null, false).size());
		// The search ignores case: "town" finds both English titles that contain Town.
		assertEquals(Arrays.asList("Kaunas Town Hall", "Old Town Café"), titles(DbDataGetter.getObjects(db, "town", false)));

		UserFavoritesTable.insert(db, 2);
		// Inserting the same object twice must still give a single entry in the favourites result.
		UserFavoritesTable.insert(db, 2);
		assertEquals(Arrays.asList("Kaunas Town Hall"), titles(DbDataGetter.getFavoriteObjects(db, false)));

		// Without a location (INT_NULL from freshDevice), the range is -1.
		assertEquals(-1, DbDataGetter.getObject(db, 2, true).getRange());
		TheGlobals.LOC_LAT = 54.8989;
		TheGlobals.LOC_LON = 23.8853;
		// Object 1 lies exactly at this location, so its distance is 0. The town hall is checked
		// against a window around about 237 m.
		assertEquals(0, DbDataGetter.getObject(db, 1, true).getRange());
		int townHall = DbDataGetter.getObject(db, 2, true).getRange();
		assertTrue("about 237 m, was " + townHall, townHall > 225 && townHall < 250);
	}

	@Test
	public void eventsFromTodayOnDatedFirst() {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Today's and yesterday's date strings are both formatted in UTC and used as event start
		// dates.
		String today = day.format(new Date());
		String yesterday = day.format(new Date(System.currentTimeMillis() - 86400000L));
		EventTable.insert(db, new EventBean(20, "Šiandien", "Today", "", "", "", today + " 00:00:00", 1, 1));
		EventTable.insert(db, new EventBean(21, "Vakar", "Yesterday", "", "", "", yesterday + " 23:59:00", 1, 1));
		// Event 22 differs from event 20 in its hour and in the 0 as eighth argument. Under the
		// Lithuanian language it is expected to be left out of both lists.
		EventTable.insert(db, new EventBean(22, "Tik angliškai", "English only", "", "", "", today + " 10:00:00", 0, 1));
		EventCategoryTable.insert(db, new EventCategoryBean(20, 2));
		EventCategoryTable.insert(db, new EventCategoryBean(21, 2));
		EventCategoryTable.insert(db, new EventCategoryBean(22, 2));
		// Event 20 is also linked to category 1, so it must appear in the category 1 list too.
		EventCategoryTable.insert(db, new EventCategoryBean(20, 1));

		List<String> all = new ArrayList<String>();
		// -1 asks for events of every category. Yesterday's event is past and is dropped, and
		// today's event comes before the default ones.
		for (EventBean event : DbDataGetter.getEvents(db, -1)) {
			all.add(event.getTitle());
		}
		assertEquals(Arrays.asList("Šiandien", "Kaunas Jazz", "Kauno miesto diena", "Hanzos dienos",
				"Pažaislio muzikos festivalis"), all);
		List<String> festivals = new ArrayList<String>();
		for (EventBean event : DbDataGetter.getEvents(db, 1)) {
			festivals.add(event.getTitle());
		}
		// Only events linked to category 1 remain, in the same order as the full list.
		assertEquals(Arrays.asList("Šiandien", "Kaunas Jazz", "Pažaislio muzikos festivalis"), festivals);
	}

	@Test
	public void databaseOpensAgainAfterDestroyAll() {
		// After destroyAll, the singleton must hand out a working database that still holds the 14
		// objects.
		DbCommons.getDbInstance().destroyAll();
		assertEquals(14, DbDataGetter.getObjects(DbCommons.getDbInstance().getReadDB(), (String) null, false).size());
	}
}
