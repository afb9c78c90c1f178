/*
 * Full-screen activity that fills a list with the top entries of a Play Games leaderboard and
 * records in the default shared preferences whether sign-in succeeded, closing itself when it
 * fails.
 */
package se.privitec.android.bombs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.BaseGameActivity;

public class HiscoreActivity extends BaseGameActivity
{
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	// Window features must be requested before the content view is set, so this comes before
	// setContentView.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	setContentView(R.layout.hiscore);

	super.onCreate(savedInstanceState);

	listView = (ListView)this.findViewById(R.id.listView);
	listView.setAdapter(new LeaderboardAdapter(getApplicationContext(), android.R.layout.simple_list_item_1));
    }

    public class LeaderboardAdapter extends ArrayAdapter<LeaderboardScore>
    {
	public LeaderboardAdapter(Context context, int resource)
	{
	    super(context, resource);

	    //Load top scores.
	    Games.Leaderboards.loadTopScores(getApiClient(), getString(R.string.hiscores_easy_id), 2, 0, 25).setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
		@Override
		public void onResult(Leaderboards.LoadScoresResult scores)
		{
		    for(LeaderboardScore s : scores.getScores())
			insert(s, (int)s.getRank()-1);
		}
	    });
	}
    }


    @Override
    public void onSignInFailed()
    {
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
	// commit writes the flag synchronously, so it is stored before finish closes the activity.
	settings.edit().putBoolean("KeepLoggedIn", false).commit();
	finish();
    }

    @Override
    public void onSignInSucceeded()
    {
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
	settings.edit().putBoolean("KeepLoggedIn", true).commit();
    }
}
