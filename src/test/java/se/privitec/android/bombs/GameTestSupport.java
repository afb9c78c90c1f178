package se.privitec.android.bombs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.TimerTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What the tests need of the host: media it can play, a surface that gives a canvas,
 * the game's own loop tick on the test thread, and the game's private state.
 */
public class GameTestSupport {

	/**
	 * The host's surface never gives a canvas; this one gives a canvas that draws nowhere, unless
	 * the surface is marked gone.
	 */
	@Implements(SurfaceView.class)
	public static class CanvasSurfaceView extends ShadowSurfaceView {
		static boolean gone;

		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return gone ? null : new Canvas();
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	static SharedPreferences prefs() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the game as the menu does, stops its timer and makes its surface ready. */
	static ActivityController<BombsActivity> startGame(int difficulty) throws Exception {
		ActivityController<BombsActivity> game = Robolectric.buildActivity(BombsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BombsActivity.class)
						.putExtra("se.privitec.android.bombs.difficulty", difficulty)).setup();
		stop(GameView.getInstance());
		GameView.getInstance().surfaceCreated(GameView.getInstance().getHolder());
		return game;
	}

	static void stop(GameView view) throws InterruptedException {
		if (view != null) {
			view.stopTimer();
			// A tick already under way runs to its end.
			Thread.sleep(20);
		}
	}

	/** One tick of the game's own loop, as if the given time had passed since the last one. */
	static void tick(GameView view, float seconds) throws Exception {
		set(view, "lastFrameTime", System.currentTimeMillis() - (long) (seconds * 1000));
		Constructor<?> c = Class.forName(GameView.class.getName() + "$ThinkTask").getDeclaredConstructor(GameView.class);
		c.setAccessible(true);
		((TimerTask) c.newInstance(view)).run();
	}

	/** Starts the level's play: the countdown is over. */
	static void play(GameView view) throws Exception {
		set(view, "levelTime", 0f);
		tick(view, 0.001f);
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		return (T) field(o, name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
