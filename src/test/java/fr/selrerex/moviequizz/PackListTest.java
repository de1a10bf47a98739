/*
 * Robolectric tests drive the pack list screen using the launch, row, tap and restart helpers of
 * the base class. finishBasePack changes the game's state through GameController outside the
 * activity, so each test then calls onResume itself to make the list redraw from that state.
 * background reads the colour a row shows in its current pressed state. luminance and contrast
 * compute the contrast ratio of two colours, which the last test checks for every row background.
 */
package fr.selrerex.moviequizz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

import fr.selrerex.moviequizz.activities.ActivityHome;
import fr.selrerex.moviequizz.activities.ActivityJeu;
import fr.selrerex.moviequizz.activities.ActivityPackList;
import fr.selrerex.moviequizz.activities.ActivityPackNature;
import fr.selrerex.moviequizz.adapters.CommonPackListAdapter;
import fr.selrerex.moviequizz.controllers.GameController;
import fr.selrerex.moviequizz.game.EPackSource;
import fr.selrerex.moviequizz.game.Pack;
import fr.selrerex.moviequizz.game.Photo;

import java.util.HashSet;
import java.util.Set;

/** The pack lists: rows, header, locks, reset, finished packs shown or hidden, scores. */
public class PackListTest extends AppTestBase {

	/** Marks every photo of the base pack found and saved, as the game does. */
	protected void finishBasePack(int packId) {
		// Each photo gets 10 of time, is marked found and is saved, so a pack of 3 photos ends
		// with 30 in all, which the list shows as "Terminé en 30s".
		GameController game = app().getGameController();
		Pack pack = game.getPack(EPackSource.SOURCE_OFFLINE, packId);
		for (int i = 0; i < pack.getNombrePhotos(); i++) {
			Photo photo = pack.getPhotoFromIndex(i);
			photo.addTime(10);
			photo.setTrouvee(true);
			game.savePhoto(photo);
		}
		// The current game must be set first, because setCurrentPackFinished takes no pack and
		// acts on the current one.
		game.setCurrentGame(EPackSource.SOURCE_OFFLINE, packId);
		game.setCurrentPackFinished();
	}

	/**
	 * getCurrent picks the state drawable of the row's selector background, so the colour changes
	 * with setPressed; a background that is not a plain colour would throw ClassCastException.
	 */
	protected int background(View row) {
		return ((ColorDrawable) row.getBackground().getCurrent()).getColor();
	}

	@Test
	public void baseListShowsItsPacksAndTheFinishedHeader() throws Exception {
		// The adapter holds one item more than there are packs, so packs sit at positions 1 and
		// up.
		ActivityPackList list = openPackList(launch(), R.id.btnNatureOffline);
		assertEquals("Vous avez terminé 0/3 packs.", text(list, R.id.txtView));
		View first = row(list, 1), second = row(list, 2);
		assertEquals("GRANDS CLASSIQUES", text(first, R.id.labelTitre));
		assertEquals("0 points (0/3)", text(first, R.id.labelPrixFilms));
		assertEquals("", text(first, R.id.labelAvancement));
		assertEquals(View.INVISIBLE, first.findViewById(R.id.imgRubanLocked).getVisibility());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.nouveau).getVisibility());
		assertEquals(list.getColor(R.color.niveau_1), background(first));
		assertEquals("ANNÉES 80", text(second, R.id.labelTitre));
		assertEquals(View.VISIBLE, second.findViewById(R.id.imgRubanLocked).getVisibility());
		assertEquals(list.getColor(R.color.niveau_verrouille_2), background(second));

		// The pack is finished outside the activity, so onResume is called to rebuild the list,
		// and the row is looked up again rather than reusing the old view.
		finishBasePack(1);
		list.onResume();
		first = row(list, 1);
		assertEquals("Vous avez terminé 1/3 packs.", text(list, R.id.txtView));
		// Finishing all 3 photos of the first pack gives 70 points.
		assertEquals("70 points (3/3)", text(first, R.id.labelPrixFilms));
		assertEquals("Terminé en 30s ", text(first, R.id.labelAvancement));
		assertEquals(View.VISIBLE, first.findViewById(R.id.imgRubanTermine).getVisibility());

		// With all 3 packs finished, the header stops counting and shows the "all finished" text.
		finishBasePack(2);
		finishBasePack(3);
		list.onResume();
		assertEquals(list.getString(R.string.vous_avez_termine_tous_les_packs), text(list, R.id.txtView));
	}

	@Test
	public void tapOnALockedPackNamesThePackToFinishAndOnAnOpenPackStartsTheGame() throws Exception {
		ActivityPackList list = openPackList(launch(), R.id.btnNatureOffline);
		// Pack 2 is locked, so the tap only opens a dialog naming the pack to finish first and
		// starts no activity.
		tapRow(list, 2);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.packVerrouille), shadowOf(alert).getTitle());
		assertEquals("Pour déverrouiller ce pack, terminez le pack Grands classiques.", shadowOf(alert).getMessage());
		assertTrue(shadowOf(list).getNextStartedActivity() == null);

		tapRow(list, 1);
		assertEquals(ActivityJeu.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, app().getGameController().getCurrentPack().getPackId());
	}

	@Test
	public void longPressResetsAPackAfterConfirmAndTheResetOutlivesARestart() throws Exception {
		ActivityPackList list = openPackList(launch(), R.id.btnNatureOffline);
		finishBasePack(1);
		list.onResume();

		// The menu item is given hand-built menu info for position 1, id 1, so the activity can
		// tell which row the long press was on.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(list, 1), 1, 1);
		list.onContextItemSelected(new RoboMenuItem(R.id.menuReset) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.confirmeResetUnPack), shadowOf(confirm).getMessage());
		// idle lets the reset posted by the confirm button run before the row is read.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("0 points (0/3)", text(row(list, 1), R.id.labelPrixFilms));

		// After a restart the pack is read back from storage: its found photos and time are zero.
		restart();
		Pack pack = app().getGameController().getPack(EPackSource.SOURCE_OFFLINE, 1);
		assertEquals(0, pack.getNombrePhotosTrouvees());
		assertEquals(0, pack.getTemps(), 0);
		// Its unlock stays
		assertFalse(app().getGameController().getPack(EPackSource.SOURCE_OFFLINE, 2).isLocked());
	}

	@Test
	public void finishedPacksAreHiddenOrShownByTheMenuAndTheChoiceIsKeptPerSource() throws Exception {
		ActivityHome home = launch();
		finishBasePack(1);
		ActivityPackList list = openPackList(home, R.id.btnNatureOffline);
		ListView listView = (ListView) list.findViewById(R.id.packListView);
		// The finished pack is still listed, so all 3 packs show.
		assertEquals(3, listView.getAdapter().getCount() - 1);

		// Hiding finished packs drops pack 1, so 2 packs remain and the first row becomes the
		// second pack.
		clickMenu(list, R.id.menuAfficherPacksFinis);
		assertEquals(2, listView.getAdapter().getCount() - 1);
		assertEquals("ANNÉES 80", text(row(list, 1), R.id.labelTitre));
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertEquals(R.drawable.afficher_packs_fini_off, shadowOf(menu.findItem(R.id.menuAfficherPacksFinis).getIcon()).getCreatedFromResId());

		// After a restart the offline list still hides the finished pack, while the monthly source
		// keeps showing finished packs.
		restart();
		assertEquals(2, app().getGameController().getPackList(EPackSource.SOURCE_OFFLINE).size());
		assertTrue(app().getGameController().getAfficherPacksTermines(EPackSource.SOURCE_MENSUELS));
	}

	@Test
	public void packsUnlockedByAFinishedPackAreAnnouncedOnceInLockOrder() throws Exception {
		ActivityPackList list = openPackList(launch(), R.id.btnNatureOffline);
		// Finishing pack 1 unlocks only pack 2; pack 3 stays locked.
		finishBasePack(1);
		GameController game = app().getGameController();
		assertTrue(game.getPack(EPackSource.SOURCE_OFFLINE, 3).isLocked());
		// The dialog lists each newly unlocked pack on its own line, each name preceded by a
		// newline.
		list.onResume();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.nouveaux_packs_dispo), shadowOf(alert).getTitle());
		assertEquals(list.getString(R.string.vous_venez_de_debloquer_les_packs) + "\nAnnées 80", shadowOf(alert).getMessage());
		assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.imgRubanLocked).getVisibility());

		// With the dialog log cleared, a second resume opens no new dialog, so the unlocked packs
		// are announced only once.
		ShadowAlertDialog.reset();
		list.onResume();
		assertTrue("told once", ShadowAlertDialog.getLatestAlertDialog() == null);

		// Finishing pack 2 unlocks pack 3, and only that pack is pending; pack 2, already
		// announced, is not repeated.
		finishBasePack(2);
		assertFalse(game.getPack(EPackSource.SOURCE_OFFLINE, 3).isLocked());
		assertEquals("\nScience-fiction", game.getNewPacks(EPackSource.SOURCE_OFFLINE));
	}

	@Test
	public void shopEntryIsHiddenForBasePacksAndAnOnlineSourceWithoutPacksShowsItsPlaceholder() throws Exception {
		ActivityHome home = launch();
		ActivityPackList base = openPackList(home, R.id.btnNatureOffline);
		RoboMenu menu = new RoboMenu(base);
		// The shop entry is hidden for the offline packs but shown for the free extension.
		base.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menuBoutique).isVisible());

		ActivityPackList free = openPackList(home, R.id.btnNatureExtensionGratuite);
		menu = new RoboMenu(free);
		free.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menuBoutique).isVisible());
		// No free pack is installed yet, so the placeholder layout with its text replaces the
		// list.
		assertTrue(visible(free, R.id.layoutAucunPack));
		assertFalse(visible(free, R.id.packListView));
		assertEquals(free.getString(R.string.aucun_pack_installe), text(free, R.id.textCentral));
	}

	@Test
	public void scoresMenuSubmitsTheTotalPointsAndOpensTheLeaderboard() throws Exception {
		ActivityHome home = launch();
		// One finished pack is worth 70 points, so the first leaderboard line ends with that
		// total.
		finishBasePack(1);
		click(home, R.id.btnJouer);
		ActivityPackNature nature = next(home, ActivityPackNature.class).get();
		clickMenu(nature, R.id.menuScores);
		LeaderboardsScreenActivity board = next(nature, LeaderboardsScreenActivity.class).get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().endsWith(". 70"));
	}

	/** Relative luminance of a colour, as the contrast ratio of WCAG reckons it. */
	protected static double luminance(int color) {
		// The weights are for red, green and blue; shifting by 16, 8 and 0 picks each channel, and
		// the mask drops the alpha byte. Each channel is made linear (divided by 12.92 up to
		// 0.03928, else raised to 2.4), so white sums to 1.0 and black to 0.
		double[] weights = { 0.2126, 0.7152, 0.0722 };
		double luminance = 0;
		for (int i = 0; i < 3; i++) {
			double c = ((color >> (16 - 8 * i)) & 0xFF) / 255.0;
			luminance += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return luminance;
	}

	/**
	 * The brighter colour always goes on top, so the ratio is at least 1: white against black
	 * gives 1.05 / 0.05 = 21.
	 */
	protected static double contrast(int color, int other) {
		double light = luminance(color), dark = luminance(other);
		return (Math.max(light, dark) + 0.05) / (Math.min(light, dark) + 0.05);
	}

	@Test
	public void rowTextAndNewMarkerReadOnEveryDifficultyOpenLockedOrPressedInTheListAndTheShop() throws Exception {
		// Both the list row and an inflated shop row are tried with every normal and locked
		// selector, unpressed and pressed.
		ActivityPackList list = openPackList(launch(), R.id.btnNatureOffline);
		Set<Integer> backgrounds = new HashSet<>();
		for (View row : new View[] { row(list, 1), LayoutInflater.from(list).inflate(R.layout.item_pack_online, null) })
			for (int[] selectors : new int[][] { CommonPackListAdapter.selectors, CommonPackListAdapter.selectorsLocked })
				for (int selector : selectors)
					for (boolean pressed : new boolean[] { false, true }) {
						row.setBackgroundResource(selector);
						row.setPressed(pressed);
						backgrounds.add(background(row));
						for (int id : new int[] { R.id.labelTitre, R.id.labelPrixFilms, R.id.labelAvancement }) {
							TextView label = (TextView) row.findViewById(id);
							// A layout may lack one of the labels; those are skipped.
							if (label == null)
								continue;
							// 4.5 is the WCAG minimum contrast for normal text.
							assertTrue(contrast(label.getCurrentTextColor(), background(row)) >= 4.5);
						}
						// The "new" marker is drawn straight on the row where there is no thumbnail
						int marker = ((ColorDrawable) row.findViewById(R.id.nouveau).getBackground()).getColor();
						// 3 is the WCAG minimum contrast for non-text graphics.
						assertTrue(contrast(marker, background(row)) >= 3);
					}
		// The set keeps distinct colours only, so the pressed state must give one shared colour
		// apart from the 22 difficulty colours.
		assertEquals("22 difficulty colours and the pressed one, all different", 23, backgrounds.size());
	}
}
