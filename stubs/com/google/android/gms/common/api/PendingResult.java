/*
 * Stand-in for a game-services pending result, which no registry here serves. The leaderboard
 * stand-in has its answer at once, so the callback is called as soon as it is set.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<R> callback) {
		callback.onResult(result);
	}
}
