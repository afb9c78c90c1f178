/*
 * Builds the non-cancelable game over dialog, showing the level reached and the player's score
 * from the shared GameView. Its buttons submit the score, finish the activity, or dismiss the
 * dialog and start a new game through GameView.
 */
package se.privitec.android.bombs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class GameOverFragment  extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.gameover_title);
		builder.setMessage(new StringBuilder()
			.append(getString(R.string.gameover_leveltext))
			.append(GameView.getInstance().getLevel()).append("\n")
			.append(getString(R.string.gameover_scoretext))
			.append(GameView.getInstance().getPlayer().getScore()).append("\n\n")
			.toString());
		builder.setPositiveButton(R.string.gameover_submitbutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cheat check is repeated here as well as in the on-show hook, so a click
				// never submits a score that was marked as cheated.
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
				// Runs when the dialog is shown. The submit button stays disabled once a hiscore
				// has been submitted or cheating has been recorded, and buttons can only be
				// reached after the dialog is shown.
				if (BombsActivity.getInstance().hasSubmittedHiscore() ||
					GameView.getInstance().getPlayer().hasCheated()) {
					((AlertDialog)dialog).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});
		return result;
	}
}
