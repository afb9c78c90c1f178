/*
 * Stand-in for a score on the game-services leaderboard server, which no registry here serves.
 */
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
	private final long rank;
	private final long score;
	private final String scoreTag;

	LeaderboardScore(long rank, long score, String scoreTag) {
		this.rank = rank;
		this.score = score;
		this.scoreTag = scoreTag;
	}

	public long getRank() {
		return rank;
	}

	long getRawScore() {
		return score;
	}

	String getScoreTag() {
		return scoreTag;
	}

	@Override
	public String toString() {
		return rank + ". " + score + " (" + scoreTag + ")";
	}
}
