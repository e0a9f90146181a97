/*
 * Base activity that the form screens extend to get three typefaces loaded from app assets, an
 * action bar whose home arrow closes the screen, and helpers that fill TextViews by id. Subclasses
 * call super.onCreate first, which makes the font fields ready before they call setValue or
 * applyFont, and the title setters route through the support action bar. The setValue overloads
 * all funnel into the five-argument version, where -1 for the link mask and null for the listener
 * mean leave that part unset.
 */
package lt.quaroria.kaunas.form.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base Activity with shared fonts and action bar helpers.
 *
 */
public class BaseAct extends ActionBarActivity {
    /**
     * Light version of PF DIN Display Pro font
     */
    protected Typeface fontLight;
    /**
     * Medium version of PF DIN Display Pro font
     */
    protected Typeface fontMedium;
    /**
     * Bold version of PF DIN Display Pro font
     */
    protected Typeface fontBold;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize font dependencies
        fontLight = Typeface.createFromAsset(getAssets(), "pf_din_display_pro_light.ttf");
        fontMedium = Typeface.createFromAsset(getAssets(), "pf_din_display_pro_med.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "pf_din_display_pro_bold.ttf");
        
        // Shows the up arrow; its android.R.id.home click is handled in onOptionsItemSelected by
        // finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing closes this screen and returns to the previous one on the back stack; the
			// item is still passed on to super afterwards.
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
    
	/**
	 * Set title for current ActionBar 
	 * 
	 * @param title
	 * 			Title value
	 */
	public void setTitle(String title)
	{
		// A String argument selects this overload instead of Activity's CharSequence setTitle, so
		// the text goes straight to the support action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(title);
	}
	
	/**
	 * Set title for current ActionBar 
	 * 
	 * @param titleId
	 * 			Title string resource id
	 */
	@Override
	public void setTitle(int titleId)
	{
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(titleId);
	}
	
	/**
	 * Sets subtitle for current ActionBar
	 * 
	 * @param subtitle
	 * 			Subtitle value
	 */
	public void setSubtitle(String subtitle)
	{
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setSubtitle(subtitle);
	}
	
    protected void setValue(int id, String value, Typeface fontToUse)
    {
        // Passing -1 disables Linkify and null skips the click listener in the full overload.
        setValue(id, value, fontToUse, -1, null );
    }

    protected void setValue(int id, String value, Typeface fontToUse, int linkerMask)
    {
        setValue(id, value, fontToUse, linkerMask, null);
    }

    protected void setValue(int id, String value, Typeface fontToUse, View.OnClickListener onClickListener)
    {
        setValue(id, value, fontToUse, -1, onClickListener);
    }

    protected void setValue(int id, String value, Typeface fontToUse, int linkerMask, View.OnClickListener onClickListener)
    {
        TextView text = (TextView) findViewById(id);
        // If the id is not in the current layout, nothing is set and no error is raised.
        if ( text != null )
        {
            text.setText(value);
            text.setTypeface(fontToUse);
            
            // -1 is the sentinel for no linking; any other value is passed on as a Linkify mask
            // such as Linkify.ALL.
            if ( linkerMask != -1 )
            {
            	Linkify.addLinks( text, linkerMask );
            }
            
            if ( onClickListener != null )
            {
            	text.setOnClickListener(onClickListener);
            }
        }
    }

    protected void applyFont(int id, Typeface fontToUse)
    {
        TextView text = (TextView) findViewById(id);
        // Delegates to the TextView overload, which also tolerates a null view when the id is not
        // found.
        applyFont(text, fontToUse);
    }

    protected void applyFont(TextView text, Typeface fontToUse)
    {
        if ( text != null )
        {
            text.setTypeface(fontToUse);
        }
    }
}
