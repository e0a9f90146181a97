/*
 * Builds a fixed home menu of twelve entries, shows it through HomeListItemAdapter, and on a tap
 * slides the row and opens the screen for that entry. The field dataList is the one list shared by
 * the adapter and the click listener, so a tapped position indexes straight into it. onCreateView
 * has to create the adapter before refreshList runs, because refreshList only notifies an adapter
 * that exists. refreshList replaces the list's contents in place, not the list object, which keeps
 * that sharing intact.
 */
package lt.quaroria.kaunas.form.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.TheLists;
import lt.quaroria.kaunas.form.activity.FormListAct;
import lt.quaroria.kaunas.form.activity.FormTextAct;
import lt.quaroria.kaunas.form.adapter.HomeListItemAdapter;
import lt.quaroria.kaunas.form.bean.HomeListItemBean;
import lt.quaroria.kaunas.form.bean.HomeListItemBean.Type;

public class HomeListFragment  extends Fragment {

	/**
	 * The same instance for the fragment's whole life; the adapter and the click handler both read
	 * it.
	 */
	ArrayList<HomeListItemBean> dataList = new ArrayList<HomeListItemBean>();
	HomeListItemAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.form_home, container, false);
		// Distance in pixels the tapped row slides, read from the home_left_green_line_selected
		// dimension.
		final int padding = getResources().getDimensionPixelSize(R.dimen.home_left_green_line_selected);
		
		// Created before refreshList below, so the first fill triggers notifyDataSetChanged.
		adapter = new HomeListItemAdapter(rootView.getContext(), dataList); 
		
		ListView listView = (ListView) rootView.findViewById(R.id.home_list);
		// A layout without home_list still returns a view, only without the list's behaviour.
		if (listView != null) {
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			    @Override
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	// The position matches dataList because the adapter draws its rows from this
			    	// list in the same order.
			    	HomeListItemBean bean = dataList.get(position);
			    	// The animation and the launch start together, so the new screen does not wait
			    	// for the slide to finish.
			    	doMoveAnimation(view, padding);
			    	onBeanSelected(bean);
			    }
			});
		}
		
		
		refreshList();
		
		return rootView;
	}

	public void refreshList() {
		// Cleared and refilled instead of reassigned, because the adapter keeps a reference to
		// this list.
		dataList.clear();
		dataList.addAll(getFormData());
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The order here is the on-screen order. CATEGORY entries carry a category id and take their
	 * icon from TheLists.CATEGORY_ICON_LIST under that same id, while the other types use -1 and a
	 * fixed drawable. The local list shadows the field of the same name.
	 */
	private ArrayList<HomeListItemBean> getFormData() {
		ArrayList<HomeListItemBean> dataList = new ArrayList<HomeListItemBean>();
		addItem(dataList, HomeListItemBean.Type.CATEGORY,  42, TheLists.CATEGORY_ICON_LIST.get(42), R.string.home_discover_item);  
		addItem(dataList, HomeListItemBean.Type.CATEGORY,  83, TheLists.CATEGORY_ICON_LIST.get(83), R.string.home_recommend_item); 
		addItem(dataList, HomeListItemBean.Type.EVENT,     -1, R.drawable.ic_left_event,             R.string.home_events_item);    
		addItem(dataList, HomeListItemBean.Type.FAV,       -1, R.drawable.ic_left_favorites,         R.string.home_favorite_item);
		addItem(dataList, HomeListItemBean.Type.CATEGORY,  44, TheLists.CATEGORY_ICON_LIST.get(44), R.string.home_stay_item);		   
		addItem(dataList, HomeListItemBean.Type.CATEGORY,  45, TheLists.CATEGORY_ICON_LIST.get(45), R.string.home_eat_drink_item);	   
		addItem(dataList, HomeListItemBean.Type.CATEGORY,  46, TheLists.CATEGORY_ICON_LIST.get(46), R.string.home_shopping_item);	   
		addItem(dataList, HomeListItemBean.Type.CATEGORY,  47, TheLists.CATEGORY_ICON_LIST.get(47), R.string.home_entertainment_item);
		addItem(dataList, HomeListItemBean.Type.CATEGORY,  87, TheLists.CATEGORY_ICON_LIST.get(87), R.string.home_tours_item);		  
		addItem(dataList, HomeListItemBean.Type.CATEGORY,  88, TheLists.CATEGORY_ICON_LIST.get(88), R.string.home_transport_item);   
		addItem(dataList, HomeListItemBean.Type.TEXT,      -1, R.drawable.ic_left_useful_inform,     R.string.home_texts_item);     
		addItem(dataList, HomeListItemBean.Type.ABOUT,     -1, R.drawable.ic_left_kaunas,            R.string.home_about_item);  
		return dataList;
	}

	private void addItem(ArrayList<HomeListItemBean> arrayList,
			Type type, int id, int iconResId, int titleResId) {
		// Titles are resolved now through getString, so the fragment must be attached when this
		// runs.
		arrayList.add(new HomeListItemBean(type, id, iconResId, getString(titleResId)));
	}
	
	// Slides the item right and back, highlighting it while it moves
	private void doMoveAnimation(final View view, final int padding) {
		final TextView tv = (TextView) view.findViewById(R.id.item_home_text);
		// Moves from an x offset of 0 to padding pixels and back: 100 ms each way with one repeat
		// in REVERSE mode, so about 200 ms in all.
		final TranslateAnimation moveLefttoRight = new TranslateAnimation( 0, padding, 0, 0);
		moveLefttoRight.setDuration(100);
		moveLefttoRight.setRepeatCount(1);
		moveLefttoRight.setRepeatMode(Animation.REVERSE);
		
		moveLefttoRight.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The highlight colours set at the start are reset in onAnimationEnd, so the row
				// goes back to its normal colours after moving out and back.
				view.setBackgroundResource(R.color.background_selected);
				tv.setTextColor(getResources().getColor(R.color.text_color_selected));
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setBackgroundResource(R.color.background);
				tv.setTextColor(getResources().getColor(R.color.text_color));
			}
		});
		
		view.startAnimation(moveLefttoRight);
		
	}
	
	private void onBeanSelected(HomeListItemBean bean) {
		// Each type maps to a screen. ABOUT opens FormTextAct with the text key "about", and the
		// others open FormListAct with a title, an icon and a list type. Only CATEGORY also passes
		// its id as EXTRA_INT_LIST_ITEM_ID, for example 42 for the first entry. A type not matched
		// here starts nothing.
		if (bean.getItemType() == Type.ABOUT) {
		    Intent intent = new Intent(getActivity(), FormTextAct.class );
			intent.putExtra(FormTextAct.EXTRA_STRING_TEXT_KEY, "about"); 
	        startActivity(intent);
		} else  if (bean.getItemType() == Type.CATEGORY) {
		    Intent intent = new Intent(getActivity(), FormListAct.class );
			intent.putExtra(FormListAct.EXTRA_STRING_TITLE_NAME, bean.getName());
			intent.putExtra(FormListAct.EXTRA_INT_CATEGORY_ICON_ID, bean.getIcon());
			intent.putExtra(FormListAct.EXTRA_STRING_LIST_TYPE, FormListAct.LIST_TYPE_CATEGORY);
			intent.putExtra(FormListAct.EXTRA_INT_LIST_ITEM_ID, bean.getId());
	        startActivity(intent);
		} else  if (bean.getItemType() == Type.EVENT) {
		    Intent intent = new Intent(getActivity(), FormListAct.class );
			intent.putExtra(FormListAct.EXTRA_STRING_TITLE_NAME, bean.getName());
			intent.putExtra(FormListAct.EXTRA_INT_CATEGORY_ICON_ID, bean.getIcon());
			intent.putExtra(FormListAct.EXTRA_STRING_LIST_TYPE, FormListAct.LIST_TYPE_EVENT);
	        startActivity(intent);
		} else  if (bean.getItemType() == Type.FAV) {
		    Intent intent = new Intent(getActivity(), FormListAct.class );
			intent.putExtra(FormListAct.EXTRA_STRING_TITLE_NAME, bean.getName());
			intent.putExtra(FormListAct.EXTRA_INT_CATEGORY_ICON_ID, bean.getIcon());
			intent.putExtra(FormListAct.EXTRA_STRING_LIST_TYPE, FormListAct.LIST_TYPE_FAVORITE);
	        startActivity(intent);
		} else  if (bean.getItemType() == Type.TEXT) {
		    Intent intent = new Intent(getActivity(), FormListAct.class );
			intent.putExtra(FormListAct.EXTRA_STRING_TITLE_NAME, bean.getName());
			intent.putExtra(FormListAct.EXTRA_INT_CATEGORY_ICON_ID, bean.getIcon());
			intent.putExtra(FormListAct.EXTRA_STRING_LIST_TYPE, FormListAct.LIST_TYPE_TEXT);
	        startActivity(intent);
		}
	}

	
}
