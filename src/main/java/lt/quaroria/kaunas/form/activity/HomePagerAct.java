/*
 * Hosts a two-page swipe view whose first page is a list fragment and whose second is a map
 * fragment, and swaps the action bar's items and title when the page changes. Menu items are
 * captured in onCreateOptionsMenu and later shown or hidden by showHomeMenu and showMapMenu; map
 * actions are forwarded to the cached map fragment. Choosing a language stores it in TheGlobals,
 * resets the locale and reloads both fragments. The update item, and the first-run prompt shown
 * when no images are stored, start UpdateAct for a result, and an OK result clears and reloads the
 * map data.
 */
package lt.quaroria.kaunas.form.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Locale;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CommonUtil;
import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.common.TheConstants.LANGUAGES;
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.form.fragments.HomeListFragment;
import lt.quaroria.kaunas.form.fragments.HomeMapFragment;

public class HomePagerAct extends BaseAct {
	/**
	 * Request code for UpdateAct launches; onActivityResult matches it to decide when to reload
	 * the map.
	 */
	private static final int ACTIVITY_RESULT_UPDATE = 1;
	
	private static final String CLASS_NAME = HomePagerAct.class.getSimpleName();
	
	/**
	 * These fields stay null until onCreateOptionsMenu runs; showHomeMenu and showMapMenu use them
	 * without null checks.
	 */
	private MenuItem 					searchMenuItem = null;
	private MenuItem 					updateMenuItem = null;
	private MenuItem 					languageMenuItem = null;
	private MenuItem					mapNearMeMenuItem = null;
	private MenuItem					mapFilterMenuItem = null;
	private MenuItem					mapLocationMenuItem = null;
	private SearchView 					searchView = null;
	private ViewPager 					mHomePager = null;
	/**
	 * Filled by the pager adapter in getItem or instantiateItem, and null until then, so every
	 * handler that reaches a fragment checks for null first.
	 */
	private HomeListFragment 			homeListFragment = null;
	private HomeMapFragment				homeMapFragment = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The locale is applied before setContentView, so the layout is inflated after the stored
		// language has been set.
		CommonUtil.setLocale(this, new Locale(TheGlobals.language.name()));
		setContentView(R.layout.form_home_pager);
        
		init();
	}
//===========================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.form_home_menu, menu);

		searchMenuItem = menu.findItem(R.id.menu_search);
		updateMenuItem = menu.findItem(R.id.menu_update);
		languageMenuItem = menu.findItem(R.id.menu_language);
		mapNearMeMenuItem = menu.findItem(R.id.menu_near_me);
		mapFilterMenuItem = menu.findItem(R.id.menu_filter);
		mapLocationMenuItem = menu.findItem(R.id.menu_my_location);
		
		// The map fragment may already exist when the menu is built; it is handed the location and
		// near-me items so it can drive them itself.
		if(homeMapFragment != null) {
			homeMapFragment.setMenuItems(mapLocationMenuItem, mapNearMeMenuItem);
		}
		
        // The search action view is bound to this activity's searchable configuration, so
        // submitted queries go through the system search service.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        
        // The icon is replaced only when the view with that id is found inside the search view.
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
        if (searchIcon != null) {
        	searchIcon.setImageResource(R.drawable.ic_action_search);
        }
        
        // disable initial "near me" menu
        mapNearMeMenuItem.setEnabled(false);
        
        //set language
		if (TheGlobals.language == LANGUAGES.lt) {
            languageMenuItem.setIcon(R.drawable.ic_flag_lt);
        } else if (TheGlobals.language == LANGUAGES.en) {
        	languageMenuItem.setIcon(R.drawable.ic_flag_en);
        }
        
		return super.onCreateOptionsMenu(menu);
	}
//===========================================================================================	
	@Override
     public boolean onPrepareOptionsMenu(Menu menu) {
		// refresh menu item titles
		if(updateMenuItem != null) {
			updateMenuItem.setTitle(R.string.menu_update);
		}
		if(languageMenuItem != null) {
			languageMenuItem.setTitle(R.string.menu_language);
		}
		if(mapNearMeMenuItem != null) {
			mapNearMeMenuItem.setTitle(R.string.menu_near_me);
		}
		if(mapFilterMenuItem != null) {
			mapFilterMenuItem.setTitle(R.string.menu_filter);
		}
		return super.onPrepareOptionsMenu(menu);
	}
//===========================================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True marks the item as handled; only ids not listed here fall through to the superclass.
		boolean retVal = true;
		switch(item.getItemId()) {
		// The up arrow is only enabled on the map page (see showMapMenu), and here it returns to
		// the list page.
		case android.R.id.home:
			if(mHomePager != null) {
				mHomePager.setCurrentItem(0);
			}
			break;
		case R.id.menu_update:
			this.showUpdateWindow();
			break;
		case R.id.menu_language_lt:
			this.showLanguageWindowLt();
			break;
		case R.id.menu_language_en:
			this.showLanguageWindowEn();
			break;
		case R.id.menu_near_me:
			onNearMePress();
			break;
		case R.id.menu_filter:
			onFilterPress();
			break;
		case R.id.menu_my_location:
			onMyLocationPress();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

//===========================================================================================
	
	@Override
	public void onBackPressed() {
		// Back steps through three states in order: from the map page to the list page, then it
		// collapses an open search field, and only then does it leave the activity.
		if(mHomePager != null && mHomePager.getCurrentItem() == 1) {
			mHomePager.setCurrentItem(0);
		} else if (searchView != null && !searchView.isIconified()) { 
			searchView.setIconified(true);
		} else {
			super.onBackPressed();
		}
	}
	
	
//===========================================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		// A non-OK update result is dropped; other request codes reach the superclass, and through
		// it the fragments, whatever their result code.
		if (resultCode == RESULT_OK || requestCode != ACTIVITY_RESULT_UPDATE) {
			switch(requestCode) {
			case ACTIVITY_RESULT_UPDATE:
				if(homeMapFragment != null) {
					// The fragment's own data list is emptied and passed back in to be refilled.
					homeMapFragment.getMapData().clear();
					homeMapFragment.loadMapData(homeMapFragment.getMapData());
				}
				break;
			default:
				Log.d(CLASS_NAME, "activity result " + requestCode);
				super.onActivityResult(requestCode, resultCode, returnIntent);
			}
		}	
	}

//===========================================================================================

	private void init() {
		// The pager starts on the list page, which has no up arrow.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mHomePager = (ViewPager) findViewById(R.id.pager);
		mHomePager.setAdapter(mSectionsPagerAdapter);
	   	// The menu is only switched when a page is selected; positions other than 0 and 1 are
	   	// ignored.
	   	mHomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    		public void onPageSelected(int position) {
	    			if (position == 0) {
	    				showHomeMenu();
	    			} else if (position == 1) {
	    				showMapMenu();
	    				if (homeMapFragment != null) { 
	    					homeMapFragment.onWindowFocusChanged(true); 
	    				}
	    			}
	    		}
	    		public void onPageScrolled(int position,
	    				float positionOffset, int positionOffsetPixels) {}
	    		public void onPageScrollStateChanged(int position) {}
	    });
	   	
	   	// Runs once per creation, after the pager and its adapter are in place.
	   	checkForFirstDownload();
	}	
//===========================================================================================	
	private void checkForFirstDownload() {
		HashSet<String> existingImageList = ExStoManager.getExistingImgFileList();
		// An empty set of stored images is taken as a first run; its only button launches the
		// update.
		if(existingImageList.size() == 0) {			
			DialogInterface.OnClickListener buttonListenerOK = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// A successful first download also reloads the map.
					startActivityForResult(new Intent(HomePagerAct.this, UpdateAct.class), ACTIVITY_RESULT_UPDATE);
				}
			};
			CommonUtil.createDialog(this, 
									getString(R.string.dialog_update_title), 
									R.string.dialog_first_update_text,  
									R.string.dialog_update_ok, 
									buttonListenerOK).show();
		}
	}
//===========================================================================================

	
	
	
	private void showHomeMenu() {
		// List page: search, update and language are shown and the three map items are hidden.
		searchMenuItem.setVisible(true);
		updateMenuItem.setVisible(true);
		languageMenuItem.setVisible(true);
		mapNearMeMenuItem.setVisible(false);
		mapFilterMenuItem.setVisible(false);
		mapLocationMenuItem.setVisible(false);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle(R.string.home_kaunas_item);
	}
	
	/**
	 * Map page: the reverse of showHomeMenu, with the up arrow enabled so the home button returns
	 * to the list.
	 */
	private void showMapMenu() {
		searchMenuItem.setVisible(false);
		updateMenuItem.setVisible(false);
		languageMenuItem.setVisible(false);
		mapNearMeMenuItem.setVisible(true);
		mapFilterMenuItem.setVisible(true);
		mapLocationMenuItem.setVisible(true);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.home_map_item);
	}

	private void showUpdateWindow() {
		// Without a connection only a message is shown and no dialog opens.
		if(!CommonUtil.isInternetOn()) {
			MsgUtil.showMessage(R.string.no_internet_text);
		} else {
			String title = getString(R.string.dialog_update_title);
			DialogInterface.OnClickListener buttonListenerOK = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					startActivityForResult(new Intent(HomePagerAct.this, UpdateAct.class), ACTIVITY_RESULT_UPDATE);					
				}
			};
			CommonUtil.createDialog(this, title, R.string.dialog_update_text, R.string.dialog_update_ok, buttonListenerOK).show();
		}
	}
	
    private void showLanguageWindowLt() {
    	// Nothing happens if the language is already selected. Otherwise the global value, locale,
    	// flag icon and title change first, and then both fragments reload their content in the
    	// new language.
    	if(LANGUAGES.lt != TheGlobals.language) {
    		TheGlobals.language = LANGUAGES.lt;
    		CommonUtil.setLocale(this, new Locale(TheGlobals.language.name()));
    		if(languageMenuItem != null) {
    			languageMenuItem.setIcon(R.drawable.ic_flag_lt);
    			languageMenuItem.setTitle(R.string.menu_language);
    		}
    		if(homeListFragment != null) {
    			homeListFragment.refreshList();
    		}
    		if(homeMapFragment != null) {
    			homeMapFragment.getMapData().clear();
    			homeMapFragment.loadMapData(homeMapFragment.getMapData());
    		}
    	}
	}
	
    private void showLanguageWindowEn() {
    	// Same sequence as showLanguageWindowLt, with English values.
    	if(LANGUAGES.en != TheGlobals.language) {
    		TheGlobals.language = LANGUAGES.en;
    		CommonUtil.setLocale(this, new Locale(TheGlobals.language.name())); 		
    		if(languageMenuItem != null) {
    			languageMenuItem.setIcon(R.drawable.ic_flag_en);
    			languageMenuItem.setTitle(R.string.menu_language);
    		}
    		if(homeListFragment != null) {
    			homeListFragment.refreshList();
    		}
    		if(homeMapFragment != null) {
    			homeMapFragment.getMapData().clear();
    			homeMapFragment.loadMapData(homeMapFragment.getMapData());
    		}
    	}
	}
    
//===========================================================================================
    
//  invoked from activity when onOptionsItemSelected()
    private void onMyLocationPress() {
    	if (homeMapFragment != null) {
    		homeMapFragment.onMyLocationPress();
    	}
    }
    
//invoked from activity when onOptionsItemSelected()
    private void onNearMePress() {
    	if (homeMapFragment != null) {
    		homeMapFragment.onNearMePress();
    	}
    }

//invoked from activity when onOptionsItemSelected()
    private void onFilterPress() {
    	if (homeMapFragment != null) {
    		homeMapFragment.onFilterPress();
    	}
    }
    
//===========================================================================================   
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Fragments are cached in activity fields so menu handlers can reach them. After
		 * recreation, FragmentPagerAdapter reattaches fragments kept by the FragmentManager
		 * without calling getItem, so instantiateItem caches those too.
		 */
		@Override
		public Fragment getItem(int position) {
			// Each position keeps one cached fragment instance: 0 gives the list, 1 gives the map,
			// and any other position a blank Fragment.
			Fragment fragment;
			if(position == 0) {
				if(homeListFragment == null) {
					homeListFragment = new HomeListFragment();
				}
				fragment = homeListFragment;
			} else if (position == 1) {
				if(homeMapFragment == null) {
					homeMapFragment = new HomeMapFragment();
				}
				fragment = homeMapFragment;
			} else {
				fragment = new Fragment();
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may return a fragment the FragmentManager already holds, so the cache
			// is updated from whatever it returns rather than only from getItem.
			Object fragment = super.instantiateItem(container, position);
			if (fragment instanceof HomeListFragment) {
				homeListFragment = (HomeListFragment) fragment;
			} else if (fragment instanceof HomeMapFragment) {
				homeMapFragment = (HomeMapFragment) fragment;
			}
			return fragment;
		}
		
		@Override
		public int getCount() {
			// Fixed at two pages, so getItem's blank-fragment branch is never reached through the
			// pager.
			return 2;
		}

		@Override
		public float getPageWidth(int position) {
			float retVal;
			// The list page takes 85% of the pager width, so part of the map page shows beside it.
			// With the default width of 1.0, a 1080 px pager gives the list 918 px and leaves 162
			// px of the map visible.
			if(position == 0) {
				retVal = 0.85f * super.getPageWidth(position);
			} else {
				retVal = super.getPageWidth(position);
			}
			return retVal;
		}
   }

//===========================================================================================

}
