/*
 * Starts the app against the local backend as a device would and prints what a user would see
 * instead of asserting anything. It prints the home activity, its action bar title, each home row,
 * any showing alert dialog and the latest toast. When the update system property is set, it also
 * accepts the first-run prompt and runs UpdateAct to completion. It then hands the result back to
 * home and prints the first home row with the titles of the list that row opens. The backend is
 * started before the app and stopped at the end.
 */
package lt.quaroria.kaunas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lt.quaroria.kaunas.form.activity.BaseAct;
import lt.quaroria.kaunas.form.activity.UpdateAct;
import stubs.CityGuideBackend;

/**
 * Starts the app as a device would (README: the start command) and prints what the home screen
 * shows. Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppTestSupport.freshDevice();
		CityGuideBackend backend = AppTestSupport.startBackend();
		Activity home = AppTestSupport.startApp();
		show(home);
		// Only the presence of the property matters, for example -Dupdate with any value. Without
		// it, only the first screen is printed.
		if (System.getProperty("update") != null) {
			// the user accepts the first-run prompt
			Intent intent = AppTestSupport.confirmDialog(home);
			UpdateAct update = UpdateActTest.runUpdate(intent);
			System.out.println("update finished, result " + shadowOf(update).getResultCode() + ", toast: "
					+ ShadowToast.getTextOfLatestToast());
			// Feeding the update's result code and result intent back to home mirrors a device
			// returning from UpdateAct. The rows read below are therefore those that home shows
			// after it has handled the result.
			shadowOf(home).receiveResult(intent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
			ListView rows = (ListView) home.findViewById(R.id.home_list);
			// Taps the first home row, opens the activity that the tap started, and reads that
			// activity's form list.
			ListView list = (ListView) AppTestSupport.open(AppTestSupport.tapRow(home, rows, 0)).findViewById(R.id.form_list);
			System.out.println("=== " + AppTestSupport.rowTexts(rows, R.id.item_home_text).get(0) + ": "
					+ AppTestSupport.rowTexts(list, R.id.item_title_text));
		}
		backend.stop();
	}

	private static void show(Activity home) {
		System.out.println("=== " + home.getClass().getSimpleName() + " | action bar: "
				+ ((BaseAct) home).getSupportActionBar().getTitle());
		ListView rows = (ListView) home.findViewById(R.id.home_list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row view for each
			// position, so each name can be read without the ListView being laid out.
			TextView name = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.item_home_text);
			System.out.println("  " + (i + 1) + ". " + name.getText());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only an AlertDialog that is still showing is printed. A dismissed dialog or another
		// dialog type is skipped.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " - "
					+ shadowOf((AlertDialog) dialog).getMessage());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
