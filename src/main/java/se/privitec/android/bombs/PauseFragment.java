package se.privitec.android.bombs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Pause menu. Its buttons call BombsActivity's popup handlers through android:onClick, so the
 * layout is inflated with the activity as context. Not cancelable: only Resume or Quit close it.
 */
public class PauseFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setView(View.inflate(getActivity(), R.layout.pause, null));
		return builder.create();
	}
}
