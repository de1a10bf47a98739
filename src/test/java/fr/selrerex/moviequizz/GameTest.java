/*
 * Drives the game and results screens through the whole app. Each test launches it, opens the
 * offline pack list, taps its first pack, and plays by setting the title field and clicking
 * buttons, then checks toasts, texts and saved state. Some tests close the game and call restart
 * to check what survives a new process on the same data. finishFirstPack answers the pack's three
 * photos and builds the results screen from the intent the game started for a result. A chosen
 * result code is then handed back to the game through receiveResult.
 */
package fr.selrerex.moviequizz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.selrerex.moviequizz.activities.ActivityHome;
import fr.selrerex.moviequizz.activities.ActivityJeu;
import fr.selrerex.moviequizz.activities.ActivityPackFinished;
import fr.selrerex.moviequizz.activities.ActivityPackList;
import fr.selrerex.moviequizz.activities.ActivityPopup;
import fr.selrerex.moviequizz.game.EPackSource;
import fr.selrerex.moviequizz.game.Pack;
import fr.selrerex.moviequizz.game.Photo;

import java.io.File;
import java.nio.file.Files;

/** The game screen and the results screen. */
public class GameTest extends AppTestBase {

	/**
	 * Set by play so tests can read the pack list rows again after playing.
	 */
	protected ActivityPackList list;
	/**
	 * Kept so tests can drive pause, stop and destroy, which saves the shown photo before a
	 * restart.
	 */
	protected ActivityController<ActivityJeu> game;

	/** The base list, then a tap on its first pack. */
	protected ActivityJeu play(ActivityHome home) {
		// Row 0 of the list is its header, so row 1 is the first pack.
		list = openPackList(home, R.id.btnNatureOffline);
		tapRow(list, 1);
		game = next(list, ActivityJeu.class);
		return game.get();
	}

	protected static void answer(ActivityJeu jeu, String titre) {
		((EditText) jeu.findViewById(R.id.editTitre)).setText(titre);
		// Cleared so getTextOfLatestToast reads only the toast from this click.
		ShadowToast.reset();
		click(jeu, R.id.btnValider);
	}

	protected static Photo photo(ActivityJeu jeu, int index) {
		return app(jeu).getCurrentPack().getPhotoFromIndex(index);
	}

	/**
	 * Overloads the base app() by taking an activity, and returns its GameController rather than
	 * the Application.
	 */
	protected static fr.selrerex.moviequizz.controllers.GameController app(Activity activity) {
		return ((fr.selrerex.moviequizz.controllers.ApplicationController) activity.getApplication()).getGameController();
	}

	/** Plays the first base pack to its end, to the results screen. */
	protected ActivityPackFinished finishFirstPack(ActivityJeu jeu) {
		// Answers follow the photo order; the second is all capitals and the third has a typo, yet
		// both must pass ActivityJeu.SEUIL_TITRE for the pack to finish.
		answer(jeu, "le parrain");
		click(jeu, R.id.btnSuivant);
		answer(jeu, "JAWS");
		click(jeu, R.id.btnSuivant);
		answer(jeu, "Autant en emporte le vant");
		// Null, and the test fails, if the last answer did not finish the pack.
		Intent intent = shadowOf(jeu).getNextStartedActivityForResult().intent;
		assertTrue(intent.getBooleanExtra(ActivityPackFinished.INTENT_DATA_SHOW_POPUP, false));
		return Robolectric.buildActivity(ActivityPackFinished.class, intent).setup().get();
	}

	@Test
	public void aPackIsPlayedToItsEndWithRightPartlyRightWrongAndEmptyAnswers() throws Exception {
		ActivityJeu jeu = play(launch());
		assertEquals("Grands classiques", jeu.getSupportActionBar().getSubtitle());
		assertNotNull(((ImageView) jeu.findViewById(R.id.imagePhoto)).getDrawable());
		// The image width equals the screen width handed to Photo.setImageSize.
		assertEquals(jeu.getResources().getDisplayMetrics().widthPixels, photo(jeu, 0).getImage().getWidth());

		// Blank input never reaches scoring and gives the wrong toast, like a wrong title; "Le
		// Par" matches only part of the title, so it gives the almost toast and the photo stays
		// unfound.
		answer(jeu, "  ");
		assertEquals(jeu.getString(R.string.titre_faux), ShadowToast.getTextOfLatestToast());
		answer(jeu, "Titanic");
		assertEquals(jeu.getString(R.string.titre_faux), ShadowToast.getTextOfLatestToast());
		answer(jeu, "Le Par");
		assertEquals(jeu.getString(R.string.titre_presque), ShadowToast.getTextOfLatestToast());
		assertFalse(photo(jeu, 0).isTrouvee());

		// What was typed is kept while going through the photos
		click(jeu, R.id.btnSuivant);
		// The second photo had nothing typed; going back restores the first photo's draft.
		assertEquals("", text(jeu, R.id.editTitre));
		click(jeu, R.id.btnPrecedent);
		assertEquals("Le Par", text(jeu, R.id.editTitre));

		answer(jeu, "le parrain");
		assertTrue(photo(jeu, 0).isTrouvee());
		assertTrue(text(jeu, R.id.txtInfo).startsWith("Le Parrain ("));
		assertTrue(shadowOf(app().getSoundManager()).wasResourcePlayed(R.raw.trouve));

		ActivityPackFinished results = finishFirstPack(jeu);
		assertEquals("GRANDS CLASSIQUES (3 films)", text(results, R.id.txtPackName));
		assertTrue(text(results, R.id.txtDuree).endsWith("(70 points)"));
	}

	@Test
	public void theFoundSoundIsSilentWhenSoundIsOff() throws Exception {
		ActivityHome home = launch();
		// Sound is switched off before playing, so a found photo must play nothing.
		click(home, R.id.btnSound);
		ActivityJeu jeu = play(home);
		answer(jeu, "Le Parrain");
		assertTrue(photo(jeu, 0).isTrouvee());
		assertFalse(shadowOf(app().getSoundManager()).wasResourcePlayed(R.raw.trouve));
	}

	@Test
	public void theHelpShowsOnceThePhotoTimeHasPassedAndTheTimeIsSaved() throws Exception {
		ActivityJeu jeu = play(launch());
		Photo photo = photo(jeu, 0);
		// Advances the main looper to 2 seconds short of the threshold: with a threshold of 30, 28
		// ticks leave the info empty, and 2 more reach 30 and show the help.
		idleFor((long) (photo.getTimeBeforeHelp() - 2) * 1000);
		assertEquals("", text(jeu, R.id.txtInfo));
		idleFor(2000);
		assertEquals(jeu.getString(R.string.aide) + " " + photo.getTitreForHelp(), text(jeu, R.id.txtInfo));

		// Pausing runs quitterPhoto, which saves the time counted so far; restart then reads it
		// back from the database.
		game.pause().stop().destroy();
		restart();
		Pack pack = app().getGameController().getPack(EPackSource.SOURCE_OFFLINE, 1);
		// The saved time may differ from the threshold by 1 second.
		assertEquals(photo.getTimeBeforeHelp(), pack.getPhotoFromIndex(0).getTime(), 1);
	}

	@Test
	public void progressIsKeptAfterARestartAndPlayResumesOnTheFirstPhotoNotFound() throws Exception {
		ActivityJeu jeu = play(launch());
		answer(jeu, "le parrain");
		game.pause().stop().destroy();

		// The found first photo is skipped, so play opens on the second with an empty info line;
		// previous goes back to the found one.
		jeu = play(restart());
		assertEquals(1, app().getGameController().getCurrentPack().getNombrePhotosTrouvees());
		assertEquals("", text(jeu, R.id.txtInfo));
		click(jeu, R.id.btnPrecedent);
		assertTrue(text(jeu, R.id.txtInfo).startsWith("Le Parrain"));
		// The row shows the pack's points with found photos over the total, 1 of 3.
		assertEquals("5 points (1/3)", text(row(list, 1), R.id.labelPrixFilms));
	}

	@Test
	public void finishingAPackUnlocksTheNextOneAndTheListSaysSo() throws Exception {
		ActivityJeu jeu = play(launch());
		finishFirstPack(jeu);
		// RESULT_OK is neither reset nor view, so the game closes itself.
		shadowOf(jeu).receiveResult(new Intent(jeu, ActivityPackFinished.class), ActivityPackFinished.RESULT_OK, null);
		assertTrue(jeu.isFinishing());

		// The alert's message ends with the unlocked title after a line break, as
		// setCurrentPackFinished builds it.
		list.onResume();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.vous_venez_de_debloquer_les_packs) + "\nAnnées 80", shadowOf(alert).getMessage());
		// Unlocked packs are sorted ahead of locked ones, so row 2 is the pack with id 2, and
		// tapping it starts a game on it.
		tapRow(list, 2);
		assertEquals(2, app().getGameController().getCurrentPack().getPackId());
		assertEquals(ActivityJeu.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theResultsScreenPopsUpSharesRatesResetsAndViews() throws Exception {
		ActivityJeu jeu = play(launch());
		ActivityPackFinished results = finishFirstPack(jeu);

		Intent popup = shadowOf(results).getNextStartedActivity();
		assertEquals(R.drawable.pack_fini, popup.getIntExtra(ActivityPopup.DRAWABLE_RESSOURCE, 0));
		Activity popupActivity = Robolectric.buildActivity(ActivityPopup.class, popup).setup().get();
		// 2.6 seconds of main looper time let the popup close by itself.
		idleFor(2600);
		assertTrue(popupActivity.isFinishing());

		// No ad is found by the first banner, the second one takes its place
		assertFalse(visible(results, R.id.mobFoxView));
		assertTrue(visible(results, R.id.mopubView));

		click(results, R.id.btnPartager);
		File dir = StartTest.awaitShare(results, "facebook");
		File[] texts = dir.listFiles((d, name) -> name.endsWith(".txt"));
		String status = new String(Files.readAllBytes(texts[0].toPath()), "UTF-8");
		assertTrue(status, status.startsWith("J'ai terminé le pack Grands classiques en "));

		click(results, R.id.btnEvaluer);
		assertEquals("market://details?id=fr.selrerex.moviequizz", shadowOf(results).getNextStartedActivity().getDataString());

		clickMenu(results, R.id.menuReset);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming sets RESULT_RESET on the results screen; the game gets it by hand through
		// receiveResult because the two screens are built apart.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(ActivityPackFinished.RESULT_RESET, shadowOf(results).getResultCode());
		shadowOf(jeu).receiveResult(new Intent(jeu, ActivityPackFinished.class), ActivityPackFinished.RESULT_RESET, null);
		// After the reset the game is back on photo 0, with no info text.
		assertEquals(0, app().getGameController().getCurrentPack().getNombrePhotosTrouvees());
		assertEquals("", text(jeu, R.id.txtInfo));

		results = finishFirstPack(jeu);
		// Tapping the pack thumbnail sends RESULT_VIEW, which leaves the game open on its last,
		// found photo.
		click(results, R.id.vignettePack);
		assertEquals(ActivityPackFinished.RESULT_VIEW, shadowOf(results).getResultCode());
		assertTrue(results.isFinishing());
		shadowOf(jeu).receiveResult(new Intent(jeu, ActivityPackFinished.class), ActivityPackFinished.RESULT_VIEW, null);
		assertFalse(jeu.isFinishing());
		assertTrue(text(jeu, R.id.txtInfo).startsWith("Autant en emporte le vent"));

		// The pack list button closes the results screen as well.
		click(results, R.id.btnPacks);
		assertTrue(results.isFinishing());
	}

	@Test
	public void titlesAreScoredAgainstEveryVariantIgnoringCaseAccentsAndPunctuation() throws Exception {
		launch();
		Pack pack = app().getGameController().getPack(EPackSource.SOURCE_OFFLINE, 2);
		double seuil = ActivityJeu.SEUIL_TITRE;
		// Case, accents and punctuation are ignored, and a bare short form also scores exactly 1.
		assertEquals(1, pack.proposerTitre(1, "e.t. L'EXTRA-TERRESTRE"), 0);
		assertEquals(1, pack.proposerTitre(1, "et"), 0);
		assertEquals(1, pack.proposerTitre(3, "sos fantomes"), 0);
		// A typo stays above the threshold; the first words alone fall below it for proposerTitre
		// but pass proposerTitreIncomplet, as the last words do, while a wrong ending does not.
		assertTrue(pack.proposerTitre(0, "Back to the futur") >= seuil);
		assertTrue(pack.proposerTitre(0, "Retour vers") < seuil);
		assertTrue(pack.proposerTitreIncomplet(0, "Retour vers") >= seuil);
		assertTrue(pack.proposerTitreIncomplet(0, "le futur") >= seuil);
		assertTrue(pack.proposerTitreIncomplet(0, "le passé") < seuil);
		// A whole title other than the photo's stays below the threshold.
		assertTrue(pack.proposerTitre(2, "Indiana Jones et le temple maudit") < seuil);
	}
}
