/*
 * Supplies one ImageFragment page per photo Uri, telling each page its index and the total count;
 * every page shares the given title.
 */
package lt.quaroria.kaunas.form.adapter;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import lt.quaroria.kaunas.form.fragments.ImageFragment;

public class GalleryPagerAdapter extends FragmentPagerAdapter {

	private String title = null;
	private ArrayList<Uri> photoUriList = null;

	public GalleryPagerAdapter(FragmentManager fm, String title, ArrayList<Uri> photoUriList) {
		super(fm);
		this.title = title;
		this.photoUriList = photoUriList;
	}

	// At least one page is shown, even without photos
	public int getCount() {
		return Math.max(1, photoUriList == null ? 0 : photoUriList.size());
	}

	public Fragment getItem(int position) {
		// With no list, or an index past its end, a placeholder page is made with a null Uri and
		// zeros; an empty list thus gives getCount 1 and getItem(0) this page.
		if (photoUriList == null || position >= photoUriList.size()) {
			return ImageFragment.newInstance(title, null, 0, 0);
		}
		return ImageFragment.newInstance(title, photoUriList.get(position), position, photoUriList.size());
	}
}
