/*
 * Checks single rules of bombs, the bomber, the player, the ground, gems and bosses inside a
 * started game. Bombs are built with their own constructors and driven by calling think with small
 * time steps, and private fields are read and overwritten by name with get and set to put objects
 * in exact states. start clears the view's addBombs queue, so bombs that a rule spawns can be
 * counted by class with count.
 */
package se.privitec.android.bombs;

import static org.junit.Assert.*;
import static se.privitec.android.bombs.GameTestSupport.*;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import se.privitec.android.bombs.bombtypes.Bomb;
import se.privitec.android.bombs.bombtypes.ClusterBomb;
import se.privitec.android.bombs.bombtypes.DiggerBomb;
import se.privitec.android.bombs.bombtypes.GrassBomb;
import se.privitec.android.bombs.bombtypes.HEBomb;
import se.privitec.android.bombs.bombtypes.HomingBomb;
import se.privitec.android.bombs.bombtypes.LeapBomb;
import se.privitec.android.bombs.bombtypes.MineBomb;
import se.privitec.android.bombs.bombtypes.MobBomb;
import se.privitec.android.bombs.bombtypes.NukeBomb;
import se.privitec.android.bombs.bombtypes.StompBomb;
import se.privitec.android.bombs.bombtypes.StomperBlast;
import se.privitec.android.bombs.mobs.Mob;
import se.privitec.android.bombs.mobs.StomperBoss;
import se.privitec.android.bombs.mobs.WormBoss;

/**
 * The rules the game's jobs rest on, each through the game's own classes in a running game. The
 * host draws nothing, so to the game the ground is solid everywhere: a falling bomb lands at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTestSupport.CanvasSurfaceView.class)
public class GameRulesTest {
	private SharedPreferences prefs;
	private BombsActivity game;
	private GameView view;
	private Player player;
	/**
	 * Bombs spawned by other bombs, mobs, the bomber and the player land in this list, which is
	 * how the tests count them.
	 */
	private List<Bomb> queued;

	@Before
	public void setUp() {
		prefs = prefs();
		prefs.edit().putInt("TutorialShown", 100).commit();
	}

	@After
	public void tearDown() throws Exception {
		stop(GameView.getInstance());
	}

	private void start(int difficulty) throws Exception {
		game = startGame(difficulty).get();
		view = GameView.getInstance();
		player = view.getPlayer();
		queued = get(view, "addBombs");
		// Clears anything queued while the game started, so counts cover only the rule under test.
		queued.clear();
	}

	/**
	 * One 0.02 s step is enough for a new bomb to reach the ground.
	 */
	private static <T extends Bomb> T land(T bomb) {
		bomb.think(0.02f);
		return bomb;
	}

	private int count(Class<?> kind) {
		int n = 0;
		for (Bomb b : queued)
			if (b.getClass() == kind)
				n++;
		return n;
	}

	private void heal() {
		// 3.1 s runs past the 3 s invulnerability after a hit, so the next hit counts.
		player.think(3.1f);
	}

	@Test
	public void clusterBombReleasesFourHEBombsOnce() throws Exception {
		start(2);
		ClusterBomb cluster = land(new ClusterBomb(1, 50, 60, 0, 100));
		assertEquals(Bomb.STATE_EXPLODING, cluster.getState());
		// Landing starts the explosion; the four HE bombs come only two frames later, all thrown
		// upward.
		assertTrue(queued.isEmpty());
		cluster.think(0.02f);
		cluster.think(0.02f);
		assertEquals(4, count(HEBomb.class));
		assertEquals(4, queued.size());
		for (Bomb b : queued)
			assertTrue(b.spdY < 0);
	}

	@Test
	public void leapBombLeapsOnWithOneLeapFewer() throws Exception {
		start(2);
		// Starting 50 left of the player with 2 leaps, the bomb spawns one child with 1 leap that
		// heads up and right, toward the player.
		LeapBomb leap = land(new LeapBomb(1, player.getX() - 50, 60, 0, 100, 2));
		leap.think(0.2f);
		leap.think(0.01f);
		leap.think(0.01f);
		assertEquals(1, queued.size());
		LeapBomb child = (LeapBomb) queued.get(0);
		assertEquals(1, (int) (Integer) get(child, "leaps"));
		assertTrue(child.spdY < 0);
		assertTrue(child.spdX > 0);

		queued.clear();
		// A bomb with 0 leaps left spawns nothing.
		LeapBomb last = land(new LeapBomb(1, 50, 60, 0, 100, 0));
		last.think(0.2f);
		last.think(0.01f);
		assertTrue(queued.isEmpty());
	}

	@Test
	public void minesRestUntilTriggeredOrNearThePlayer() throws Exception {
		start(2);
		// The five-argument constructor queues four mines; the six-argument one below makes a
		// single mine.
		new MineBomb(1, 50, 60, 0, 100);
		assertEquals(4, count(MineBomb.class));

		MineBomb mine = land(new MineBomb(1, 50, 60, 0, 100, 0));
		// A landed mine rests in the falling state with no vertical speed.
		assertEquals(Bomb.STATE_FALLING, mine.getState());
		assertEquals(0f, mine.spdY, 0f);
		List<Bomb> bombs = get(view, "bombs");
		bombs.add(mine);
		// From a mine at x 50, a trigger at x 200 is out of its radius of 20; one at x 55, 5 away,
		// sets it off.
		view.triggerMines(200, 60, 20);
		assertEquals(Bomb.STATE_FALLING, mine.getState());
		view.triggerMines(55, 60, 20);
		assertEquals(Bomb.STATE_EXPLODING, mine.getState());

		// A mine landing 5 px from the player explodes by itself and stays exploding.
		MineBomb near = land(new MineBomb(1, player.getX() + 5, player.getY(), 0, 100, 0));
		assertEquals(Bomb.STATE_EXPLODING, near.getState());
		near.think(0.01f);
		assertEquals(Bomb.STATE_EXPLODING, near.getState());
	}

	@Test
	public void nukeShakesTheScreen() throws Exception {
		start(2);
		land(new NukeBomb(1, 50, 60, 0, 100));
		assertEquals(0.25f, (Float) get(view, "quake"), 0f);
	}

	@Test
	public void homingBombSteersTowardThePlayer() throws Exception {
		start(2);
		// 100 px either side of the player, one frame turns the horizontal speed toward it.
		HomingBomb left = new HomingBomb(1, player.getX() - 100, 10, 0, 0);
		HomingBomb right = new HomingBomb(1, player.getX() + 100, 10, 0, 0);
		left.think(0.01f);
		right.think(0.01f);
		assertTrue(left.spdX > 0);
		assertTrue(right.spdX < 0);
	}

	@Test
	public void stompBombHoversDropsAndSprays() throws Exception {
		start(2);
		StompBomb stomp = new StompBomb(8, player.getX() - 8, 60, 0, 0);
		// The bomb still hovers after 1.0 s and drops after 2.1 s in all.
		stomp.think(1.0f);
		assertEquals(StompBomb.STATE_HOVERING, (int) (Integer) get(stomp, "state"));
		stomp.think(1.1f);
		assertEquals(StompBomb.STATE_DROPPING, (int) (Integer) get(stomp, "state"));
		// The first dropping frame hops toward the player's height, up here, and homes in over
		// 40 frames. Then it lands.
		float x = stomp.x;
		stomp.think(0.02f);
		// The speed covers the gap in 40 frames at 60 frames a second; a gap of 8 px gives 8 / 40
		// × 60 = 12 px/s.
		assertEquals((player.getX() - x) / 40f * 60, stomp.spdX, 0.001f);
		assertTrue(stomp.spdY < 0);
		// Up to 100 frames of 0.02 s allow for the drop before it must have landed and begun
		// spraying.
		for (int i = 0; i < 100 && (Integer) get(stomp, "state") == StompBomb.STATE_DROPPING; i++)
			stomp.think(0.02f);
		assertEquals(StompBomb.STATE_SPRAYING, (int) (Integer) get(stomp, "state"));
		// Spraying queues one StomperBlast at once and one MobBomb 1.1 s later.
		assertEquals(1, count(StomperBlast.class));
		stomp.think(1.1f);
		assertEquals(1, count(MobBomb.class));
	}

	@Test
	public void diggerTunnelsUntilThePlayerIsNear() throws Exception {
		start(2);
		DiggerBomb digger = land(new DiggerBomb(4, 50, 60, 0, 100));
		assertEquals(DiggerBomb.STATE_DIGGING, digger.getState());
		digger.think(0.01f);
		assertEquals(DiggerBomb.STATE_DIGGING, digger.getState());
		// Away from the player the digger keeps digging; moved onto the player it explodes.
		digger.x = player.getX();
		digger.y = player.getY();
		digger.think(0.01f);
		assertEquals(Bomb.STATE_EXPLODING, digger.getState());
	}

	@Test
	public void blastsHurtThePlayerButGrassBuildsGround() throws Exception {
		start(2);
		int lives = player.getLives();
		// The grass explosion costs no life.
		land(new GrassBomb(1, player.getX(), player.getY() - 10, 0, 100)).think(0.2f);
		assertEquals(lives, player.getLives());

		Bomb[] blasts = { new HEBomb(1, player.getX(), player.getY() - 10, 0, 100),
				new MobBomb(1, player.getX(), player.getY() - 10, 0, 100),
				new StomperBlast(1, player.getX(), player.getY() - 10, 0, 0, 10) };
		for (Bomb blast : blasts) {
			// Healing before each blast keeps invulnerability from the previous hit out of the
			// count; the class name labels a failing blast.
			heal();
			land(blast).think(0.01f);
			assertEquals(blast.getClass().getSimpleName(), --lives, player.getLives());
		}
	}

	@Test
	public void bombsAreDrawnByWeightWithEachLevelsNewTypeFirst() throws Exception {
		start(1);
		// Arguments are difficulty then level. On easy level 1 only HE bombs come out, across 50
		// draws.
		Bomb.initRandomizer(1, 1);
		for (int i = 0; i < 50; i++)
			assertEquals(HEBomb.class, Bomb.getRandomBomb(1, 0, 0, 0, 0).getClass());
		Bomb.initRandomizer(1, 2);
		// The first draw after init is the level's new type; the next 400 draws at level 2 give
		// exactly HE and cluster bombs.
		assertEquals(ClusterBomb.class, Bomb.getRandomBomb(2, 0, 0, 0, 0).getClass());
		assertEquals(new HashSet<Class<?>>(Arrays.asList(HEBomb.class, ClusterBomb.class)), draws(2, 400));
		Bomb.initRandomizer(1, 7);
		assertEquals(MineBomb.class, Bomb.getRandomBomb(7, 0, 0, 0, 0).getClass());

		// On normal, level 4 opens with a digger and level 8 with a stomp bomb, and 600 draws at
		// level 1 give HE, grass and cluster bombs.
		start(2);
		Bomb.initRandomizer(2, 4);
		assertEquals(DiggerBomb.class, Bomb.getRandomBomb(4, 0, 0, 0, 0).getClass());
		Bomb.initRandomizer(2, 8);
		assertEquals(StompBomb.class, Bomb.getRandomBomb(8, 0, 0, 0, 0).getClass());
		Bomb.initRandomizer(2, 1);
		assertEquals(new HashSet<Class<?>>(Arrays.asList(HEBomb.class, GrassBomb.class, ClusterBomb.class)), draws(1, 600));

		start(3);
		Bomb.initRandomizer(3, 4);
		// Difficulty 3 at level 4 yields exactly these six kinds across 1000 draws.
		assertEquals(new HashSet<Class<?>>(Arrays.asList(HEBomb.class, GrassBomb.class, ClusterBomb.class, NukeBomb.class,
				LeapBomb.class, HomingBomb.class)), draws(4, 1000));
	}

	/**
	 * Many draws make it likely that every kind with weight at the level appears at least once.
	 */
	private static Set<Class<?>> draws(int level, int n) {
		Set<Class<?>> kinds = new HashSet<Class<?>>();
		for (int i = 0; i < n; i++)
			kinds.add(Bomb.getRandomBomb(level, 0, 0, 0, 0).getClass());
		return kinds;
	}

	@Test
	public void bomberDropDelayShrinksWithAnger() throws Exception {
		start(1);
		Bomber bomber = view.getBomber();
		bomber.x = player.getX();
		bomber.think(0.001f);
		// With the bomber over the player, the first drop sets the easy delay to 1.925 × 0.985 ≈
		// 1.896 s.
		float delay = 1.925f * 0.985f;
		assertEquals(delay, (Float) get(bomber, "dropDelay"), 0.001f);
		Bitmap calm = bomber.getBitmap(view.getGlobalScale());
		// The ground between them makes it angrier with every drop.
		for (int drop = 2; drop <= 6; drop++) {
			set(bomber, "dropDelay", 0f);
			bomber.think(0.001f);
		}
		assertEquals(6, (int) (Integer) get(bomber, "angerLevel"));
		// At anger 6 the delay is half the first, ≈ 0.948 s, and the bomber's bitmap changes.
		assertEquals(delay / 2, (Float) get(bomber, "dropDelay"), 0.001f);
		assertNotSame(calm, bomber.getBitmap(view.getGlobalScale()));
		// It waits out the delay.
		queued.clear();
		// 0.5 s is shorter than that delay, so nothing drops.
		bomber.think(0.5f);
		assertTrue(queued.isEmpty());

		for (int difficulty = 2; difficulty <= 3; difficulty++) {
			start(difficulty);
			bomber = view.getBomber();
			bomber.x = player.getX();
			bomber.think(0.001f);
			// Normal uses a base of 1.125 and difficulty 3 uses 0.9, each times the last dropped
			// bomb's multiplier.
			float base = difficulty == 3 ? 0.9f : 1.125f;
			assertEquals(base * queued.get(queued.size() - 1).getDropDelayMultiplier(), (Float) get(bomber, "dropDelay"), 0.001f);
		}
	}

	@Test
	public void levelCompleteBonusDependsOnHits() throws Exception {
		start(2);
		set(player, "scoreThisLevel", 1000);
		set(player, "hitsThisLevel", 1);
		game.showLevelComplete();
		idle();
		// 1000 with one hit gives a bonus of 800; five hits give 0. LevelBeaten goes from 1 to 2.
		assertEquals(800, player.getBonusThisLevel());
		assertEquals(1, prefs.getInt("LevelBeaten", 0));
		// Beyond easy no upgrade needs choosing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// On normal the next button is enabled without choosing an upgrade.
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		stop(view);

		set(player, "scoreThisLevel", 1000);
		set(player, "hitsThisLevel", 5);
		game.showLevelComplete();
		assertEquals(0, player.getBonusThisLevel());
		assertEquals(2, prefs.getInt("LevelBeaten", 0));
	}

	@Test
	public void upgradesRaiseTheirStatsUpToTen() throws Exception {
		start(4);
		// Difficulty 4 starts with 4 speed and 3 jump upgrades.
		assertEquals(4, player.getSpeedUpgrade());
		assertEquals(3, player.getJumpUpgrade());
		start(1);
		assertEquals(108f, (Float) get(player, "maxSpeed"), 0.01f);
		for (int i = 0; i < 10; i++)
			player.upgradeSpeed();
		player.upgradeJump();
		player.upgradeRegen();
		player.upgradeRegen();
		// Upgrades take effect when the next level starts: ten speed upgrades take maxSpeed from
		// 108 to 204, one jump upgrade gives 246 and two regen upgrades give 28.
		player.initNewLevel(2, player.getX(), player.getY());
		assertEquals(204f, (Float) get(player, "maxSpeed"), 0.01f);
		assertEquals(246f, (Float) get(player, "jumpSpeed"), 0.01f);
		assertEquals(28f, (Float) get(player, "maxLifeTimer"), 0.01f);

		game.showLevelComplete();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// At ten speed upgrades the run box is disabled while jump can still be chosen; the bars
		// show each count.
		assertFalse(dialog.findViewById(R.id.runBox).isEnabled());
		assertTrue(dialog.findViewById(R.id.jumpBox).isEnabled());
		assertEquals(10, ((ProgressBar) dialog.findViewById(R.id.runBar)).getProgress());
		assertEquals(1, ((ProgressBar) dialog.findViewById(R.id.jumpBar)).getProgress());
		assertEquals(2, ((ProgressBar) dialog.findViewById(R.id.regenBar)).getProgress());
	}

	@Test
	public void livesInvulnerabilityCheatAndRegeneration() throws Exception {
		start(2);
		assertEquals(5, player.getLives());
		player.loseLife();
		// Two hits in a row cost one life and count one hit, since the second falls in the
		// invulnerable time.
		player.loseLife();
		assertEquals(4, player.getLives());
		assertEquals(1, player.getHitsThisLevel());
		// Without the upgrade no life comes back.
		player.think(40f);
		assertEquals(4, player.getLives());

		// The cheat keeps the lives but still counts the hit.
		player.setCheatInvuln(true);
		player.loseLife();
		assertEquals(4, player.getLives());
		assertEquals(2, player.getHitsThisLevel());
		player.setCheatInvuln(false);
		assertTrue(player.hasCheated());

		// With one regen upgrade the lost life returns between 29 and 31 s, and 31 s more adds
		// none past five.
		player.upgradeRegen();
		player.initNewLevel(1, player.getX(), player.getY());
		player.loseLife();
		player.think(29f);
		assertEquals(4, player.getLives());
		player.think(2f);
		assertEquals(5, player.getLives());
		player.think(31f);
		assertEquals(5, player.getLives());
	}

	@Test
	public void theHeldWayAloneMovesThePlayer() throws Exception {
		start(1);
		play(view);
		// Air above the player's feet and ground below them.
		int floor = (int) (((int) player.getY() + 1) * view.getGlobalScale());
		for (Bitmap tile : (Bitmap[]) get(view.getGround(), "mask")) {
			// Each tile takes the rows above the floor that fall within it, painted black as air;
			// subtracting its height moves the floor into the next tile down.
			int rows = Math.min(floor, tile.getHeight());
			if (rows > 0) {
				int[] air = new int[tile.getWidth() * rows];
				Arrays.fill(air, Color.BLACK);
				tile.setPixels(air, 0, tile.getWidth(), 0, 0, tile.getWidth(), rows);
			}
			floor -= tile.getHeight();
		}

		float start = player.getX();
		game.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// 30 frames of 0.016 s with left held: x never grows, and ends more than 10 left of the
		// start.
		for (int i = 0; i < 30; i++) {
			float x = player.getX();
			tick(view, 0.016f);
			assertTrue(player.getX() + " after " + x, player.getX() <= x);
		}
		game.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		assertTrue(player.getX() < start - 10);

		start = player.getY();
		float top = start;
		game.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		// While it rises, it never moves down.
		for (int i = 0; i < 30; i++) {
			float y = player.getY();
			tick(view, 0.016f);
			// Only frames with upward speed are checked; the rise must top out more than 20 above
			// the start.
			if (player.spdY < 0)
				assertTrue(player.getY() + " after " + y, player.getY() <= y);
			top = Math.min(top, player.getY());
		}
		assertTrue(top < start - 20);
	}

	@Test
	public void fallingOutAtTheBottomLaunchesThePlayerOnGrass() throws Exception {
		start(2);
		// Falling 5 below the viewport spawns five grass bombs and puts the player 2 above the
		// bottom, moving up.
		player.y = view.getViewportBottom() + 5;
		player.think(0.01f);
		assertEquals(5, count(GrassBomb.class));
		assertEquals(view.getViewportBottom() - 2, player.getY(), 0.001f);
		assertTrue(player.spdY < 0);
		// Not again within a second.
		queued.clear();
		// A second fall straight after spawns nothing.
		player.y = view.getViewportBottom() + 5;
		player.think(0.01f);
		assertTrue(queued.isEmpty());
	}

	@Test
	public void groundCountsDownItsTimeAndProgress() throws Exception {
		start(1);
		Ground ground = new Ground(1, 320, 470, 585);
		ground.init();
		// Five tiles of 117 px: two of them scroll by, at 3.5 px/s on easy level 1.
		assertEquals(5, ground.getTotalTiles());
		// Two tiles of 117 px are 234 px; at 3.5 px/s that is about 66.9 s.
		assertEquals(234 / 3.5f, ground.getTimeLeft(), 0.01f);
		ground.think(10f);
		// 10 s scrolls 35 px: 35 / 234 ≈ 0.15 done and 199 / 3.5 ≈ 56.9 s left.
		assertEquals(35f / 234, ground.getPercentCompleted(), 0.001f);
		assertEquals(199 / 3.5f, ground.getTimeLeft(), 0.01f);
		// 200 s more overshoots the 199 px left, yet progress stops at 1, time left at 0 and the
		// offset stays put.
		for (int i = 0; i < 5; i++)
			ground.think(40f);
		assertEquals(1f, ground.getPercentCompleted(), 0f);
		assertEquals(0f, ground.getTimeLeft(), 0f);
		int offset = ground.getOffset();
		ground.think(10f);
		assertEquals(offset, ground.getOffset());

		// A boss fight's ground never ends.
		Ground endless = new Ground(4, 320, 470);
		endless.init();
		for (int i = 0; i < 10; i++)
			endless.think(40f);
		assertEquals(0f, endless.getTimeLeft(), 0f);
		assertEquals(0f, endless.getPercentCompleted(), 0f);
		endless.think(10f);
		assertNotEquals(0, endless.getOffset());
	}

	// Here the host draws for real.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPathClearsTheGroundOnTheTileItIsOn() throws Exception {
		start(1);
		Ground ground = view.getGround();
		// 1.5 tile heights in game units puts the point in the middle of mask tile 1.
		int x = 100, y = (int) (1.5f * (Integer) get(ground, "tileHeight") / view.getGlobalScale());
		((Bitmap[]) get(ground, "mask"))[1].eraseColor(Color.WHITE);
		assertFalse(ground.isPassable(x, y));
		Path square = new Path();
		square.addRect(-4, -4, 4, 4, Path.Direction.CW);
		ground.clearPath(x, y, square, 1);
		assertTrue(ground.isPassable(x, y));
	}

	@Test
	public void gemsFadeAndGoNearTheTop() throws Exception {
		start(2);
		play(view);
		Diamond[] gems = get(view, "gems");
		Diamond gem = gems[0];
		// A gem at y 50 fades to about 180 alpha in 2.5 s and is gone after 5.1 s; the one at y
		// 400 keeps full alpha.
		gem.y = 50;
		int far = 1;
		gems[far].y = 400;
		tick(view, 2.5f);
		assertEquals(180, gem.getAlpha(), 5);
		assertSame(gem, gems[0]);
		tick(view, 2.6f);
		assertNull(gems[0]);
		assertNotNull(gems[far]);
		assertEquals(255, gems[far].getAlpha());
	}

	@Test
	public void bossesLoseLivesWhenHitAndDie() throws Exception {
		start(3);
		play(view);
		List<Mob> mobs = get(view, "mobs");
		WormBoss worm = (WormBoss) mobs.get(mobs.size() - 1);
		// 13 mobs: 12 worm pieces plus the head, which has 12 lives.
		assertEquals(13, mobs.size());
		// The second hit lands inside the worm's invulnerable time, so only one life and one piece
		// go, for a bonus of 100.
		worm.hitByBomb();
		worm.hitByBomb();
		tick(view, 0.001f);
		assertEquals(11, worm.getLives());
		assertEquals(12, mobs.size());
		assertEquals(100, player.getMobBonusThisLevel());

		start(4);
		play(view);
		mobs = get(view, "mobs");
		StomperBoss stomper = (StomperBoss) mobs.get(0);
		// A blast on the boss hurts it.
		land(new HEBomb(8, stomper.getX(), stomper.getY(), 0, 100)).think(0.01f);
		stomper.hitByBomb();
		assertEquals(15, stomper.getLives());
		// Fifteen more hits, invulnerability cleared before each, bring it to 0 for a bonus of 15
		// × 100 + 300 = 1800.
		for (int hit = 2; hit <= 16; hit++) {
			set(stomper, "invulnTime", 0f);
			stomper.hitByBomb();
		}
		assertEquals(0, stomper.getLives());
		assertEquals(15 * 100 + 300, player.getMobBonusThisLevel());
		tick(view, 0.001f);
		assertTrue(mobs.isEmpty());
	}

	@Test
	public void stomperBombsOnceHurtAndJumpsAtThePlayer() throws Exception {
		start(4);
		play(view);
		List<Mob> mobs = get(view, "mobs");
		StomperBoss stomper = (StomperBoss) mobs.get(0);
		queued.clear();
		// At full lives it drops nothing; at 13 lives one think queues two MobBombs.
		stomper.think(0.01f);
		assertTrue(queued.isEmpty());
		set(stomper, "lives", 13);
		stomper.think(0.01f);
		assertEquals(2, count(MobBomb.class));

		// After hovering, its first jumping frame aims at the player.
		stomper.x = player.getX() - 8;
		set(stomper, "stateTime", 5.5f);
		stomper.think(0.01f);
		assertEquals(StomperBoss.STATE_JUMPING, (int) (Integer) get(stomper, "state"));
		float x = stomper.getX();
		stomper.think(0.01f);
		assertEquals((player.getX() - x) / 40f * 60f, stomper.spdX, 0.001f);
	}

	@Test
	public void bossFightsPayTimeBonusesAndSpawnRubies() throws Exception {
		start(3);
		play(view);
		set(view, "levelTime", 4.99f);
		tick(view, 0.02f);
		assertEquals(4, player.getTimeBonusThisLevel());
		tick(view, 0.02f);
		assertEquals(4, player.getTimeBonusThisLevel());

		Diamond[] gems = get(view, "gems");
		// A boss fight has three gem slots.
		assertEquals(3, gems.length);
		set(view, "levelTime", 13f);
		set(view, "bossGemTime", 13f);
		// Reaching bossGemTime puts a ruby in slot 0 and sets the next one 12 to 22 s later,
		// between 25 and 35.
		tick(view, 0.001f);
		assertTrue(gems[0] instanceof Ruby);
		assertNull(gems[1]);
		float next = get(view, "bossGemTime");
		assertTrue(next >= 25f && next < 35f);
	}
}
