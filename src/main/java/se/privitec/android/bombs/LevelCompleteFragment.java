/*
 * Builds the dialog shown when a level ends. It titles the dialog by level number, with a separate
 * title for boss fights, shows this level's score and a capped bonus percentage, and offers three
 * upgrade checkboxes of which at most one may stay checked. The OK button closes the dialog
 * through BombsActivity, applies whichever upgrade is checked to the GameView player, and starts
 * the next level. On easy difficulty before level 10, OK stays disabled until exactly one upgrade
 * is picked; both the show listener and the checkbox listener enforce this.
 */
package se.privitec.android.bombs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LevelCompleteFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

	boolean[] isSelected = new boolean[4];
	String[] upgrades = new String[4];
	
	private CheckBox regenBox;
	private CheckBox jumpBox;
	private CheckBox runBox;
	private View v;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);

		// The dialog cannot be dismissed by back or outside taps, so the player must go through OK
		// to reach the next level.
		if (GameView.getInstance().isBossFight()) {
			builder.setTitle(getActivity().getApplicationContext().getString(R.string.level_bosstitle,
				GameView.getInstance().getLevel()));
		} else {
			builder.setTitle(getActivity().getApplicationContext().getString(R.string.level_title,
				GameView.getInstance().getLevel()));
		}

		builder.setPositiveButton(R.string.level_button, new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The checkbox fields are read after dismissal; they were assigned when
						// the dialog was built, so they are set by the time OK can be pressed.
						BombsActivity.getInstance().dismissDialog();

						// set upgrades
						if (runBox.isChecked())
							GameView.getInstance().getPlayer().upgradeSpeed();
						if (jumpBox.isChecked())
							GameView.getInstance().getPlayer().upgradeJump();
						if (regenBox.isChecked())
							GameView.getInstance().getPlayer().upgradeRegen();

						// The next level number is derived from the current one, so the upgrades
						// above are applied to the player before that level is set up.
						GameView.getInstance().newLevel(GameView.getInstance().getLevel() + 1);
					}
				});

		v = View.inflate(getActivity(), R.layout.levelcomplete, null);

		// show score
		if (v.findViewById(R.id.scoreText) != null) {
			((TextView) v.findViewById(R.id.scoreText)).setText(
					getActivity().getApplicationContext().getString(R.string.level_scoretext, GameView
							.getInstance().getPlayer().getScoreThisLevel()));
		}

		// show bonus
		if (v.findViewById(R.id.bonusText) != null) {
			((TextView) v.findViewById(R.id.bonusText)).setText(
					getActivity().getApplicationContext().getString(R.string.level_bonustext, GameView
							.getInstance().getPlayer().getBonusThisLevel(), Math.min(
							100,
							(int) ((float) GameView.getInstance().getPlayer().getHitsThisLevel()
									/ GameView.getInstance().getPlayer().getMaxLives() * 100.0f))));
		}
		
		// Each upgrade row shows its current level on a bar, and the box is disabled at level 10
		// or above so a maxed upgrade cannot be picked.
		runBox = ((CheckBox) v.findViewById(R.id.runBox));
		runBox.setOnCheckedChangeListener(this);
		
		((ProgressBar)v.findViewById(R.id.runBar)).setProgress(GameView.getInstance().getPlayer().getSpeedUpgrade());
		if (GameView.getInstance().getPlayer().getSpeedUpgrade() >= 10) {
			runBox.setEnabled(false);
		}
		
		jumpBox = ((CheckBox) v.findViewById(R.id.jumpBox));
		jumpBox.setOnCheckedChangeListener(this);

		((ProgressBar)v.findViewById(R.id.jumpBar)).setProgress(GameView.getInstance().getPlayer().getJumpUpgrade());
		if (GameView.getInstance().getPlayer().getJumpUpgrade() >= 10) {
			jumpBox.setEnabled(false);
		}

		regenBox = ((CheckBox) v.findViewById(R.id.regenBox));
		regenBox.setOnCheckedChangeListener(this);

		((ProgressBar)v.findViewById(R.id.regenBar)).setProgress(GameView.getInstance().getPlayer().getRegenUpgrade());
		if (GameView.getInstance().getPlayer().getRegenUpgrade() >= 10) {
			regenBox.setEnabled(false);
		}
		
		builder.setView(v);

		// The positive button only exists once the dialog is shown, so its initial enabled state
		// is set in an OnShowListener rather than here.
		AlertDialog ad = builder.create();

		ad.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// BUTTON1 is the positive OK button. Example: on easy at level 3 with nothing
				// checked, OK starts disabled.
				if (GameView.getInstance().getDifficulty() == GameView.DIFFICULTY_EASY &&
						GameView.getInstance().getLevel() < 10)
					((AlertDialog)dialog).getButton(AlertDialog.BUTTON1).setEnabled(getNumChosen() == 1);
			}
		});

		return ad;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Counts checked upgrade boxes, 0 to 3. Both enabling OK and limiting the choice to one
	 * upgrade rely on this count.
	 */
	private int getNumChosen() {
		int numChosen = 0;
		if (runBox.isChecked()) ++numChosen;
		if (jumpBox.isChecked()) ++numChosen;
		if (regenBox.isChecked()) ++numChosen;
		
		return numChosen;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking a second box fires this listener again with isChecked false, so the button
		// rule below is re-evaluated with the reverted state. Example: run is checked and the
		// player ticks jump; the count is 2, so jump is unchecked and OK stays enabled for the
		// single choice.
		if (isChecked && (getNumChosen() > 1)) {
			// too many checked!
			buttonView.setChecked(false);
		}

		if (GameView.getInstance().getDifficulty() == GameView.DIFFICULTY_EASY &&
				GameView.getInstance().getLevel() < 10)
			((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON1).setEnabled(getNumChosen() == 1);
	}
}
