/*
 * Shows an information dialog with the games badge icon, a title and a message, and a single OK
 * button that closes it.
 */
package se.privitec.android.bombs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class GooglePlayFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.gpgs_title);
		builder.setIcon(R.drawable.games_badge);
		builder.setMessage(R.string.gpgs_text);
		builder.setPositiveButton(R.string.gpgs_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses through the DialogFragment, so the fragment is removed together with
				// its dialog.
				dismiss();
			}
		} );
		return builder.create();
	}
}
