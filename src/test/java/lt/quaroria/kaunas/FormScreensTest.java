/*
 * Robolectric tests of the object, event, favourites-list and text screens. Each test runs on a
 * fresh device with the app folders created and the default data loaded. Helpers write small photo
 * files where the screens look for gallery images, launch a screen with one int or string extra,
 * and read texts, gallery sizes and the first gallery image. Buttons that ask for confirmation are
 * pressed through press, which returns the intent that confirmDialog yields once the dialog is
 * accepted. The tests then check the views, the menu items and the intents the screens start.
 */
package lt.quaroria.kaunas;

import static lt.quaroria.kaunas.AppTestSupport.confirmDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.db.DbCreator;
import lt.quaroria.kaunas.form.activity.FormAudioAct;
import lt.quaroria.kaunas.form.activity.FormEventAct;
import lt.quaroria.kaunas.form.activity.FormImageAct;
import lt.quaroria.kaunas.form.activity.FormListAct;
import lt.quaroria.kaunas.form.activity.FormObjectAct;
import lt.quaroria.kaunas.form.activity.FormTextAct;
import lt.quaroria.kaunas.map.MapAct;

@RunWith(RobolectricTestRunner.class)
public class FormScreensTest {

	@Before
	public void setUp() throws Exception {
		// The app directory is created before its image directory, and the default data is loaded
		// last, so every test reads the same rows no matter what an earlier test changed.
		AppTestSupport.freshDevice();
		ExStoManager.createAppDir();
		ExStoManager.createAppImgDir();
		DbCreator.loadDefaultData();
	}

	/**
	 * Writes a three-byte file into a subfolder of the app image directory; mkdirs also creates
	 * missing parents and does nothing if the folder exists. A single call such as photo("o1",
	 * "1.jpg") gives that object's gallery exactly one page.
	 */
	static void photo(String folder, String name) throws Exception {
		File dir = new File(ExStoManager.getAppImgDir(), folder);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(new byte[] {1, 2, 3});
		}
	}

	/**
	 * An Integer value goes through the int overload of putExtra, and any other value is cast to
	 * String, so passing another type throws ClassCastException. setup runs create, start and
	 * resume, so the returned screen already has its views laid out.
	 */
	static <T extends Activity> T open(Class<T> type, String extra, Object value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		if (value instanceof Integer) {
			intent.putExtra(extra, (Integer) value);
		} else {
			intent.putExtra(extra, (String) value);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static int galleryPages(Activity act) {
		// The page count comes from the gallery ViewPager's adapter, which holds one page per
		// photo file, or a single page with no photo at all.
		return ((ViewPager) act.findViewById(R.id.gallery_id)).getAdapter().getCount();
	}

	private static ImageView firstGalleryImage(FormObjectAct act) {
		// The fragment list can hold null entries and fragments without views, so both are
		// skipped. The image of the first fragment that has a view is returned, and null when none
		// has one.
		for (Fragment fragment : act.getSupportFragmentManager().getFragments()) {
			if (fragment != null && fragment.getView() != null) {
				return (ImageView) fragment.getView().findViewById(R.id.item_gallery_image);
			}
		}
		return null;
	}

	private static Intent press(FormObjectAct act, int buttonId) {
		// The contact and web buttons show a confirmation dialog before anything starts, so the
		// click alone starts no activity; confirmDialog accepts that dialog and returns the
		// resulting intent.
		act.findViewById(buttonId).performClick();
		return confirmDialog(act);
	}

	@Test
	public void objectScreenShowsDetailsAndStartsEachAction() throws Exception {
		photo("o1", "1.jpg");
		FormObjectAct act = open(FormObjectAct.class, "object_id", 1);

		assertEquals("Kauno pilis", act.getSupportActionBar().getTitle());
		assertEquals("Kauno pilis", text(act, R.id.object_title));
		assertEquals("Pilies g. 17, Kaunas", text(act, R.id.object_address));
		assertEquals("II–VI 10:00–18:00", text(act, R.id.object_work_time));
		// A non-empty getUrls result shows that the description was given link spans rather than
		// plain text.
		assertTrue(((TextView) act.findViewById(R.id.object_description)).getUrls().length > 0);
		assertEquals(1, galleryPages(act));

		// Each intent's data URI is built from the object's stored phone, mail, web or video
		// value; directions put the object's latitude and longitude into the daddr parameter.
		assertEquals("tel:+37037300672", press(act, R.id.button_call).getData().toString());
		assertEquals("mailto:pilis@kaunas.example", press(act, R.id.button_mail).getData().toString());
		assertEquals("http://www.kaunopilis.lt", press(act, R.id.button_web).getData().toString());
		assertEquals("https://video.kaunas.example/lt/kauno-pilis", press(act, R.id.button_video).getData().toString());
		assertEquals("https://video.kaunas.example/lt/kauno-pilis-gestai",
				press(act, R.id.button_video_signed).getData().toString());
		assertEquals("http://maps.google.com/maps?hl=lt&daddr=54.8989,23.8853",
				press(act, R.id.button_directions).getData().toString());

		// Map, audio and gallery taps start their screens directly, without a dialog, so
		// getNextStartedActivity reads each intent straight away.
		act.findViewById(R.id.button_map).performClick();
		Intent map = shadowOf(act).getNextStartedActivity();
		assertEquals(MapAct.class.getName(), map.getComponent().getClassName());
		assertEquals(1, map.getIntExtra("_object_id", 0));

		act.findViewById(R.id.button_audio).performClick();
		Intent audio = shadowOf(act).getNextStartedActivity();
		assertEquals(FormAudioAct.class.getName(), audio.getComponent().getClassName());
		assertEquals("kauno_pilis_lt.mp3", audio.getStringExtra("_audio_name"));
		assertNotNull(audio.getSerializableExtra("_object_bean"));
		// The single photo written to "o1" becomes a one-element list of photo URIs passed to the
		// audio screen.
		assertEquals(1, audio.getParcelableArrayListExtra("_photo_uri").size());

		firstGalleryImage(act).performClick();
		Intent image = shadowOf(act).getNextStartedActivity();
		assertEquals(FormImageAct.class.getName(), image.getComponent().getClassName());
		assertEquals("Kauno pilis", image.getStringExtra("_title_name"));
		assertTrue(((Uri) image.getParcelableExtra("_photo_uri")).getPath().endsWith("o1/1.jpg"));

		// Building the options menu on a RoboMenu lets the test read item visibility and pass the
		// real item to onOptionsItemSelected.
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_share).isVisible());
		act.onOptionsItemSelected(menu.findItem(R.id.menu_share));
		Intent share = confirmDialog(act);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("https://visit.kaunas.example/lt/kauno-pilis", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void objectWithoutValuesGreysButtonsAndFallsBack() throws Exception {
		// Object 3's photos live in the "c101" folder, and one file there yields one page whose
		// image view has a drawable.
		photo("c101", "3.jpg");
		FormObjectAct church = open(FormObjectAct.class, "object_id", 3);
		assertEquals(1, galleryPages(church));
		assertNotNull(firstGalleryImage(church).getDrawable());
		View call = church.findViewById(R.id.button_call);
		// A button whose value is empty gets no click listener and a colour filter, so clicking it
		// starts nothing.
		assertFalse(call.hasOnClickListeners());
		assertNotNull(((ImageView) call).getColorFilter());
		call.performClick();
		assertNull(shadowOf(church).getNextStartedActivity());
		RoboMenu menu = new RoboMenu(church);
		church.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_share).isVisible());

		FormObjectAct street = open(FormObjectAct.class, "object_id", 12);
		ImageView placeholder = firstGalleryImage(street);
		// Object 12 has no photo files, so its only gallery page shows the ic_no_image resource.
		assertEquals(R.drawable.ic_no_image, shadowOf(placeholder.getDrawable()).getCreatedFromResId());

		// An id with no object makes the screen finish itself during setup.
		assertTrue(open(FormObjectAct.class, "object_id", 99).isFinishing());
	}

	@Test
	public void favouritesToggleAndListRefreshes() throws Exception {
		Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), FormListAct.class);
		listIntent.putExtra("_object_type", "favorite");
		// The favourites list is built with a controller so that it can later be stopped and
		// restarted, and each restart makes it reload and show the current favourites.
		ActivityController<FormListAct> list = Robolectric.buildActivity(FormListAct.class, listIntent).setup();
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.no_favorites_found).getVisibility());
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.no_favorites_found_image).getVisibility());
		assertEquals(View.GONE, list.get().findViewById(R.id.no_data_found).getVisibility());
		list.pause().stop();

		FormObjectAct act = open(FormObjectAct.class, "object_id", 1);
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		act.onOptionsItemSelected(menu.findItem(R.id.menu_favorites));
		// Adding a favourite shows a toast that begins with the quoted object name and switches
		// the menu icon to ic_action_important.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("'Kauno pilis' "));
		assertEquals(R.drawable.ic_action_important, shadowOf(menu.findItem(R.id.menu_favorites).getIcon()).getCreatedFromResId());

		list.restart().start().resume();
		ListView rows = (ListView) list.get().findViewById(R.id.form_list);
		assertEquals("Kauno pilis", AppTestSupport.rowTexts(rows, R.id.item_title_text).get(0));
		assertEquals(View.GONE, list.get().findViewById(R.id.no_favorites_found).getVisibility());

		// A second selection of the same item removes the favourite. After the list restarts, it
		// is empty again and shows the no-favourites view.
		act.onOptionsItemSelected(menu.findItem(R.id.menu_favorites));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(act.getString(R.string.text_removed_from_favorites)));
		list.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.no_favorites_found).getVisibility());
	}

	@Test
	public void eventScreenShowsDateDescriptionAndGallery() throws Exception {
		photo("e1", "4.jpg");
		FormEventAct dated = open(FormEventAct.class, "event_id", 1);
		assertEquals("Kauno miesto diena", dated.getSupportActionBar().getTitle());
		// Event 1 has a date, and event 3 has none, so its date view is GONE.
		assertEquals("2036-05-20 12:00", text(dated, R.id.event_date));
		assertEquals("Koncertai ir mugė Laisvės alėjoje.", text(dated, R.id.event_description));
		assertEquals(1, galleryPages(dated));

		FormEventAct undated = open(FormEventAct.class, "event_id", 3);
		assertEquals(View.GONE, undated.findViewById(R.id.event_date).getVisibility());
	}

	@Test
	public void textScreenByKeyAndById() {
		// The text screen accepts either a string key or an int id. The id form takes its
		// action-bar title from the record's title.
		FormTextAct about = open(FormTextAct.class, "text_key", "about");
		assertEquals("Apie Kauną", text(about, R.id.text_title));
		assertEquals("Kaunas – antras pagal dydį Lietuvos miestas, tarpukariu vadintas \"laikinąja sostine\".\n"
				+ "Čia susitinka Nemunas ir Neris.", text(about, R.id.text_description));

		FormTextAct byId = open(FormTextAct.class, "text_id", 3);
		assertEquals("Pagalbos telefonai", byId.getSupportActionBar().getTitle());
		assertEquals("Bendrasis pagalbos telefonas 112.", text(byId, R.id.text_description));
	}
}
