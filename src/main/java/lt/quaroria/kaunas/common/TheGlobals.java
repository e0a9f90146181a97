package lt.quaroria.kaunas.common;

/* Global initial values for variables which are stored by activities. */
public class TheGlobals {
	
	public static TheConstants.LANGUAGES language = TheConstants.LANGUAGES.lt;
	
	public static int rangeIndex = 8;
	
	/** Latitude of my location. */
	public static double LOC_LAT = TheConstants.INT_NULL;
	
	/** Longitude of my location. */
	public static double LOC_LON = TheConstants.INT_NULL;

	/** Indicates if my location was found. */
	public static boolean IS_MY_LOCATION_ENABLED = false;
	
	public static boolean IS_RANGE_ENABLED = false;
}
