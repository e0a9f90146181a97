/*
 * Shows one photo of a gallery as a pager page, or a placeholder image when it has no photo URI.
 * newInstance packs the title, URI, page position and list size into the argument Bundle, onCreate
 * copies them into fields, and onCreateView builds the page from those fields. Tapping a photo
 * opens FormImageAct with its title and URI. When the gallery holds more than one photo, a row of
 * dots marks which page this is.
 */
package lt.quaroria.kaunas.form.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.form.activity.FormImageAct;

public class ImageFragment extends Fragment{

	private String title = null;
	private Uri photoUri = null;
	private int position = 0;
	private int listSize = 0;
	
	/**
	 * Values go into the argument Bundle rather than straight into fields, because Android keeps
	 * fragment arguments when it recreates the fragment.
	 */
	public static ImageFragment newInstance(String title, Uri photoUri, int photoPosition, int photoListSize) {
		
		ImageFragment frag = new ImageFragment();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putParcelable("uri", photoUri);
		args.putInt("position", photoPosition);
		args.putInt("listSize", photoListSize);

		frag.setArguments(args);
	    return frag;
	} 
	
	
	@Override public void onCreate (Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
        // Without arguments the fields keep their defaults, so the null URI makes the page show
        // the placeholder.
        if (args != null) {
        	title = args.getString("title");
        	photoUri = args.getParcelable("uri");
        	position = args.getInt("position");
        	listSize = args.getInt("listSize");
        }
		
	}
	
	
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View layout = inflater.inflate(R.layout.item_gallery_image, null);		
		ImageView iv = (ImageView) layout.findViewById(R.id.item_gallery_image);
		// A missing photo gets no click listener and no page indicator.
		if(photoUri == null){
			iv.setImageResource(R.drawable.ic_no_image);
		}else{
			iv.setImageURI(photoUri);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {				
					Intent intent = new Intent(getActivity(), FormImageAct.class);
					  intent.putExtra(FormImageAct.EXTRA_STRING_TITLE_NAME, title);
					  intent.putExtra(FormImageAct.EXTRA_PARCE_PHOTO_URI, photoUri);					
					startActivity(intent);
				}
			});	
			// A single photo needs no indicator, so the dots appear only for two or more.
			if (listSize > 1){
				addPageIndicator(layout);
			}
		}
        
        return layout;
    }

	
	private void addPageIndicator(View view) {
		
		LinearLayout counterLayout = (LinearLayout)view.findViewById(R.id.item_gallery_counter_layout);
		if(counterLayout != null){
			// Clearing first stops a re-created view from adding a second set of dots.
			counterLayout.removeAllViews();
			for (int i=0; i<listSize; i++){
				ImageView iv = new ImageView(getActivity());
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// For example, position 1 with listSize 3 gives unselected, selected, unselected.
				if (i == position)
					iv.setImageResource(R.drawable.ic_img_selected);
				else
					iv.setImageResource(R.drawable.ic_img_unselected);
				counterLayout.addView(iv);
			}
		}
	}
	
}
