/*
 * Opens the high-score list over scores placed straight into the in-memory leaderboards, then
 * checks the order, which board is shown and the stored sign-in flag. A second test calls the
 * sign-in failure callback by hand.
 */
package se.privitec.android.bombs;

import static org.junit.Assert.*;
import static se.privitec.android.bombs.GameTestSupport.*;

import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HiscoreActivityTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = prefs();
	}

	@Test
	public void listsTheEasyBoardBestFirst() {
		String easy = RuntimeEnvironment.getApplication().getString(R.string.hiscores_easy_id);
		// Scores go in out of order (1, 3, 2), so the list has to sort them; the boards ignore the
		// null client.
		Games.Leaderboards.submitScore(null, easy, 70000001, "a");
		Games.Leaderboards.submitScore(null, easy, 70000003, "b");
		Games.Leaderboards.submitScore(null, easy, 70000002, "c");
		// A higher score on the normal board would top the list if boards were mixed, so the easy
		// list must leave it out.
		Games.Leaderboards.submitScore(null, RuntimeEnvironment.getApplication().getString(R.string.hiscores_normal_id), 80000000, "d");

		HiscoreActivity list = Robolectric.buildActivity(HiscoreActivity.class).setup().get();

		ListAdapter scores = ((ListView) list.findViewById(R.id.listView)).getAdapter();
		// The boards live for the whole process, so other scores may already be there; the range
		// allows for them.
		assertTrue(scores.getCount() >= 3 && scores.getCount() <= 25);
		assertEquals("1. 70000003 (b)", scores.getItem(0).toString());
		assertEquals("2. 70000002 (c)", scores.getItem(1).toString());
		assertEquals("3. 70000001 (a)", scores.getItem(2).toString());
		for (int i = 0; i < scores.getCount(); i++)
			assertEquals(i + 1, ((LeaderboardScore) scores.getItem(i)).getRank());
		assertTrue(prefs.getBoolean("KeepLoggedIn", false));
	}

	@Test
	public void failedSignInForgetsTheSignInAndCloses() {
		HiscoreActivity list = Robolectric.buildActivity(HiscoreActivity.class).setup().get();

		list.onSignInFailed();

		assertFalse(prefs.getBoolean("KeepLoggedIn", true));
		assertTrue(list.isFinishing());
	}
}
