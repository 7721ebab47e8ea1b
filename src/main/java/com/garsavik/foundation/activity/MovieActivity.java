/*
 * Plays a category's episodes full screen in a VideoView, with a thumbnail list for picking an
 * episode and automatic advance to the next one on completion. onCreate reads the category and
 * start index from the intent extras, binds the controls and starts playback. playEpisode saves
 * history, picks a cached file or the remote URL, starts playback and on Wi-Fi starts a background
 * download. The list click, completion listener, seek bar and a 600 ms progress timer all update
 * mIndex, mPlayerStatus and currentPosition. Controls fade in and out and hide themselves after 5
 * seconds, and a banner is created after a configurable delay unless AdManager reports review
 * mode.
 */
package com.garsavik.foundation.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.garsavik.blhvideo.R;
import com.garsavik.foundation.AdManager;
import com.garsavik.foundation.CacheManager;
import com.garsavik.foundation.ConfigManager;
import com.garsavik.foundation.ads.BannerAgent;
import com.garsavik.foundation.model.CRCategoryObject;
import com.garsavik.foundation.model.CREpisodeObject;
import com.garsavik.foundation.model.CRHistoryObject;
import com.garsavik.foundation.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MovieActivity extends Activity {
    protected static final String TAG="LFMovieActivity";
    /**
     * Created on the UI thread when the banner delay elapses; onDestroy clears it and sets it back
     * to null.
     */
    private BannerAgent bannerAgent = null;
	/**
	 * Stays null until the delay fires, so the show and hide code checks it before fading it,
	 * always opposite to the controls.
	 */
	private RelativeLayout adLayout = null;
    /**
     * One-shot timer for the banner delay, cancelled in onDestroy so a banner is not created after
     * teardown.
     */
    private Timer adDelayTimer = null;

	private ListView mThumbListView;
	private MovieListViewAdapter mListViewAdapter;	
	
	private RelativeLayout listControl;
	private RelativeLayout playControl;
	private LinearLayout playProgress;
	/**
	 * True while the controls are shown; toggleButtons branches on it, and showButtons does
	 * nothing when it is already true.
	 */
	private boolean controlVisible = false;
	/**
	 * While true, taps on the function button are ignored; only a long press on the unlock button
	 * clears it.
	 */
	boolean  bScreenLockMode = false;
	
	/**
	 * Not reference counted, so one release undoes any number of acquire calls; acquired in
	 * onCreate and onResume, released in onPause and onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock=null;
    /**
     * Index into categoryObject.episodeItems of the episode now playing, written by the list click
     * and the completion listener.
     */
    public int  mIndex;

    /**
     * Last known playback position in milliseconds, written by the progress timer, the seek bar
     * and onPause and used by onResume to seek back.
     */
    public int currentPosition;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "onCreate");

    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        // Set before anything else so the caller receives 54321 however this activity finishes.
        this.setResult(54321);

        playProgress = findViewById(R.id.playProgress);
        playControl = findViewById(R.id.playControl);
        listControl = findViewById(R.id.listContentView);
        
        titleView = findViewById(R.id.titleView);

        mThumbListView = findViewById(R.id.listView);
        mThumbListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) { 
				// Clicking the episode that is already playing does nothing.
				if (position != mIndex) {
					mListViewAdapter.setIndexSelect(position);
					// The modulo keeps the index within the playlist; with 4 episodes, position 3
					// stays 3.
					mIndex = position % categoryObject.episodeItems.size();
					mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
					playEpisode(mIndex);
				}
			} 
		}); 
		
        Bundle bundle = getIntent().getExtras();
        // Both extras are read without checks, so the launching intent must supply a serialized
        // category under "Cate" and an index under "index" that lies within its episode list.
        categoryObject=(CRCategoryObject)bundle.getSerializable("Cate");
        mIndex=bundle.getInt("index");

        curEpisodeObject = categoryObject.episodeItems.get(mIndex);
        mListViewAdapter = new MovieListViewAdapter(this, categoryObject, mIndex);
    	mThumbListView.setAdapter(mListViewAdapter);        
        
        // Failures in the full-screen and wake-lock setup are only printed, so the rest of the
        // setup still runs.
        try {
        	this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					"cn");
			mWakeLock.setReferenceCounted(false);
			mWakeLock.acquire();
        } catch (Exception e) {
        	e.printStackTrace();
        }

        mVideoView = findViewById(R.id.movieVideoView);

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
                Log.i(TAG, "play to end onCompletion");
                // Wraps to the start; with 5 episodes, finishing index 4 moves to 0.
                mIndex = (mIndex+1) % categoryObject.episodeItems.size();

				mListViewAdapter.setIndexSelect(mIndex);
                playEpisode(mIndex);
            }
        });
        
        // Must run before playEpisode, which sets the play button's background and starts a timer
        // that writes to seekBar.
        bindControl();
        // The controls start hidden without animation; the first tap fades them in.
        this.hideButtons(false);
        playEpisode(mIndex);
        
        if (!AdManager.getInstance().InReview(this)) {
            // Banner delay in seconds: 10 by default or the "BannerDelay" config value, and
            // anything outside 1 to 30 falls back to 10, e.g. "45" gives 10 and "20" gives 20. A
            // non-numeric value makes parseInt throw.
            int delay = 10;
            String d = ConfigManager.getInstance(this).getConfigParams("BannerDelay");
            if (d != null) {
               delay = Integer.parseInt(d);
            }
            if (delay > 30 || delay <= 0) {
                delay = 10;
            }
            Log.v(TAG, "delay " + delay);

            if (adDelayTimer != null) {
                adDelayTimer.cancel();
            }
            adDelayTimer = new Timer();
            final Activity activity = this;
            // The task runs on the timer's thread, so creating the banner view is posted to the UI
            // thread.
            adDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bannerAgent = new BannerAgent();
                            adLayout = bannerAgent.createAdView(activity);
                        }
                    });
                }
            }, delay * 1000);
        } else {
            Log.v(TAG, " in review");
        }

       
    }
    
    @Override
	public void onResume() {
		super.onResume();
        // Resumes playback, then seeks back to the position captured in onPause; on first launch
        // currentPosition is still 0.
        continuePlay();
        mVideoView.seekTo(currentPosition);
        MobclickAgent.onResume(this);
        Log.w(TAG, "onResume");

        mWakeLock.acquire();
	}
    
    @Override
	public void onPause() {
		super.onPause();
        // Captured before pausing so onResume can return to the same spot.
        currentPosition = mVideoView.getCurrentPosition();
        pause();
        Log.w(TAG, "onPause");
        mWakeLock.release();
        
        MobclickAgent.onPause(this);
	}
    
   
    /**
     * Called through runOnUiThread from playEpisode so the title changes on the UI thread.
     */
    public void updateButtonState(CREpisodeObject episodeObject) {
        titleView.setText(episodeObject.episodeName);
    }
    
    public void bindControl() {
    	CREpisodeObject object = categoryObject.episodeItems.get(mIndex);
    	
		// The unlock button stays hidden until lock mode; only a long press, not a tap, leaves
		// lock mode and shows the controls again.
		unlockBtn = findViewById(R.id.unlockButton);
    	unlockBtn.setVisibility(View.GONE);
		unlockBtn.setOnLongClickListener(new View.OnLongClickListener() {
  		    public boolean onLongClick(View v) { 
  		    	bScreenLockMode = false;
  		    	unlockBtn.setVisibility(View.GONE);
		    	showButtons();

  		    	return true;
  		    } 
  		}); 

		tapBtn = findViewById(R.id.functionButton);
		tapBtn.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				if (!bScreenLockMode) toggleButtons();
			}
		});
		
		playPauseBtn = findViewById(R.id.pauseButton);
		playPauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				int viewid = v.getId();
				if (viewid == R.id.pauseButton) {
		            // Any status other than paused (idle or prepared) pauses, and paused resumes
		            // through continuePlay.
		            if (mVideoView != null && mPlayerStatus != PLAYER_STATUS.PLAYER_PAUSED) pause();
		            else continuePlay();
				}
			}
		});
		
		seekBar = findViewById(R.id.seekBar);
		// Starts at 1 to match the progress timer, which writes 1 in place of 0.
		seekBar.setProgress(1);
		// Only the release of a drag acts; progress is in milliseconds because the timer sets the
		// maximum to the video duration.
		seekBar.setOnSeekBarChangeListener(change);

		backBtn = findViewById(R.id.backButton);
    	lockBtn = findViewById(R.id.lockButton);

    	backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
		    	finish();
			}
		});
		
		lockBtn.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				// Lock mode hides the controls and leaves only the unlock button reachable.
				bScreenLockMode=true;
				unlockBtn.setVisibility(View.VISIBLE);
				hideButtons(true);
			}
		});
		
    }
    
    /**
     * Auto-hide timer; every cancel replaces it with a new Timer, because a cancelled Timer
     * rejects further schedules.
     */
    Timer playControlTimer = new Timer();
    private SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
		  public void onStopTrackingTouch(SeekBar seekBar) {
		    int x = seekBar.getProgress();
		    if(mVideoView != null) {
		        mVideoView.seekTo(x);
		        // Stored so that a later onResume seeks to where the user dropped the thumb.
		        currentPosition = x;
		    }
		  }
	
		  public void onStartTrackingTouch(SeekBar seekBar) {
		  }
	
		  public void onProgressChanged(SeekBar seekBar, int progress,
		      boolean fromUser) {
		  }
	};
	
    private void toggleButtons() {
    	if (controlVisible) hideButtons(true);
    	else showButtons();
    }
    
    /**
     * Cancels any pending auto-hide, fades in the three control groups, fades the banner out, then
     * schedules a hide after 5 seconds on the UI thread.
     */
    private void showButtons() {
    	if (!controlVisible) {
	    	if (playControlTimer != null) {
	    		playControlTimer.cancel();
	    		playControlTimer = new Timer();
	    	}

	    	fadeIn(playControl);
			fadeIn(playProgress);
			fadeIn(listControl);
			if (adLayout != null) {
                fadeOut(adLayout);
            }
			controlVisible = true;
			
			// auto-hide the controls after 5 seconds
			playControlTimer.schedule(new TimerTask() { 
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideButtons(true);
						}
					});
				}
			}, 5000);
    	}
    }
    
    /**
     * Cancels any pending auto-hide so it cannot fire later; with animate false the views switch
     * at once, as used for the initial state in onCreate.
     */
    private void hideButtons(boolean animate) {
    	if (playControlTimer != null) {
    		playControlTimer.cancel();
    		playControlTimer = new Timer();
    	}
    	controlVisible = false;
    	if (animate) {
        	fadeOut(playProgress);
    		fadeOut(playControl);
    		fadeOut(listControl);
            if (adLayout != null) {
                fadeIn(adLayout);
            }
    	} else {
    		playProgress.setVisibility(View.INVISIBLE);
    		playControl.setVisibility(View.INVISIBLE);
    		listControl.setVisibility(View.INVISIBLE);
            if (adLayout != null) {
                adLayout.setVisibility(View.VISIBLE);
            }
    	}
    }
    
    /**
     * The AlphaAnimation produces the fade while the view's own alpha stays 1; at the end the view
     * becomes INVISIBLE, so the next fadeIn starts from an opaque view.
     */
    private void fadeOut(View v) {
    	final View fv = v;
    	fv.setVisibility(View.VISIBLE);
    	fv.setAlpha(1);
    	AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
    	alphaAnimation.setDuration(500L);
    	alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				fv.setAlpha(1);
				fv.setVisibility(View.INVISIBLE);
			}
		});

    	v.startAnimation(alphaAnimation);	
    }
    
    /**
     * Same as fadeOut with alpha going from 0 to 1 over 500 ms, and the view stays VISIBLE
     * afterwards.
     */
    private void fadeIn(View v) {
    	final View fv = v;
    	fv.setVisibility(View.VISIBLE);
    	fv.setAlpha(1);
    	AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
    	alphaAnimation.setDuration(500L);
    	alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				fv.setAlpha(1);
				fv.setVisibility(View.VISIBLE);
			}
		});

    	v.startAnimation(alphaAnimation);	
    }
    
    /**
     * The playlist shared with the list adapter, which holds the same category object.
     */
    public CRCategoryObject categoryObject;
    CREpisodeObject curEpisodeObject;

	private Button playPauseBtn;
	private Button backBtn;
	private Button lockBtn;
    private Button unlockBtn;
    private Button tapBtn;
    /**
     * Progress timer, replaced on each doRealPlayStart call that asks for progress updates.
     */
    Timer seekbarTimer = null;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Order: record history, update the title, set the source, start from 0 with progress updates,
     * then start caching. A null episode is skipped, and a NullPointerException anywhere in these
     * steps is only logged.
     */
    protected void playEpisode(int i) {
		MobclickAgent.onEvent(this, "PlayMovie");
		curEpisodeObject = categoryObject.episodeItems.get(i);
		if (curEpisodeObject != null) {
			try {
	    		CRHistoryObject history = new CRHistoryObject(curEpisodeObject);
				history.saveHistory();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateButtonState(curEpisodeObject);
                    }
                });
				
	            setMediaPlayerDataSource(curEpisodeObject);
	            doRealPlayStart(0, true);
                asyncDownload(curEpisodeObject);
			} catch (NullPointerException e1) {
				Log.e(TAG, "play Ep error null pointer");
			}
		}
	}

    /**
     * Stops the current playback before switching source; the "PlayCache" event records 1 for a
     * cached file and 0 for streaming.
     */
    protected void setMediaPlayerDataSource(CREpisodeObject epObject) {
        try {
            if (mVideoView != null) {
            	mVideoView.stopPlayback();
            }

            // play from the local cache when available, otherwise stream
            CREpisodeObject.State st = epObject.updateCacheState();
            if (st == CREpisodeObject.State.Cached) {
                mVideoView.setVideoPath(epObject.getVideoCachedPath());
                Log.v(TAG ,"setVideoURL - " + epObject.getVideoCachedPath());
                MobclickAgent.onEvent(this, "PlayCache", "1");
            } else {
                mVideoView.setVideoPath(epObject.episodeVideoURL);
                Log.v(TAG ,"setVideoURL - " + epObject.episodeVideoURL);
                MobclickAgent.onEvent(this, "PlayCache", "0");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads only on Wi-Fi and only when the state is NoCache; any other state is logged as
     * already downloading. The callbacks are empty, so the finished file is only picked up on a
     * later play that sees Cached.
     */
    private void asyncDownload(CREpisodeObject episode) {
        if (!CommonUtil.isWifi(this)) {
            Log.v(TAG, "async download nowifi");
        } else {
            CREpisodeObject.State st = episode.updateCacheState();
            if (st == CREpisodeObject.State.NoCache) {
                Log.v(TAG, "click download ep start download");
                // Passes curEpisodeObject, which playEpisode has just set to the same episode as
                // the argument.
                CacheManager.sharedManager().downloadEpisode(curEpisodeObject, new RequestCallBack<File>(){
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) { }
                    @Override
                    public void onFailure(HttpException e, String s) { }
                });
            } else {
                Log.v(TAG, "async download ep already downloading");
            }
        }
    }

    /**
     * Starts the video, then seeks to mSec; with bProgressUpdate, any old progress timer is
     * cancelled and a new one refreshes the seek bar every 600 ms.
     */
    protected void doRealPlayStart(int mSec, boolean bProgressUpdate) {
        Log.i(TAG, "doRealPlayStart seek " + mSec);
        mVideoView.start();
        mVideoView.seekTo(mSec);
        
        playPauseBtn.setBackgroundResource(R.drawable.player_pause);

        if (bProgressUpdate) {
            if (seekbarTimer != null) {
                seekbarTimer.cancel();
                seekbarTimer = null;
            }
            // A daemon timer, so its thread does not keep the process alive.
            seekbarTimer = new Timer(true);
            seekbarTimer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				try {
    					if (mVideoView != null && mVideoView.isPlaying()) {
    						int current = mVideoView.getCurrentPosition();
    						currentPosition = current;
    						// A position of 0 is shown as 1, and the maximum is reset to the
    						// duration on each tick.
    						seekBar.setProgress(current == 0 ? 1 : current);
    						seekBar.setMax(mVideoView.getDuration());
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		}, 600, 600); 
        }
    }

    protected void pause() {
        if (mVideoView != null) {
        	mPlayerStatus = PLAYER_STATUS.PLAYER_PAUSED;
            mVideoView.pause();
            playPauseBtn.setBackgroundResource(R.drawable.player_play);
        }
    }

    protected void continuePlay() {
        if (mVideoView != null) {
        	mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARED;
            mVideoView.start();
            playPauseBtn.setBackgroundResource(R.drawable.player_pause);
        }
    }
    
    private enum PLAYER_STATUS {
        PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED, PLAYER_PAUSED
    }

    private PLAYER_STATUS mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
    private VideoView mVideoView = null;
	
    /**
     * Stops playback and the progress and auto-hide timers, cancels a banner still waiting for its delay and clears the banner. Exceptions are only logged before the wake lock is
     * released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");
		try {
			mVideoView.stopPlayback();
			if (seekbarTimer != null) {
				seekbarTimer.cancel();
			}
			// Never null here, because every cancel in the show and hide code replaces it with a
			// new Timer.
			playControlTimer.cancel();
			if (adDelayTimer != null) {
				adDelayTimer.cancel();
			}
			if (bannerAgent != null) {
                bannerAgent.clear();
                bannerAgent = null;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        mWakeLock.release();    	
    }
}
