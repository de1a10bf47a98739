package fr.selrerex.moviequizz.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import fr.selrerex.moviequizz.R;
import fr.selrerex.moviequizz.controllers.ApplicationController;
import fr.selrerex.moviequizz.tools.SoundManager;

/**
 * Activity d'accueil de l'application, permettant de démarrer une partie.
 */
public class ActivityHome extends SherlockActivity implements View.OnClickListener {

	protected ApplicationController applicationController;
	protected SoundManager soundManager;

	// Composants de cette IHM
	protected ImageButton btnFacebook = null;
	protected ImageButton btnTwitter = null;
	protected ImageButton btnSound = null;
	protected ImageButton btnJouer = null;
	protected ImageButton btnEvaluer = null;
	protected View mainLayout = null;

	protected boolean goingToMovieQuizzActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_home);

		// Récupérer l'objet ApplicationController de l'application et les objets qui peuvent nous être nécessaires
		// comme le gestionnaire de son
		applicationController = (ApplicationController) getApplication();
		soundManager = applicationController.getSoundManager();

		// Mettre à jour les boutons, notamment leur image, en fonction de ce que l'on a enregistré précédemment...
		btnJouer = (ImageButton) findViewById(R.id.btnJouer);
		btnJouer.setOnClickListener(this);

		btnSound = (ImageButton) findViewById(R.id.btnSound);
		btnSound.setOnClickListener(this);
		btnSound.setImageResource(soundManager.isSoundEnabled() ? R.drawable.btn_sound_on_composed:
				R.drawable.btn_sound_off_composed);

		btnFacebook = (ImageButton) findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(this);

		btnTwitter = (ImageButton) findViewById(R.id.btnTwitter);
		btnTwitter.setOnClickListener(this);

		btnEvaluer = (ImageButton) findViewById(R.id.btnEvaluer);
		btnEvaluer.setOnClickListener(this);

		mainLayout = findViewById(R.id.mainLayout);
		
		// Permettre à l'ApplicationController de démarrer l'import de la bdd initiale,
		// si ce n'a pas déjà été fait
		if (!needBDImport()) {
			// Installer un nouveau fichier zip s'il y en a un
			needInstallZIP();
		}
	}
	
	/*
	 * Appliquer l'import de la bdd initiale
	 */
	protected boolean  needBDImport() {
		// Returns true only when the import thread was started. That thread then hands
		// needInstallZIP to the UI thread, so the zip is installed after the initial database exists.
		boolean progressBoxDisplayed = false;
		
		if (applicationController.needBDImport()) {
			final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.preparation_films), getString(R.string.veuillez_patienter));
	        
	        // The database import runs off the UI thread; the dialog stays up until it ends.
	        Thread initThread = new Thread(new Runnable() {
				public void run() {
					// Installer l'ensemble de questions de base (BDD initiale de l'application)
					applicationController.initBDAccess();
					
					// L'installation est terminée, enlever l'affichage de la dialog box
					progressDialog.dismiss();

					// Installer un nouveau fichier zip s'il y en a un
					runOnUiThread(new Runnable() {
						public void run() {
							needInstallZIP();
						}
					});
				}
			});
	
	        
	     	// Lancer le thread d'initialisation de la bdd
	        initThread.start();
	        
	        // True tells onCreate not to call needInstallZIP, so it does not run twice.
	        progressBoxDisplayed = true;
		}
		
		return progressBoxDisplayed;
	}

	/**
	 * Installer dans la BDD un nouveau fichier zip de pack de questions, s'il y en a un
	 */
	protected boolean needInstallZIP() {
		boolean progressBoxDisplayed = false;
		// Same pattern as needBDImport: a dialog while a worker thread installs, and true when a
		// thread was started.
		if (applicationController.needDownloadFileInstall()) {
			final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.preparation_films), getString(R.string.veuillez_patienter));
			Thread threadZIP = new Thread(new Runnable() {
				@Override
				public void run() {
					// Installer les questions du nouveau pack de questions téléchargé
					applicationController.installExistingZIP();
					// L'installation est terminée, enlever l'affichage de la dialog box
					progressDialog.dismiss();
				}
			});
			threadZIP.start();
			progressBoxDisplayed = true;
		}
		return progressBoxDisplayed;
	}

	@Override
    public void onStop() {
      super.onStop();
	  // Background and play image are released to save memory while hidden. onStart restores them,
	  // so both lists must stay in step.
	  mainLayout.setBackgroundDrawable(null);
	  btnJouer.setImageBitmap(null);
      EasyTracker.getInstance().activityStop(this);
    }		
	
	@Override
	public void onStart() {   
		super.onStart();

		// Réinitialiser l'image de fond, vidée dans onStop pour recupérer de la mémoire
		mainLayout.setBackgroundResource(R.drawable.home_background);
		btnJouer.setImageResource(R.drawable.btn_play_composed);
		
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Any pause that is not a finish uses the forward slide, and the flag is reset for the
		// next pause.
		if (!this.isFinishing()) {
			goingToMovieQuizzActivity = false;
			overridePendingTransition(R.anim.anim_activity_enter_from_right, R.anim.anim_activity_exit_to_left);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_accueil, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled items go to super, so the base class keeps its handling.
		boolean valeurRetour = false;

		switch (item.getItemId()) {
			case R.id.menuDeconnecterSocial:
				// Lancer une demande de déconnection auprès du ApplicationController
				applicationController.disconnectSocial(this);
				EasyTracker.getTracker().sendEvent("ui_action", "social_home", "deconnect", null);
				valeurRetour = true;
			break;

			default:
				valeurRetour = super.onOptionsItemSelected(item);
		}

		return valeurRetour;
	}

	/*
	 * Réaction à un clic sur un bouton de l'interface
	 */
	@Override
	public void onClick(View vue) {

		switch (vue.getId()) {
		case R.id.btnFacebook:
		    // The launcher icon is decoded again on each click and handed to the controller with
		    // the promo text and link.
		    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			String texteFacebook = getResources().getString(R.string.promo_reseau_social);
			texteFacebook += "\n" + getResources().getString(R.string.promo_url);
			applicationController.shareFacebook(this, icon, texteFacebook);
			EasyTracker.getTracker().sendEvent("ui_action", "social_home", "facebook", null);
			break;

		case R.id.btnTwitter:
		    Bitmap icon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			String texteTwitter = getResources().getString(R.string.promo_reseau_social);
			texteTwitter += "\n" + getResources().getString(R.string.promo_url);
			applicationController.shareTwitter(this, icon2, texteTwitter);
			EasyTracker.getTracker().sendEvent("ui_action", "social_home", "twitter", null);
			break;
			
		case R.id.btnSound:
			// Changer l'état du mode de son (active ou desactive)
			this.soundManager.setSoundEnabled(!soundManager.isSoundEnabled());
			this.btnSound.setImageResource(this.soundManager.isSoundEnabled() ? R.drawable.btn_sound_on_composed :
				R.drawable.btn_sound_off_composed);

			// Afficher un message pour indiquer le changement
			String message = this.getResources().getString(this.soundManager.isSoundEnabled() ? R.string.son_active : R.string.son_desactive);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			
			break;
		case R.id.btnJouer:
			Intent intentGameActivity = new Intent(this, ActivityPackNature.class);
			// Set before startActivity, since onPause runs during the transition.
			goingToMovieQuizzActivity = true;
			this.startActivity(intentGameActivity);
			break;
			
		case R.id.btnEvaluer:
			EasyTracker.getTracker().sendEvent("ui_action", "evaluate", "home", null);
			// Set before leaving for the rating screen, for the same reason as the play button.
			goingToMovieQuizzActivity = true;
			applicationController.startEvaluateApplication(this);
			break;
		}
	}
}
