/*
 * Shows a dialog that cannot be cancelled, announcing a newly available feature. Optional
 * arguments fill in the title, name, description and picture. An argument whose resource id is 0
 * or missing keeps the layout's default, and the image comes from a resource id, otherwise from a
 * Bitmap parcel, otherwise it is hidden. OK resumes the game when a BombsActivity instance exists,
 * so the dialog can also be shown from the menu, where only the dialog closes.
 */
package se.privitec.android.bombs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NewFeatureFragment extends DialogFragment {

	public static final String KEY_IMAGE_PARCEL = "image_parcel";
	public static final String KEY_IMAGE_ID = "image_id";
	public static final String KEY_TITLE_RESID = "title_resid";
	public static final String KEY_TEXT_RESID = "text_resid";
	public static final String KEY_NAME_RESID = "name_resid";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.newfeature_title);

		View v = View.inflate(getActivity(), R.layout.newfeature, null);
		
		final TextView nameView = (TextView)v.findViewById(R.id.nameView);
		final TextView textView = (TextView)v.findViewById(R.id.textView);
		final ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
		
		// Without arguments, every view keeps its layout content and the image stays visible.
		if (getArguments() != null) {
			if (getArguments().getInt(KEY_TITLE_RESID, 0) != 0) {
				builder.setTitle(getArguments().getInt(KEY_TITLE_RESID));
			}
			
			if (getArguments().getInt(KEY_NAME_RESID, 0) != 0) {
				nameView.setText(getArguments().getInt(KEY_NAME_RESID));
			}

			if (getArguments().getInt(KEY_TEXT_RESID, 0) != 0) {
				textView.setText(getArguments().getInt(KEY_TEXT_RESID));
			}

			// A resource id takes precedence over a parcelled Bitmap; when neither is given the
			// image view is removed from the layout.
			if (getArguments().getInt(KEY_IMAGE_ID, 0) != 0) {
				imageView.setImageResource(getArguments().getInt(KEY_IMAGE_ID));
			} else if (getArguments().getParcelable(KEY_IMAGE_PARCEL) != null ) {
	            Bitmap b = getArguments().getParcelable(KEY_IMAGE_PARCEL);
	            imageView.setImageBitmap(b);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}

		builder.setView(v);
		
		builder.setPositiveButton(R.string.gpgs_ok,
				new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// When BombsActivity has no instance, as from the main menu, OK only
						// dismisses the dialog.
						if (BombsActivity.getInstance() != null)
							BombsActivity.getInstance().unpauseGame();
					}
				});

		return builder.create();
	}
}
