package fr.selrerex.commun.outils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

/**
 * Drives one publish at a time: authorize with SocialAuth, then upload the image on a worker
 * thread. The publishing flag blocks a second request until the first one ends.
 */
public class SocialTool implements DialogListener, Runnable {

	protected ProgressDialog progressDialog;
	protected SocialAuthAdapter.Provider provider;
	protected boolean publishing = false;
	protected String publishMessage = "";
	protected Bitmap publishBitmap = null;
	protected Context context;
	protected String waitTitle;
	protected String waitMessage;
	protected String successMessage;
	protected String failMessage;
	protected SocialAuthAdapter social;
	protected Handler hdlr;

	public SocialTool(Context context, String waitTitle, String waitMessage, String successMessage, String failMessage) {
		this.context = context;
		this.waitTitle = waitTitle;
		this.waitMessage = waitMessage;
		this.successMessage = successMessage;
		this.failMessage = failMessage;
		this.social = new SocialAuthAdapter(this);
		// Handler binds to the looper of the constructing thread, so this object must be created
		// on the UI thread for the toasts to show there.
		this.hdlr = new Handler();
	}

	public void publish(String message, Bitmap photo, SocialAuthAdapter.Provider provider) {
		// A call made while a publish is running is ignored. Error, cancel, back and the end of
		// run() each clear the flag again.
		if (!publishing) {
			publishing = true;
			publishBitmap = photo;
			publishMessage = message;
			this.provider = provider;

			// Authentification sur le réseau social avec SocialAuth
			try {
				progressDialog = ProgressDialog.show(context, waitTitle, waitMessage, true);
				social.authorize(context, this.provider);
			} catch (Exception e) {
				// Clearing the flag lets the user retry after a failed start. The dialog is null
				// when its own show failed.
				publishing = false;
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

	// Se déconnecter du réseau social (Facebook ou Twitter) sur lequel on est connecté si nécessaire
	public void disconnect() {
		// Each sign-out has its own try, so a failure on one network does not stop the other.
		try {
			social.signOut("facebook");
		} catch (Exception erreur) {
		}

		try {
			social.signOut("twitter");
		} catch (Exception erreur) {
		}
	}

	/**
	 * Cette méthode est appelée dans un Thread séparé, après que l'utilisateur se soit authentifié sur le réseau social.
	 */
	public void run() {
		try {
			// Runs on the SocialPost thread, so the toast is posted through hdlr. Only 200 counts
			// as success; any other code is shown, e.g. "failMessage (Err:403)".
			final int res = social.uploadImage(publishMessage, "MovieQuizz.png", publishBitmap, 100);
			hdlr.post(new Runnable() {
				public void run() {
					if (res == 200) {
						Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, failMessage+" (Err:"+res+")", Toast.LENGTH_LONG).show();
					}
				}
			});
		} catch (Exception erreur) {
			hdlr.post(new Runnable() {
				public void run() {
					Toast.makeText(context, failMessage, Toast.LENGTH_LONG).show();
				}
			});
		}

		// Reached even when the upload throws, because the catch tells the failure and goes on, so
		// the flag is always released.
		publishing = false;
		progressDialog.dismiss();
	}


	/*
	 * Callbacks de l'interface DialogListener de SocialAuth
	 */

	@Override
	public void onError(SocialAuthError exception) {
		this.hdlr.post(new Runnable() {
			public void run() {
				Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});

		publishing = false;
		progressDialog.dismiss();
	}

	@Override
	public void onComplete(Bundle bundle) {
		// The upload is a network call, so it runs on its own thread instead of the thread that
		// delivers the callback.
		Thread thread = new Thread(this, "SocialPost");
		thread.start();
	}

	@Override
	public void onCancel() {
		publishing = false;
		progressDialog.dismiss();
	}

	@Override
	public void onBack() {
		publishing = false;
		progressDialog.dismiss();
	}
}
