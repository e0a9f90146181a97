package lt.quaroria.kaunas.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import lt.quaroria.kaunas.R;

/** Fixed lists the application looks values up in. */
public class TheLists {

	/** HTML entities found in the data texts and the text each stands for. */
	public static final HashMap<String, String> HTML_ESCAPING_LIST = new HashMap<String, String>();
	static {
		HTML_ESCAPING_LIST.put("&amp;", "&");
		HTML_ESCAPING_LIST.put("&quot;", "\"");
		HTML_ESCAPING_LIST.put("&#39;", "'");
		HTML_ESCAPING_LIST.put("&apos;", "'");
		HTML_ESCAPING_LIST.put("&lt;", "<");
		HTML_ESCAPING_LIST.put("&gt;", ">");
		HTML_ESCAPING_LIST.put("&nbsp;", " ");
		HTML_ESCAPING_LIST.put("&ndash;", "\u2013");
		HTML_ESCAPING_LIST.put("&mdash;", "\u2014");
		HTML_ESCAPING_LIST.put("&bdquo;", "\u201e");
		HTML_ESCAPING_LIST.put("&ldquo;", "\u201c");
		HTML_ESCAPING_LIST.put("&rdquo;", "\u201d");
	}

	/** Icons of the main categories; sub-categories take their parent's icon. */
	public static final HashMap<Integer, Integer> CATEGORY_ICON_LIST = new HashMap<Integer, Integer>();
	static {
		CATEGORY_ICON_LIST.put(42, R.drawable.ic_left_discover);
		CATEGORY_ICON_LIST.put(83, R.drawable.ic_left_recommend);
		CATEGORY_ICON_LIST.put(44, R.drawable.ic_left_stay);
		CATEGORY_ICON_LIST.put(45, R.drawable.ic_left_eat_drink);
		CATEGORY_ICON_LIST.put(46, R.drawable.ic_left_shopping);
		CATEGORY_ICON_LIST.put(47, R.drawable.ic_left_entertainment);
		CATEGORY_ICON_LIST.put(87, R.drawable.ic_left_tours);
		CATEGORY_ICON_LIST.put(88, R.drawable.ic_left_transport);
	}

	/** Near-me ranges in metres, indexed by the range seek bar. */
	public static final ArrayList<Integer> RANGE_LIST = new ArrayList<Integer>(Arrays.asList(
			100, 200, 300, 500, 750, 1000, 1500, 2000, 3000, 5000, 10000));
}
