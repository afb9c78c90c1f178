/*
 * Stand-in for the sign-in helper of the game-services helper library, which no registry here
 * serves. No sign-in service is reached: a sign-in succeeds whenever the device has a network and
 * fails with an error when it has none. As with the real service, the outcome reaches the listener
 * later, on the main thread.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private final Activity activity;
	private final GameHelperListener listener;
	private final GoogleApiClient apiClient = new GoogleApiClient();
	private boolean connectOnStart = true;
	private boolean signedIn = false;
	private String signInError = null;

	public GameHelper(Activity activity, GameHelperListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		this.connectOnStart = connectOnStart;
	}

	void onStart() {
		if (connectOnStart)
			beginUserInitiatedSignIn();
	}

	public void beginUserInitiatedSignIn() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				NetworkInfo network = ((ConnectivityManager) activity.getSystemService(
						Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				signedIn = network != null && network.isConnected();
				if (signedIn) {
					signInError = null;
					listener.onSignInSucceeded();
				} else {
					signInError = "Sign-in failed: no network connection";
					listener.onSignInFailed();
				}
			}
		});
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public void signOut() {
		signedIn = false;
	}

	public String getSignInError() {
		return signInError;
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}
}
