/*
 * Shows one object's title, description, address, working hours and photo gallery, and lets the
 * user download, play, pause, stop, seek and delete an audio file for it. init reads the bean,
 * photo URIs and audio file name from the intent extras, loadForm fills the views and wires the
 * controls, and showCorrectMenu switches between the downloaded and not-downloaded layouts
 * depending on whether ExStoManager finds the file. Playback state is shared by mMediaPlayer,
 * isAudioPlaying, the seekbar and mRunnable, which polls the player every 500 ms. The player is
 * rebuilt by preparePlayer in onCreate, onStart and showCorrectMenu and released in onStop and
 * onDestroy, so its data must be loaded again with prepareAudio before it can play.
 */
package lt.quaroria.kaunas.form.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CommonUtil;
import lt.quaroria.kaunas.common.ExStoManager;
import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.db.bean.ObjectBean;
import lt.quaroria.kaunas.form.adapter.GalleryPagerAdapter;

public class FormAudioAct extends BaseAct {
	
	/**
	 * Intent extra keys read in init: the ObjectBean, a list of photo URIs and the audio file
	 * name.
	 */
	public static final String EXTRA_OBJECT_BEAN = "_object_bean";
    public static final String EXTRA_OBJECT_PHOTO_URI = "_photo_uri";
	public static final String EXTRA_STRING_AUDIO_NAME = "_audio_name";
	
    private static final String CLASS_NAME = FormAudioAct.class.getSimpleName();
    
    private MenuItem discardMenuItem = null;
    private ProgressDialog mProgressDialog = null;
    
    private ImageView playImage = null;
    private ImageView pauseImage = null;
    private ImageView stopImage = null;
    private SeekBar audioSeekBar = null;
    
    private MediaPlayer mMediaPlayer = null;
    private String mAudioName = null;
    
    /**
     * True from a successful prepareAudio in onAudioPlay until onAudioStop or preparePlayer; it
     * stays true while paused, so resuming skips re-preparing, and seekbar drags only seek while
     * it is true.
     */
    private boolean isAudioPlaying = false;

	private Handler seekHandler = new Handler();  

    
    private Runnable mRunnable = new Runnable() {  
        @Override  
        public void run() {  
            if ( ( mMediaPlayer != null ) && ( mMediaPlayer.isPlaying() ) && ( audioSeekBar != null ) )   
            {  
                // Converts the position to a percent of the 0..100 seekbar: at 30000 ms of a
                // 120000 ms track, 30000 * 100 / 120000 = 25.
                int mCurrentPosition = mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration();
                audioSeekBar.setProgress(mCurrentPosition);
            }
			// Reschedules itself every 500 ms whether or not audio is playing; the loop ends only
			// when removeCallbacks runs in onAudioStop or onStop.
			seekHandler.postDelayed(mRunnable, 500);  
        }  
    };  

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_audio);

        init();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// onStop released the player, so a fresh one is built each time the activity becomes
    	// visible again; this also resets the play and pause buttons and the seekbar.
    	preparePlayer();
    }

    @Override
    protected void onStop() {
	  	// Polling stops while the activity is not visible; onStart does not restart it, only the
	  	// next play does.
	  	if ( seekHandler != null )
	  	{
		  	seekHandler.removeCallbacks(mRunnable);
	  	}

	    releaseMediaPlayer();
    	   	
    	super.onStop();
    }

    @Override
    protected void onDestroy() {	  	
	  	if ( seekHandler != null )
	  	{
		  	seekHandler = null;
	  	}

	  	if ( mRunnable != null )
	  	{
 		  	mRunnable = null;
	  	}
    
	  	releaseMediaPlayer();

	  	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.form_audio_menu, menu);
        discardMenuItem = menu.findItem(R.id.menu_discard);
        // The discard item exists only after the menu is inflated, so its visibility and that of
        // the audio sections is decided here; showCorrectMenu also prepares the file when it is
        // present.
        showCorrectMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_discard:
            	deleteAudio();
                break;
            default:
                // Other items, including the home arrow, fall through to BaseAct.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void init() {
        // loadForm reads the bean without a null check, so this extra must be present.
        ObjectBean objectBean = (ObjectBean) CommonUtil.getExtraValueObject(getIntent(), EXTRA_OBJECT_BEAN);
        ArrayList<Uri> photoUri = (ArrayList<Uri>) CommonUtil.getExtraValueObject(getIntent(), EXTRA_OBJECT_PHOTO_URI);
        
        mAudioName = CommonUtil.getExtraValueString(getIntent(), EXTRA_STRING_AUDIO_NAME);
        
        loadForm(objectBean, photoUri);
    }

    private void loadForm(final ObjectBean bean, ArrayList<Uri> photoUri) {
        loadGallery(bean.getTitle(), photoUri);
        setTitle(bean.getTitle());
        
        setValue(R.id.object_title, bean.getTitle(), fontMedium);

        TextView descriptionText = (TextView) findViewById(R.id.object_description);
        if ( descriptionText != null )
        {
            descriptionText.setText(bean.getDescription());
            applyFont(descriptionText, fontLight);

            Linkify.addLinks(descriptionText, Linkify.ALL);
        }
        setValue(R.id.object_address, bean.getAddress(), fontLight);

        setValue(R.id.object_work_time, bean.getWorkingHours(), fontLight);
        
        // Audio menu
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        playImage = ((ImageView)findViewById(R.id.audio_meniu_play));
        pauseImage = ((ImageView)findViewById(R.id.audio_meniu_pause));
        stopImage = ((ImageView)findViewById(R.id.audio_meniu_stop));
        audioSeekBar = ((SeekBar)findViewById(R.id.audio_seek_bar));
        // Progress is kept as a percentage of the track, matching the * 100 and / 100 conversions
        // in mRunnable, onProgressChanged and onAudioPlay.
        audioSeekBar.setMax(100);
    	
        findViewById(R.id.audio_button_download)
		.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				downloadAudio();
			}
		});

        // audio player controls
        preparePlayer();
        
  		playImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // The file location is looked up at click time, so a file downloaded after the
		        // screen opened is found.
		        Uri audioUri = ExStoManager.getObjectAudioFile(mAudioName);
		        onAudioPlay(audioUri);
			}
		});

  		pauseImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAudioPause();
			}
		});

  		stopImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAudioStop();
			}
		});

  		audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				if (( mMediaPlayer != null ) && ( fromUser ))
			  	{
					// Seeking is ignored until the track has been prepared; for example progress
					// 50 on a 120000 ms track seeks to 120000 * 50 / 100 = 60000 ms.
					if ( isAudioPlaying ) 
					{
						int time = mMediaPlayer.getDuration() * progress / 100;
						mMediaPlayer.seekTo(time);
					}
			  	}
			}
		});
    }
    
    private void showCorrectMenu()
    {
        Uri audioUri = ExStoManager.getObjectAudioFile(mAudioName);
    	// A null URI means the audio file is not on external storage, so playback controls and the
    	// discard item are hidden and the download prompt is shown.
    	if (audioUri == null) 
    	{
    		if ( discardMenuItem != null )
    		{
    			discardMenuItem.setVisible(false);
    		}

    		findViewById(R.id.audio_meniu).setVisibility(View.GONE);
    		findViewById(R.id.object_audio_downloaded).setVisibility(View.GONE);
    		findViewById(R.id.object_audio_not_downloaded).setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		if ( discardMenuItem != null )
    		{
    			discardMenuItem.setVisible(true);
    		}

    		findViewById(R.id.audio_meniu).setVisibility(View.VISIBLE);
    		findViewById(R.id.object_audio_downloaded).setVisibility(View.VISIBLE);
    		findViewById(R.id.object_audio_not_downloaded).setVisibility(View.GONE);
    		
    		// Rebuilding the player before loading the file also resets isAudioPlaying and the
    		// controls, so a just-downloaded or still-present file starts from a clean state.
    		preparePlayer();
    		prepareAudio(audioUri);
    	}
    }

    private void loadGallery(String objectTitle, ArrayList<Uri> photoUri) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.gallery_id);
        if (viewPager != null) {
            GalleryPagerAdapter adapter = new GalleryPagerAdapter(getSupportFragmentManager(), objectTitle, photoUri);
            viewPager.setAdapter(adapter);
        }
    }

    private void showProgressDialog()
    {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        // Cancelable, so the user can dismiss the spinner with back; the download thread keeps
        // running and its finally block dismisses the dialog only if it is still showing.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getResources().getText(R.string.dialog_download_audio));
        mProgressDialog.show();
    }

    private void hideProgressDialog()
    {
    	if ( ( mProgressDialog != null ) && ( mProgressDialog.isShowing() ) ) 
    	{
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}
    }

	private void downloadAudio()
	{
		// The connection is checked before asking for confirmation; without one, only a message is
		// shown.
		boolean connected = CommonUtil.isInternetOn();

		if ( !connected ) 
		{
			MsgUtil.showMessage(R.string.no_internet_text);
		} 
		else 
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startAudioDownload();
				}
			};
	
			CommonUtil.createDialog(this, getString(R.string.dialog_audio_download), R.string.text_audio_new, R.string.text_audio_button_download, listener).show();
		}
	}

	private void startAudioDownload()
	{
        // The download runs off the UI thread; only the view refresh is posted back with
        // runOnUiThread.
        Thread thread = new Thread() {
            @Override
            public void run() {
            	try
            	{
		            long start = System.currentTimeMillis();
		            
			        // audio download and save to external storage
			        try
			        {
			        	// Fetches the file for the current app language and the name from the
			        	// intent; on success showCorrectMenu runs on the UI thread and reveals the
			        	// player.
			        	ExStoManager.downloadObjectAudioFile(TheGlobals.language.name(), mAudioName);
	
			        	runOnUiThread(new Runnable() 
			        	{
			                @Override
			                public void run() 
			                {
			           			showCorrectMenu();
			                }
			            });
		            }
		            catch (IOException e) 
		            {
		                MsgUtil.showMessageOnUiThread(FormAudioAct.this, "Unable to download audio file");
		                MsgUtil.logError(e);
		            }
		
		            Log.i(CLASS_NAME, "DB inserts executed in " + (System.currentTimeMillis() - start) + "ms");
            	}
            	finally
            	{
            		// Runs whether the download succeeded or threw, so the spinner is dismissed in
            		// both cases.
            		hideProgressDialog();
            	}
            }
        };
        
        // The dialog is shown before the thread starts, so the thread's finally block finds it to
        // dismiss.
        showProgressDialog();
        thread.start();
	}
	
	private void deleteAudio()
	{
		CommonUtil.createDialog(
			this, 
			getString(R.string.dialog_audio_delete), 
			R.string.dialog_audio_delete_text, 
			R.string.dialog_delete, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Playback is stopped and the player released before the file it reads is
					// deleted; showCorrectMenu then finds no file and hides the controls.
					onAudioStop();
					releaseMediaPlayer();
					
					ExStoManager.deleteObjectAudioFile(mAudioName);
					showCorrectMenu();
				}
			}).show();
    }
	
	// audio playback functionality
	
	private void onAudioPlay(Uri audioUri) {
    	Log.d(CLASS_NAME, "onAudioPlay");

		playImage.setVisibility(ImageView.GONE);
		pauseImage.setVisibility(ImageView.VISIBLE);

		// A stopped or fresh player has no loaded data, so it is prepared here; after a pause the
		// flag is still true and playback resumes on the already prepared track.
		if (!isAudioPlaying) {
			Log.d(CLASS_NAME, "start to prepare player");
			
			// A file that cannot be loaded leaves the player stopped.
			if (!prepareAudio(audioUri)) {
				// Resets the buttons and seekbar so the UI does not show pause for a track that
				// never started.
				onAudioStop();
				return;
			}
			isAudioPlaying = true;
			Log.d(CLASS_NAME, "prepared");
		}

		// After a stop the seekbar is at 0, so the following seekTo starts from the beginning;
		// after a pause or drag it resumes at that percentage, e.g. 25 of a 120000 ms track gives
		// 30000 ms.
		mMediaPlayer.start();
		
		// resumes from the seekbar position and starts seekbar updates
		mMediaPlayer.seekTo(audioSeekBar.getProgress() * mMediaPlayer.getDuration() / 100);
		seekHandler.post(mRunnable);

		Log.d(CLASS_NAME, "started");
	}

	private void onAudioPause() {
		Log.d(CLASS_NAME, "onAudioPause");

		playImage.setVisibility(ImageView.VISIBLE);
		pauseImage.setVisibility(ImageView.GONE);

		// pause is only called on a playing player; isAudioPlaying stays true, so the next play
		// skips re-preparing.
		if ( ( mMediaPlayer != null ) && ( mMediaPlayer.isPlaying() ) ) 
		{
			mMediaPlayer.pause();
			Log.d(CLASS_NAME, "paused");
		}
	}
	
	private void onAudioStop()
	{
		Log.d(CLASS_NAME, "onAudioStop");

		playImage.setVisibility(ImageView.VISIBLE);
		pauseImage.setVisibility(ImageView.GONE);
		// Clearing the progress and the flag means the next play prepares the file again and
		// starts from 0.
		audioSeekBar.setProgress(0);

		seekHandler.removeCallbacks(mRunnable);
		isAudioPlaying = false;

		if ( ( mMediaPlayer != null ) && ( mMediaPlayer.isPlaying() ) )
		{
			// After MediaPlayer.stop the player needs a new prepare before start, which the
			// cleared flag forces in onAudioPlay.
			mMediaPlayer.stop();
			Log.d(CLASS_NAME, "stopped");
		}
	}

	private void preparePlayer() 
	{
		Log.d(CLASS_NAME, "prepareToUse");
		
		// prepares to use audio player
		releaseMediaPlayer();

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d(CLASS_NAME, "audio finished");
				// When the track ends, the same reset as pressing stop runs, returning the
				// controls and seekbar to their start state.
				onAudioStop();				
			}
		});
		mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			}
		});

		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});
		
		// initializes views
		playImage.setVisibility(View.VISIBLE);
		pauseImage.setVisibility(View.GONE);
		audioSeekBar.setProgress(0);

		// The new player has no data source yet, so the flag is cleared to force prepareAudio on
		// the next play.
		isAudioPlaying = false;
		Log.d(CLASS_NAME, "prepareToUse finished");
	}

	private boolean prepareAudio(final Uri uri) 
	{
		// clears old
	    if ( mMediaPlayer != null ) 
	    {
		    try 
		    {	        
		        // reset returns a player that already had a source to the idle state, where
		        // setDataSource is allowed again.
		        mMediaPlayer.reset();
		        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		        
		        // sets real data
		        mMediaPlayer.setDataSource(this, uri);
		        // A synchronous prepare blocks the UI thread until the file is loaded; a failure
		        // is logged and returns false.
		        mMediaPlayer.prepare();
		        return true;
		    } 
		    catch (Exception e) 
		    {
		        MsgUtil.logError(e);
		    }
		}
	    // Reached when there is no player or any step above threw.
	    return false;
	}

	private void releaseMediaPlayer() {

		Log.d(CLASS_NAME, "releaseMediaPlayer");

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			// Nulling the field makes repeated calls, such as onStop followed by onDestroy, do
			// nothing.
			mMediaPlayer = null;
			Log.d(CLASS_NAME, "releaseMediaPlayer released");
		}
	}

}
