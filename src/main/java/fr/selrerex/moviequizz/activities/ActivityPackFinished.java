/*
 * Shows the results screen for the pack the game controller holds as current: its upper-cased
 * title with photo count, its completion time and points, a thumbnail whose background follows the
 * pack's difficulty, and an ad banner. If no pack is current, the activity finishes at once in
 * onCreate. Choices go back to the launching activity as result codes: RESULT_RESET after the
 * reset dialog is confirmed and RESULT_VIEW when the thumbnail is tapped, while home and the packs
 * button finish without setting one. The goingToMovieQuizzActivity flag, raised just before
 * another screen is started, makes onPause use the forward slide, and finishing uses the backward
 * slide.
 */
package fr.selrerex.moviequizz.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.RequestException;
import com.mopub.mobileads.MoPubView;

import fr.selrerex.commun.outils.StringTools;
import fr.selrerex.moviequizz.R;
import fr.selrerex.moviequizz.adapters.PackListAdapter;
import fr.selrerex.moviequizz.controllers.ApplicationController;
import fr.selrerex.moviequizz.controllers.GameController;
import fr.selrerex.moviequizz.game.Pack;
import fr.selrerex.moviequizz.views.PackView;

import java.util.Locale;

public class ActivityPackFinished extends SherlockActivity implements
		View.OnClickListener {

	/**
	 * Android's default result, used when finish() runs without setResult, is RESULT_CANCELED,
	 * which is also 0, so the home and packs-button exits return the same code as this constant.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_RESET = 1;
	public static final int RESULT_VIEW = 2;
	public static final String INTENT_DATA_SHOW_POPUP = "show_popup";

	protected View vignettePack;
	protected TextView txtPackName, txtDuree;
	protected ImageButton btnEvaluer, btnPartager, btnPacks;
	protected PackView photoStackView;
	protected ApplicationController applicationController;
	protected GameController gameController;
	protected Pack pack;

	protected MobFoxView mobFoxView;
	protected MoPubView mopubView;

	protected boolean goingToMovieQuizzActivity = false;

	protected static final int ACTIONBAR_RESET = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_pack_fini);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(getResources().getString(R.string.resultats));

		applicationController = (ApplicationController) this.getApplication();
		gameController = applicationController.getGameController();

		pack = gameController.getCurrentPack();

		if (pack == null) {
			finish();
			return;
		}

		photoStackView = (PackView) findViewById(R.id.photoStackView);
		photoStackView.setPack(pack);

		vignettePack = findViewById(R.id.vignettePack);
		// The drawing cache must be on so the share button can read the thumbnail as a bitmap
		// through getDrawingCache.
		vignettePack.setDrawingCacheEnabled(true);
		vignettePack.setOnClickListener(this);
		// The difficulty is rounded up to pick a background selector, so 2.3 gives index 3; the
		// rounded value must stay within the bounds of PackListAdapter.selectors.
		vignettePack.setBackgroundResource(PackListAdapter.selectors[(int) Math
				.ceil(pack.getDifficulty())]);

		txtPackName = (TextView) findViewById(R.id.txtPackName);
		txtDuree = (TextView) findViewById(R.id.txtDuree);

		btnEvaluer = (ImageButton) findViewById(R.id.btnEvaluer);
		btnPartager = (ImageButton) findViewById(R.id.btnPartager);
		btnPacks = (ImageButton) findViewById(R.id.btnPacks);

		btnEvaluer.setOnClickListener(this);
		btnPartager.setOnClickListener(this);
		btnPacks.setOnClickListener(this);

		txtPackName.setText(pack.getTitre().toUpperCase(Locale.getDefault())
				+ " (" + pack.getNombrePhotos() + " "
				+ getResources().getString(R.string.films) + ")");

		txtDuree.setText(getResources().getString(R.string.termine_en) + " "
				+ pack.tempsToString() + " (" + pack.getPoints() + " "
				+ getString(R.string.points) + ")");

		// Chargement pub
		mopubView = (MoPubView) findViewById(R.id.mopubView);
		mobFoxView = (MobFoxView) this.findViewById(R.id.mobFoxView);
		// MobFox is tried first, and both the no-ad and failed callbacks fall back to the MoPub
		// banner.
		mobFoxView.setBannerListener(new BannerListener() {

			@Override
			public void noAdFound() {
				loadAdMoPub();
			}

			@Override
			public void bannerLoadSucceeded() {
			}

			@Override
			public void bannerLoadFailed(RequestException e) {
				loadAdMoPub();
			}

			@Override
			public void adClicked() {
			}
		});

		// When the caller asks for it, a popup showing the pack_fini drawable for 2500 is opened
		// over this screen, and the flag is raised so the pause that follows uses the forward
		// animation.
		if (getIntent().getBooleanExtra(INTENT_DATA_SHOW_POPUP, false)) {
			Intent newIntent = new Intent(this, ActivityPopup.class);
			newIntent.putExtra(ActivityPopup.DURATION, 2500);
			newIntent.putExtra(ActivityPopup.DRAWABLE_RESSOURCE, R.drawable.pack_fini);
			goingToMovieQuizzActivity = true;
			this.startActivity(newIntent);
		}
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
	public void onPause() {
		super.onPause();
		// Finishing slides back toward the previous screen; otherwise the forward slide is used
		// only once per flagged navigation, because the flag is cleared here.
		if (isFinishing()) {
			overridePendingTransition(R.anim.anim_activity_enter_from_left,
					R.anim.anim_activity_exit_to_right);
		} else {
			if (goingToMovieQuizzActivity == true) {
				goingToMovieQuizzActivity = false;
				overridePendingTransition(R.anim.anim_activity_enter_from_right,
						R.anim.anim_activity_exit_to_left);
			}
		}

	}

	// Destruction mopub
	@Override
	public void onDestroy() {
		// The MoPub view is destroyed before super.onDestroy; the null check covers an early
		// finish in onCreate, which returns before this field is assigned.
		if (mopubView != null) {
			mopubView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_statistiques, menu);
		return true;
	}

	protected void loadAdMoPub() {
		// The visibility check makes the fallback run once, so a second MobFox failure callback
		// does not reload an ad that is already showing.
		if (mopubView != null && mopubView.getVisibility() != View.VISIBLE) {
			mobFoxView.setVisibility(View.GONE);
			mopubView.setVisibility(View.VISIBLE);
			mopubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
			mopubView.loadAd();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menuReset:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirmeResetUnPack)
					.setPositiveButton(R.string.resetPack,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// On renvoi la demande de reset
									setResult(RESULT_RESET);
									finish();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;

		default:
			break;
		}
		// True is returned for every item, including ones that are not handled.
		return true;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnEvaluer:
			// Raised before evaluation starts so the pause it causes uses the forward animation.
			goingToMovieQuizzActivity = true;
			applicationController.startEvaluateApplication(this);
			EasyTracker.getTracker().sendEvent("ui_action", "evaluate",
					"pack_finished", null);
			break;

		case R.id.vignettePack:
			// On renvoi la demande d'affichage du pack
			setResult(RESULT_VIEW);
			finish();
			break;

		case R.id.btnPartager:
			int imageSize = 150;
			Bitmap image = vignettePack.getDrawingCache();
			// Only oversized images are scaled, and to a fixed 150x150, so a 300x120 thumbnail
			// becomes 150x150 and loses its aspect ratio, while a 100x80 one is shared unchanged.
			if (image.getWidth() > imageSize || image.getHeight() > imageSize) {
				image = Bitmap
						.createScaledBitmap(image, imageSize, imageSize, true);
			}

			// The status carries the pack title with its accents removed and the completion time,
			// followed by the promo URL on a new line.
			String status = getString(R.string.promo_publie_resultat,
					StringTools.supprimerAccents(pack.getTitre()),
					pack.tempsToString());

			status += "\n" + getResources().getString(R.string.promo_url);

			applicationController.shareFacebook(this, image, status);

			EasyTracker.getTracker().sendEvent("ui_action", "social_pack_fini",
					"facebook", null);
			break;

		case R.id.btnPacks:
			finish();
			break;
		}
	}
}
