/*
 * Runs a guessing round over the current pack, showing one photo at a time while the player types
 * its title. onCreate takes the pack from the GameController, jumps to the first photo not yet
 * found and shows it. The previous and next buttons save the typed text and the time through
 * quitterPhoto, then move round the pack in a loop. A once-a-second timer, posted in onResume and
 * removed in onPause, adds time to the shown photo and reveals the help text. Validating scores
 * the text against the pack's titles; finding the last photo opens the results screen, whose
 * result code decides whether to reset, stay or close.
 */
package fr.selrerex.moviequizz.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import fr.selrerex.moviequizz.R;
import fr.selrerex.moviequizz.controllers.ApplicationController;
import fr.selrerex.moviequizz.controllers.GameController;
import fr.selrerex.moviequizz.game.Pack;
import fr.selrerex.moviequizz.game.Photo;
import fr.selrerex.moviequizz.tools.SoundManager;

/**
 * Partie sur le pack en cours (GameController.getCurrentPack) : une photo à la fois, dont il faut
 * taper le titre.
 */
public class ActivityJeu extends SherlockActivity implements View.OnClickListener {

	// Score de Pack.proposerTitre (0 à 1) à partir duquel un titre, ou un morceau de titre, est juste
	public static final double SEUIL_TITRE = 0.85;
	/**
	 * onActivityResult reads only the result code, so this value is not checked there.
	 */
	protected static final int REQUEST_PACK_FINISHED = 1;

	protected ApplicationController applicationController;
	protected GameController gameController;
	protected SoundManager soundManager;
	protected Pack pack;
	/**
	 * Index of the shown photo, from 0 to getNombrePhotos() - 1; changerPhoto wraps it round at
	 * both ends.
	 */
	protected int photoIndex;

	protected ImageView imagePhoto;
	protected TextView txtInfo;
	protected EditText editTitre;

	/**
	 * Built with the activity on the main thread, so chrono runs on the UI thread and may touch
	 * the views.
	 */
	protected Handler hdlr = new Handler();
	/**
	 * Set just before the results screen starts, so the next onPause plays the slide-to-left
	 * transition once and then clears it.
	 */
	protected boolean goingToMovieQuizzActivity = false;

	// Chaque seconde passée sur une photo non trouvée compte, et l'aide vient après un temps
	protected Runnable chrono = new Runnable() {
		// Posts itself again on every run, so the single post from onResume keeps it ticking until
		// onPause removes it.
		public void run() {
			Photo photo = pack.getPhotoFromIndex(photoIndex);
			if (!photo.isTrouvee()) {
				photo.addTime(1);
				// Rewritten on every tick once reached: with a threshold of 30, help first shows
				// after 30 calls of addTime(1).
				if (photo.getTime() >= photo.getTimeBeforeHelp())
					afficherAide(photo);
			}
			// Reposted even for a found photo, so moving to an unfound one resumes counting with
			// no new post.
			hdlr.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_jeu);

		applicationController = (ApplicationController) getApplication();
		gameController = applicationController.getGameController();
		soundManager = applicationController.getSoundManager();

		// With no current pack there is nothing to play, so the screen closes before any view is
		// wired.
		pack = gameController.getCurrentPack();
		if (pack == null) {
			finish();
			return;
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(pack.getTitre());

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Given before afficherPhoto asks for the first image, which then matches the screen
		// width.
		Photo.setImageSize(metrics.widthPixels, metrics.heightPixels);

		imagePhoto = (ImageView) findViewById(R.id.imagePhoto);
		txtInfo = (TextView) findViewById(R.id.txtInfo);
		editTitre = (EditText) findViewById(R.id.editTitre);
		findViewById(R.id.btnValider).setOnClickListener(this);
		findViewById(R.id.btnPrecedent).setOnClickListener(this);
		findViewById(R.id.btnSuivant).setOnClickListener(this);

		// On reprend à la première photo non trouvée
		photoIndex = 0;
		// Stops at the last index even if that photo is found: with 3 photos all found, play opens
		// on index 2.
		while (photoIndex < pack.getNombrePhotos() - 1 && pack.getPhotoFromIndex(photoIndex).isTrouvee())
			photoIndex++;
		afficherPhoto();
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
	public void onResume() {
		super.onResume();
		// Removed in onPause, so only one copy is queued while the screen is in front.
		hdlr.postDelayed(chrono, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		hdlr.removeCallbacks(chrono);
		// Also saves the draft and time when leaving for another app or the results screen.
		quitterPhoto();

		// Back or up slides out to the right; going to the results screen slides to the left.
		if (isFinishing()) {
			overridePendingTransition(R.anim.anim_activity_enter_from_left, R.anim.anim_activity_exit_to_right);
		} else if (goingToMovieQuizzActivity) {
			goingToMovieQuizzActivity = false;
			overridePendingTransition(R.anim.anim_activity_enter_from_right, R.anim.anim_activity_exit_to_left);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Skipped when onCreate closed early for lack of a pack.
		if (pack != null)
			pack.recycleImages();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		// Every item is reported as handled, not only home.
		return true;
	}

	protected void afficherPhoto() {
		Photo photo = pack.getPhotoFromIndex(photoIndex);
		imagePhoto.setImageBitmap(photo.getImage());
		// Restores what was typed on this photo before it was left.
		editTitre.setText(photo.getPendingProposition());

		// A found photo shows its title and time even when its time is past the help threshold.
		if (photo.isTrouvee())
			txtInfo.setText(photo.getTitre() + " (" + photo.tempsToString() + ")");
		else if (photo.getTime() >= photo.getTimeBeforeHelp())
			afficherAide(photo);
		else
			txtInfo.setText("");
	}

	protected void afficherAide(Photo photo) {
		txtInfo.setText(getString(R.string.aide) + " " + photo.getTitreForHelp());
	}

	// Garder ce qui a été tapé et le temps passé sur la photo que l'on quitte
	protected void quitterPhoto() {
		Photo photo = pack.getPhotoFromIndex(photoIndex);
		// Saved together with the time counted by chrono, so both survive a restart.
		photo.setPendingProposition(editTitre.getText().toString());
		gameController.savePhoto(photo);
	}

	protected void changerPhoto(int decalage) {
		quitterPhoto();
		// Adding the count before the modulo keeps the index non-negative: with 3 photos, -1 from
		// 0 gives (0 - 1 + 3) % 3 = 2, and +1 from 2 gives 0.
		photoIndex = (photoIndex + decalage + pack.getNombrePhotos()) % pack.getNombrePhotos();
		afficherPhoto();
	}

	protected void valider() {
		Photo photo = pack.getPhotoFromIndex(photoIndex);
		String titre = editTitre.getText().toString();
		// Un champ vide est simplement faux
		boolean vide = titre.trim().length() == 0;
		if (photo.isTrouvee())
			return;

		// Scores run from 0 to 1, so 0.9 passes and 0.8 does not. The draft is cleared before
		// saving so it does not come back in the field.
		if (!vide && pack.proposerTitre(photoIndex, titre) >= SEUIL_TITRE) {
			photo.setTrouvee(true);
			photo.setPendingProposition("");
			gameController.savePhoto(photo);
			soundManager.play(R.raw.trouve);
			afficherPhoto();

			// setCurrentPackFinished runs before the results screen starts, so the packs it
			// unlocks are ready when the list shows again.
			if (pack.isFinished()) {
				gameController.setCurrentPackFinished();
				Intent intent = new Intent(this, ActivityPackFinished.class);
				intent.putExtra(ActivityPackFinished.INTENT_DATA_SHOW_POPUP, true);
				goingToMovieQuizzActivity = true;
				startActivityForResult(intent, REQUEST_PACK_FINISHED);
			}
		} else if (!vide && pack.proposerTitreIncomplet(photoIndex, titre) >= SEUIL_TITRE) {
			Toast.makeText(this, R.string.titre_presque, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.titre_faux, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_VIEW keeps the screen on the current photo; any code other than reset or view
		// closes it.
		if (resultCode == ActivityPackFinished.RESULT_RESET) {
			gameController.resetPack(pack);
			photoIndex = 0;
			afficherPhoto();
		} else if (resultCode != ActivityPackFinished.RESULT_VIEW) {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnValider:
			valider();
			break;
		case R.id.btnPrecedent:
			changerPhoto(-1);
			break;
		case R.id.btnSuivant:
			changerPhoto(1);
			break;
		}
	}
}
