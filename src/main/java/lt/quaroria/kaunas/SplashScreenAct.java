/*
 * Decides at launch whether first-run setup is needed, then hands over to HomePagerAct. It creates
 * the app storage folders, counts HashTable rows and checks the map file. If the table is empty,
 * or the map file is absent or has the wrong size, it sets TheGlobals.language from the device
 * locale, shows a blocking spinner and runs the loading on a worker thread. That thread dismisses
 * the spinner, finishes and opens the home screen when done; otherwise the home screen opens at
 * once.
 */
package lt.quaroria.kaunas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.common.TheConstants;
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.DbCreator;
import lt.quaroria.kaunas.db.table.HashTable;
import lt.quaroria.kaunas.form.activity.HomePagerAct;

public class SplashScreenAct extends Activity {

	private static final String CLASS_NAME = SplashScreenAct.class.getSimpleName();
	private ProgressDialog mProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The folders are created first because the map file check and the later copy both use
		// paths inside them.
		ExStoManager.createAppDir();
		ExStoManager.createAppImgDir();
		ExStoManager.createAppMapDir();
		ExStoManager.createAppAudioDir();
		boolean isEmptyHashTable = getHashTableRecordCount() == 0;
		final File mapFile = new File(ExStoManager.getAppMapFileName());
		// Any size other than this fixed expected length, for example a partly written copy, makes
		// the map be copied again.
		boolean needMapCopy = !mapFile.exists() || mapFile.length() != 6273409L;
		if (isEmptyHashTable || needMapCopy) {
			Log.d(CLASS_NAME, "First time loading");
			// init language configuration
			if ("lt".equals(getResources().getConfiguration().locale.getLanguage())) {
				TheGlobals.language = TheConstants.LANGUAGES.lt;
			} else {
				TheGlobals.language = TheConstants.LANGUAGES.en;
			}
			showProgressDialog();
			launchFirstTimeLoaderAsync(isEmptyHashTable, needMapCopy);
		} else {
			startActivity(new Intent(this, HomePagerAct.class));
			finish();
		}
	}
	
	private int getHashTableRecordCount() {
		final DbCommons dbCaller = DbCommons.getDbInstance();
		int hashTableRecordCount = -1;
		try {
			hashTableRecordCount = HashTable.getAllBeans(dbCaller.getReadDB()).size();
		} finally {
			// The connection is closed in finally so it is released even when the query throws;
			// the exception still reaches onCreate.
			dbCaller.closeAllDB();
		}
		Log.d(CLASS_NAME, "Found " + hashTableRecordCount + " records on HashTable");
		return hashTableRecordCount;
	}
	
	private void launchFirstTimeLoaderAsync(final boolean emptyHashTable, final boolean needMapCopy) { 
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					long start = System.currentTimeMillis();
					if (emptyHashTable) {
						DbCreator.loadDefaultData();
						Log.i(CLASS_NAME, "DB inserts executed in " + (System.currentTimeMillis() - start) + "ms");
					}
					if (needMapCopy) {
						// The timer is reset so the map copy time does not include the DB insert
						// time.
						start = System.currentTimeMillis();
						ExStoManager.copyAppMapFile(SplashScreenAct.this);
						Log.i(CLASS_NAME, "Map file created in " + (System.currentTimeMillis() - start) + "ms");
					}
				} finally {
					// Because this runs in finally, the spinner is removed and the home screen
					// opened even if loading throws.
					hideProgressDialog();
					finish();
					startActivity(new Intent(SplashScreenAct.this, HomePagerAct.class));
					this.interrupt();
				}
			}
		};
		thread.start();
	}
	
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getResources().getText(R.string.first_load));
		mProgressDialog.show();
	}
	
	private void hideProgressDialog() {
		// hide spinning dialog
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			// Clearing the field makes a second call do nothing.
			mProgressDialog = null;
		}
	}
}
