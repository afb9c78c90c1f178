package se.privitec.android.bombs;

import static org.junit.Assert.*;
import static se.privitec.android.bombs.GameTestSupport.*;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTestSupport.CanvasSurfaceView.class)
public class BombsActivityTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = prefs();
	}

	@After
	public void tearDown() throws Exception {
		stop(GameView.getInstance());
	}

	@Test
	public void startsAtTheDifficultysLevel() throws Exception {
		BombsActivity game = startGame(2).get();
		GameView view = GameView.getInstance();
		assertSame(view, ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(1, view.getLevel());
		play(view);
		tick(view, 0.1f);
	}
}
