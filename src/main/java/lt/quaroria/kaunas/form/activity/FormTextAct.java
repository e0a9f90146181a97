/*
 * Shows a text page. init reads a text id or key from the launching intent and loads the matching
 * text from the database. loadForm then fills in the title, the linkified body and a gallery of
 * that text's photos. When neither an id nor a key is given, or no text is found, nothing is
 * loaded and the layout stays unfilled.
 */
package lt.quaroria.kaunas.form.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.ArrayList;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CommonUtil;
import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.common.TheConstants;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.bean.ObjectPhotoBean;
import lt.quaroria.kaunas.db.bean.TextBean;
import lt.quaroria.kaunas.db.table.ObjectPhotoTable;
import lt.quaroria.kaunas.db.table.TextTable;
import lt.quaroria.kaunas.form.adapter.GalleryPagerAdapter;

public class FormTextAct extends BaseAct {
	public final static String EXTRA_STRING_TEXT_KEY = "text_key";
	public final static String EXTRA_STRING_TEXT_ID = "text_id";
	private final static String PHOTO_TYPE ="text";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_text);
		init();
	}

	private void init() {
		int id = CommonUtil.getExtraValueInt(getIntent(), EXTRA_STRING_TEXT_ID);
		String key = CommonUtil.getExtraValueString(getIntent(), EXTRA_STRING_TEXT_KEY);
		// A lookup runs when the key is present or the id differs from the TheConstants.INT_NULL
		// sentinel; otherwise nothing is queried.
		if (key != null || id != TheConstants.INT_NULL) {
			TextBean bean = getDataFromDB(id, key);
			if (bean != null) {
				loadForm(bean);
			}
		}
	}

	private TextBean getDataFromDB(int id, String key) {
		TextBean result = null;
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			// The id wins when both are given. The key is used only when the id equals INT_NULL,
			// for example when the intent carries a key but no id.
			if (id != TheConstants.INT_NULL) {
				result = TextTable.getOneText(dbCaller.getReadDB(), id);
			} else {
				result = TextTable.getOneText(dbCaller.getReadDB(), key);
			}
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return result;
	}

	private void loadForm(TextBean bean) {
		loadGallery(bean.getId(), bean.getTitle());
		setTitle(bean.getTitle());
		setValue(R.id.text_title, bean.getTitle(), fontMedium);

		TextView textView = (TextView) findViewById(R.id.text_description);
		if (textView != null) {
			textView.setText(bean.getText());
			applyFont(textView, fontLight);
			Linkify.addLinks(textView, Linkify.ALL);
		}
	}

	private void loadGallery(int id, String title) {
		ViewPager galleryView = (ViewPager)findViewById(R.id.gallery_id);
		// Only photos of type text for this id are shown. Unlike the object screen, there is no
		// category fallback.
		if (galleryView != null) {
			ArrayList<ObjectPhotoBean> galleryPhotos = getGalleryPhotoUrls(id);
			ArrayList<Uri> photoUris = ExStoManager.retrieveAppImgUriList(galleryPhotos);
			galleryView.setAdapter(
					new GalleryPagerAdapter(
							getSupportFragmentManager(), title, photoUris));
		}
	}

	private ArrayList<ObjectPhotoBean> getGalleryPhotoUrls(int id) {
		// On a database exception the error is logged and null is returned. The connections are
		// closed in finally either way.
		ArrayList<ObjectPhotoBean> resultList = null;
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			resultList = ObjectPhotoTable.getObjectPhotosBeans(dbCaller.getReadDB(), id, PHOTO_TYPE);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return resultList;
	}
}
