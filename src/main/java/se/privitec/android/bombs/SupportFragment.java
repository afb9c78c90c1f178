/*
 * Shows a dialog holding the support layout with one OK button that dismisses it.
 */
package se.privitec.android.bombs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

public class SupportFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = View.inflate(getActivity(), R.layout.support, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Both the fragment and the builder are non-cancelable, so the back key and outside
        // touches do not close it; only the button does.
        setCancelable(false);
        builder.setCancelable(false);
        
        builder.setTitle(R.string.support_title);
        builder.setView(view);
        
        builder.setPositiveButton(R.string.gpgs_ok,
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismiss();
            }
        });
        
        return builder.create();
    }
}
