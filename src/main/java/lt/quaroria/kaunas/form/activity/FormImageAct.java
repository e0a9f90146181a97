/*
 * Shows a single image full-screen under a title, both taken from the launching intent. The photo
 * URI is read only when the extras contain its key, so without it mUri stays null and that null is
 * handed to the ImageView.
 */
package lt.quaroria.kaunas.form.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CommonUtil;

public class FormImageAct extends BaseAct {
	
	/**
	 * Intent extra keys that callers use to pass the screen title and the photo URI.
	 */
	public final static String EXTRA_STRING_TITLE_NAME = "_title_name";
	public final static String EXTRA_PARCE_PHOTO_URI = "_photo_uri";

	private String mTitle = null;
	private Uri mUri = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_image);
        init();
    }
	
	private void init() {
		
		Intent intent = getIntent();
		mTitle = CommonUtil.getExtraValueString(intent, EXTRA_STRING_TITLE_NAME);
		Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey(EXTRA_PARCE_PHOTO_URI)) {
			// The value must have been put in as a Parcelable such as a Uri, because getParcelable
			// reads it back as one.
			mUri = extras.getParcelable(EXTRA_PARCE_PHOTO_URI);
		}
		setTitle(mTitle);
		ImageView img = (ImageView) findViewById(R.id.imageView);
		img.setImageURI(mUri);
	}
}
