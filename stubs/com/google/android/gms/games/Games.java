/*
 * Stand-in for the game-services entry point, which no registry here serves: only the leaderboards
 * that the game uses.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
	public static final Leaderboards Leaderboards = new Leaderboards();
}
