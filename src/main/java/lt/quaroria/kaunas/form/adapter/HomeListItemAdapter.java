/*
 * Binds HomeListItemBean entries to rows of item_home_elem, each with an icon and a name in a
 * medium-weight asset font. The adapter holds the caller's list by reference, so the owning
 * fragment refills that list and calls notifyDataSetChanged to redraw.
 */
package lt.quaroria.kaunas.form.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.form.bean.HomeListItemBean;

public class HomeListItemAdapter extends BaseAdapter {

	/**
	 * Static, so one inflater, taken from the first context passed in, serves every instance.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<HomeListItemBean> data = null;
	private Typeface fontMedium;
    final int padding;
	
	public HomeListItemAdapter(Context context,
							   ArrayList<HomeListItemBean> dataList)
	{
		if (inflater == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		this.fontMedium = Typeface.createFromAsset(context.getAssets(), "pf_din_display_pro_med.ttf");
        // Pixel size of the home_left_green_line dimension, read once when the adapter is built.
        padding = context.getResources().getDimensionPixelSize(R.dimen.home_left_green_line);
        
		this.data = dataList;
	}
	
	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HomeListItemBean bean = data.get(position);
		// A new row is inflated on every call and convertView is not used, so nothing carries over
		// from one row to the next.
		View vi = inflater.inflate(R.layout.item_home_elem, null);
		
		ImageView imageView = (ImageView) vi.findViewById(R.id.item_home_image);
		TextView textView = (TextView) vi.findViewById(R.id.item_home_text);
		
		// Only positive icon ids are applied; otherwise the image set in the layout stays as it
		// is.
		if (bean.getIcon() > 0) {
			imageView.setImageResource(bean.getIcon());
		}
		
		textView.setText(bean.getName());
		textView.setTypeface(fontMedium);
		return vi;
	}
}
