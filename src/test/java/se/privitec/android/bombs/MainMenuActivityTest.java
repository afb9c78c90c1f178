/*
 * Drives the main menu: each test builds the activity, clicks its views and checks widgets, shared
 * preferences and started intents. GameHelper posts each sign-in to the main looper, so tests that
 * sign in call idle() before checking the outcome. A null active network makes that posted sign-in
 * fail.
 */
package se.privitec.android.bombs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static se.privitec.android.bombs.GameTestSupport.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// prefs() also gives every media source a 60000 ms length, so the menu's MediaPlayer can
		// prepare and play.
		prefs = prefs();
	}

	private static ActivityController<MainMenuActivity> startMenu() {
		// setup() runs create, start and resume, so the activity comes back fully shown.
		return Robolectric.buildActivity(MainMenuActivity.class).setup();
	}

	private static int imageOf(MainMenuActivity menu, int id) {
		// getCreatedFromResId yields the resource a drawable was loaded from, so a button's image
		// can be compared with R.drawable constants.
		return shadowOf(((ImageButton) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String entry(MainMenuActivity menu, int position) {
		return ((Spinner) menu.findViewById(R.id.difficultySpinner)).getAdapter().getItem(position).toString();
	}

	private static boolean enabled(MainMenuActivity menu, int position) {
		SpinnerAdapter adapter = ((Spinner) menu.findViewById(R.id.difficultySpinner)).getAdapter();
		// The cast assumes the spinner's adapter is an ArrayAdapter; isEnabled tells whether the
		// entry at that position can be chosen.
		return ((android.widget.ArrayAdapter<?>) adapter).isEnabled(position);
	}

	@Test
	public void startShowsTheMenu() throws Exception {
		MainMenuActivity menu = startMenu().get();

		Spinner spinner = (Spinner) menu.findViewById(R.id.difficultySpinner);
		// With no LevelBeaten stored, only positions 0 and 1 have names; 2 and 3 show the locked
		// label and are disabled.
		assertEquals(4, spinner.getCount());
		String locked = menu.getString(R.string.difficulty_locked);
		assertEquals("Easy", entry(menu, 0));
		assertEquals("Normal", entry(menu, 1));
		assertEquals(locked, entry(menu, 2));
		assertEquals(locked, entry(menu, 3));
		assertTrue(enabled(menu, 1));
		assertFalse(enabled(menu, 2));
		assertFalse(enabled(menu, 3));
		assertEquals(0, spinner.getSelectedItemPosition());
		// Each menu start adds one to MenuCount: 0 becomes 1 here, and 6 becomes 7 in the next
		// test.
		assertEquals(1, prefs.getInt("MenuCount", 0));
		assertEquals(R.drawable.music_on, imageOf(menu, R.id.musicButton));
		assertEquals(R.drawable.sfx_on, imageOf(menu, R.id.sfxButton));
		assertFalse(((CheckBox) menu.findViewById(R.id.loggedInCheckBox)).isChecked());
		// Music is on by default, so the private musicPlayer field, read by reflection, is already
		// playing.
		assertTrue(((MediaPlayer) get(menu, "musicPlayer")).isPlaying());
	}

	@Test
	public void startFollowsTheStoredSettings() throws Exception {
		// LevelBeaten 8 is enough to unlock both bosses: the unlock test below shows the worm
		// needs 4 and the stomper is still locked at 7.
		prefs.edit().putInt("LevelBeaten", 8).putInt("LastDifficulty", 3).putBoolean("MusicEnabled", false)
				.putBoolean("SfxEnabled", false).putBoolean("KeepLoggedIn", true).putInt("MenuCount", 6).commit();

		MainMenuActivity menu = startMenu().get();

		assertEquals("Worm boss", entry(menu, 2));
		assertEquals("Stomper boss", entry(menu, 3));
		assertTrue(enabled(menu, 2));
		assertTrue(enabled(menu, 3));
		assertEquals(3, ((Spinner) menu.findViewById(R.id.difficultySpinner)).getSelectedItemPosition());
		assertEquals(7, prefs.getInt("MenuCount", 0));
		assertEquals(R.drawable.music_off, imageOf(menu, R.id.musicButton));
		assertEquals(R.drawable.sfx_off, imageOf(menu, R.id.sfxButton));
		// When music starts disabled, no player is created at all.
		assertNull(get(menu, "musicPlayer"));
		// Signed in again on start.
		assertTrue(menu.getGameHelper().isSignedIn());
		assertTrue(((CheckBox) menu.findViewById(R.id.loggedInCheckBox)).isChecked());
	}

	@Test
	public void newGameStartsTheChosenDifficulty() {
		prefs.edit().putInt("LevelBeaten", 4).commit();
		MainMenuActivity menu = startMenu().get();

		((Spinner) menu.findViewById(R.id.difficultySpinner)).setSelection(2);
		// Position 2 is chosen here because LevelBeaten 4 has unlocked it.
		menu.findViewById(R.id.newGameButton).performClick();

		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(BombsActivity.class.getName(), started.getComponent().getClassName());
		// The extra is the spinner position plus one: position 2 starts difficulty 3, while
		// LastDifficulty keeps the position itself.
		assertEquals(3, started.getIntExtra("se.privitec.android.bombs.difficulty", 0));
		assertEquals(2, prefs.getInt("LastDifficulty", 0));
		// A fresh menu reads LastDifficulty back and selects the same position.
		assertEquals(2, ((Spinner) startMenu().get().findViewById(R.id.difficultySpinner)).getSelectedItemPosition());
	}

	@Test
	public void musicAndEffectsButtonsToggle() throws Exception {
		MainMenuActivity menu = startMenu().get();

		menu.findViewById(R.id.musicButton).performClick();
		assertFalse(prefs.getBoolean("MusicEnabled", true));
		assertEquals(R.drawable.music_off, imageOf(menu, R.id.musicButton));
		// Turning music off keeps the player object but stops it playing, unlike a start with
		// music off, which leaves the field null.
		assertFalse(((MediaPlayer) get(menu, "musicPlayer")).isPlaying());
		menu.findViewById(R.id.musicButton).performClick();
		assertTrue(prefs.getBoolean("MusicEnabled", false));
		assertEquals(R.drawable.music_on, imageOf(menu, R.id.musicButton));
		assertTrue(((MediaPlayer) get(menu, "musicPlayer")).isPlaying());

		menu.findViewById(R.id.sfxButton).performClick();
		assertFalse(prefs.getBoolean("SfxEnabled", true));
		assertEquals(R.drawable.sfx_off, imageOf(menu, R.id.sfxButton));
		menu.findViewById(R.id.sfxButton).performClick();
		assertTrue(prefs.getBoolean("SfxEnabled", false));
		assertEquals(R.drawable.sfx_on, imageOf(menu, R.id.sfxButton));
	}

	@Test
	public void keepSignedInSignsInAndOut() {
		MainMenuActivity menu = startMenu().get();
		CheckBox box = (CheckBox) menu.findViewById(R.id.loggedInCheckBox);

		box.performClick();
		// The click only posts the sign-in; idle() runs it on the main looper.
		idle();
		assertTrue(menu.getGameHelper().isSignedIn());
		assertTrue(prefs.getBoolean("KeepLoggedIn", false));

		box.performClick();
		// Unchecking signs out at once, with nothing posted, so no idle() is needed.
		assertFalse(menu.getGameHelper().isSignedIn());
		assertFalse(prefs.getBoolean("KeepLoggedIn", true));
	}

	@Test
	public void failedSignInUnchecksTheBox() {
		MainMenuActivity menu = startMenu().get();
		CheckBox box = (CheckBox) menu.findViewById(R.id.loggedInCheckBox);
		shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		box.performClick();
		// The box stays checked until the posted sign-in fails; only then does the failure
		// callback uncheck it.
		assertTrue(box.isChecked());
		idle();

		assertFalse(box.isChecked());
		assertFalse(prefs.getBoolean("KeepLoggedIn", true));
		assertFalse(menu.getGameHelper().isSignedIn());
	}

	@Test
	public void highScoresSignInFirstThenOpenTheLeaderboards() {
		MainMenuActivity menu = startMenu().get();

		menu.findViewById(R.id.highscoresButton).performClick();
		// Without a sign-in, the first click starts one instead of an activity.
		assertNull(shadowOf(menu).getNextStartedActivity());
		idle();
		// Once idle() completes the sign-in, the leaderboard screen is started; its intent carries
		// only the action and board id.
		assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARD, shadowOf(menu).getNextStartedActivity().getAction());

		// Signed in now: the leaderboards open at once.
		menu.findViewById(R.id.highscoresButton).performClick();
		assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARD, shadowOf(menu).getNextStartedActivity().getAction());
	}

	@Test
	public void infoAndSupportDialogsOpenTheirLinks() {
		MainMenuActivity menu = startMenu().get();

		menu.findViewById(R.id.gamesInfoButton).performClick();
		idle();
		// getLatestDialog returns the dialog shown most recently, so each lookup follows the click
		// just before it.
		assertEquals(menu.getString(R.string.gpgs_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

		menu.findViewById(R.id.supportButton).performClick();
		idle();
		Dialog support = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.support_title), shadowOf((AlertDialog) support).getTitle());

		support.findViewById(R.id.mailButton).performClick();
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent sits inside a chooser, under EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertFalse(TextUtils.isEmpty(mail.getStringExtra(Intent.EXTRA_SUBJECT)));

		support.findViewById(R.id.facebookButton).performClick();
		Intent social = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, social.getAction());
		// The social link uses the fb scheme, so it opens in an app that handles that scheme.
		assertEquals("fb", social.getData().getScheme());

		support.findViewById(R.id.storeButton).performClick();
		assertEquals("market://details?id=se.privitec.android.bombs",
				shadowOf(menu).getNextStartedActivity().getDataString());
	}

	@Test
	public void unlockedBossesAreAnnouncedOnReturn() {
		prefs.edit().putInt("LevelBeaten", 3).commit();
		ActivityController<MainMenuActivity> controller = startMenu();
		MainMenuActivity menu = controller.get();
		assertEquals(menu.getString(R.string.difficulty_locked), entry(menu, 2));
		assertEquals(menu.getString(R.string.difficulty_locked), entry(menu, 3));

		// A game beat level 4, then the player comes back to the menu.
		prefs.edit().putInt("LevelBeaten", 4).commit();
		// Pausing, stopping, restarting and resuming runs the return path, so the menu reads
		// LevelBeaten again; idle() then runs what that path posted before the dialog is looked
		// up.
		controller.pause().stop().restart().start().resume();
		idle();
		Dialog news = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.newfeature_boss_worm_title), shadowOf((AlertDialog) news).getTitle());
		assertEquals(menu.getString(R.string.newfeature_boss_worm_name), ((TextView) news.findViewById(R.id.nameView)).getText().toString());
		assertEquals(R.drawable.worm_feature, shadowOf(((ImageView) news.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
		assertTrue(enabled(menu, 2));
		// The dialog is dismissed so the next getLatestDialog sees the stomper dialog, not this
		// one.
		news.dismiss();

		// One short of the stomper, it stays locked.
		prefs.edit().putInt("LevelBeaten", 7).commit();
		controller.pause().stop().restart().start().resume();
		// LevelBeaten 7 leaves the stomper locked, so no dialog is awaited.
		assertEquals(menu.getString(R.string.difficulty_locked), entry(menu, 3));

		prefs.edit().putInt("LevelBeaten", 9).commit();
		// LevelBeaten 9 passes the stomper's threshold, unlocking it and showing its dialog.
		controller.pause().stop().restart().start().resume();
		idle();
		news = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.newfeature_boss_stomper_title), shadowOf((AlertDialog) news).getTitle());
		assertEquals(menu.getString(R.string.newfeature_boss_stomper_name), ((TextView) news.findViewById(R.id.nameView)).getText().toString());
		assertEquals("Stomper boss", entry(menu, 3));
		assertTrue(enabled(menu, 3));
	}

	@Test
	public void exitClosesTheMenu() {
		MainMenuActivity menu = startMenu().get();
		menu.findViewById(R.id.exitButton).performClick();
		// The exit button finishes the activity; isFinishing is true as soon as finish() has been
		// called.
		assertTrue(menu.isFinishing());
	}
}
