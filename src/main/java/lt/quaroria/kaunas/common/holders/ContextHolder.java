package lt.quaroria.kaunas.common.holders;

import android.app.Application;
import android.content.Context;

/**
 * The application class: keeps the application context for the code that has no activity at hand
 * (messages, files, database).
 */
public class ContextHolder extends Application {

	private static Context appContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}
}
