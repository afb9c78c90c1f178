/*
 * Stand-in for the sign-in base activity of the game-services helper library, which no registry
 * here serves. It only lets the game's activities run: see GameHelper.
 */
package com.google.example.games.basegameutils;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends FragmentActivity implements GameHelper.GameHelperListener {
	private GameHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new GameHelper(this, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		helper.onStart();
	}

	public GameHelper getGameHelper() {
		return helper;
	}

	public GoogleApiClient getApiClient() {
		return helper.getApiClient();
	}

	protected void showAlert(String message) {
		new AlertDialog.Builder(this).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
	}
}
