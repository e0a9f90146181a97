/*
 * Sizes the pager's height from its measured width, using a 3:2 box by default and a shorter
 * height when the single shown page's image is flatter. measureFragment returns a view's
 * unconstrained measured height, or 0 for null.
 */
package lt.quaroria.kaunas.form.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ImageViewPager extends ViewPager {

	public ImageViewPager(Context context) {
		super(context);
	}
	
	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Default to a 3:2 box; shrink to the image's aspect ratio when it is shorter
		int width = getMeasuredWidth();
		// For example, a width of 900 gives a height of 600.
		int height = width * 2 / 3;

		if (getChildCount() == 1){
			// The adapter must supply Fragment instances, because the current item is cast to
			// Fragment.
			Fragment fr = (Fragment) getAdapter().instantiateItem(ImageViewPager.this, getCurrentItem());
			if (fr != null){
				fr.getView().measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				int w = fr.getView().getMeasuredWidth();
				int h = fr.getView().getMeasuredHeight();

				Log.d("image size", w + " x " + h);
				
				if (w > 0 && h > 0){

					// For example, a 400 x 200 image at width 900 gives 450, more than 5 below
					// 600, so the height becomes 450; the 5 pixel margin keeps images close to 3:2
					// at the default height.
					int imageHeight = width * h/w;

					if (imageHeight+5 < height){
						height = imageHeight;
					}
					
					Log.d("image size", "height " + height);
					
				}
			}			
		}
		
        // Measuring again with an exact height lays the pages out at the chosen height.
        int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec2);
	}

	
    public int measureFragment(View view) { 

    	int measuredHeight = 0;

    	if (view != null){
	        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	        measuredHeight = view.getMeasuredHeight();
    	}
    	
    	return measuredHeight;
    } 
	
}
