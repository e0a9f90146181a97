/*
 * Binds a list of FormListItemBean entries to rows of item_form_list_elem, each showing a title
 * and an optional subtitle in a medium-weight font loaded from the app's assets. The adapter holds
 * the caller's list by reference, so a caller that changes that list and calls
 * notifyDataSetChanged sees the rows update.
 */
package lt.quaroria.kaunas.form.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.form.bean.FormListItemBean;

public class FormListItemAdapter extends BaseAdapter {

	/**
	 * Static, so it is shared by every instance: it is taken from the first context passed in and
	 * reused after that.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<FormListItemBean> data = null;
	private Typeface fontMedium;
	
	public FormListItemAdapter(Context context,
							   ArrayList<FormListItemBean> dataList)
	{
		if (inflater == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		this.fontMedium = Typeface.createFromAsset(context.getAssets(), "pf_din_display_pro_med.ttf");
		this.data = dataList;
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows instead of failing.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the bean, so callers look the bean up in their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Recycled rows keep their old text and visibility, so every view below is set again on
		// each call.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.item_form_list_elem, null);
		}
		
		FormListItemBean bean = data.get(position);
		TextView title = (TextView) vi.findViewById(R.id.item_title_text);
		TextView subtitle = (TextView) vi.findViewById(R.id.item_subtitle_text);
		title.setText(bean.getTitle());
		// A null or empty subtitle hides its view with GONE, so the row shrinks to the title
		// alone, and a recycled row that showed a subtitle has it hidden again.
		if (bean.getSubTitle() != null && bean.getSubTitle().length() > 0) {
			subtitle.setText(bean.getSubTitle());
			subtitle.setVisibility(View.VISIBLE);
		} else {
			subtitle.setVisibility(View.GONE);
		}
		
		title.setTypeface(fontMedium);
		subtitle.setTypeface(fontMedium);
		return vi;
	}

}
