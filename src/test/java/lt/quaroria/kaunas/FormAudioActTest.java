/*
 * Drives the audio guide screen of object 1 through download, playback, seeking, stopping and
 * deletion, and checks two failure paths. setUp reaches the screen the way a user does, by tapping
 * the audio button on the object screen, so the intent extras are the ones that screen supplies.
 * The backend started in setUp serves the download. The options menu is built by hand because
 * assertPrompt reads the discard item.
 */
package lt.quaroria.kaunas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.db.DbCreator;
import lt.quaroria.kaunas.form.activity.FormAudioAct;
import lt.quaroria.kaunas.form.activity.FormObjectAct;
import stubs.CityGuideBackend;

@RunWith(RobolectricTestRunner.class)
public class FormAudioActTest {

	private CityGuideBackend backend;
	private FormAudioAct act;
	private RoboMenu menu;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshDevice();
		// Points the JVM HTTP proxy at the local backend, so it must run before any download
		// starts.
		backend = AppTestSupport.startBackend();
		DbCreator.loadDefaultData();
		// The downloaded audio file is written inside these folders, checked below under
		// getAppAudioDir.
		ExStoManager.createAppDir();
		ExStoManager.createAppAudioDir();
		FormObjectAct object = FormScreensTest.open(FormObjectAct.class, "object_id", 1);
		object.findViewById(R.id.button_audio).performClick();
		Intent intent = shadowOf(object).getNextStartedActivity();
		act = Robolectric.buildActivity(FormAudioAct.class, intent).setup().get();
		menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
	}

	@After
	public void tearDown() {
		// Stops the backend started in setUp, so the next test can start its own.
		backend.stop();
	}

	/**
	 * Reads the private player through reflection, since the screen offers no getter for it.
	 */
	private MediaPlayer player() throws Exception {
		Field field = FormAudioAct.class.getDeclaredField("mMediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(act);
	}

	/**
	 * The not-downloaded prompt is always in the opposite state to the player controls and the
	 * discard menu item.
	 */
	private void assertPrompt(boolean shown) {
		assertEquals(shown ? View.VISIBLE : View.GONE, act.findViewById(R.id.object_audio_not_downloaded).getVisibility());
		assertEquals(shown ? View.GONE : View.VISIBLE, act.findViewById(R.id.audio_meniu).getVisibility());
		assertEquals(!shown, menu.findItem(R.id.menu_discard).isVisible());
	}

	@Test
	public void downloadPlayPauseSeekStopDelete() throws Exception {
		// Audio files sit in a language subfolder; lt matches the language set by freshDevice.
		File audio = new File(ExStoManager.getAppAudioDir(), "lt/kauno_pilis_lt.mp3");
		assertEquals("Kauno pilis", act.getSupportActionBar().getTitle());
		assertPrompt(true);

		act.findViewById(R.id.audio_button_download).performClick();
		// The download finishes off the main thread. That is why both the file and the visible
		// controls are waited for while the main looper runs.
		AppTestSupport.confirmDialog(act);
		AppTestSupport.waitFor(audio::exists);
		AppTestSupport.waitFor(() -> act.findViewById(R.id.audio_meniu).getVisibility() == View.VISIBLE);
		// 8340 is the byte size the backend is expected to serve for this file.
		assertEquals(8340, audio.length());
		assertPrompt(false);

		// Robolectric's player accepts only data sources with registered info. Here that is a
		// 60000 ms duration with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(act, Uri.parse(audio.getAbsolutePath())),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		act.findViewById(R.id.audio_meniu_play).performClick();
		assertTrue(player().isPlaying());
		assertEquals(View.VISIBLE, act.findViewById(R.id.audio_meniu_pause).getVisibility());
		SeekBar seek = (SeekBar) act.findViewById(R.id.audio_seek_bar);
		// Progress 50 must land at 30000 ms, half of the 60000 ms duration. Idling the looper lets
		// the seek take effect before the check.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, player().getCurrentPosition());

		act.findViewById(R.id.audio_meniu_pause).performClick();
		assertFalse(player().isPlaying());
		assertEquals(View.VISIBLE, act.findViewById(R.id.audio_meniu_play).getVisibility());
		act.findViewById(R.id.audio_meniu_play).performClick();
		assertTrue(player().isPlaying());

		act.findViewById(R.id.audio_meniu_stop).performClick();
		assertFalse(player().isPlaying());
		// Stop must also reset the seek bar to 0.
		assertEquals(0, seek.getProgress());

		act.onOptionsItemSelected(menu.findItem(R.id.menu_discard));
		AppTestSupport.confirmDialog(act);
		assertFalse(audio.exists());
		assertPrompt(true);
	}

	@Test
	public void unreadableFileLeavesThePlayerStopped() throws Exception {
		// An empty file makes the screen treat the audio as downloaded, while the registered
		// IOException makes the player fail on it.
		File audio = new File(ExStoManager.getAppAudioDir(), "lt/kauno_pilis_lt.mp3");
		audio.getParentFile().mkdirs();
		audio.createNewFile();
		ShadowMediaPlayer.addException(DataSource.toDataSource(act, Uri.parse(audio.getAbsolutePath())),
				new java.io.IOException("unreadable"));
		// The screen is rebuilt so that it looks for the audio file after the file was created.
		act = Robolectric.buildActivity(FormAudioAct.class, act.getIntent()).setup().get();
		act.findViewById(R.id.audio_meniu_play).performClick();
		assertFalse(player().isPlaying());
		assertEquals(View.VISIBLE, act.findViewById(R.id.audio_meniu_play).getVisibility());
		// After the failure the play button stays visible and pause stays hidden.
		assertEquals(View.GONE, act.findViewById(R.id.audio_meniu_pause).getVisibility());
	}

	@Test
	public void withoutConnectionDownloadShowsAMessage() {
		// With no connection, the download tap shows the no-internet toast and the prompt stays in
		// place.
		UpdateActTest.offline();
		act.findViewById(R.id.audio_button_download).performClick();
		assertEquals(act.getString(R.string.no_internet_text), ShadowToast.getTextOfLatestToast());
		assertPrompt(true);
	}
}
