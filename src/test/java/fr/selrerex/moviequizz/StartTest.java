/*
 * Tests the start of the app: the one-time import of the base packs, the install of pack zips left
 * in the downloads folder, the sound switch, sharing, social sign-out, and the rate and play
 * buttons. zipInFolder builds an archive nested in a folder with a bad entry, so the installer is
 * tested on more than the plain served zip. awaitShare polls toasts until a share reports success.
 */
package fr.selrerex.moviequizz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.selrerex.moviequizz.activities.ActivityHome;
import fr.selrerex.moviequizz.activities.ActivityPackList;
import fr.selrerex.moviequizz.activities.ActivityPackNature;
import fr.selrerex.moviequizz.game.EPackSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The start, the first-run import and the home screen's jobs. */
public class StartTest extends AppTestBase {

	@Test
	public void firstStartImportsTheBasePacksOnceToAHomeScreenWithItsButtonsBound() throws Exception {
		// The import is pending before the first launch and done after it.
		assertTrue(app().needBDImport());
		ActivityHome home = launch();
		for (int id : new int[] { R.id.btnJouer, R.id.btnSound, R.id.btnFacebook, R.id.btnTwitter, R.id.btnEvaluer })
			assertTrue(home.findViewById(id).hasOnClickListeners());
		assertEquals(3, app().getGameController().getPackList(EPackSource.SOURCE_OFFLINE).size());
		assertFalse(app().needBDImport());

		// Counting the dialogs shown so far lets the restart prove it opens no import dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		restart();
		assertEquals("no import dialog on a second start", dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(3, app().getGameController().getPackList(EPackSource.SOURCE_OFFLINE).size());
	}

	/** The same files zipped from a folder: the folder's entry, a damaged pack file, then each file. */
	protected static void zipInFolder(File from, File to) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(from)); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to))) {
			// The folder entry comes first, then a 4096-byte entry of zeros, then each original
			// entry under the same folder.
			out.putNextEntry(new ZipEntry("pack/"));
			out.putNextEntry(new ZipEntry("pack/damaged.sqlite"));
			out.write(new byte[4096]);
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				out.putNextEntry(new ZipEntry("pack/" + entry.getName()));
				// Each call copies the data of the current entry only, since the zip stream ends
				// at the entry boundary.
				in.transferTo(out);
			}
		}
	}

	@Test
	public void aPackZipLeftByADownloadIsInstalledAtTheNextStartWithOrWithoutTheImport() throws Exception {
		File downloads = app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		ActivityHome home = null;
		// Pack 101 is copied as served and 102 is re-zipped in a folder; the first pass launches
		// and runs the import, the second restarts.
		for (int id : new int[] { 101, 102 }) {
			File zip = new File(downloads, "pack_" + id + ".zip");
			File served = new File("stubs/gameserver/data/1/" + id + ".zip");
			if (id == 101)
				Files.copy(served.toPath(), zip.toPath());
			else
				zipInFolder(served, zip);
			home = app().needBDImport() ? launch() : restart();
			// The zip is deleted once installed, so it is polled for up to about 5 s.
			for (int i = 0; i < 100 && zip.exists(); i++) {
				Thread.sleep(50);
				idle();
			}
			assertFalse(zip.exists());
			// The installed count follows the id: 1 after 101, 2 after 102.
			assertEquals(id - 100, app().getGameController().getNbPack(EPackSource.SOURCE_EXTENSION_GRATUITES));
		}
		ActivityPackList list = openPackList(home, R.id.btnNatureExtensionGratuite);
		assertEquals("FILMS D'ANIMATION", text(row(list, 1), R.id.labelTitre));
		assertEquals("COMÉDIES FRANÇAISES", text(row(list, 2), R.id.labelTitre));
	}

	@Test
	public void soundSwitchShowsItsStateAndIsKeptAfterARestart() throws Exception {
		ActivityHome home = launch();
		// Switching sound off shows a toast and the off icon; after a restart both the setting and
		// the icon stay off.
		click(home, R.id.btnSound);
		assertEquals(home.getString(R.string.son_desactive), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_sound_off_composed, shadowOf(((ImageButton) home.findViewById(R.id.btnSound)).getDrawable()).getCreatedFromResId());

		home = restart();
		assertFalse(app().getSoundManager().isSoundEnabled());
		assertEquals(R.drawable.btn_sound_off_composed, shadowOf(((ImageButton) home.findViewById(R.id.btnSound)).getDrawable()).getCreatedFromResId());
		click(home, R.id.btnSound);
		assertEquals(home.getString(R.string.son_active), ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the upload of a share, then for its toast. */
	protected static File awaitShare(Context context, String provider) throws Exception {
		// The share's files are looked for under this provider's folder.
		File dir = new File(context.getFilesDir(), "socialauth/" + provider);
		String success = context.getString(R.string.publication_reussie);
		for (int i = 0; i < 100 && !success.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(success, ShadowToast.getTextOfLatestToast());
		// Clearing the toast makes the next call wait for a fresh success rather than this one.
		ShadowToast.reset();
		return dir;
	}

	@Test
	public void shareOnFacebookAndTwitterUploadsTheIconAndThePromoText() throws Exception {
		ActivityHome home = launch();
		String promo = home.getString(R.string.promo_reseau_social) + "\n" + home.getString(R.string.promo_url);
		for (Object[] button : new Object[][] { { R.id.btnFacebook, "facebook" }, { R.id.btnTwitter, "twitter" } }) {
			click(home, (Integer) button[0]);
			File dir = awaitShare(home, (String) button[1]);
			// Exactly one image is uploaded, as wide as the launcher icon, with a .txt file next
			// to it holding the promo text in UTF-8.
			File[] images = dir.listFiles((d, name) -> name.endsWith(".png"));
			assertEquals(1, images.length);
			Bitmap image = BitmapFactory.decodeFile(images[0].getPath());
			Bitmap icon = BitmapFactory.decodeResource(home.getResources(), R.drawable.ic_launcher);
			assertEquals(icon.getWidth(), image.getWidth());
			assertEquals(promo, new String(Files.readAllBytes(new File(images[0].getPath() + ".txt").toPath()), "UTF-8"));
		}
	}

	@Test
	public void disconnectMenuSignsOutOfBothNetworks() throws Exception {
		ActivityHome home = launch();
		click(home, R.id.btnFacebook);
		awaitShare(home, "facebook");
		// A share sets the network's flag; signing out leaves the preferences empty.
		assertTrue(home.getSharedPreferences("socialauth", Context.MODE_PRIVATE).getBoolean("facebook", false));
		clickMenu(home, R.id.menuDeconnecterSocial);
		assertTrue(home.getSharedPreferences("socialauth", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void rateOpensTheStorePageAndPlayOpensThePackSources() throws Exception {
		ActivityHome home = launch();
		// Rating opens a view intent on the app's store page.
		click(home, R.id.btnEvaluer);
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=fr.selrerex.moviequizz", store.getDataString());

		click(home, R.id.btnJouer);
		ActivityPackNature nature = next(home, ActivityPackNature.class).get();
		assertTrue(nature.findViewById(R.id.btnNatureOffline).hasOnClickListeners());
	}
}
