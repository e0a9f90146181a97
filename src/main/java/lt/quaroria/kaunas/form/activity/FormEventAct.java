/*
 * Shows one event read from the database by the id passed in the intent: its title, optional date,
 * linkified description and a photo gallery. init loads the EventBean and fills the form only when
 * one is found, and loadGallery makes a second database read for photos of the "event" type,
 * turning them into local image URIs through ExStoManager. Each read takes the shared DbCommons
 * instance and closes its databases in a finally block, so no connection stays open between the
 * two reads.
 */
package lt.quaroria.kaunas.form.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CommonUtil;
import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.bean.EventBean;
import lt.quaroria.kaunas.db.bean.ObjectPhotoBean;
import lt.quaroria.kaunas.db.table.EventTable;
import lt.quaroria.kaunas.db.table.ObjectPhotoTable;
import lt.quaroria.kaunas.form.adapter.GalleryPagerAdapter;

public class FormEventAct extends BaseAct {
    
    public static final String EXTRA_INT_EVENT_ID = "event_id";
    /**
     * Passed together with the event id so that only photo rows of this type are fetched.
     */
    private static final String PHOTO_TYPE = "event";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_event);

        init();
    }

    private void init() {
        int eventId = CommonUtil.getExtraValueInt(getIntent(), EXTRA_INT_EVENT_ID);
        
        EventBean result = getDataFromDB(eventId);

        // A null bean, from a missing row or a logged exception, leaves the layout unfilled.
        if (result != null) {
            loadForm(result);
        }
    }

    private EventBean getDataFromDB(final int eventId) {
        EventBean result = null;
        final DbCommons dbCaller = DbCommons.getDbInstance();

        try {
            result = EventTable.getOneEvent(dbCaller.getReadDB(), eventId);
        } catch (Exception ex) {
            MsgUtil.logError(ex);
        } finally {
            dbCaller.closeAllDB();
        }
        return result;
    }

    private void loadForm(EventBean bean) {
        
        loadGallery(bean.getId(), bean.getTitle());
        setTitle(bean.getTitle());
        setValue(R.id.event_title, bean.getTitle(), fontMedium);
        
        // A null or empty date hides the date view; otherwise the stored date is reformatted by
        // CommonUtil before display.
        if (bean.getDate() == null || bean.getDate().length() <= 0) {
        	findViewById(R.id.event_date).setVisibility(View.GONE);
        } else {
        	 setValue(R.id.event_date, CommonUtil.formatDate(bean.getDate()), fontLight);
		}

        TextView descriptionText = (TextView) findViewById(R.id.event_description);
        if ( descriptionText != null )
        {
            descriptionText.setText(bean.getDescription());

            applyFont(descriptionText, fontLight);
            Linkify.addLinks(descriptionText, Linkify.ALL);
        }
    }

    private void loadGallery(int eventId, String eventTitle) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.gallery_id);
        if (viewPager != null) {
            ArrayList<ObjectPhotoBean> galleryPhotos = getGalleryPhotoUrls(eventId);
            // Maps the photo rows to URIs of images on external storage for the pager adapter.
            ArrayList<Uri> appImageUri = ExStoManager.retrieveAppImgUriList(galleryPhotos);   	

            GalleryPagerAdapter adapter = new GalleryPagerAdapter(getSupportFragmentManager(), eventTitle, appImageUri);
            viewPager.setAdapter(adapter);
        }
    }

    private ArrayList<ObjectPhotoBean> getGalleryPhotoUrls(int eventId) {
        ArrayList<ObjectPhotoBean> result = null;
        final DbCommons dbCaller = DbCommons.getDbInstance();

        try {
            result = ObjectPhotoTable.getObjectPhotosBeans(dbCaller.getReadDB(), eventId, PHOTO_TYPE);
        } catch (Exception ex) {
            MsgUtil.logError(ex);
        } finally {
            dbCaller.closeAllDB();
        }
        return result;
    }
}
