package fr.selrerex.moviequizz.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import org.brickred.socialauth.android.SocialAuthAdapter;

import fr.selrerex.commun.outils.SocialTool;
import fr.selrerex.moviequizz.R;
import fr.selrerex.moviequizz.dao.BDAccess;
import fr.selrerex.moviequizz.tools.SoundManager;

import java.io.File;

import testapp.activity.TestApplication;

/**
 * Application de l'appli (nommée dans le manifeste) : elle construit les contrôleurs, une seule
 * fois par processus, et sert les actions communes à plusieurs écrans.
 */
public class ApplicationController extends TestApplication {
	public static final String PREFS_NAME = "Preferences";
	public static final String PREF_SON_ACTIVE = "soundEnabled";

	protected BDAccess bdAccess;
	protected GameController gameController;
	protected WebServiceController webServiceController;
	protected SoundManager soundManager;

	@Override
	public void onCreate() {
		super.onCreate();

		webServiceController = new WebServiceController(this);

		soundManager = new SoundManager(this, 2, getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), PREF_SON_ACTIVE);
		soundManager.load(R.raw.trouve);

		// Au premier lancement, ActivityHome fait l'import sous une boîte d'attente
		if (!needBDImport()) {
			initBDAccess();
		}
	}

	public int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public boolean needBDImport() {
		return BDAccess.needBDImport(this);
	}

	/**
	 * Le constructeur de BDAccess importe les packs de base si besoin : à appeler hors du thread UI.
	 */
	public void initBDAccess() {
		bdAccess = new BDAccess(this);
		gameController = new GameController(this, bdAccess, webServiceController);
	}

	public GameController getGameController() {
		return gameController;
	}

	public WebServiceController getWebServiceController() {
		return webServiceController;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	/**
	 * Un zip de pack laissé par un téléchargement interrompu, dans le dossier des téléchargements.
	 */
	protected File getExistingZIP() {
		File dossier = getExternalFilesDir(WebServiceController.DOWNLOAD_DIR);
		File[] fichiers = (dossier != null) ? dossier.listFiles() : null;
		if (fichiers != null) {
			for (File fichier : fichiers) {
				if (fichier.getName().endsWith(".zip")) {
					return fichier;
				}
			}
		}
		return null;
	}

	public boolean needDownloadFileInstall() {
		return getExistingZIP() != null;
	}

	public void installExistingZIP() {
		File zip;
		while ((zip = getExistingZIP()) != null) {
			bdAccess.installPacksOnline(zip);
			zip.delete();
		}
		gameController.reloadPacks();
	}

	public void shareFacebook(Activity activity, Bitmap image, String texte) {
		share(activity, image, texte, SocialAuthAdapter.Provider.FACEBOOK);
	}

	public void shareTwitter(Activity activity, Bitmap image, String texte) {
		share(activity, image, texte, SocialAuthAdapter.Provider.TWITTER);
	}

	protected void share(final Activity activity, final Bitmap image, final String texte, final SocialAuthAdapter.Provider provider) {
		// SocialTool doit être créé sur le thread UI pour que ses toasts s'y affichent
		activity.runOnUiThread(new Runnable() {
			public void run() {
				newSocialTool(activity).publish(texte, image, provider);
			}
		});
	}

	protected SocialTool newSocialTool(Activity activity) {
		return new SocialTool(activity, getString(R.string.publication), getString(R.string.veuillez_patienter),
				getString(R.string.publication_reussie), getString(R.string.publication_echouee));
	}

	public void disconnectSocial(Activity activity) {
		newSocialTool(activity).disconnect();
	}

	public void startEvaluateApplication(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}
}
