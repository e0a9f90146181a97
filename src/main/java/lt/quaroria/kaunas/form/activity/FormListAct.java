/*
 * Lists rows from the local database, choosing which rows by a list type that comes either from a
 * search intent or from extras. init fills the title, type, item id and icon. getData then picks
 * one loader by type. Each loader opens the shared DbCommons read database, turns its beans into
 * FormListItemBean rows, logs any exception and closes the database in finally. loadForm binds
 * those rows to the list and toggles the empty-state views. A click goes through onBeanSelected,
 * which either opens another FormListAct one level deeper or opens a detail screen. The static
 * refresh_favorites flag lets a favorites list reload itself when it comes back to the front.
 */
package lt.quaroria.kaunas.form.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CommonUtil;
import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.common.TheConstants;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.DbDataGetter;
import lt.quaroria.kaunas.db.bean.CategoryBean;
import lt.quaroria.kaunas.db.bean.EventBean;
import lt.quaroria.kaunas.db.bean.ObjectBean;
import lt.quaroria.kaunas.db.bean.TextBean;
import lt.quaroria.kaunas.db.table.CategoryTable;
import lt.quaroria.kaunas.db.table.TextTable;
import lt.quaroria.kaunas.form.adapter.FormListItemAdapter;
import lt.quaroria.kaunas.form.bean.FormListItemBean;
import lt.quaroria.kaunas.form.bean.MapObjectBean;
import lt.quaroria.kaunas.map.MapAct;

public class FormListAct extends BaseAct {
	
	public final static String EXTRA_STRING_TITLE_NAME = "_title_name";
	/**
	 * The value stored under this key must be one of the LIST_TYPE_* strings below; any other
	 * value makes getData return no rows.
	 */
	public final static String EXTRA_STRING_LIST_TYPE = "_object_type";
	public final static String EXTRA_INT_LIST_ITEM_ID = "_object_id";
	public final static String EXTRA_INT_CATEGORY_ICON_ID = "_category_icon_id";

	private final static String CLASS_NAME = FormListAct.class.getSimpleName();
	private String mTitle = null;
	private String mListType = null;
	/**
	 * Category id for category lists; it stays 0 for search, and event lists ignore it.
	 */
	private int mListItemId = 0;
	/**
	 * Drawable resource id shown next to the title; 0 means no icon is set.
	 */
	private int mCategoryIconResId = 0;
	/**
	 * Query text, filled only when the activity was started by a search intent.
	 */
	private String mSearchString = null;
	
	public final static String LIST_TYPE_CATEGORY = "category";
	public final static String LIST_TYPE_EVENT = "event";
	public final static String LIST_TYPE_FAVORITE = "favorite";
	public final static String LIST_TYPE_SEARCH = "search";
	public final static String LIST_TYPE_TEXT = "text";

	/**
	 * One flag shared by every instance and open to any class. onStart reads it only on favorites
	 * lists and clears it before reloading, so setting it once gives exactly one reload.
	 */
	public static boolean refresh_favorites = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_list);
        init();
    }
    @Override
    protected void onStart() {
        super.onStart();

        // init in onCreate has already loaded the data, so this branch only matters when the flag
        // is true; other list types leave the flag untouched.
        if (LIST_TYPE_FAVORITE.equals(mListType) && refresh_favorites) {
            refresh_favorites = false;
            loadForm(getData());
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only category, search and favorites lists get the map menu, because those are the cases
        // onOptionsItemSelected can pass to MapAct; event and text lists show no map item.
        if (LIST_TYPE_CATEGORY.equals(mListType) || LIST_TYPE_SEARCH.equals(mListType) || LIST_TYPE_FAVORITE.equals(mListType)) {
            MenuInflater inflater= getMenuInflater();
            inflater.inflate(R.menu.form_list_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case R.id.menu_map: {
            Intent i = new Intent(this, MapAct.class);
            i.putExtra(MapAct.EXTRA_STRING_TITLE_NAME, mTitle);
            // MapAct receives at most one filter source. Category lists pass their id and other
            // types pass null. Search lists pass the query and others pass null. Favorites pass 1
            // and every other type passes -1.
            i.putExtra(MapAct.EXTRA_INT_CATEGORY_ID, LIST_TYPE_CATEGORY.equals(mListType)?Integer.valueOf(mListItemId):null);
            i.putExtra(MapAct.EXTRA_STRING_SEARCH, LIST_TYPE_SEARCH.equals(mListType)?mSearchString:null);
            i.putExtra(MapAct.EXTRA_INT_FAVORITES, LIST_TYPE_FAVORITE.equals(mListType)?1:-1);
            startActivity(i);
            break;
        }
        default:
            ret = super.onOptionsItemSelected(item);
        } 
        
        return ret;
    }
	
	private void init() {
		
		Intent intent = getIntent();
        // A search intent takes the place of the usual extras. The title comes from a string
        // resource and the query from SearchManager.QUERY, while mListItemId and
        // mCategoryIconResId keep their 0 defaults.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            mTitle = getString(R.string.home_search_item);
            mListType = LIST_TYPE_SEARCH;
            mSearchString = intent.getStringExtra(SearchManager.QUERY);
        } else {
		    mTitle = CommonUtil.getExtraValueString(intent, EXTRA_STRING_TITLE_NAME);
		    mListType = CommonUtil.getExtraValueString(intent, EXTRA_STRING_LIST_TYPE);
		    mListItemId = CommonUtil.getExtraValueInt(intent, EXTRA_INT_LIST_ITEM_ID);
		    mCategoryIconResId = CommonUtil.getExtraValueInt(intent, EXTRA_INT_CATEGORY_ICON_ID);
        }

		setTitle(mTitle);
		// A resource id of 0 or below leaves the layout's own image in place.
		if (mCategoryIconResId > 0) {
			ImageView categoryIcon = (ImageView) findViewById(R.id.category_icon);
			categoryIcon.setImageResource(mCategoryIconResId);
		}
		loadForm(getData());
	}
	
	/**
	 * Builds rows for the current list type. A category list puts its child categories first and
	 * then that category's objects, so subcategories always sit above objects. A null or unknown
	 * type matches no branch and yields an empty list, which loadForm shows as "no data".
	 */
	private ArrayList<FormListItemBean> getData() {
		ArrayList<FormListItemBean> dataList = new ArrayList<FormListItemBean>();
		if (LIST_TYPE_CATEGORY.equals(mListType)) {
			dataList.addAll(getChildCategories(mListItemId));
			dataList.addAll(getCategoryObjects(mListItemId));
		}
		else if (LIST_TYPE_EVENT.equals(mListType)) {
			// Event lists ignore mListItemId and always query with TheConstants.INT_NULL.
			dataList.addAll(getEventList(TheConstants.INT_NULL));
		}
		else if (LIST_TYPE_FAVORITE.equals(mListType)) {
			dataList.addAll(getFavoriteList());
		}
		else if (LIST_TYPE_TEXT.equals(mListType)) {
			dataList.addAll(getTextList());
		}
        else if (LIST_TYPE_SEARCH.equals(mListType)) {
            dataList.addAll(getSearchObjectList(mSearchString));
        }

		return dataList;
	}

	/**
	 * The click listener captures this exact dataList, so it must be the same list the adapter
	 * shows; otherwise a position would map to the wrong bean. A reload from onStart replaces both
	 * the adapter and the listener together.
	 */
	private void loadForm(final ArrayList<FormListItemBean> dataList) {
		ListView listView = (ListView) findViewById(R.id.form_list);
		if (listView != null) {
			FormListItemAdapter adapter = new FormListItemAdapter(this, dataList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Guards against a position beyond the captured list, in which case the click
					// does nothing.
					if (dataList.size() > position) {
						FormListItemBean bean = dataList.get(position);
						onBeanSelected(bean);
					}
				}
			});
		}
		// An empty favorites list shows its own message and image instead of the generic one.
		// Every other case hides the views it does not use, because the three views keep their
		// visibility from any previous load.
		if (dataList.size() == 0) {
			if (LIST_TYPE_FAVORITE.equals(mListType)) {
				findViewById(R.id.no_data_found).setVisibility(View.GONE);
				findViewById(R.id.no_favorites_found).setVisibility(View.VISIBLE);
				findViewById(R.id.no_favorites_found_image).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.no_data_found).setVisibility(View.VISIBLE);
				findViewById(R.id.no_favorites_found).setVisibility(View.GONE);
				findViewById(R.id.no_favorites_found_image).setVisibility(View.GONE);
			}
		}
		else {
			findViewById(R.id.no_data_found).setVisibility(View.GONE);
			findViewById(R.id.no_favorites_found).setVisibility(View.GONE);
			findViewById(R.id.no_favorites_found_image).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Category and event-list rows open a new FormListAct that passes on this screen's icon id, so
	 * nested lists keep the parent's icon. Event, text and object rows open their detail activity
	 * with only the row id. A row of any other type is ignored.
	 */
	private void onBeanSelected(FormListItemBean bean) {
		
		if (bean.getItemType() == FormListItemBean.Type.CATEGORY) {
			Intent intent = new Intent(this, FormListAct.class);
			intent.putExtra(FormListAct.EXTRA_STRING_TITLE_NAME, bean.getTitle());
			intent.putExtra(FormListAct.EXTRA_INT_CATEGORY_ICON_ID, mCategoryIconResId);
			intent.putExtra(FormListAct.EXTRA_STRING_LIST_TYPE, FormListAct.LIST_TYPE_CATEGORY);
			intent.putExtra(FormListAct.EXTRA_INT_LIST_ITEM_ID, bean.getId());
			startActivity(intent);
		}
		else if (bean.getItemType() == FormListItemBean.Type.EVENT_LIST) {
			Intent intent = new Intent(this, FormListAct.class);
			intent.putExtra(FormListAct.EXTRA_STRING_TITLE_NAME, bean.getTitle());
			intent.putExtra(FormListAct.EXTRA_INT_CATEGORY_ICON_ID, mCategoryIconResId);
			intent.putExtra(FormListAct.EXTRA_STRING_LIST_TYPE, FormListAct.LIST_TYPE_EVENT);
			intent.putExtra(FormListAct.EXTRA_INT_LIST_ITEM_ID, bean.getId());
			startActivity(intent);
		}
		else if (bean.getItemType() == FormListItemBean.Type.EVENT_ITEM) {
			Intent intent = new Intent(this, FormEventAct.class);
			intent.putExtra(FormEventAct.EXTRA_INT_EVENT_ID, bean.getId());
			startActivity(intent);
		}
		else if (bean.getItemType() == FormListItemBean.Type.TEXT) {
			Intent intent = new Intent(this, FormTextAct.class);
			intent.putExtra(FormTextAct.EXTRA_STRING_TEXT_ID, bean.getId());
			startActivity(intent);
		}
		else if (bean.getItemType() == FormListItemBean.Type.OBJECT) {
			Intent intent = new Intent(this, FormObjectAct.class);
			intent.putExtra(FormObjectAct.EXTRA_INT_OBJECT_ID, bean.getId());
			startActivity(intent);
		}
	}

	/**
	 * The five loaders share one pattern. Any exception is logged, not thrown, and the method
	 * returns the rows added before the failure, possibly none. closeAllDB runs in finally whether
	 * the query succeeded or not.
	 */
	private ArrayList<FormListItemBean> getChildCategories(int categoryId) {
		ArrayList<FormListItemBean> dataList = new ArrayList<FormListItemBean>();
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			ArrayList<CategoryBean> categories = CategoryTable.getChildCategories(dbCaller.getReadDB(), categoryId);
			if (categories != null) {
				Log.d(CLASS_NAME, "Categories: " + categories.size());
				for (CategoryBean item : categories) {
					dataList.add(new FormListItemBean(FormListItemBean.Type.CATEGORY, item.getId(), item.getTitle()));
				}
			}
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return dataList;
	}

	private ArrayList<FormListItemBean> getCategoryObjects(int categoryId) {
		ArrayList<FormListItemBean> dataList = new ArrayList<FormListItemBean>();
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			ArrayList<MapObjectBean> objects = DbDataGetter.getObjects(dbCaller.getReadDB(), categoryId, false);
			if (objects != null) {
				Log.d(CLASS_NAME, "Objects: " + objects.size());
				// The loop reads MapObjectBean elements through the ObjectBean type, which
				// compiles only because MapObjectBean is assignable to ObjectBean; only the id and
				// title are kept.
				for (ObjectBean item : objects) {
					dataList.add(new FormListItemBean(FormListItemBean.Type.OBJECT, item.getId(), item.getTitle()));
				}
			}
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return dataList;
	}

    private ArrayList<FormListItemBean> getSearchObjectList(String searchString) {
        ArrayList<FormListItemBean> dataList = new ArrayList<FormListItemBean>();
        DbCommons dbCaller = DbCommons.getDbInstance();
        try {
            // Same query helper as getCategoryObjects, but the String overload filters by the
            // search text; a null query from an intent without SearchManager.QUERY is passed
            // through as it is.
            ArrayList<MapObjectBean> objects = DbDataGetter.getObjects(dbCaller.getReadDB(), searchString, false);
            if (objects != null) {
                Log.d(CLASS_NAME, "Objects: " + objects.size());
                for (ObjectBean item : objects) {
                    dataList.add(new FormListItemBean(FormListItemBean.Type.OBJECT, item.getId(), item.getTitle()));
                }
            }
        } catch (Exception e) {
            MsgUtil.logError(e);
        } finally {
            dbCaller.closeAllDB();
        }
        return dataList;
    }

	private ArrayList<FormListItemBean> getFavoriteList() {
		ArrayList<FormListItemBean> dataList = new ArrayList<FormListItemBean>();
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			// Favorites are turned into plain OBJECT rows, so tapping one opens FormObjectAct just
			// like an object in a category.
			ArrayList<MapObjectBean> objects = DbDataGetter.getFavoriteObjects(dbCaller.getReadDB(), false);
			if (objects != null) {
				Log.d(CLASS_NAME, "Objects: " + objects.size());
				for (ObjectBean item : objects) {
					dataList.add(new FormListItemBean(FormListItemBean.Type.OBJECT, item.getId(), item.getTitle()));
				}
			}
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return dataList;
	}

	private ArrayList<FormListItemBean> getEventList(int categoryId) {
		ArrayList<FormListItemBean> dataList = new ArrayList<FormListItemBean>();
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			ArrayList<EventBean> events = DbDataGetter.getEvents(dbCaller.getReadDB(), categoryId);
			if (events != null) {
				Log.d(CLASS_NAME, "Events: " + events.size());
				for (EventBean item : events) {
					String subtitle = item.getDescription();
					// A non-empty date takes the place of the description as the subtitle. For
					// example, an event with date "" or null shows its description, while one with
					// a date shows CommonUtil.formatDate of that date.
					if (item.getDate() != null && item.getDate().length() > 0) {
						subtitle = CommonUtil.formatDate(item.getDate());
					}
					dataList.add(new FormListItemBean(FormListItemBean.Type.EVENT_ITEM, item.getId(), item.getTitle(), subtitle));
				}
			}
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return dataList;
	}

	private ArrayList<FormListItemBean> getTextList() {
		ArrayList<FormListItemBean> dataList = new ArrayList<FormListItemBean>();
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			// Text lists take no filter and load every row from TextTable; each row becomes a TEXT
			// item that opens FormTextAct.
			ArrayList<TextBean> texts = TextTable.getAllTexts(dbCaller.getReadDB());
			if (texts != null) {
				Log.d(CLASS_NAME, "texts: " + texts.size());
				for (TextBean item : texts) {
					dataList.add(new FormListItemBean(FormListItemBean.Type.TEXT, item.getId(), item.getTitle()));
				}
			}
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return dataList;
	}
}
