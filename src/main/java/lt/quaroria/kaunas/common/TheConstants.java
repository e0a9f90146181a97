/*
 * Holds the int sentinel, the supported languages and the service and asset paths. Service URLs
 * are built by appending a table name or a window size to these prefixes.
 */
package lt.quaroria.kaunas.common;

public class TheConstants {
	
	/** Constant for invalid int value. */
	public static final int INT_NULL = -1;
	
	/** Application supported languages. */
	public static enum LANGUAGES {lt, en}
	
	/**
	 * Ends with "/" so each prefix and suffix joins without a separator.
	 */
	private static final String BASE_URL = "http://backend.city-guide.example/";
	public static final String SERVICE_URL = BASE_URL + "data/";
	public static final String SERVICE_PHOTO_DIR_URL = BASE_URL + "objektai/getImageDir/";
	public static final String SERVICE_AUDIO_DIR_URL = BASE_URL + "public/audios/";
	public static final String ASSET_IMG_CATALOG = "img";
	public static final String ASSET_MAP_CATALOG = "map";
	public static final String MAP_NAME = "kaunas.map";
}
