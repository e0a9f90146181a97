/*
 * Shows one object's detail screen. init reads the object id from the launching intent, loads the
 * object, its audio name, its two video URLs and its favorite state from the database, and then
 * loadForm fills in the texts, the photo gallery and the action buttons. A button whose value is
 * empty, or whose longitude is not positive, is tinted gray and gets no listener. The call, mail,
 * web, video, route and share actions first show a confirmation dialog and start an external
 * intent on confirm, while the map and audio buttons open other app screens directly. The options
 * menu shows the favorite state and toggles it in the database, and it hides share when the object
 * has no inner URL.
 */
package lt.quaroria.kaunas.form.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CommonUtil;
import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.bean.ObjectBean;
import lt.quaroria.kaunas.db.bean.ObjectPhotoBean;
import lt.quaroria.kaunas.db.table.ObjectCategoryTable;
import lt.quaroria.kaunas.db.table.ObjectPhotoTable;
import lt.quaroria.kaunas.db.table.ObjectTable;
import lt.quaroria.kaunas.db.table.RecordsAudioTable;
import lt.quaroria.kaunas.db.table.RecordsVideoSignedTable;
import lt.quaroria.kaunas.db.table.RecordsVideoTable;
import lt.quaroria.kaunas.db.table.UserFavoritesTable;
import lt.quaroria.kaunas.form.adapter.GalleryPagerAdapter;
import lt.quaroria.kaunas.map.MapAct;

public class FormObjectAct extends BaseAct {
	private final static String CLASS_NAME = FormObjectAct.class.getSimpleName();

	public final static String EXTRA_INT_OBJECT_ID = "object_id";
	private final static String PHOTO_TYPE = "object";
	private final static String PHOTO_TYPE_CATEGORY = "category";
	/**
	 * Stays null only if the lookup in getDataFromDB failed, and the screen then closes.
	 */
	private ObjectBean mBean = null;

	/**
	 * These fields are filled once in init, before loadForm runs. A null or empty value leaves the
	 * matching button gray, and tapping it does nothing.
	 */
	private String audioName = null;
	private String videoUrl = null;
	private String videoSignedUrl = null;
	private boolean isFavorite = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_object);
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.form_object_up_menu, menu);
		// mBean is null here only when init has called finish, so in that case the menu keeps its
		// inflated defaults.
		if (mBean != null) {
			if (mBean.getUrlInner() == null || mBean.getUrlInner().length() == 0) {
				menu.findItem(R.id.menu_share).setVisible(false);
			}
			// favorites
			MenuItem favoriteItem = menu.findItem(R.id.menu_favorites);
			// isFavorite was read from the database in init, which runs in onCreate, so the icon
			// matches the stored state.
			if (isFavorite) {
				favoriteItem.setIcon(R.drawable.ic_action_important);
			} else {
				favoriteItem.setIcon(R.drawable.ic_action_not_important);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_favorites:
			onFavoritesPress(item);
			break;
		case R.id.menu_share:
			// Only a non-empty inner URL is shared, which is the same rule onCreateOptionsMenu
			// uses to hide this item.
			if (mBean.getUrlInner() != null && mBean.getUrlInner().length() > 0) {
				onSharePress(mBean.getUrlInner());
			}
			break;
		default:
			// super methods handles details from up_menu
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void init() {
		int id = CommonUtil.getExtraValueInt(getIntent(), EXTRA_INT_OBJECT_ID);
		mBean = getDataFromDB(id);
		// With no object to show the screen closes.
		if (mBean == null) {
			// The return after finish stops init from using the null bean for the media lookups
			// and loadForm.
			finish();
			return;
		}
		// These lookups must finish before loadForm, because attachListenerOrDisable reads these
		// fields to decide whether each button becomes active.
		audioName = getObjectAudio(mBean.getId());
		videoUrl = getObjectVideo(mBean.getId());
		videoSignedUrl = getObjectVideoSigned(mBean.getId());
		isFavorite = isObjectFavorite(mBean.getId());
		loadForm();
	}

	private ObjectBean getDataFromDB(int id) {
		ObjectBean result = null;
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			result = ObjectTable.getOneObject(dbCaller.getReadDB(), id);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return result;
	}

	private void loadForm() {
		// photoUris is final so that the audio listener below passes FormAudioAct the same list
		// the gallery shows, including any category fallback photos.
		final ArrayList<Uri> photoUris = loadGallery(mBean.getId());
		setTitle(mBean.getTitle());
		setValue(R.id.object_title, mBean.getTitle(), fontMedium);

		TextView descriptionView = (TextView) findViewById(R.id.object_description);
		if (descriptionView != null) {
			descriptionView.setText(mBean.getDescription());
			applyFont(descriptionView, fontLight);
			// Linkify runs after setText, so phone numbers, mail addresses and web addresses in
			// the description become tappable.
			Linkify.addLinks(descriptionView, Linkify.ALL);
		}

		setValue(R.id.object_address, mBean.getAddress(), fontLight);
		setValue(R.id.object_work_time, mBean.getWorkingHours(), fontLight);

		attachListenerOrDisable(R.id.button_call, mBean.getPhone(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCallPress(mBean.getPhone());
			}
		});
		attachListenerOrDisable(R.id.button_mail, mBean.getEmail(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMailPress(mBean.getEmail());
			}
		});
		attachListenerOrDisable(R.id.button_web, mBean.getUrl(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				onWebPress(mBean.getUrl());
			}
		});
		// The map and directions buttons use the float overload. Only a longitude above zero
		// enables them, so a longitude of 0f or below leaves both gray.
		attachListenerOrDisable(R.id.button_map, mBean.getLongitude(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMapPress(mBean.getTitle(), mBean.getId());
			}
		});
		attachListenerOrDisable(R.id.button_audio, audioName, new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAudioPress(photoUris, audioName);
			}
		});
		attachListenerOrDisable(R.id.button_video, videoUrl, new OnClickListener() {
			@Override
			public void onClick(View v) {
				onVideoPress(videoUrl);
			}
		});
		attachListenerOrDisable(R.id.button_video_signed, videoSignedUrl, new OnClickListener() {
			@Override
			public void onClick(View v) {
				onVideoPress(videoSignedUrl);
			}
		});
		attachListenerOrDisable(R.id.button_directions, mBean.getLongitude(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRoutePress(mBean.getLongitude(), mBean.getLatitude());
			}
		});
	}

	/**
	 * Null and an empty string both count as missing. The gray filter is applied, no listener is
	 * attached, and the view stays clickable-looking only by shape.
	 */
	private void attachListenerOrDisable(final int objResId, String value, final OnClickListener listener) {
		ImageView iv = (ImageView) findViewById(objResId);
		if (value != null && value.length() > 0) {
			iv.setOnClickListener(listener);
		} else {
			iv.setColorFilter(Color.parseColor("#808080"));
		}
	}

	private void attachListenerOrDisable(final int objResId, float value, final OnClickListener listener) {
		ImageView iv = (ImageView) findViewById(objResId);
		if (value > 0f) {
			iv.setOnClickListener(listener);
		} else {
			iv.setColorFilter(Color.parseColor("#808080"));
		}
	}

	/**
	 * Returns an empty list when the layout has no gallery view, and the audio screen then
	 * receives no photos.
	 */
	private ArrayList<Uri> loadGallery(int id) {
		ArrayList<Uri> photoUris = new ArrayList<Uri>();
		ViewPager galleryView = (ViewPager) findViewById(R.id.gallery_id);

		if (galleryView != null) {
			ArrayList<ObjectPhotoBean> galleryPhotos = getGalleryPhotoUrls(id, PHOTO_TYPE);
			photoUris.addAll(ExStoManager.retrieveAppImgUriList(galleryPhotos));

			// The object's own photos take priority, and the category's photos are used only when
			// the object has none. If the category lookup fails, getObjectCategory returns 0 and
			// id 0 is queried.
			if (photoUris.size() == 0) {
				// If gallery is empty, then load gallery for category
				Log.d(CLASS_NAME, "Get category photo for object " + id);
				int categoryId = getObjectCategory(id);
				photoUris.addAll(
						ExStoManager.retrieveAppImgUriList(
						getGalleryPhotoUrls(categoryId, PHOTO_TYPE_CATEGORY)));
			}

			galleryView.setAdapter(
					new GalleryPagerAdapter(
							getSupportFragmentManager(), mBean.getTitle(), photoUris));
		}
		return photoUris;
	}

	/**
	 * Each database helper below gets the shared DbCommons instance and closes all of its
	 * connections in finally, even after a failure. On an exception it logs the error and returns
	 * its default: null, 0 or false.
	 */
	private ArrayList<ObjectPhotoBean> getGalleryPhotoUrls(int id, String type) {
		ArrayList<ObjectPhotoBean> resultList = null;
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			resultList = ObjectPhotoTable.getObjectPhotosBeans(dbCaller.getReadDB(), id, type);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return resultList;
	}

	private int getObjectCategory(int objectId) {
		int categoryId = 0;
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			categoryId = ObjectCategoryTable.getObjectCategory(dbCaller.getReadDB(), objectId);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return categoryId;
	}

	private String getObjectAudio(int objectId) {
		String audioName = null;
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			audioName = RecordsAudioTable.getObjectAudio(dbCaller.getReadDB(), objectId);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return audioName;
	}

	private String getObjectVideo(int objectId) {
		String url = null;
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			url = RecordsVideoTable.getObjectVideo(dbCaller.getReadDB(), objectId);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return url;
	}

	private String getObjectVideoSigned(int objectId) {
		String url = null;
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			url = RecordsVideoSignedTable.getObjectVideo(dbCaller.getReadDB(), objectId);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return url;
	}

	private boolean isObjectFavorite(int objectId) {
		boolean favorite = false;
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			favorite = UserFavoritesTable.isObjectInFavorites(dbCaller.getReadDB(), objectId);
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		return favorite;
	}

	private void addToFavorite(int objectId) {
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			UserFavoritesTable.insert(dbCaller.getWriteDB(), objectId);
			// This flag is set only after the insert returns without an exception, so a failed
			// write leaves FormListAct's flag unchanged.
			FormListAct.refresh_favorites = true;
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
	}

	private void removeFromFavorite(int objectId) {
		DbCommons dbCaller = DbCommons.getDbInstance();
		try {
			UserFavoritesTable.deleteObject(dbCaller.getWriteDB(), objectId);
			FormListAct.refresh_favorites = true;
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
	}

	/**
	 * ********************** Item handlers
	 * *************************
	 */
	private void onSharePress(final String urlInner) {
		String title = getString(R.string.dialog_share);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, urlInner);
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
		};
		CommonUtil.createDialog(
				this, title, R.string.dialog_share_text, R.string.dialog_share, listener).show();
	}

	private void onFavoritesPress(MenuItem favoriteItem) {
		// The field flips first, so the branch taken reflects the new state. For example, a press
		// while not a favorite inserts the row and shows the filled icon.
		isFavorite = !isFavorite;
		if (isFavorite) {
			addToFavorite(mBean.getId());
			favoriteItem.setIcon(R.drawable.ic_action_important);
			MsgUtil.showMessage("'" + mBean.getTitle() + "' " + getString(R.string.text_added_to_favorites));
		} else {
			removeFromFavorite(mBean.getId());
			favoriteItem.setIcon(R.drawable.ic_action_not_important);
			MsgUtil.showMessage("'" + mBean.getTitle() + "' " + getString(R.string.text_removed_from_favorites));
		}
	}

	private void onCallPress(final String phone) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_DIAL opens the dialer with the number filled in, and the user still has
				// to place the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
			}
		};
		CommonUtil.createDialog(this, phone, R.string.dialog_call_text, R.string.dialog_call, listener).show();
	}

	private void onMailPress(final String email) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email)));
			}
		};
		CommonUtil.createDialog(
				this, email, R.string.dialog_mail_text, R.string.dialog_mail, listener).show();
	}

	private void onWebPress(final String theUrl) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = theUrl;
				// if url doesn't begins with "http"
				if(!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		};
		CommonUtil.createDialog(
				this, theUrl, R.string.dialog_web_text, R.string.dialog_open, listener).show();
	}

	private void onMapPress(String title, int objectId) {
		Intent intent = new Intent(this, MapAct.class);
		intent.putExtra(MapAct.EXTRA_STRING_TITLE_NAME, title);
		intent.putExtra(MapAct.EXTRA_INT_OBJECT_ID, objectId);
		startActivity(intent);
	}

	private void onAudioPress(ArrayList<Uri> photoUris, String audioName) {
		Intent intent = new Intent(this, FormAudioAct.class);
		// mBean goes into the intent as an extra, so ObjectBean must be Serializable or Parcelable
		// for putExtra to accept it.
		intent.putExtra(FormAudioAct.EXTRA_OBJECT_BEAN, mBean);
		intent.putExtra(FormAudioAct.EXTRA_STRING_AUDIO_NAME, audioName);
		intent.putExtra(FormAudioAct.EXTRA_OBJECT_PHOTO_URI, photoUris);
		startActivity(intent);
	}

	private void onVideoPress(final String videoUrl) {
		String title = getString(R.string.dialog_video);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
			}
		};
		CommonUtil.createDialog(
				this, title, R.string.dialog_video_text, R.string.dialog_open, listener).show();
	}

	private void onRoutePress(final float longitude, final float latitude) {
		String title = getString(R.string.dialog_route);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The language enum constant's name becomes the hl parameter of the route address.
				String language = TheGlobals.language.name();

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// daddr takes latitude first. For example, latitude 54.9 and longitude 23.9 give
				// daddr=54.9,23.9.
				intent.setData(Uri.parse(
						"http://maps.google.com/maps?hl=" + language + "&daddr=" + latitude + "," + longitude));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				// The navigation app's activity is tried first. If it is not installed, the same
				// intent is retargeted at the maps app's activity, and a second failure is only
				// logged, so the dialog simply closes.
				intent.setClassName("com.google.android.apps.m4ps",
						"com.google.android.maps.driveabout.app.NavigationActivity");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(CLASS_NAME, "Unable to start route to activity: " + e.getMessage());
					intent.setClassName("com.google.android.apps.maps",
							"com.google.android.maps.MapsActivity");
					try {
						Log.i(CLASS_NAME, "Trying second way to open google map routes");
						startActivity(intent);
					} catch (ActivityNotFoundException e1) {
						Log.w(CLASS_NAME, "Unable to start route to activity second time: " + e1.getMessage());
					}
				}
			}
		};
		CommonUtil.createDialog(
				this, title, R.string.dialog_route_text, R.string.dialog_open, listener).show();
	}
}
