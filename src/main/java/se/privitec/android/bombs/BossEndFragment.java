/*
 * Builds the summary dialog shown at the end of a boss level, reading every figure from the shared
 * GameView player and the level time. The title shows whether the player still has lives, and the
 * message lists the mob, gem, time and lives bonuses before the total score. Its three buttons
 * submit the score, finish the activity, or dismiss the dialog and start a new game. An on-show
 * hook disables submitting once a hiscore has been sent or the player has cheated.
 */
package se.privitec.android.bombs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class BossEndFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Set on both the fragment and the builder so that back presses and outside touches cannot
		// close the dialog; the player must choose a button.
		setCancelable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		if (GameView.getInstance().getPlayer().getLives() > 0) {
			builder.setTitle(R.string.bossend_wintitle);
		} else {
			builder.setTitle(R.string.bossend_losetitle);
		}
		StringBuilder msg = new StringBuilder();
		msg.append(getString(R.string.bossend_bosstext, GameView.getInstance().getPlayer().getMobBonusThisLevel())).append("\n");
		msg.append(getString(R.string.bossend_gemstext, GameView.getInstance().getPlayer().getScoreThisLevel())).append("\n");
		msg.append(getString(R.string.bossend_timetext,
				GameView.getInstance().getPlayer().getTimeBonusThisLevel(), (int) GameView.getInstance().getLevelTime())).append("\n");
		// The hit percentage is hits divided by max lives, capped at 100: 3 hits of 5 gives 60,
		// and 7 hits of 5 gives 140, which shows as 100.
		msg.append(getString(R.string.bossend_livestext, GameView.getInstance().getPlayer().getBonusThisLevel(),
				Math.min(100, (int) (100*((float)GameView.getInstance().getPlayer().getHitsThisLevel()/GameView.getInstance().getPlayer().getMaxLives()))))).append("\n\n");
		msg.append(getString(R.string.bossend_scoretext, GameView.getInstance().getPlayer().getScore()));
		builder.setMessage(msg.toString());
		builder.setPositiveButton(R.string.gameover_submitbutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!GameView.getInstance().getPlayer().hasCheated()) {
					BombsActivity.getInstance().submitScore();
				}
			}
		} );
		builder.setNegativeButton(R.string.gameover_backbutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BombsActivity.getInstance().dismissDialog();
				getActivity().finish();
			}
		} );
		builder.setNeutralButton(R.string.gameover_againbutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BombsActivity.getInstance().dismissDialog();
				GameView.getInstance().newGame();
			}
		} );
		AlertDialog result =  builder.create();
		result.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// AlertDialog buttons can only be fetched after the dialog is shown, so the submit
				// button is disabled here rather than when the dialog is built.
				if (BombsActivity.getInstance().hasSubmittedHiscore() ||
					GameView.getInstance().getPlayer().hasCheated()) {
					((AlertDialog)dialog).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});
		return result;
	}
}
