/*
 * Drives BombsActivity and GameView end to end under Robolectric: each test starts a game at a
 * difficulty, moves it with ticks, touches and keys, then checks the dialogs the activity shows,
 * the preferences it writes and the scores it posts to leaderboards. setUp prepares the shared
 * preferences and tearDown stops the GameView singleton and resets the shadow surface's static
 * gone flag, so no game or flag carries into the next test. Dialogs are read back through
 * Robolectric's latest-dialog shadows, so the main looper is idled after actions that show one.
 */
package se.privitec.android.bombs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static se.privitec.android.bombs.GameTestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import se.privitec.android.bombs.mobs.Mob;
import se.privitec.android.bombs.mobs.StomperBoss;
import se.privitec.android.bombs.mobs.WormBoss;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTestSupport.CanvasSurfaceView.class)
public class BombsActivityTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = prefs();
		// 100 is past every tutorial step the tests see (pages, then the new bombs of levels 2 to
		// 7), so no tutorial dialog interrupts a game unless a test lowers the value.
		prefs.edit().putInt("TutorialShown", 100).commit();
	}

	@After
	public void tearDown() throws Exception {
		// gone is static on the shadow class, so the flag set in theLoopRunsPastTheCountdown would
		// reach later tests if it were not reset.
		stop(GameView.getInstance());
		GameTestSupport.CanvasSurfaceView.gone = false;
	}

	/**
	 * Only the most recently created AlertDialog is returned; earlier ones stay reachable only
	 * through references a test keeps.
	 */
	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling after the click lets the button's handler finish any posted work, such as showing the
	 * next dialog, before the test asserts.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * think(3.1f) runs the player past its 3 s invulnerability after each hit; without it later
	 * loseLife calls are ignored and the loop never ends. The final idle lets the game over or
	 * boss end dialog appear.
	 */
	private static void loseAllLives(Player player) {
		while (player.getLives() > 0) {
			player.loseLife();
			player.think(3.1f);
		}
		idle();
	}

	/**
	 * The drawable's source resource id is how the tests tell the on and off icons of a pause
	 * button apart.
	 */
	private static int imageOf(Dialog dialog, int id) {
		return shadowOf(((ImageButton) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Each score's string form goes on its own line. The builder is read right after
	 * setResultCallback, so lines appear only if the callback has already run by then.
	 */
	private static String board(int id) {
		final StringBuilder lines = new StringBuilder();
		Games.Leaderboards.loadTopScores(null, RuntimeEnvironment.getApplication().getString(id), 2, 0, 25)
				.setResultCallback(result -> {
					for (LeaderboardScore score : result.getScores())
						lines.append(score).append('\n');
				});
		return lines.toString();
	}

	/**
	 * Expected texts are formatted from the same string resources the dialogs use, so the
	 * assertions compare whole formatted strings.
	 */
	private static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	@Test
	public void startsAtTheDifficultysLevel() throws Exception {
		// Difficulties 1 and 2 start at level 1 without a boss, 3 at level 4 against the worm and
		// 4 at level 8 against the stomper.
		int[] levels = { 1, 1, 4, 8 };
		Class<?>[] bosses = { null, null, WormBoss.class, StomperBoss.class };
		for (int difficulty = 1; difficulty <= 4; difficulty++) {
			BombsActivity game = startGame(difficulty).get();
			GameView view = GameView.getInstance();
			assertSame(view, ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
			assertEquals(difficulty, view.getDifficulty());
			assertEquals(levels[difficulty - 1], view.getLevel());
			assertEquals(bosses[difficulty - 1] != null, view.isBossFight());
			// Level time starts negative and counts up through the countdown; below -2 shows it
			// has barely begun.
			assertTrue(view.getLevelTime() < -2f);
			assertTrue(((MediaPlayer) get(game, "musicPlayer")).isPlaying());
			play(view);
			List<Mob> mobs = get(view, "mobs");
			// The boss is the last entry in mobs, after any worm pieces; without a boss the list
			// stays empty once play has run.
			if (bosses[difficulty - 1] != null)
				assertEquals(bosses[difficulty - 1], mobs.get(mobs.size() - 1).getClass());
			else
				assertTrue(mobs.isEmpty());
		}
	}

	@Test
	public void theLoopRunsPastTheCountdown() throws Exception {
		// The activity is built directly and surfaceCreated called by hand, so the game's own
		// loop, not tick, has to move level time.
		Robolectric.buildActivity(BombsActivity.class).setup();
		GameView view = GameView.getInstance();
		// Ready, but gone by the time a tick draws: the ticks skip their draws and go on.
		GameTestSupport.CanvasSurfaceView.gone = true;
		view.surfaceCreated(view.getHolder());
		// Polling waits at most 8 s of wall time in 50 ms steps, so a stalled loop fails the
		// assertion instead of hanging the run.
		long end = System.currentTimeMillis() + 8000;
		while (view.getLevelTime() <= 0.1f && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(view.getLevelTime() > 0.1f);
	}

	@Test
	public void playingMovesTheWorldAndThePlayer() throws Exception {
		startGame(2);
		GameView view = GameView.getInstance();
		Player player = view.getPlayer();
		play(view);

		// Touch: the left half runs left, and above the button strip it jumps too.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue((Boolean) get(player, "moveLeft"));
		assertTrue((Boolean) get(player, "moveUp"));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse((Boolean) get(player, "moveLeft"));
		assertFalse((Boolean) get(player, "moveUp"));
		// y 469 falls in the button strip, so this touch on the right runs right without jumping.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() - 10, 469, 0));
		assertTrue((Boolean) get(player, "moveRight"));
		assertFalse((Boolean) get(player, "moveUp"));
		// The D-pad.
		BombsActivity.getInstance().onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		BombsActivity.getInstance().onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertTrue((Boolean) get(player, "moveLeft"));
		assertTrue((Boolean) get(player, "moveUp"));
		BombsActivity.getInstance().onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		assertFalse((Boolean) get(player, "moveLeft"));

		// The ground scrolls and the bomber chases the player and drops bombs.
		float bomberX = view.getBomber().getX();
		int offset = view.getGround().getOffset();
		List<?> bombs = get(view, "bombs");
		boolean bombed = false;
		// 60 ticks of 0.05 s make 3 s of game time; the list is checked on each tick because a
		// dropped bomb may leave it again before the loop ends.
		for (int i = 0; i < 60; i++) {
			tick(view, 0.05f);
			bombed |= !bombs.isEmpty();
		}
		assertTrue(view.getGround().getOffset() < offset);
		assertTrue(view.getBomber().getX() > bomberX);
		assertTrue(bombed);

		// Gems the player touches are picked up: a diamond is worth 200, a ruby 100.
		Diamond[] gems = get(view, "gems");
		for (Class<?> kind : new Class<?>[] { Diamond.class, Ruby.class }) {
			int g = 0;
			// Skips empty slots and gems of the other kind to find the first gem of this kind.
			while (gems[g] == null || gems[g].getClass() != kind)
				g++;
			int before = player.getScore();
			// Putting the gem on the player and ticking for only 0.001 s picks it up while hardly
			// anything else moves.
			gems[g].x = player.getX();
			gems[g].y = player.getY();
			tick(view, 0.001f);
			assertNull(gems[g]);
			assertEquals(before + (kind == Ruby.class ? 100 : 200), player.getScore());
		}

		// A hit costs a life, then nothing hurts for 3 s.
		player.think(3.1f);
		int lives = player.getLives();
		player.loseLife();
		player.loseLife();
		assertEquals(lives - 1, player.getLives());
		// At 2.9 s the hit is still ignored; 0.2 s later, 3.1 s in total, it counts.
		player.think(2.9f);
		player.loseLife();
		assertEquals(lives - 1, player.getLives());
		player.think(0.2f);
		player.loseLife();
		assertEquals(lives - 2, player.getLives());
	}

	@Test
	public void levelCompleteOffersOneUpgradeAndStartsTheNextLevel() throws Exception {
		startGame(1);
		GameView view = GameView.getInstance();
		Player player = view.getPlayer();
		play(view);
		Diamond[] gems = get(view, "gems");
		// Picking up gem 0 before clearing the rest gives the level a score of 100, shown in
		// scoreText below.
		gems[0].x = player.getX();
		gems[0].y = player.getY();
		tick(view, 0.001f);
		Arrays.fill(gems, null);

		// With every gem gone the level ends 5 s later.
		tick(view, 0.01f);
		// 0.01 s after the last gem is gone no dialog is open yet; the next 5.1 s tick crosses the
		// 5 s wait.
		assertNull(get(BombsActivity.getInstance(), "dialogFragment"));
		tick(view, 5.1f);
		idle();

		// With no hits the bonus equals the level's score of 100, so the total is 100 + 100 = 200.
		assertEquals(100, player.getBonusThisLevel());
		assertEquals(200, player.getScore());
		assertEquals(1, prefs.getInt("LevelBeaten", 0));
		AlertDialog dialog = latest();
		assertEquals(string(R.string.level_title, 1), shadowOf(dialog).getTitle());
		assertEquals(string(R.string.level_scoretext, 100), ((TextView) dialog.findViewById(R.id.scoreText)).getText().toString());
		assertEquals(string(R.string.level_bonustext, 100, 0), ((TextView) dialog.findViewById(R.id.bonusText)).getText().toString());

		// On easy below level 10 exactly one upgrade must be chosen.
		View next = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// The two boxes act as a choice of one: clicking jump after run leaves run checked and
		// jump unchecked.
		CheckBox run = (CheckBox) dialog.findViewById(R.id.runBox), jump = (CheckBox) dialog.findViewById(R.id.jumpBox);
		assertFalse(next.isEnabled());
		run.performClick();
		assertTrue(next.isEnabled());
		jump.performClick();
		assertFalse(jump.isChecked());
		assertTrue(run.isChecked());
		press(dialog, AlertDialog.BUTTON_POSITIVE);

		assertEquals(2, view.getLevel());
		assertEquals(1, player.getSpeedUpgrade());
		assertEquals(0, player.getJumpUpgrade());
		// The next level begins with a fresh countdown near -4 s.
		assertEquals(-4f, view.getLevelTime(), 0.5f);
	}

	@Test
	public void gameOverShowsLevelAndScoreAndOffersSubmitBackAndAgain() throws Exception {
		BombsActivity game = startGame(1).get();
		Player player = GameView.getInstance().getPlayer();
		// The bonus is the only score in this game, so the message must show 250.
		player.addBonus(250);
		loseAllLives(player);

		AlertDialog over = latest();
		assertEquals(string(R.string.gameover_title), shadowOf(over).getTitle());
		String message = shadowOf(over).getMessage().toString();
		// The dialog text joins each label directly to its value, without a format string.
		assertTrue(message.contains(string(R.string.gameover_leveltext) + 1));
		assertTrue(message.contains(string(R.string.gameover_scoretext) + 250));
		assertTrue(over.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

		// The neutral button plays again: a new Player at level 1 with a score of 0.
		press(over, AlertDialog.BUTTON_NEUTRAL);
		stop(GameView.getInstance());
		assertNotSame(player, GameView.getInstance().getPlayer());
		assertEquals(1, GameView.getInstance().getLevel());
		assertEquals(0, GameView.getInstance().getPlayer().getScore());

		// A cheated game can't be submitted.
		player = GameView.getInstance().getPlayer();
		// Switching the cheat on and straight off again is enough to mark the game as cheated,
		// which disables submit.
		player.setCheatInvuln(true);
		player.setCheatInvuln(false);
		loseAllLives(player);
		over = latest();
		assertFalse(over.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// The negative button quits the activity.
		press(over, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void submitSendsTheScoreToTheDifficultysBoard() throws Exception {
		// KeepLoggedIn makes the helper sign in when each game starts, as the next assertion
		// checks.
		prefs.edit().putBoolean("KeepLoggedIn", true).commit();
		int[] boards = { R.string.hiscores_easy_id, R.string.hiscores_normal_id, R.string.hiscores_wormboss_id, R.string.hiscores_stomperboss_id };
		for (int difficulty = 1; difficulty <= 4; difficulty++) {
			BombsActivity game = startGame(difficulty).get();
			assertTrue(game.getGameHelper().isSignedIn());
			GameView view = GameView.getInstance();
			// 1000 plus the difficulty gives each board a distinct score to look for.
			int score = 1000 + difficulty;
			view.getPlayer().addBonus(score);
			loseAllLives(view.getPlayer());
			press(latest(), AlertDialog.BUTTON_POSITIVE);

			// Levelled games tag the score with the level; boss games with the level time and
			// lives 0, e.g. "Version_1.Time_12.5.Lives_0" for a level time of 12.5.
			String tag = difficulty <= 2 ? "Version_1.Level_" + view.getLevel()
					: "Version_1.Time_" + view.getLevelTime() + ".Lives_0";
			assertTrue(board(boards[difficulty - 1]).contains(". " + score + " (" + tag + ")\n"));
			// After posting, the activity opens the same board's leaderboard screen for a result.
			ShadowActivity.IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
			assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARD, shown.intent.getAction());
			assertEquals(string(boards[difficulty - 1]), shown.intent.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
			// The game over dialog comes back without its submit button.
			assertFalse(latest().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

			// Returning from the leaderboard screen with RESULT_OK finishes the activity.
			shadowOf(game).receiveResult(shown.intent, Activity.RESULT_OK, null);
			assertTrue(game.isFinishing());
		}
	}

	@Test
	public void submitSignsInFirst() throws Exception {
		BombsActivity game = startGame(4).get();
		// No KeepLoggedIn here, so the game starts signed out and submit must sign in before
		// posting.
		assertFalse(game.getGameHelper().isSignedIn());
		GameView.getInstance().getPlayer().addBonus(4004);
		loseAllLives(GameView.getInstance().getPlayer());

		press(latest(), AlertDialog.BUTTON_POSITIVE);

		assertTrue(game.getGameHelper().isSignedIn());
		assertTrue(prefs.getBoolean("KeepLoggedIn", false));
		assertTrue(board(R.string.hiscores_stomperboss_id).contains(". 4004 (Version_1.Time_"));
		// The score goes only to the stomper board of difficulty 4, not to another difficulty's
		// board.
		assertFalse(board(R.string.hiscores_easy_id).contains(". 4004 ("));
		assertNotNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void signInErrorShowsAnAlertAndForgetsTheSignIn() throws Exception {
		prefs.edit().putBoolean("KeepLoggedIn", true).commit();
		// With no active network the sign-in at start fails and clears KeepLoggedIn; the flag is
		// set again to check that submit clears it too.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		BombsActivity game = startGame(1).get();
		assertFalse(prefs.getBoolean("KeepLoggedIn", true));
		prefs.edit().putBoolean("KeepLoggedIn", true).commit();
		loseAllLives(GameView.getInstance().getPlayer());

		press(latest(), AlertDialog.BUTTON_POSITIVE);

		assertFalse(game.getGameHelper().isSignedIn());
		// The error shown in the latest alert is the helper's own sign-in error text, and no
		// leaderboard screen is opened.
		assertEquals(game.getGameHelper().getSignInError(), shadowOf(latest()).getMessage().toString());
		assertFalse(prefs.getBoolean("KeepLoggedIn", true));
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void bossFightsEndInTheBossEndDialog() throws Exception {
		// The worm is beaten: its pieces go first, then the head.
		startGame(3);
		GameView view = GameView.getInstance();
		Player player = view.getPlayer();
		play(view);
		List<Mob> mobs = get(view, "mobs");
		WormBoss worm = (WormBoss) mobs.get(mobs.size() - 1);
		while (!mobs.isEmpty()) {
			set(worm, "invulnTime", 0f);
			worm.hitByBomb();
			tick(view, 0.001f);
		}
		// 12 pieces at 100 each plus 300 for the head make 1500, the boss score the end dialog
		// reports.
		assertEquals(12 * 100 + 300, player.getMobBonusThisLevel());
		// Invulnerability keeps the player alive through the remaining ticks so only the win can
		// end the fight.
		player.setCheatInvuln(true);
		set(view, "levelTime", 10.2f);
		// As with a normal level, the end dialog comes only after a further 5 s.
		tick(view, 0.01f);
		tick(view, 5.1f);
		idle();

		AlertDialog end = latest();
		assertEquals(string(R.string.bossend_wintitle), shadowOf(end).getTitle());
		String message = shadowOf(end).getMessage().toString();
		assertTrue(message.contains(string(R.string.bossend_bosstext, 1500)));
		assertTrue(message.contains(string(R.string.bossend_gemstext, player.getScoreThisLevel())));
		assertTrue(message.contains(string(R.string.bossend_timetext, player.getTimeBonusThisLevel(), (int) view.getLevelTime())));
		assertTrue(message.contains(string(R.string.bossend_scoretext, player.getScore())));
		// Beating a boss records no level in LevelBeaten.
		assertEquals(0, prefs.getInt("LevelBeaten", 0));

		// The stomper wins.
		startGame(4);
		loseAllLives(GameView.getInstance().getPlayer());
		end = latest();
		assertEquals(string(R.string.bossend_losetitle), shadowOf(end).getTitle());
		assertTrue(shadowOf(end).getMessage().toString().contains(string(R.string.bossend_livestext, 0, 100)));
		// Playing again after losing restarts at level 8, where difficulty 4 begins.
		press(end, AlertDialog.BUTTON_NEUTRAL);
		stop(GameView.getInstance());
		assertEquals(8, GameView.getInstance().getLevel());
	}

	@Test
	public void backPausesAndThePauseButtonsWork() throws Exception {
		// Effects start off, so the sfx icon begins as sfx_off and the first click turns it on.
		prefs.edit().putBoolean("SfxEnabled", false).commit();
		ActivityController<BombsActivity> controller = startGame(2);
		BombsActivity game = controller.get();

		// Back is consumed: it opens the pause dialog and stops the game's timer instead of
		// leaving.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		Dialog pause = ShadowDialog.getLatestDialog();
		assertTrue(pause.isShowing());
		assertFalse(GameView.getInstance().timerRunning());
		assertEquals(R.drawable.music_on, imageOf(pause, R.id.musicPauseButton));
		assertEquals(R.drawable.sfx_off, imageOf(pause, R.id.sfxPauseButton));

		pause.findViewById(R.id.sfxPauseButton).performClick();
		assertTrue(prefs.getBoolean("SfxEnabled", false));
		assertEquals(R.drawable.sfx_on, imageOf(pause, R.id.sfxPauseButton));
		// Each music click flips MusicEnabled, swaps the icon and stops or restarts the music
		// player.
		pause.findViewById(R.id.musicPauseButton).performClick();
		assertFalse(prefs.getBoolean("MusicEnabled", true));
		assertEquals(R.drawable.music_off, imageOf(pause, R.id.musicPauseButton));
		assertFalse(((MediaPlayer) get(game, "musicPlayer")).isPlaying());
		pause.findViewById(R.id.musicPauseButton).performClick();
		assertTrue(prefs.getBoolean("MusicEnabled", false));
		assertEquals(R.drawable.music_on, imageOf(pause, R.id.musicPauseButton));
		assertTrue(((MediaPlayer) get(game, "musicPlayer")).isPlaying());
		// A fourth click leaves music off before the activity is paused and resumed.
		pause.findViewById(R.id.musicPauseButton).performClick();

		// Music the player turned off stays off when the game comes back.
		controller.pause().resume();
		idle();
		assertFalse(((MediaPlayer) get(game, "musicPlayer")).isPlaying());
		pause = ShadowDialog.getLatestDialog();
		assertTrue(pause.isShowing());

		// Resume closes the dialog, restarts the timer and clears the activity's paused flag.
		pause.findViewById(R.id.resumeButton).performClick();
		idle();
		assertFalse(pause.isShowing());
		assertTrue(GameView.getInstance().timerRunning());
		assertFalse((Boolean) get(game, "paused"));
	}

	@Test
	public void leavingAndComingBackKeepsTheMusicAndPauses() throws Exception {
		ActivityController<BombsActivity> controller = startGame(2);
		BombsActivity game = controller.get();
		// Idling the main looper 700 ms moves the music position to at least 700.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		int position = ((MediaPlayer) get(game, "musicPlayer")).getCurrentPosition();
		assertTrue(position >= 700);

		// A full stop and restart keeps the music position rather than rewinding, and comes back
		// paused with a PauseFragment.
		controller.pause().stop().restart().start().resume();
		idle();

		MediaPlayer music = get(game, "musicPlayer");
		assertTrue(music.isPlaying());
		assertTrue(music.getCurrentPosition() >= position);
		assertTrue(get(game, "dialogFragment") instanceof PauseFragment);
		ShadowDialog.getLatestDialog().findViewById(R.id.quitButton).performClick();
		assertTrue(game.isFinishing());
	}

	private static void enterCode(Dialog pause, String code) {
		// The code button opens a text-entry alert; the typed text is confirmed with its positive
		// button.
		pause.findViewById(R.id.codeButton).performClick();
		AlertDialog dialog = latest();
		((EditText) shadowOf(dialog).getView()).setText(code);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void codesToggleInvulnerabilityAndProgress() throws Exception {
		prefs.edit().putInt("LevelBeaten", 3).commit();
		BombsActivity game = startGame(1).get();
		Player player = GameView.getInstance().getPlayer();
		game.pauseGame();
		idle();
		Dialog pause = ShadowDialog.getLatestDialog();

		// An unknown code changes neither the cheat flag nor LevelBeaten.
		enterCode(pause, "xyzzy");
		assertFalse(player.hasCheated());
		assertEquals(3, prefs.getInt("LevelBeaten", 0));

		// The lower-case form of this code turns invulnerability on and the upper-case form off,
		// while hasCheated stays true.
		enterCode(pause, "iddqd");
		assertTrue(player.hasCheatInvuln());
		assertTrue(player.hasCheated());
		enterCode(pause, "IDDQD");
		assertFalse(player.hasCheatInvuln());
		assertTrue(player.hasCheated());

		// The upper-case form of this code sets LevelBeaten to 1000; the lower-case form removes
		// the key.
		enterCode(pause, "IDKFA");
		assertEquals(1000, prefs.getInt("LevelBeaten", 0));
		enterCode(pause, "idkfa");
		assertFalse(prefs.contains("LevelBeaten"));
	}

	@Test
	public void theTutorialShowsItsFivePagesOnce() throws Exception {
		prefs.edit().putInt("TutorialShown", 0).commit();
		startGame(1);
		GameView view = GameView.getInstance();
		String[] titles = view.getResources().getStringArray(R.array.tutorial_titles);
		for (int page = 0; page < 5; page++) {
			AlertDialog dialog = latest();
			assertEquals(titles[page], shadowOf(dialog).getTitle());
			assertEquals(page, (int) (Integer) get(view, "tutorialState"));
			// The skip button is visible on pages 0 to 3 and hidden on the last page.
			assertEquals(page < 4, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			stop(view);
		}
		// After the last page tutorialState is -1 and TutorialShown records 1.
		assertEquals(-1, (int) (Integer) get(view, "tutorialState"));
		assertEquals(1, prefs.getInt("TutorialShown", 0));

		// Skip ends it at once.
		prefs.edit().putInt("TutorialShown", 0).commit();
		startGame(1);
		// Skip on page 0 ends the tutorial at once and the game's think timer exists.
		press(latest(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(-1, (int) (Integer) get(GameView.getInstance(), "tutorialState"));
		assertNotNull(get(GameView.getInstance(), "thinkTimer"));

		// Recreated by the system, it comes back on the same page.
		prefs.edit().putInt("TutorialShown", 0).commit();
		ActivityController<BombsActivity> game = startGame(1);
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		// After one page, recreation brings back page 1 rather than starting again.
		game.recreate();
		idle();
		assertEquals(titles[1], shadowOf(latest()).getTitle());
	}

	@Test
	public void levelsTwoToSevenShowTheirNewBombOnce() throws Exception {
		startGame(1);
		GameView view = GameView.getInstance();
		int[] names = { R.string.newfeature_cluster_name, R.string.newfeature_grass_name, R.string.newfeature_nuke_name,
				R.string.newfeature_leap_name, R.string.newfeature_homing_name, R.string.newfeature_mine_name };
		for (int level = 2; level <= 7; level++) {
			// Setting TutorialShown to level - 1 marks earlier new-bomb pages as seen, so the new
			// level's page is the one shown.
			prefs.edit().putInt("TutorialShown", level - 1).commit();
			view.newLevel(level);
			idle();
			AlertDialog dialog = latest();
			assertEquals(string(names[level - 2]), ((TextView) dialog.findViewById(R.id.nameView)).getText().toString());
			// Showing the page raises TutorialShown to the level, which keeps the page from
			// showing again.
			assertEquals(level, prefs.getInt("TutorialShown", 0));
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			stop(view);
			assertNull(get(BombsActivity.getInstance(), "dialogFragment"));
		}
		// With TutorialShown already at 7, level 7 again shows no dialog.
		view.newLevel(7);
		idle();
		assertNull(get(BombsActivity.getInstance(), "dialogFragment"));
	}

	@Test
	public void effectsLoadOnFirstUseAndPlayUnlessTurnedOff() throws Exception {
		BombsActivity game = startGame(2).get();
		ShadowSoundPool pool = shadowOf((SoundPool) get(game, "soundPool"));

		// The first use loads the sample; it plays only once the load notification arrives.
		game.playSound(R.raw.gold);
		assertFalse(pool.wasResourcePlayed(R.raw.gold));
		pool.notifyResourceLoaded(R.raw.gold, true);
		assertTrue(pool.wasResourcePlayed(R.raw.gold));
		pool.clearPlayed();
		// Once loaded the sample plays straight away, at a rate between 0.75 and 1.25.
		game.playSound(R.raw.gold);
		float rate = pool.getResourcePlaybacks(R.raw.gold).get(0).rate;
		assertTrue(rate >= 0.75f && rate <= 1.25f);

		prefs.edit().putBoolean("SfxEnabled", false).commit();
		game = startGame(2).get();
		game.playSound(R.raw.gold);
		// With effects off, playSound loads nothing, so no sound id is stored.
		assertEquals(0, ((SparseIntArray) get(game, "soundIds")).size());
	}
}
