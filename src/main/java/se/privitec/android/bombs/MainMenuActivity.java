/*
 * Runs the game's main menu, keeping its state in the app's default SharedPreferences under the
 * PREFS_ keys. show() builds the layout from those preferences. It locks the two boss difficulties
 * until enough levels are beaten, restores the last difficulty, and sets the music, sound and
 * sign-in widgets. The button handlers play a click sound, toggle settings, start BombsActivity
 * with the chosen difficulty, or open leaderboards, sharing and support screens. Google Play Games
 * sign-in results update the keep-logged-in preference and may open leaderboards that were
 * requested before sign-in. onResumeFragments restarts music, compares the levels-beaten count
 * with prevLvlBeaten to announce newly unlocked bosses, and rebuilds the menu.
 */
package se.privitec.android.bombs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

public class MainMenuActivity extends BaseGameActivity {

	public static final String PREFS_MENU_START_COUNT = "MenuCount";
	public static final String PREFS_MUSIC = "MusicEnabled";
	public static final String PREFS_SFX = "SfxEnabled";
	public static final String PREFS_TUTORIAL = "TutorialShown";
	public static final String PREFS_LVLBEATEN = "LevelBeaten";
	public static final String PREFS_LOGGEDIN = "KeepLoggedIn";
	public static final String PREFS_LASTDIFFICULTY = "LastDifficulty";

	/**
	 * Position in this spinner is the difficulty index used by newGame and stored under
	 * PREFS_LASTDIFFICULTY.
	 */
	private Spinner difficultySpinner;
	private MediaPlayer musicPlayer;
	private SoundPool soundPool;
	private int buttonsfxSoundId;
	private boolean showingHiscores = false;
	/**
	 * Levels-beaten count as of the last time the menu checked it. onResumeFragments compares
	 * against it to detect bosses unlocked by the game just played.
	 */
	private int prevLvlBeaten;

	/**
	 * Rebuilds the whole layout from preferences, so onResumeFragments can call it again to
	 * refresh the lock labels after progress changes.
	 */
	private void show() {
		this.setContentView(R.layout.mainmenu);
		
		difficultySpinner = (Spinner)findViewById(R.id.difficultySpinner);
		
		if (difficultySpinner != null) {
			int lvlbeaten = PreferenceManager.getDefaultSharedPreferences(getApplication()).getInt(
					PREFS_LVLBEATEN, 0);
			
			// The difficulty array needs at least four entries because entries 2 and 3 are
			// relabelled as locked here.
			String[] diffs = getResources().getStringArray(R.array.difficulty_array);
			
			if (lvlbeaten < 4)
				diffs[2] = getResources().getString(R.string.difficulty_locked);
	
			if (lvlbeaten < 8)
				diffs[3] = getResources().getString(R.string.difficulty_locked);
	
			// Locking is enforced twice: the label text above and the enabled state here, which
			// greys out the entries. Example: with 5 levels beaten, position 2 is selectable and
			// position 3 is not; from 8, every position is.
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					this, android.R.layout.simple_spinner_dropdown_item, diffs) {
	
				@Override
				public boolean areAllItemsEnabled() {
					return PreferenceManager.getDefaultSharedPreferences(
							getApplication()).getInt(PREFS_LVLBEATEN, 0) >= 8;
				}
	
				@Override
				public boolean isEnabled(int position) {
					if (position <= 1) return true;

					int lvlbeaten = PreferenceManager.getDefaultSharedPreferences(
						getApplication()).getInt(PREFS_LVLBEATEN, 0);

					if ((position == 2) && (lvlbeaten < 4)) return false; 
					if ((position == 3) && (lvlbeaten < 8)) return false; 
				
					return true;
				}
			};
	
			difficultySpinner.setAdapter(adapter);
			// The saved position is restored without animation. It can point at a boss entry,
			// because a stored position is only written by newGame.
			difficultySpinner.setSelection(PreferenceManager.getDefaultSharedPreferences(
					getApplication()).getInt(PREFS_LASTDIFFICULTY, 0), false);  // last selected difficulty
		}

		if (!PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_MUSIC, true)) {
			ImageButton im = (ImageButton) findViewById(R.id.musicButton);
			im.setImageResource(R.drawable.music_off);
		}
		
		if (!PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_SFX, true)) {
			ImageButton im = (ImageButton) findViewById(R.id.sfxButton);
			im.setImageResource(R.drawable.sfx_off);
		}

		// The checkbox always mirrors the stored keep-logged-in flag, whichever way it is set.
		if (!PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_LOGGEDIN, false)) {
			CheckBox cb = ((CheckBox)findViewById(R.id.loggedInCheckBox)); 
			cb.setChecked(false);
		} else {
			CheckBox cb = ((CheckBox)findViewById(R.id.loggedInCheckBox)); 
			cb.setChecked(true);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flags are applied before super.onCreate and before
		// show() adds the content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		// When the activity is not the root of its task it closes at once, before any preference
		// is read or written or any layout is shown.
		if (!isTaskRoot()) {
			finish();
			return;
		}

		// Without the keep-logged-in flag, any current session is signed out and automatic
		// connection on start is turned off, so sign-in only happens when the user asks for it.
		if (!PreferenceManager.getDefaultSharedPreferences(getApplication()).getBoolean(PREFS_LOGGEDIN, false)) {
			if (getGameHelper().isSignedIn()) {
		        getGameHelper().signOut();
			}
        	getGameHelper().setConnectOnStart(false);
		}

		// Starts the baseline here so the first onResumeFragments does not announce bosses that
		// were already unlocked.
		prevLvlBeaten = PreferenceManager.getDefaultSharedPreferences(
				getApplication()).getInt(PREFS_LVLBEATEN, 0);
		
		// Counts how many times the menu has been created; the value is written back immediately
		// with commit.
		int numruns = PreferenceManager.getDefaultSharedPreferences(
				getApplication()).getInt(PREFS_MENU_START_COUNT, 0) + 1;

		PreferenceManager.getDefaultSharedPreferences(getApplication()).edit()
				.putInt(PREFS_MENU_START_COUNT, numruns).commit();

		show();
	}

	/**
	 * Requires soundPool, which is only created in onResumeFragments.
	 */
	public void newGame(View v) {
		if (PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_SFX, true))
			soundPool.play(buttonsfxSoundId, 1.0f, 1.0f, 0, 0, 1.0f);

	    // Refreshes the baseline just before the game starts, so progress made during this run
	    // shows up as a difference when the menu resumes.
	    prevLvlBeaten = PreferenceManager.getDefaultSharedPreferences(
				getApplication()).getInt(PREFS_LVLBEATEN, 0);
	    PreferenceManager.getDefaultSharedPreferences(
				getApplication()).edit().putInt(PREFS_LASTDIFFICULTY, difficultySpinner.getSelectedItemPosition()).commit();

		// Maps spinner positions 0 to 3 onto the easy, normal and two boss difficulties; any other
		// position starts nothing.
		switch (difficultySpinner.getSelectedItemPosition()) {
		case 0:
			startActivity(new Intent(MainMenuActivity.this, BombsActivity.class)
					.putExtra("se.privitec.android.bombs.difficulty", GameView.DIFFICULTY_EASY));
			break;
		case 1:
			startActivity(new Intent(MainMenuActivity.this, BombsActivity.class)
					.putExtra("se.privitec.android.bombs.difficulty", GameView.DIFFICULTY_NORMAL));
			break;
		case 2:
			startActivity(new Intent(MainMenuActivity.this, BombsActivity.class)
					.putExtra("se.privitec.android.bombs.difficulty", GameView.DIFFICULTY_BOSS1));
			break;
		case 3:
			startActivity(new Intent(MainMenuActivity.this, BombsActivity.class)
					.putExtra("se.privitec.android.bombs.difficulty", GameView.DIFFICULTY_BOSS2));
			break;

		default:
			break;
		}
	}

	public void exitGame(View v) {
		finish();
	}
	
	/**
	 * By the time this runs the click has already flipped the checkbox, so its state is the user's
	 * new choice. Checking only starts sign-in; the preference becomes true only in
	 * onSignInSucceeded.
	 */
	public void clickLoggedIn(View v) {
		if (PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_SFX, true))
			soundPool.play(buttonsfxSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
		
		CheckBox cb = (CheckBox)findViewById(R.id.loggedInCheckBox);
		
		if (cb != null) {
			if (cb.isChecked()) {
				if (!getGameHelper().isSignedIn())
					getGameHelper().beginUserInitiatedSignIn();
			} else {
				getGameHelper().signOut();
				PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putBoolean(PREFS_LOGGEDIN, false).commit();
			}
		}
	}

	public void showHighscores(View v) {
		if (PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_SFX, true))
			soundPool.play(buttonsfxSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
		
		// When not signed in, the flag records the request so onSignInSucceeded opens the
		// leaderboards once sign-in completes.
		if (!getGameHelper().isSignedIn()) {
			getGameHelper().beginUserInitiatedSignIn();
			showingHiscores = true;
		} else {
			startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 0);
		}
	}

	public void showGooglePlayInfo(View v) {
		if (PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_SFX, true))
			soundPool.play(buttonsfxSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
		
		new GooglePlayFragment().show(getSupportFragmentManager(), "gpgs");
	}

	public void showSupport(View v) {
		if (PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_SFX, true))
			soundPool.play(buttonsfxSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
		
		new SupportFragment().show(getSupportFragmentManager(), "support");
	}

	public void showMailSupport(View v) {
		if (PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_SFX, true))
			soundPool.play(buttonsfxSoundId, 1.0f, 1.0f, 0, 0, 1.0f);

        // Sends through a chooser so the user picks the mail app.
        Intent i = new Intent(Intent.ACTION_SEND);
        String[] tos = { "support@mail.example" };
        i.putExtra(Intent.EXTRA_EMAIL, tos);
        i.putExtra(Intent.EXTRA_SUBJECT, "Bomber Dash");
        i.setType("text/html");
        MainMenuActivity.this.startActivity(Intent.createChooser(i, "Send mail"));
	}

	public void showFacebook(View v) {
		if (PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_SFX, true))
			soundPool.play(buttonsfxSoundId, 1.0f, 1.0f, 0, 0, 1.0f);

		// Tries the app-specific profile URI first. If no activity handles it, startActivity
		// throws and the web address is tried, then an alert is shown as a last resort.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000"));
			startActivity(intent);
		} catch (Exception e) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/100000000000000")));
    		} catch (Exception f) {
				showAlert("Couldn't open Facebook. No network connection?");
    		}
		}
	}

	public void showPlayStore(View v) {
		if (PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_SFX, true))
			soundPool.play(buttonsfxSoundId, 1.0f, 1.0f, 0, 0, 1.0f);

		try {
			// Targets this app's own store listing by its package name.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + getPackageName())));
		} catch (Exception e) {
			showAlert("Couldn't open the Play Store. No network connection?");
		}
	}

	public void toggleMusic(View v) {
		if (PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_SFX, true))
			soundPool.play(buttonsfxSoundId, 1.0f, 1.0f, 0, 0, 1.0f);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplication());
		// Turning music off only pauses the player. Turning it on releases any paused player and
		// creates a fresh looping one at half volume.
		if (prefs.getBoolean(PREFS_MUSIC, true)) {
			ImageButton im = (ImageButton) findViewById(R.id.musicButton);
			im.setImageResource(R.drawable.music_off);
			prefs.edit().putBoolean(PREFS_MUSIC, false).commit();
			if (musicPlayer != null)
				musicPlayer.pause();
		} else {
			ImageButton im = (ImageButton) findViewById(R.id.musicButton);
			im.setImageResource(R.drawable.music_on);
			prefs.edit().putBoolean(PREFS_MUSIC, true).commit();
			if (musicPlayer != null)
				musicPlayer.release();
			musicPlayer = MediaPlayer.create(getApplicationContext(),
					R.raw.menumusic);
			musicPlayer.setVolume(0.5f, 0.5f);
			musicPlayer.setLooping(true);
			musicPlayer.start();
		}
	}

	public void toggleSfx(View v) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplication());

		// Flips the flag, and the click below is played after the flip, so it sounds only when
		// effects have just been turned on.
		if (prefs.getBoolean(PREFS_SFX, true)) {
			ImageButton im = (ImageButton) findViewById(R.id.sfxButton);
			im.setImageResource(R.drawable.sfx_off);
			prefs.edit().putBoolean(PREFS_SFX, false).commit();
		} else {
			ImageButton im = (ImageButton) findViewById(R.id.sfxButton);
			im.setImageResource(R.drawable.sfx_on);
			prefs.edit().putBoolean(PREFS_SFX, true).commit();
		}

		if (PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_SFX, true))
			soundPool.play(buttonsfxSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The player is released on every pause, and onResumeFragments builds a new one.
		if (musicPlayer != null) {
			musicPlayer.pause();
			musicPlayer.release();
			musicPlayer = null;
		}
	}

	/**
	 * Fragment dialogs can be shown safely here because the fragment state has been restored by
	 * this point.
	 */
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		// Creates a new player rather than resuming, since onPause released the old one.
		if (PreferenceManager.getDefaultSharedPreferences(getApplication())
				.getBoolean(PREFS_MUSIC, true)) {
			if (musicPlayer != null)
				musicPlayer.release();
			musicPlayer = MediaPlayer.create(getApplicationContext(),
					R.raw.menumusic);
			musicPlayer.setVolume(0.5f, 0.5f);
			musicPlayer.setLooping(true);
			musicPlayer.start();
		}

		// The pool is created once with up to 10 streams and reused across resumes.
		if (soundPool == null) {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

			// Load the sounds
			buttonsfxSoundId = soundPool.load(this, R.raw.button, 0);
		}
		
		int lvlbeaten = PreferenceManager.getDefaultSharedPreferences(
				getApplication()).getInt(PREFS_LVLBEATEN, 0);
		
		// announce bosses unlocked since the menu was last shown
		if (lvlbeaten > prevLvlBeaten) {
		    // Only one announcement is shown per resume, and the higher unlock is checked first.
		    // Example: going from 3 to 9 beaten levels shows only the stomper boss dialog.
		    if ((prevLvlBeaten < 8) && (lvlbeaten >= 8)) {
		       	NewFeatureFragment frag = new NewFeatureFragment();
            	Bundle b = new Bundle();
            	b.putInt("title_resid", R.string.newfeature_boss_stomper_title);
            	b.putInt("name_resid", R.string.newfeature_boss_stomper_name);
            	b.putInt("image_id", R.drawable.stomper_feature);
            	frag.setArguments(b);
            	frag.show(getSupportFragmentManager(), "newfeature");
		    } else if ((prevLvlBeaten < 4) && (lvlbeaten >= 4)) {
		       	NewFeatureFragment frag = new NewFeatureFragment();
            	Bundle b = new Bundle();
            	b.putInt("title_resid", R.string.newfeature_boss_worm_title);
            	b.putInt("name_resid", R.string.newfeature_boss_worm_name);
            	b.putInt("image_id", R.drawable.worm_feature);
            	frag.setArguments(b);
            	frag.show(getSupportFragmentManager(), "newfeature");
		    }
			
			// Updates the baseline so the same unlock is not announced again, then rebuilds the
			// menu so the spinner drops its locked labels.
			prevLvlBeaten = lvlbeaten;
			show();
		}
	}

	@Override
    protected void onStart() {
        super.onStart();

        // Ties analytics session tracking to the visible lifetime of the activity.
        EasyTracker.getInstance(this).activityStart(this);        
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        EasyTracker.getInstance(this).activityStop(this);        
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Kept across pauses, so it is released only here.
		if (soundPool != null)
			soundPool.release();
	}

	@Override
	public void onSignInFailed() {
		CheckBox cb = (CheckBox)findViewById(R.id.loggedInCheckBox);
		
		if (cb != null) {
			cb.setChecked(false);
		}

		PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putBoolean(PREFS_LOGGEDIN, false).commit();
		
		showingHiscores = false;
	}

	@Override
	public void onSignInSucceeded() {
		CheckBox cb = (CheckBox)findViewById(R.id.loggedInCheckBox);
		
		if (cb != null) {
			cb.setChecked(true);
		}

		PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putBoolean(PREFS_LOGGEDIN, true).commit();
		
		if (showingHiscores) {
			startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 0);
		}
		
		showingHiscores = false;
	}
}
