/*
 * Hosts the game view in a fullscreen landscape window and publishes itself through a static
 * instance, so game objects can play sounds and open dialogs. At most one dialog fragment is
 * tracked at a time, and the paused flag records that one is up, so it can be re-shown after the
 * app returns. The sound pool and music player are built in onResumeFragments and released in
 * onPause. Music, effects, sign-in persistence and the highest beaten level live in default shared
 * preferences. Score submission goes through the base game helper's sign-in, and the sign-in
 * callbacks resume it after the user logs in.
 */
package se.privitec.android.bombs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.IOException;

public class BombsActivity extends BaseGameActivity {
	GameView gameView;
	private static BombsActivity instance;
	
	// Sounds
	private SoundPool soundPool; 
	private SparseIntArray soundIds;
	private MediaPlayer musicPlayer;
	
	private boolean paused = false;
	private DialogFragment dialogFragment = null;

	/**
	 * Request code that marks a return from the leaderboard screen, after which the activity
	 * finishes.
	 */
	private static int RC_BACK_AFTER_HISCORE = 12001;
	
	private boolean musicEnabled = true;
	private boolean sfxEnabled = true;
	
	/**
	 * Set when a submission starts, so the sign-in callbacks know to resume or abandon it. It is
	 * also reported by hasSubmittedHiscore.
	 */
	private boolean submittingScore = false;
	
	/**
	 * Music position in milliseconds, saved in onPause and consumed once by restartMusic, which
	 * resets it to 0.
	 */
	private int musicPos = 0;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so these come before
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        
        super.onCreate(savedInstanceState);

        // Keep logged in?
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("KeepLoggedIn", false)) {
        	// Without KeepLoggedIn the helper does not connect at start, so sign-in waits until
        	// the user submits a score.
        	getGameHelper().setConnectOnStart(false);
        }
        
        // Cleared again in onDestroy, so getInstance returns null once the activity is gone.
        instance = this;
        
        musicEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("MusicEnabled", true);
        sfxEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("SfxEnabled", true);
        Log.i("", "music: " + musicEnabled + " sfx: " + sfxEnabled);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Which difficulty? Defaults to 1 (easy)
        int difficulty = GameView.DIFFICULTY_EASY;
        Bundle extras = getIntent().getExtras();
        
        if (extras != null) {
        	// A missing extra or missing key both fall back to easy.
        	difficulty = extras.getInt("se.privitec.android.bombs.difficulty", GameView.DIFFICULTY_EASY); 
        }
        
        // Raw display size in pixels, handed to the game view for its layout.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        
        gameView = new GameView(this, difficulty, width, height);
        setContentView(gameView);  
    }
    
    public static BombsActivity getInstance() {
    	return instance;
    }
    
    /**
     * Sounds are loaded lazily per resource id and cached in soundIds. Nothing plays while effects
     * are disabled.
     */
    public void playSound(int resId, float volume, float pitchvar) {
    	if (sfxEnabled) {    	
	    	if (soundIds == null) soundIds = new SparseIntArray(10); 

	    	int id = soundIds.get(resId);
	    	
	    	// SparseIntArray returns 0 for an unknown key, so 0 means not loaded yet. On this
	    	// first request the sample is only loaded, and the load-complete listener then plays
	    	// it at full volume and normal pitch, ignoring the arguments given here.
	    	if (id == 0) {
	    		soundIds.put(resId, soundPool.load(this, resId, 1));
	    	} else {
	    		// The playback rate is random in [1 - pitchvar, 1 + pitchvar). The default 0.25
	    		// gives a rate between 0.75 and 1.25, and 0 keeps normal pitch.
	    		soundPool.play(id, volume, volume, 1, 0, (float)(1.0f - pitchvar + Math.random() * pitchvar * 2));
	    	}
    	}
    }

    public void playSound(int resId) {
    	playSound(resId, 1.0f, 0.25f);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;
    	
        // Back opens the pause dialog instead of leaving. All other keys go to the game view.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	pauseGame();
        	result = true;
        } else {
        	result = gameView.onKeyDown(keyCode, event);
        }
    	
    	return result;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return gameView.onKeyUp(keyCode, event);
    }
    
    public boolean hasSubmittedHiscore() {
    	return submittingScore;
    }
    
    /**
     * During a boss fight, both losing and winning end here, so one dialog covers both outcomes.
     */
    private void showBossEnd() {
    	if (musicPlayer != null) {
    		musicPlayer.stop();
    	}
    	
    	// Each show method first dismisses the tracked dialog, so only one stays on screen and the
    	// field always points at it.
    	if (dialogFragment != null) dialogFragment.dismiss();  
    	dialogFragment = new BossEndFragment();
    	dialogFragment.show(getSupportFragmentManager(), "bossend");
    	paused = true;
    }
    
    public void showGameOver() {
    	gameView.stopTimer();
    	
    	if (musicPlayer != null) {
    		musicPlayer.stop();
    	}
    	
    	if (gameView.isBossFight()) {
    		showBossEnd();
    	} else {
    		if (dialogFragment != null) dialogFragment.dismiss();  
    		dialogFragment = new GameOverFragment();
    		dialogFragment.show(getSupportFragmentManager(), "gameover");
    		paused = true;
    	}
    }
    
    public void showLevelComplete() {
    	gameView.stopTimer();
    	
    	// Bonus
    	if (gameView.getPlayer().getHitsThisLevel() < gameView.getPlayer().getMaxLives()) {
    		int bonus = (int)(0.5 + ((gameView.getPlayer().getScoreThisLevel() + gameView.getPlayer().getMobBonusThisLevel() + gameView.getPlayer().getTimeBonusThisLevel()) * 
    				(1.0f - gameView.getPlayer().getHitsThisLevel() / (float)gameView.getPlayer().getMaxLives())));
    		gameView.getPlayer().addBonus(bonus);
    	}
    	
    	if (gameView.isBossFight()) {
    		showBossEnd();
    	} else {	    	
	    	SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplication()).edit();
	    	// Records the number of the level just completed.
	    	edit.putInt("LevelBeaten", gameView.getLevel()).commit();
	    	
	    	if (dialogFragment != null) dialogFragment.dismiss();  
	    	dialogFragment = new LevelCompleteFragment();
	    	dialogFragment.show(getSupportFragmentManager(), "levelcomplete");
	    	paused = true;
    	}
    }
    
    public void showNewFeature(Bitmap imageBmp, int headlineId, int textId) {
    	if (dialogFragment != null) dialogFragment.dismiss();  
    	dialogFragment = new NewFeatureFragment();
    	
    	Bundle bundle = new Bundle();
    	bundle.putInt("name_resid", headlineId);
    	bundle.putInt("text_resid", textId);
    	// The image travels to the fragment as a parcelable in its arguments.
    	bundle.putParcelable("image_parcel", imageBmp);
    	dialogFragment.setArguments(bundle);
    	
    	dialogFragment.show(getSupportFragmentManager(), "newfeature");
    	paused = true;
    }
    
    public void showTutorial(int startState) {
    	if (dialogFragment != null) dialogFragment.dismiss();  
    	dialogFragment = new TutorialFragment(startState);
    	dialogFragment.show(getSupportFragmentManager(), "tutorial");
    	paused = true;
    }
    
    public void showNextTutorial(int currentState) {
    	if (dialogFragment != null) dialogFragment.dismiss();  
    	// The game view's tutorial state advances together with the dialog, so both show the same
    	// step.
    	gameView.setTutorialState(currentState+1);
    	dialogFragment = new TutorialFragment(currentState+1);
    	dialogFragment.show(getSupportFragmentManager(), "tutorial");
    	paused = true;
    }
    
    public void enterCode(View view) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Enter code:");
    	
    	final EditText input = new EditText(this);
    	input.setInputType(InputType.TYPE_CLASS_TEXT | 
    			InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	alert.setView(input);
    	
    	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
        	public void onClick(DialogInterface dialog, int which) {  
        		// Codes are compared case-insensitively. The first toggles the player's
        		// invulnerability. The second switches LevelBeaten between 1000 and unset, and
        		// plays a different sound for each direction.
        		if (input.getText().toString().equalsIgnoreCase("IDDQD")) {
        			BombsActivity.getInstance().playSound(R.raw.levelcomplete, 1, 0);
        			GameView.getInstance().getPlayer().setCheatInvuln(!GameView.getInstance().getPlayer().hasCheatInvuln());        			
        		} else if (input.getText().toString().equalsIgnoreCase("IDKFA")) {
        			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        			
        			if (prefs.getInt("LevelBeaten", 0) != 1000) { 
	        			BombsActivity.getInstance().playSound(R.raw.levelcomplete, 1, 0);
	        			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("LevelBeaten", 1000).commit();
        			} else {
        				BombsActivity.getInstance().playSound(R.raw.gameover, 1, 0);
        				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("LevelBeaten").commit();
        			}
        		}
        	}  
    	});
    	
    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
	    	public void onClick(DialogInterface dialog, int whichButton) {  
	    		dialog.cancel();  
	    	}  
    	}); 
    	
    	alert.show();
    }
    
    public void dismissDialog() {
    	if (dialogFragment != null) {
    		dialogFragment.dismiss();
    		dialogFragment = null;
    	}  
    }
    
    public void pauseGame() {
    	// If a dialog is already open, it is kept rather than replaced, but the game is still
    	// marked paused.
    	if (dialogFragment == null) {
    		dialogFragment = new PauseFragment();
    		dialogFragment.show(getSupportFragmentManager(), "pause");
    		gameView.stopTimer();
    		
    		// The dialog's views exist only after the pending fragment transaction runs, so the
    		// lookups below depend on this call.
    		getSupportFragmentManager().executePendingTransactions();
    		
    		// Music/Sfx
    		if (!PreferenceManager.getDefaultSharedPreferences(getApplication()).getBoolean("MusicEnabled", true)) {
        		((ImageButton)dialogFragment.getDialog().findViewById(R.id.musicPauseButton)).setImageResource(R.drawable.music_off);
        	}
    		
    		// The pause icons are set from stored preferences so they match the current sound
    		// settings.
    		if (!PreferenceManager.getDefaultSharedPreferences(getApplication()).getBoolean("SfxEnabled", true)) {
        		((ImageButton)dialogFragment.getDialog().findViewById(R.id.sfxPauseButton)).setImageResource(R.drawable.sfx_off);
        	}    		
    	}  
    	
    	paused = true;
    }
    
    public void unpauseGame() {
    	if (dialogFragment != null) {
    		dialogFragment.dismiss();
    		dialogFragment = null;
    	}  
    	
    	// Restarts the game timer even when no dialog was open.
    	GameView.getInstance().startTimer();
    	paused = false;    	
    }

    @Override
	protected void onPause() {
		super.onPause();
		
		// The position is kept so restartMusic can resume from the same spot on the next resume.
		if (musicPlayer != null) {
			musicPos = musicPlayer.getCurrentPosition();
			musicPlayer.release();
			musicPlayer = null;
		}
		
		// Cached sample ids belong to the released pool, so they are cleared and each sound
		// reloads on first use afterward.
		soundPool.release();
		soundPool = null;
		soundIds.clear();		
		
		gameView.stopTimer();
		paused = true;
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }
    
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		
		// The pool and id cache are rebuilt here because onPause released them.
		if (soundIds == null) soundIds = new SparseIntArray(10);
		
		if (soundPool == null) {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			    	// Status 0 means the sample loaded; it is then played once at full volume and
			    	// normal pitch.
			    	if (status == 0) soundPool.play(sampleId, 1, 1, 1, 0, 1.0f);	            
				}
	        });
		}
		
		// Music is recreated on every resume. If a dialog was up when the app left, the pause
		// dialog is shown again, unless a dialog is still tracked.
		restartMusic();
		if (paused) {
			pauseGame();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}	
	
	public void restartMusic() {
		// Only one player is kept; the old one is released before a new one takes its place.
		if (musicPlayer != null) musicPlayer.release();
		musicPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bitbop);
		musicPlayer.setVolume(0.4f, 0.4f);
		musicPlayer.setLooping(true);
		try {
			musicPlayer.prepare();
		} catch (IllegalStateException e) {

		} catch (IOException e) {

		}
		
		// Resumes at the position saved in onPause, or at the start after a fresh launch, since
		// musicPos is then 0.
		musicPlayer.seekTo(musicPos);
		musicPos = 0;
		// The player exists even with music off, so toggleMusic can start or pause it later.
		if (musicEnabled) musicPlayer.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (GameView.getInstance() != null) GameView.getInstance().stopTimer();
		instance = null;
	}
	
	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);
		
		// Coming back from the leaderboard closes the open dialog and ends the game activity.
		if (request == RC_BACK_AFTER_HISCORE)  { 
			dismissDialog();
			finish();
		} 
	}
	
	public void submitScore() {
		// Set before the sign-in check, so onSignInSucceeded can call this method again once a
		// login completes.
		submittingScore = true;
		
		if (getGameHelper().isSignedIn()) { 
			try {
				// Each difficulty has its own leaderboard. Level modes tag the score with version
				// code and level, and boss modes tag it with version code, time and remaining
				// lives. Each branch then opens that board with RC_BACK_AFTER_HISCORE.
				if (gameView.getDifficulty() == GameView.DIFFICULTY_EASY) {
					Games.Leaderboards.submitScore(getGameHelper().getApiClient(), getString(R.string.hiscores_easy_id), gameView.getPlayer().getScore(), 
							"Version_" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "." + "Level_" + gameView.getLevel());	
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getString(R.string.hiscores_easy_id)), RC_BACK_AFTER_HISCORE);
				} else if (gameView.getDifficulty() == GameView.DIFFICULTY_NORMAL) {
					Games.Leaderboards.submitScore(getGameHelper().getApiClient(), getString(R.string.hiscores_normal_id), gameView.getPlayer().getScore(), 
							"Version_" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "." + "Level_" + gameView.getLevel());	
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getString(R.string.hiscores_normal_id)), RC_BACK_AFTER_HISCORE);
				} else if (gameView.getDifficulty() == GameView.DIFFICULTY_BOSS1) {
					Games.Leaderboards.submitScore(getGameHelper().getApiClient(), getString(R.string.hiscores_wormboss_id), gameView.getPlayer().getScore(), 
							"Version_" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "." + "Time_" + gameView.getLevelTime() + ".Lives_" + gameView.getPlayer().getLives());	
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getString(R.string.hiscores_wormboss_id)), RC_BACK_AFTER_HISCORE);
				} else if (gameView.getDifficulty() == GameView.DIFFICULTY_BOSS2) {
					Games.Leaderboards.submitScore(getGameHelper().getApiClient(), getString(R.string.hiscores_stomperboss_id), gameView.getPlayer().getScore(), 
							"Version_" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "." + "Time_" + gameView.getLevelTime() + ".Lives_" + gameView.getPlayer().getLives());	
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getString(R.string.hiscores_stomperboss_id)), RC_BACK_AFTER_HISCORE);
				}
			} catch (PackageManager.NameNotFoundException e) {
				
			}
			
			// The game over dialog is reopened after submitting. The leaderboard's result later
			// finishes the activity.
			showGameOver();
		} else {
			// When not signed in, the result comes back through onSignInSucceeded or
			// onSignInFailed.
			getGameHelper().beginUserInitiatedSignIn();
		}
	}
	
	@Override 
	public void onSignInFailed() { 
		// A reported error clears the dialog, shows the error and turns KeepLoggedIn off. Without
		// an error but mid-submission, the submission is abandoned and the game over dialog comes
		// back.
		if (getGameHelper().getSignInError() != null) {
			if (dialogFragment != null) {
				dialogFragment.dismiss(); 
				dialogFragment = null;
			}
			
			paused = true;
			
			showAlert(getGameHelper().getSignInError().toString());
	        
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplication()).edit();
			edit.putBoolean("KeepLoggedIn", false).commit();
		} else if (submittingScore) {
			if (dialogFragment != null) {
				dialogFragment.dismiss(); 
				dialogFragment = null;
			}
			submittingScore = false;
			
			paused = true;
			showGameOver();
		}
	}
	
	@Override
	public void onSignInSucceeded() {
		if (submittingScore) {
			// Once a submission has needed a login, later launches connect at start.
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplication()).edit();
			edit.putBoolean("KeepLoggedIn", true).commit();
			
			// Signed in now, so this submits to the difficulty's board and shows game over again.
			submitScore();
		}
	}
	
	// Popup handlers
    public void resumeGame(View view) {
    	playSound(R.raw.button, 1, 0);
    	unpauseGame();
	}
    
    public void quitGame(View view) {
    	playSound(R.raw.button, 1, 0);
    	dismissDialog();
		finish();
    }
    
    public void toggleMusic(View view) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
    	
    	// The stored preference, not the field, decides the direction. The icon, the preference,
    	// the field and the player are all updated together.
    	if (prefs.getBoolean("MusicEnabled", true)) {
    		// Came from Enabled state, turn off
    		((ImageButton)dialogFragment.getDialog().findViewById(R.id.musicPauseButton)).setImageResource(R.drawable.music_off);
    		prefs.edit().putBoolean("MusicEnabled", false).commit();
    		musicEnabled = false;
    		musicPlayer.pause();
    	} else {
    		((ImageButton)dialogFragment.getDialog().findViewById(R.id.musicPauseButton)).setImageResource(R.drawable.music_on);
    		prefs.edit().putBoolean("MusicEnabled", true).commit();
    		musicEnabled = true;
    		musicPlayer.start();
    	}
    	
    	// Make a click, unless we came from no-sound
    	if (prefs.getBoolean("SfxEnabled", true)) {
    		playSound(R.raw.button, 1, 0);
    	}
    }
    
    public void toggleSfx(View view) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
    	
    	// The click plays only when turning effects on, after sfxEnabled is set, because playSound
    	// does nothing while it is false.
    	if (prefs.getBoolean("SfxEnabled", true)) {
    		// Came from Enabled state, turn off
    		((ImageButton)dialogFragment.getDialog().findViewById(R.id.sfxPauseButton)).setImageResource(R.drawable.sfx_off);
    		prefs.edit().putBoolean("SfxEnabled", false).commit();
    		sfxEnabled = false;
    	} else {
    		((ImageButton)dialogFragment.getDialog().findViewById(R.id.sfxPauseButton)).setImageResource(R.drawable.sfx_on);
    		prefs.edit().putBoolean("SfxEnabled", true).commit();
    		sfxEnabled = true;
    		playSound(R.raw.button, 1, 0);
    	}
    }
}
