/*
 * Static helpers shared by the app. They check connectivity through the app context held in
 * ContextHolder, read the last known location from the best enabled low-power provider, switch the
 * resource locale, and format distance and date text. They also read typed Intent extras with
 * defaults when absent and build two-button alert dialogs. The methods keep no state of their own;
 * each builds what it needs per call.
 */
package lt.quaroria.kaunas.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.holders.ContextHolder;

@SuppressLint("SimpleDateFormat")
public class CommonUtil {

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
	public static final String DATE_TIME_FULL_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	
	// check network connection
	public static boolean isInternetOn() {
		boolean result = false;
		final ConnectivityManager cm = 
		        (ConnectivityManager) ContextHolder.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// && binds tighter than ||, so either a connected Wi-Fi or a connected mobile network
		// makes the result true; a null NetworkInfo counts as not connected.
		if (wifi != null && wifi.isConnected() || mobile != null && mobile.isConnected()) {
			// if connected with internet
			result = true;
		}
		return result;
	}
	
	// check Wifi network connection
	public static boolean isInternetWifiOn() {
		boolean result = false;
		final ConnectivityManager cm = 
		        (ConnectivityManager) ContextHolder.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null && wifi.isConnected()) {
			// if connected with Wifi internet
			result = true;
		}
		return result;
	}

	public static String getBestProvider(final LocationManager locationManager) {
		final Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		// The true flag limits the choice to enabled providers; a null manager yields null instead
		// of a lookup.
		return locationManager == null ? null : locationManager.getBestProvider(criteria, true);
	}

	public static Location getLastKnownLocation(Context context) {
		Location result = null;
	    final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    final String provider = getBestProvider(lm);
	    // With no enabled provider the result stays null, so callers must handle a missing
	    // location.
	    if (provider != null) {
	    	result = lm.getLastKnownLocation(provider);
	    }
	    return result;
	}
	
	public static void resetLocale(final Context context) {
		setLocale(context, Locale.getDefault());
	}
	
	/**
	 * Set locale to precise value.
	 */
	public static void setLocale(final Context context, final Locale locale) {
		// Works on a copy of the current configuration, then applies it to this context's
		// resources.
		final Configuration c = new Configuration(context.getResources().getConfiguration());
		c.locale = locale;
		context.getResources().updateConfiguration(c, context.getResources().getDisplayMetrics());
	}
	
	public static String getNormalizedDistance(final int meters) {
		String result = null;
		// Zero or negative distances return null. Example: 7 gives "< 10 m.", 456 gives "456 m.",
		// 2345 becomes 234 / 100. = "2.34 km." (truncated to two decimals, not rounded), and 15678
		// becomes integer 15, "15 km.".
		if (meters > 0) {
			if (meters < 10) {
				result = "< 10 m.";
			} else if (meters < 1000) {
				result = meters + " m.";
			} else if (meters < 10000) {
				result = (meters / 10 / 100.) + " km.";
			} else if(meters >= 10000) {
				result = (meters / 1000) + " km.";
			}
		}
		return result;
	}
	
	public static int getExtraValueInt(Intent intent, String extraId) {
		// Returns TheConstants.INT_NULL when there are no extras or the key is absent.
		int result = TheConstants.INT_NULL;
		final Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey(extraId)) {
			result = extras.getInt(extraId, TheConstants.INT_NULL);
		}
		return result;
	}
	
	public static String getExtraValueString(Intent intent, String extraId) {
		String result = null;
		final Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey(extraId)) {
			result = extras.getString(extraId);
		}
		return result;
	}
	
	public static Serializable getExtraValueObject(Intent intent, String extraId) {
		Serializable result = null;
		final Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey(extraId)) {
			result = extras.getSerializable(extraId);
		}
		return result;
	}
	
	public static String dateTime2String(Date date) {
		String result = null;
		if (date != null) {
			final GregorianCalendar c = new GregorianCalendar();
	        c.setTime(date);
	        String format = CommonUtil.DATE_TIME_FORMAT;
	        // A time of exactly 00:00 is treated as a date only and printed as yyyy-MM-dd; any
	        // other time adds HH:mm, and seconds are always dropped.
	        if (c.get(Calendar.MINUTE) == 0 && c.get(Calendar.HOUR_OF_DAY) == 0) {
				format = CommonUtil.DATE_FORMAT;
	        }
	        final SimpleDateFormat sdf = new SimpleDateFormat(format);
	        result = sdf.format(date);
		}
		return result;
	}
	
	
	public static String formatDate(String dateValue) {
		String returnValue = dateValue;
		// Null or empty input is returned unchanged; text that fails to parse as yyyy-MM-dd
		// HH:mm:ss is logged and also returned unchanged.
		if (dateValue != null && dateValue.length() > 0) {
			try {
				final SimpleDateFormat sdf = new SimpleDateFormat(CommonUtil.DATE_TIME_FULL_FORMAT);
				Date date = sdf.parse(dateValue);
				returnValue = dateTime2String(date);
			} catch (Exception e) {
				MsgUtil.logError(e);
			}
		}
		return returnValue;
	}
	
	public static AlertDialog createDialog(final Context c, final String title, final int messageResId,
			final int posButtonResId, final DialogInterface.OnClickListener posButtonListener) {
		// The shorter overload passes a null listener for the cancel button.
		return createDialog(c, title, messageResId, posButtonResId, posButtonListener, null);
	}
	
	public static AlertDialog createDialog(final Context c, final String title, final int messageResId,
			final int posButtonResId, final DialogInterface.OnClickListener posButtonListener,
			final DialogInterface.OnClickListener negButtonListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(c);
		dialog.setTitle(title);
		// A message resource id of zero or below leaves the dialog without a message; the cancel
		// button is always added.
		if (messageResId > 0) {
			dialog.setMessage(messageResId);
		}
		dialog.setPositiveButton(posButtonResId, posButtonListener);
		dialog.setNegativeButton(R.string.dialog_cancel, negButtonListener);
		return dialog.create();
	}
	
}
