/*
 * Brings local data up to date with a server, then fetches any missing image and audio files while
 * progress dialogs are shown. onResume shows a spinner and starts ProgressThread. The thread
 * compares per-table hashes from the database and the server, rewrites tables whose hash differs,
 * and then downloads missing media one file at a time. Each download reports its count through a
 * static Handler that moves the horizontal progress bar. The static flag canExecutingUpdate is
 * shared between the UI and the thread: onPause and the Cancel button clear it, the download loops
 * check it before each file, and the thread sets it back when it finishes. The thread always ends
 * by setting RESULT_OK and finishing the activity.
 */
package lt.quaroria.kaunas.form.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CommonUtil;
import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.common.FileParser;
import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.DbCreator;
import lt.quaroria.kaunas.db.bean.HashBean;
import lt.quaroria.kaunas.db.table.BaseTable;
import lt.quaroria.kaunas.db.table.HashTable;

public class UpdateAct extends BaseAct {
	public static final String CLASS_NAME = UpdateAct.class.getSimpleName();
	
	/**
	 * One dialog id builds two dialogs: the spinner returned to showDialog and the horizontal bar
	 * kept in progressDialog.
	 */
	private static final int DIALOG_UPDATE_SPINNER = 1;
	
	/**
	 * Volatile because the UI thread writes it and the worker thread reads it. False skips the
	 * table update when the thread starts and stops the download loops before their next file.
	 */
	private static volatile boolean canExecutingUpdate = false;

	/**
	 * Static so the static handler below can reach it. It is assigned in onCreateDialog and
	 * cleared in onDestroy.
	 */
	private static ProgressDialog progressDialog = null;
	private ProgressDialog progressDialogSpinner = null;
	private ProgressThread progressThread = null;
	
	/**
	 * Reads the "progressUpdated" int from the message bundle; -1, the default for a missing key,
	 * is ignored. For example, sendMessage(handler, 3) moves the bar to 3.
	 */
	private static final Handler progressDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg != null) {
				Bundle bundle = msg.getData();
				if(bundle != null) {
					int updated = bundle.getInt("progressUpdated", -1);
					if(-1 != updated && progressDialog != null) {
						progressDialog.setProgress(updated);
					}
				}
			}
		}
	};
	
	private String mUpdateAudioText = null;
	private String mUpdateImageText = null;
	
//===========================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Keeps the screen on while the long download runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Both texts are read once here so the worker thread can pass them to the dialog later.
		mUpdateAudioText = getResources().getString(R.string.text_update_audio);
		mUpdateImageText = getResources().getString(R.string.text_update_images);
	}

//-------------------------------------------------------------------------------------------
	protected void onResume() {
		super.onResume();
		// A new update starts on a resume unless the previous one is still running; that one
		// carries on.
		canExecutingUpdate = true;
		
		// Finishing here sets no result, so the caller gets the default RESULT_CANCELED and does
		// not reload its data.
		if(!CommonUtil.isInternetOn()) {
			MsgUtil.showMessage(R.string.no_internet_text);
			finish();
		} else if(progressThread == null || !progressThread.isAlive()) {
			openUpdateDialog();
		}	
	}
	
//-------------------------------------------------------------------------------------------
	
	@Override
	protected void onPause() {
		// Pausing stops the remaining downloads at the next file boundary, but a table update that
		// has already started still runs to its end.
		canExecutingUpdate = false;
		super.onPause();
	}
	
//-------------------------------------------------------------------------------------------
	
	@Override
	protected void onDestroy () {
		// Only the references are released here; the running thread is not interrupted.
		if(progressThread != null) {
			progressThread = null;
		}
		
		if(progressDialog != null) {
			progressDialog = null;
		}
		super.onDestroy();
	}

//-------------------------------------------------------------------------------------------
	
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DIALOG_UPDATE_SPINNER:
	    	// The horizontal dialog is built but not shown; the worker thread shows it once
	    	// missing files are found. Its Cancel button only clears the flag, so the current file
	    	// still finishes.
	    	progressDialog = new ProgressDialog(this);
	    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	progressDialog.setCancelable(false);
	    	progressDialog.setMessage(mUpdateImageText);
	    	DialogInterface.OnClickListener buttonListenerCancel = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					canExecutingUpdate = false;
				}
			};
			progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel), buttonListenerCancel);
            
			progressDialogSpinner = new ProgressDialog(this);
	    	progressDialogSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	progressDialogSpinner.setCancelable(false);
	    	progressDialogSpinner.setMessage(getResources().getString(R.string.text_update_data));
	    		   	
	        return progressDialogSpinner;
	    default:
	        return super.onCreateDialog(id);
	    }
	}

//===========================================================================================
	private void openUpdateDialog() {
		// On the first call showDialog builds both dialogs through onCreateDialog before the
		// thread starts and reads progressDialog.
		showDialog(DIALOG_UPDATE_SPINNER);
		
		/* Start lengthy operation in a background thread */
		progressThread = new ProgressThread(progressDialogHandler);
		progressThread.start();
	}
	
//-------------------------------------------------------------------------------------------
	private class ProgressThread extends Thread {
		
		private Handler progressHandler;

		//Constructor
		ProgressThread(Handler handler) {
			progressHandler = handler;
		}

		public void run() {
			boolean isSuccess = true;
			// When the flag is already cleared, the table update is skipped, isSuccess stays true,
			// and the media lists are still checked.
			if(canExecutingUpdate) {
				isSuccess = updateDbTables();
			}
			ArrayList<String> newImageList = ExStoManager.getMissingImageList();
			ArrayList<String> newAudioList = ExStoManager.getMissingAudioList();
		
			if(progressDialogSpinner != null && progressDialogSpinner.isShowing()) {
				progressDialogSpinner.dismiss();
			}
			
			// Storage directories are created only when at least one file is missing.
			if(newImageList.size() > 0 || newAudioList.size() > 0) {
				ExStoManager.createAppDir();
				ExStoManager.createAppImgDir();
				ExStoManager.createAppAudioDir();
				
				runOnUiThread(new Runnable() {
					public void run() {
						if(progressDialog != null) {
							progressDialog.show();
						}
					}
				});
				
				progressDialog.setProgress(0);
				// The maximum is at least 1, so an empty list gives a bar of 0 out of 1 rather
				// than 0 out of 0.
				progressDialog.setMax(Math.max(1, newImageList.size()));
				
				// The &= keeps a failure from any earlier step, so isSuccess ends true only if
				// every step succeeded.
				isSuccess &= downloadNewImages(UpdateAct.this, progressHandler, newImageList);
				
				progressDialog.setProgress(0);
				progressDialog.setMax(Math.max(1, newAudioList.size()));
				
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.setMessage(mUpdateAudioText);
					}
				});
			
				isSuccess &= downloadNewAudio(UpdateAct.this, progressHandler, newAudioList);
				
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
			// Only success is announced here; each failing step shows its own failure message.
			if(isSuccess) {
				MsgUtil.showMessageOnUiThread(UpdateAct.this, getResources().getString(R.string.text_update_success));
			}
			
			// RESULT_OK is set whether or not the update succeeded, so the caller reloads its map
			// after every completed run.
			setResult(RESULT_OK, new Intent());
			finish();
			// The flag is set back so the next run starts normally.
			canExecutingUpdate = true;
		}
	}
	
//===========================================================================================

	private boolean updateDbTables() {
		// Returns false only when an exception escapes. All table updates share one transaction,
		// which is marked successful even when a single updateTable call returns false.
		boolean isSuccess = true;
		// get data from server and update existing tables if needed
		try {
			DbCommons dbCaller = DbCommons.getDbInstance();
			
			ArrayList<HashBean> dbHashList = getHashesFromDB(dbCaller);
			ArrayList<HashBean> serverHashList = getHashesFromServer();
			
			if(dbHashList != null && serverHashList != null) {
				SQLiteDatabase db =	dbCaller.getWriteDB();
				try {
					db.beginTransaction();

					for(HashBean serverBean : serverHashList) {
						// 1 means the stored hash matches the server hash
						if(1 != HashTable.isHashValid(dbHashList, serverBean.getTitle(), serverBean.getHash())) {
							BaseTable bt = DbCreator.getTable(serverBean.getTitle());
							if(bt != null) {
								updateTable(db, bt, serverBean.getTitle(), serverBean.getHash());
							}
						}
					}
					db.setTransactionSuccessful();
				} finally {
					// endTransaction commits only if setTransactionSuccessful was reached;
					// otherwise the changes are rolled back.
					db.endTransaction();
					dbCaller.closeAllDB();
				}
			} 
		} catch (Exception ex) {
			MsgUtil.logError(ex);
			MsgUtil.showMessageOnUiThread(UpdateAct.this, getResources().getString(R.string.text_update_failed));
			isSuccess = false;
		}
		return isSuccess;
	}

//===========================================================================================
	
	private ArrayList<HashBean> getHashesFromDB(DbCommons dbCaller) {
		ArrayList<HashBean> dbHashList;
		try {
			dbHashList = HashTable.getAllBeans(dbCaller.getReadDB());
			
			// An empty hash table means no data is installed yet. Default data is loaded and the
			// hashes are read again, so the server is then compared against the default hashes.
			if(dbHashList.size() == 0) {
				//if no hashes exist (in Hash table) install database 
				DbCreator.loadDefaultData();
				dbHashList = HashTable.getAllBeans(dbCaller.getReadDB());
			}
		} finally {
			dbCaller.closeAllDB();
		}
		return dbHashList;
	}

//-------------------------------------------------------------------------------------------
	
	private ArrayList<HashBean> getHashesFromServer() throws IOException {
		// Each server line is split on commas into a title and a hash; for example, "places,a1b2"
		// becomes HashBean("places", "a1b2"). A null reader leaves the list empty, and then no
		// table is updated.
		ArrayList<HashBean> serverHashList = new ArrayList<HashBean>();
					
		BufferedReader br = null;
		try {
			br = FileParser.getReaderFromService(HashTable.TABLE_NAME);
			if(br != null) {
				String row = null;
				while((row = br.readLine()) != null) {
					StringTokenizer st = new StringTokenizer(row, ",");
					String title = FileParser.getString(st);
					String hash = FileParser.getString(st);
					serverHashList.add(new HashBean(title, hash));
				}
			}
		} finally {
			FileParser.closeReader(br);
		}
		return serverHashList;
	}
	
//-------------------------------------------------------------------------------------------
	private boolean updateTable(SQLiteDatabase db, BaseTable bt, String title, String hash) {
		// The new hash is stored only after the table data is rewritten successfully. A failed
		// table keeps its old hash, so it still differs from the server hash and is tried again on
		// the next run.
		boolean success = bt.updateTableData(db);

		if (success) {
			Log.d("DataRenew", "Table " + bt.getClass().getSimpleName() + " updated successfully.");
			HashBean newHash = new HashBean(title, hash);
			HashTable.setHash(db, newHash);
		} else { 
			Log.w("Warning", "Some data was not renewed");
		}
		return success;
	}

//===========================================================================================

	public static boolean downloadNewImages(Activity activity, Handler handler, ArrayList<String> newImageList) {
		try {	
			if (newImageList.size() > 0) {
				// The display height is passed to FileParser to pick the photo source URL.
				int windowWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
				int windowHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
				
				Log.d(CLASS_NAME, "window width " + windowWidth + ", height " + windowHeight);

				String photosUrl = FileParser.getPhotosUrl(windowHeight);
				Log.d("UpdateActivity.downloadNewImages", "Get photos from " + photosUrl);
				
				int k = 0;
				long bytesDownloaded = 0;
				long start = System.currentTimeMillis();
				// k counts started files and is sent before each download, so with 5 files the bar
				// shows 1 while the first is fetched. An error on one file is logged and skipped
				// and does not change the returned value.
				for (String iImgName : newImageList) {
					try {
						if (canExecutingUpdate == false) {
							break;
						}

						k++;
						sendMessage(handler, k);
						bytesDownloaded = ExStoManager.downloadImageToAppImg(photosUrl, iImgName);
						Log.d("UpdateActivity.downloadNewImages", "Downloaded photo " + iImgName + "(" + bytesDownloaded + " bytes)");
					} catch (Exception ex) {
						MsgUtil.logError("Error on downloading photos from server. Error: " + ex.getMessage());
					}
				}
				Log.d(CLASS_NAME, "All new photos downloaded in " + (System.currentTimeMillis() - start) + "ms");
			}

			// True even if some files failed or the loop stopped early; false only when setup
			// before the loop throws.
			return true;
		} catch (Exception e) {
			MsgUtil.logError("Error on downloading photos from server. Error: " + e.getMessage());
			MsgUtil.showMessageOnUiThread(activity, activity.getResources().getString(R.string.text_update_failed));
			return false;
		}
	}
//===========================================================================================

	public static boolean downloadNewAudio(Activity activity, Handler handler, ArrayList<String> newAudioList) {
		// An empty list returns before any timing or logging.
		if (newAudioList.size() == 0) {
			return true;
		}
		try {
			int k = 0;
			long bytesDownloaded = 0;
			long start = System.currentTimeMillis();
			for (String iAudioName : newAudioList) {
				try {
					if (canExecutingUpdate == false) {
						break;
					}

					k++;
					sendMessage(handler, k);
					// Each entry is split on the path separator into two parts that are passed as
					// two arguments; for example, "12/intro.mp3" gives "12" and "intro.mp3".
					String[] s = iAudioName.split(File.separator);
					bytesDownloaded = ExStoManager.downloadObjectAudioFile(s[0], s[1]);
					Log.d("UpdateActivity.downloadNewImages", "Downloaded audio " + iAudioName + "(" + bytesDownloaded + " bytes)");
				} catch (Exception e) {
					MsgUtil.logError("Error on downloading photos from server. Error: " + e.getMessage());
				}
			}
			Log.d(CLASS_NAME, "All new audio downloaded in " + (System.currentTimeMillis() - start) + "ms");
			return true;
		} catch (Exception e) {
			MsgUtil.logError("Error on downloading audio from server. Error: " + e.getMessage());
			MsgUtil.showMessageOnUiThread(activity, activity.getResources().getString(R.string.text_update_failed));
			return false;
		}
	}
	
//-------------------------------------------------------------------------------------------
	
	private static void sendMessage(Handler handler, int recordsUpdated) {
		// With a null handler the download still runs, but no progress is reported.
		if (handler != null) {
			Message message = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("progressUpdated", recordsUpdated);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
	
//===========================================================================================
}
