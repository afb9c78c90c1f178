/*
 * Stand-in for the game-services leaderboard server, which no registry here serves. Scores are kept
 * in memory for the life of the process. The service's own leaderboard screens are not rebuilt:
 * their intents only name the board.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards {
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

	public static class LoadScoresResult {
		private final List<LeaderboardScore> scores;

		LoadScoresResult(List<LeaderboardScore> scores) {
			this.scores = scores;
		}

		public List<LeaderboardScore> getScores() {
			return scores;
		}
	}

	private final Map<String, List<LeaderboardScore>> boards = new HashMap<String, List<LeaderboardScore>>();

	public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score, String scoreTag) {
		if (!boards.containsKey(leaderboardId))
			boards.put(leaderboardId, new ArrayList<LeaderboardScore>());
		boards.get(leaderboardId).add(new LeaderboardScore(0, score, scoreTag));
	}

	/**
	 * The best scores of the board, highest first, at most maxResults, ranked from 1. Span and
	 * collection are not kept apart: every score is public and all-time.
	 */
	public synchronized PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId,
			int span, int leaderboardCollection, int maxResults) {
		List<LeaderboardScore> sorted = new ArrayList<LeaderboardScore>();
		if (boards.containsKey(leaderboardId))
			sorted.addAll(boards.get(leaderboardId));
		Collections.sort(sorted, new Comparator<LeaderboardScore>() {
			@Override
			public int compare(LeaderboardScore a, LeaderboardScore b) {
				return Long.compare(b.getRawScore(), a.getRawScore());
			}
		});
		List<LeaderboardScore> top = new ArrayList<LeaderboardScore>();
		for (int i = 0; i < sorted.size() && i < maxResults; i++)
			top.add(new LeaderboardScore(i + 1, sorted.get(i).getRawScore(), sorted.get(i).getScoreTag()));
		return new PendingResult<LoadScoresResult>(new LoadScoresResult(top));
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW_LEADERBOARD);
	}
}
