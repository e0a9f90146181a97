/*
 * Robolectric tests of the home screen's list of sections. setUp starts the app on a fresh device
 * and keeps the home activity and its list view for both tests. One test checks the row labels and
 * the intent each tapped row starts; the other switches the language through the menu and checks
 * that the home rows and the lists opened from them follow the global language.
 */
package lt.quaroria.kaunas;

import static lt.quaroria.kaunas.AppTestSupport.rowTexts;
import static lt.quaroria.kaunas.AppTestSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lt.quaroria.kaunas.common.TheConstants;
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.form.activity.FormListAct;
import lt.quaroria.kaunas.form.activity.FormTextAct;
import lt.quaroria.kaunas.form.activity.HomePagerAct;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

	private HomePagerAct home;
	private ListView rows;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshDevice();
		// startApp returns a plain Activity, which is cast here because the app opens on the home
		// pager screen.
		home = (HomePagerAct) AppTestSupport.startApp();
		rows = (ListView) home.findViewById(R.id.home_list);
	}

	@Test
	public void rowsOpenTheirScreens() {
		assertEquals(Arrays.asList("Discover Kaunas", "We recommend", "Events", "Favourites", "Stay",
				"Eat and drink", "Shopping", "Entertainment", "Tours", "Transport", "Useful information",
				"About Kaunas"), rowTexts(rows, R.id.item_home_text));

		// tapRow returns the intent started by tapping the row at that index. Row 1 opens a
		// category list that carries its title, category id 83 and its icon resource.
		Intent category = tapRow(home, rows, 1);
		assertEquals(FormListAct.class.getName(), category.getComponent().getClassName());
		assertEquals("We recommend", category.getStringExtra("_title_name"));
		assertEquals("category", category.getStringExtra("_object_type"));
		assertEquals(83, category.getIntExtra("_object_id", 0));
		assertEquals(R.drawable.ic_left_recommend, category.getIntExtra("_category_icon_id", 0));

		assertEquals("event", tapRow(home, rows, 2).getStringExtra("_object_type"));
		assertEquals("favorite", tapRow(home, rows, 3).getStringExtra("_object_type"));
		// The row at index 10 opens a list of texts. getIntExtra returns -1 here, which is also
		// the default passed in, so the id is either absent or -1.
		Intent texts = tapRow(home, rows, 10);
		assertEquals("text", texts.getStringExtra("_object_type"));
		assertEquals(-1, texts.getIntExtra("_object_id", -1));

		// The last row skips the list and opens the text screen directly by its "about" key.
		Intent about = tapRow(home, rows, 11);
		assertEquals(FormTextAct.class.getName(), about.getComponent().getClassName());
		assertEquals("about", about.getStringExtra("text_key"));
	}

	@Test
	public void languageMenuSwitchesTheTexts() throws Exception {
		// Choosing Lithuanian sets TheGlobals.language and relabels the rows of the list view that
		// is already showing, without restarting the activity.
		shadowOf(home).clickMenuItem(R.id.menu_language_lt);
		assertEquals(TheConstants.LANGUAGES.lt, TheGlobals.language);
		assertEquals("Atrask Kauną", rowTexts(rows, R.id.item_home_text).get(0));
		Intent category = tapRow(home, rows, 0);
		FormListAct list = AppTestSupport.open(category);
		assertEquals("Atrask Kauną", list.getSupportActionBar().getTitle());
		List<String> listed = rowTexts((ListView) list.findViewById(R.id.form_list), R.id.item_title_text);
		// The rows at indexes 0 and 2 are compared in both languages, so the same positions show
		// translated names.
		assertEquals(Arrays.asList("Bažnyčios", "Kauno pilis"), Arrays.asList(listed.get(0), listed.get(2)));

		shadowOf(home).clickMenuItem(R.id.menu_language_en);
		assertEquals("Discover Kaunas", rowTexts(rows, R.id.item_home_text).get(0));
		list = AppTestSupport.open(tapRow(home, rows, 0));
		listed = rowTexts((ListView) list.findViewById(R.id.form_list), R.id.item_title_text);
		assertEquals(Arrays.asList("Churches", "Kaunas Castle"), Arrays.asList(listed.get(0), listed.get(2)));

		// choosing the language in use changes nothing
		shadowOf(home).clickMenuItem(R.id.menu_language_en);
		// Choosing English again leaves the language and the row labels as they were.
		assertEquals(TheConstants.LANGUAGES.en, TheGlobals.language);
		assertEquals("Discover Kaunas", rowTexts(rows, R.id.item_home_text).get(0));
	}
}
