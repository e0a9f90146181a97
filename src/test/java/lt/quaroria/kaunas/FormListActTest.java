/*
 * Opens the list screen for each list type, then checks the rows its adapter draws and the screen
 * each row tap starts. openList builds the intent with the extras the screen reads, and rowTexts
 * collects the drawn row texts. tapRow returns the intent a click produced, which can be opened in
 * turn to follow the navigation one level down.
 */
package lt.quaroria.kaunas;

import static lt.quaroria.kaunas.AppTestSupport.rowTexts;
import static lt.quaroria.kaunas.AppTestSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lt.quaroria.kaunas.db.DbCreator;
import lt.quaroria.kaunas.form.activity.FormEventAct;
import lt.quaroria.kaunas.form.activity.FormListAct;
import lt.quaroria.kaunas.form.activity.FormObjectAct;
import lt.quaroria.kaunas.form.activity.FormTextAct;

@RunWith(RobolectricTestRunner.class)
public class FormListActTest {

	@Before
	public void setUp() throws Exception {
		// Resets static state so each test gets a fresh database filled with the default data.
		AppTestSupport.freshDevice();
		DbCreator.loadDefaultData();
	}

	static FormListAct openList(String type, int id, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormListAct.class);
		intent.putExtra("_title_name", title);
		// Any icon would do here; the test checks only that it is passed on to sub-lists.
		intent.putExtra("_category_icon_id", R.drawable.ic_left_discover);
		intent.putExtra("_object_type", type);
		// The event and text lists are opened without an id, so an id of -1 leaves the extra out.
		if (id != -1) {
			intent.putExtra("_object_id", id);
		}
		return Robolectric.buildActivity(FormListAct.class, intent).setup().get();
	}

	private static ListView list(FormListAct act) {
		return (ListView) act.findViewById(R.id.form_list);
	}

	@Test
	public void categoryListsSubCategoriesThenObjects() throws Exception {
		FormListAct act = openList("category", 42, "Atrask Kauną");
		assertEquals("Atrask Kauną", act.getSupportActionBar().getTitle());
		// Sub-categories come first, then the objects.
		assertEquals(Arrays.asList("Bažnyčios", "Muziejai", "Kauno pilis", "Kauno rotušė", "Kauno tvirtovė",
				"Laisvės alėja", "Lietuvių kalbos kursai"), rowTexts(list(act), R.id.item_title_text));

		// Row 1 is the Muziejai sub-category. Its tap opens another list for category 102, which
		// carries the parent's icon.
		Intent sub = tapRow(act, list(act), 1);
		assertEquals(FormListAct.class.getName(), sub.getComponent().getClassName());
		assertEquals(102, sub.getIntExtra("_object_id", 0));
		assertEquals(R.drawable.ic_left_discover, sub.getIntExtra("_category_icon_id", 0));
		FormListAct museums = AppTestSupport.open(sub);
		assertEquals(Arrays.asList("Dailės muziejai", "Velnių muziejus"), rowTexts(list(museums), R.id.item_title_text));

		// Row 2 is the first object, and its tap opens the object screen for id 1.
		Intent object = tapRow(act, list(act), 2);
		assertEquals(FormObjectAct.class.getName(), object.getComponent().getClassName());
		assertEquals(1, object.getIntExtra("object_id", 0));
	}

	@Test
	public void emptyCategoryShowsNoData() {
		FormListAct act = openList("category", 87, "Ekskursijos");
		// Category 87 has no rows, so the no-data message shows and the no-favourites message
		// stays hidden.
		assertEquals(0, list(act).getAdapter().getCount());
		assertEquals(View.VISIBLE, act.findViewById(R.id.no_data_found).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.no_favorites_found).getVisibility());
	}

	@Test
	public void eventsListUpcomingDatedFirstPastHidden() {
		FormListAct act = openList("event", -1, "Renginiai");
		// Events are listed by date, and past events are absent.
		assertEquals(Arrays.asList("Kaunas Jazz", "Kauno miesto diena", "Hanzos dienos", "Pažaislio muzikos festivalis"),
				rowTexts(list(act), R.id.item_title_text));
		// Subtitles differ by row: a date with time, a date alone, or a description text.
		assertEquals(Arrays.asList("2036-04-25 19:30", "2036-05-20 12:00", "2036-05-21",
				"Vasaros koncertai Pažaislio vienuolyne."), rowTexts(list(act), R.id.item_subtitle_text));
		Intent event = tapRow(act, list(act), 0);
		assertEquals(FormEventAct.class.getName(), event.getComponent().getClassName());
		// The first row is the event with id 2.
		assertEquals(2, event.getIntExtra("event_id", 0));
	}

	@Test
	public void textsListByOrder() {
		FormListAct act = openList("text", -1, "Naudinga informacija");
		// Texts follow their stored order, not the alphabet. Row 1 opens text 3.
		assertEquals(Arrays.asList("Viešasis transportas", "Pagalbos telefonai"), rowTexts(list(act), R.id.item_title_text));
		Intent text = tapRow(act, list(act), 1);
		assertEquals(FormTextAct.class.getName(), text.getComponent().getClassName());
		assertEquals(3, text.getIntExtra("text_id", 0));
	}

	@Test
	public void searchMatchesWithoutLithuanianLetters() {
		// A search intent carries no list type, and the screen title comes from the search string
		// resource.
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setClass(RuntimeEnvironment.getApplication(), FormListAct.class);
		// Plain letters must match Lithuanian ones: rotuse finds Kauno rotušė.
		intent.putExtra(SearchManager.QUERY, "rotuse");
		FormListAct act = Robolectric.buildActivity(FormListAct.class, intent).setup().get();
		assertEquals(act.getString(R.string.home_search_item), act.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Kauno rotušė"), rowTexts(list(act), R.id.item_title_text));

		// The same intent is reused with a new query, and a new activity is built to read it.
		intent.putExtra(SearchManager.QUERY, "pazaislio");
		act = Robolectric.buildActivity(FormListAct.class, intent).setup().get();
		assertEquals(Arrays.asList("Pažaislio vienuolynas"), rowTexts(list(act), R.id.item_title_text));

		intent.putExtra(SearchManager.QUERY, "Vilnius");
		act = Robolectric.buildActivity(FormListAct.class, intent).setup().get();
		// A query with no match leaves the list empty and shows the no-data message.
		assertTrue(rowTexts(list(act), R.id.item_title_text).isEmpty());
		assertEquals(View.VISIBLE, act.findViewById(R.id.no_data_found).getVisibility());
	}
}
