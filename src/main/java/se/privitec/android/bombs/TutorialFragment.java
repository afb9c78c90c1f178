/*
 * Shows one tutorial page chosen by an index into two parallel string arrays, one for titles and
 * one for text. Pages below GameView.TUTSTATE_BOTTOM offer Next, which hands the current index to
 * BombsActivity.showNextTutorial, and Skip. Later pages offer Done. Skip and Done both set the
 * game's tutorial state to -1 and unpause the game. The index is kept in the saved instance state
 * so it survives recreation.
 */
package se.privitec.android.bombs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TutorialFragment extends DialogFragment
{
    /**
     * Must be a valid index into both the title and the text arrays, or onCreateDialog throws
     * ArrayIndexOutOfBoundsException.
     */
    private int state;
    
    /**
     * For the framework when it recreates the dialog; the page then comes from the saved state.
     */
    public TutorialFragment()
    {
    }
    
    public TutorialFragment(int state)
    {
        this.state = state;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Key must match the one read in onCreateDialog.
        outState.putInt("state", state);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A saved value takes priority over the one given to the constructor.
        if (savedInstanceState != null) state = savedInstanceState.getInt("state");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        String[] titles = getResources().getStringArray(R.array.tutorial_titles);
        String[] text = getResources().getStringArray(R.array.tutorial_text);
        
        builder.setTitle(titles[state]);
        builder.setMessage(text[state]);
        
        if (state < GameView.TUTSTATE_BOTTOM)
        {
            builder.setPositiveButton(R.string.tutorial_next,
                new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    BombsActivity.getInstance().showNextTutorial(state);
                }
            });
            
            builder.setNeutralButton(R.string.tutorial_skip,
                new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    GameView.getInstance().setTutorialState(-1);
                    BombsActivity.getInstance().unpauseGame();
                }
            });
        }
        else
        {
            builder.setPositiveButton(R.string.tutorial_done,
                new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    GameView.getInstance().setTutorialState(-1);
                    BombsActivity.getInstance().unpauseGame();
                }
            });
        }
        
        return builder.create();
    }
}
