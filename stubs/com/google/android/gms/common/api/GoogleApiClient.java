/*
 * Stand-in for the game-services client handle, which no registry here serves. The leaderboard
 * stand-in needs no connection, so the handle holds nothing.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
