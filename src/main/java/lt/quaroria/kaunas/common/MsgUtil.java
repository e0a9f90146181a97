/*
 * Shows toasts through the application context from ContextHolder and writes errors to the Android
 * log. Toasts must be shown from the UI thread; the OnUiThread variants post the toast through the
 * given activity's runOnUiThread for callers on other threads. showError shows the exception
 * message as a long toast and prints its stack trace.
 */
package lt.quaroria.kaunas.common;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import lt.quaroria.kaunas.common.holders.ContextHolder;

/** Messages and logging utility. */
public class MsgUtil {
	
	public static void showMessage(String message) {
		Toast.makeText(ContextHolder.getAppContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	public static void showMessage(int messageResourceId) {
		Toast.makeText(ContextHolder.getAppContext(), messageResourceId, Toast.LENGTH_SHORT).show();
	}
	
	public static void showMessageLong(String message) {
		Toast.makeText(ContextHolder.getAppContext(), message, Toast.LENGTH_LONG).show();
	}
	
	public static void showMessageLong(int messageResourceId) {
		Toast.makeText(ContextHolder.getAppContext(), messageResourceId, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * message is final so the Runnable can capture it.
	 */
	public static void showMessageOnUiThread(Activity activity, final String message) {
		activity.runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					MsgUtil.showMessage(message);
				}
			}
		);
	}
	
	public static void showMessageOnUiThreadLong(Activity activity, final String message) {
		activity.runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					MsgUtil.showMessageLong(message);
				}
			}
		);
	}
	
	public static void showError(Exception e) {
		showError(e, true);
	}
	
	/**
	 * The public overload always passes true.
	 */
	private static void showError(Exception e, boolean logError) {
		showMessageLong(e.getMessage());
		if (logError) {
			e.printStackTrace();
		}
	}

	public static void logError(Exception e) {
		// The stack trace goes to standard error, and only the message goes to the log under the
		// tag.
		e.printStackTrace();
		Log.e("SystemLogError", "Error: " + e.getMessage());
	}
	
	public static void logError(String error) {
		Log.e("LogError", error);
	}
}
