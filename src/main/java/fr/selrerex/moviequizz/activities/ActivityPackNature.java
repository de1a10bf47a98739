/*
 * Lists the four pack sources as image buttons; tapping one opens ActivityPackList with the
 * matching EPackSource under the "pack_source" extra. The scores menu item shows a progress dialog
 * and submits the game controller's total points through the Scoreloop singleton. When the
 * singleton calls back onScoreSubmit, the dialog closes and the leaderboards screen opens. The
 * activity registers itself as the score observer in onCreate and clears that registration in
 * onDestroy. The goingToMovieQuizzActivity flag is set when navigating forward and read in onPause
 * to pick the slide direction of the transition.
 */
package fr.selrerex.moviequizz.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.OnScoreSubmitObserver;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import fr.selrerex.moviequizz.R;
import fr.selrerex.moviequizz.controllers.ApplicationController;
import fr.selrerex.moviequizz.game.EPackSource;

public class ActivityPackNature extends SherlockActivity implements View.OnClickListener, OnScoreSubmitObserver {

	protected ApplicationController applicationController;
	/**
	 * Sized by the number of EPackSource values; onCreate fills indices 0 to 3, in the same order
	 * as the sources chosen in onClick.
	 */
	protected ImageButton[] btnPack;
	/**
	 * Set just before startActivity in onClick, then consumed and reset in onPause, so only the
	 * pause caused by that navigation plays the forward animation.
	 */
	protected boolean goingToMovieQuizzActivity = false;
	/**
	 * Created when the scores item is chosen and dismissed in onScoreSubmit, which expects it to
	 * have been shown first.
	 */
	protected ProgressDialog submitProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pack_nature);

		// Get the application controller
		applicationController = (ApplicationController)getApplication();

		// Init vars
		btnPack = new ImageButton[EPackSource.values().length];
		btnPack[0] = (ImageButton)findViewById(R.id.btnNatureOffline);
		btnPack[1] = (ImageButton)findViewById(R.id.btnNatureExtensionGratuite);
		btnPack[2] = (ImageButton)findViewById(R.id.btnNatureMensuel);
		btnPack[3] = (ImageButton)findViewById(R.id.btnNatureExtensionPayante);
		TextView textProposerPack = (TextView)findViewById(R.id.textProposerPack);

		// Make links in this text clickable
		textProposerPack.setMovementMethod(LinkMovementMethod.getInstance());

		// Add click listener
		for(ImageButton btn : btnPack){
			btn.setOnClickListener(this);
		}

		// Registers this activity to receive onScoreSubmit after the submission started from the
		// menu.
		ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The singleton outlives this activity, so it lets go of it here.
		ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(null);
	}

	@Override
	public void onPause(){
		super.onPause();
		// A finishing activity slides out to the right, as when going back; the flag branch plays
		// the opposite direction for forward navigation.
		if (isFinishing())
			overridePendingTransition(R.anim.anim_activity_enter_from_left, R.anim.anim_activity_exit_to_right);
		else if (goingToMovieQuizzActivity){
			goingToMovieQuizzActivity = false;
			overridePendingTransition(R.anim.anim_activity_enter_from_right, R.anim.anim_activity_exit_to_left);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_categories, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuScores:
			// The dialog stays up until Scoreloop reports back through onScoreSubmit.
			submitProgressDialog = ProgressDialog.show (this, getString(R.string.publication_score), getString(R.string.veuillez_patienter));
			// The integer total is widened to a double and boxed, since onGamePlayEnded is given a
			// Double score; the second argument is passed as null.
			Double score = (double)applicationController.getGameController().getTotalPoints();
			ScoreloopManagerSingleton.get().onGamePlayEnded(score, null);
			break;
		}
		// Returns true for every item, including ids this switch does not handle.
		return true;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(this, ActivityPackList.class);

		switch(view.getId()){
		case R.id.btnNatureOffline:
			intent.putExtra("pack_source", EPackSource.SOURCE_OFFLINE);
			break;
		case R.id.btnNatureExtensionGratuite:
			intent.putExtra("pack_source", EPackSource.SOURCE_EXTENSION_GRATUITES);
			break;
		case R.id.btnNatureMensuel:
			intent.putExtra("pack_source", EPackSource.SOURCE_MENSUELS);
			break;
		case R.id.btnNatureExtensionPayante:
			intent.putExtra("pack_source", EPackSource.SOURCE_EXTENSION_PAYANTES);
			break;
		// Any other view id falls back to the offline source.
		default:
			intent.putExtra("pack_source", EPackSource.SOURCE_OFFLINE);
			break;
		}

		// Go to the pack list
		goingToMovieQuizzActivity = true;
		startActivity(intent);
	}

	/**
	 * Builds an alert with a single OK button whose listener does nothing, so tapping it only
	 * closes the dialog.
	 */
	protected void commingSoonDialog(){
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create(); 
		alertDialog.setTitle(getString(R.string.bientotDisponible)); 
		alertDialog.setMessage(getString(R.string.categorieBientotDisponible)); 
		alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}}); 
		alertDialog.show();
	}

	@Override
	public void onScoreSubmit(int status, Exception error) {
		// Status and error are not inspected, so the leaderboards open whether or not the
		// submission succeeded.
		submitProgressDialog.dismiss();
		Intent intent = new Intent(this, LeaderboardsScreenActivity.class);
		startActivity(intent);
	}


}
