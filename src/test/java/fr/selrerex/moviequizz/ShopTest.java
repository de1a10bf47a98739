/*
 * Tests the shop against a GameServer started on port 8642 with stub data. DeviceDownloadManager
 * stands in for the device's DownloadManager: enqueue keeps each request, and query answers from
 * results. deviceDownloads plays the device's part: it fetches the newest request, writes the
 * file, records the outcome and broadcasts completion. A download therefore runs in this order:
 * download taps a row and passes the start intent to the service, then deviceDownloads finishes
 * it. The server, list and home fields carry state from the helpers to the tests, and stopServer
 * tears it down after each test.
 */
package fr.selrerex.moviequizz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import fr.selrerex.moviequizz.activities.ActivityBoutique;
import fr.selrerex.moviequizz.activities.ActivityHome;
import fr.selrerex.moviequizz.activities.ActivityJeu;
import fr.selrerex.moviequizz.activities.ActivityPackList;
import fr.selrerex.moviequizz.game.EPackSource;
import fr.selrerex.moviequizz.services.DownloadService;
import gameserver.GameServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The shop: the server's packs, their download and install. */
@Config(shadows = ShopTest.DeviceDownloadManager.class)
public class ShopTest extends AppTestBase {
	protected GameServer server;
	protected ActivityPackList list;
	protected ActivityHome home;

	/** The device's download manager: keeps the requests; the test fetches them and reports. */
	@Implements(DownloadManager.class)
	public static class DeviceDownloadManager {
		/**
		 * Both collections are static, so the test code reaches the same lists the shadow fills.
		 */
		static final List<DownloadManager.Request> requests = new ArrayList<>();
		static final Map<Long, Object[]> results = new HashMap<>();

		@Implementation
		protected long enqueue(DownloadManager.Request request) {
			requests.add(request);
			// The id is the list size after adding, so the first request gets 1 and the second 2;
			// deviceDownloads relies on this numbering.
			return requests.size();
		}

		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// Only the first queried id is answered; the row comes from results, in the order
			// status, reason, local URI.
			long id = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds()[0];
			MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI });
			cursor.addRow(results.get(id));
			return cursor;
		}
	}

	@After
	public void stopServer() {
		// The server is null when a test never started one.
		if (server != null)
			server.stop();
		DeviceDownloadManager.requests.clear();
	}

	protected ActivityBoutique openShop(ActivityHome home, int natureButton) throws Exception {
		// The pack list is kept in a field so tests can check it after the shop installs packs.
		list = openPackList(home, natureButton);
		clickMenu(list, R.id.menuBoutique);
		return next(list, ActivityBoutique.class).get();
	}

	protected static ActivityBoutique awaitAnswer(ActivityBoutique shop) throws Exception {
		// Polls at most 100 times at 50 ms, about 5 s, while the spinner shows; idle runs the
		// main-thread work posted in between.
		for (int i = 0; i < 100 && visible(shop, R.id.progressBar); i++) {
			Thread.sleep(50);
			idle();
		}
		return shop;
	}

	protected ActivityBoutique serverShop(int natureButton) throws Exception {
		server = new GameServer(8642, new File("stubs/gameserver/data"));
		server.start();
		// External storage is reported mounted so downloads are allowed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return awaitAnswer(openShop(home = launch(), natureButton));
	}

	protected static int packCount(ActivityBoutique shop) {
		// One adapter item is not a pack, hence the minus one.
		return ((ListView) shop.findViewById(R.id.packListView)).getAdapter().getCount() - 1;
	}

	/** Taps a pack of the shop; Android then hands the download to the service. */
	protected void download(ActivityBoutique shop, int position) {
		tapRow(shop, position);
		Intent intent = nextDownload();
		// The intent is delivered by hand, with start id 1, and idle runs what the service posts.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	/** The next intent that starts a download (binding the service is not one). */
	protected Intent nextDownload() {
		Intent intent;
		// Starts that carry no REMOTE_URL extra are skipped; the loop ends with null once no
		// started service is left.
		while ((intent = shadowOf(app()).getNextStartedService()) != null && !intent.hasExtra(DownloadService.REMOTE_URL))
			;
		return intent;
	}

	/** The device fetches the last request into its destination (cut in half if corrupt), then reports. */
	protected void deviceDownloads(boolean corrupt) throws Exception {
		// The newest request's id is the list size, matching the numbering in enqueue.
		long id = DeviceDownloadManager.requests.size();
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(DeviceDownloadManager.requests.get((int) id - 1));
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
		int code = connection.getResponseCode();
		if (code == 200) {
			byte[] data = connection.getInputStream().readAllBytes();
			// A corrupt download keeps only the first half: 10,000 bytes fetched are written as
			// 5,000.
			Files.write(new File(request.getDestination().getPath()).toPath(), corrupt ? Arrays.copyOf(data, data.length / 2) : data);
			DeviceDownloadManager.results.put(id, new Object[] { DownloadManager.STATUS_SUCCESSFUL, 0, request.getDestination().toString() });
		} else {
			// Any answer other than 200 is recorded as failed, with the HTTP code as reason and no
			// local file.
			DeviceDownloadManager.results.put(id, new Object[] { DownloadManager.STATUS_FAILED, code, null });
		}
		// The broadcast carries the id, so the app can query this exact download.
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
	}

	@Test
	public void theSpinnerShowsUntilTheServerAnswersAndAServerDownIsTold() throws Exception {
		// A socket held on the server's port, with backlog 5, that never answers keeps the shop's
		// request waiting, so the spinner stays up.
		ServerSocket silent = new ServerSocket(8642, 5, InetAddress.getLoopbackAddress());
		ActivityBoutique shop = openShop(launch(), R.id.btnNatureMensuel);
		Thread.sleep(300);
		idle();
		assertTrue(visible(shop, R.id.progressBar));
		assertFalse(visible(shop, R.id.textCentral));

		// Closing it makes the request fail, and the shop shows its retrieval error.
		silent.close();
		awaitAnswer(shop);
		assertTrue(visible(shop, R.id.layoutAucunPack));
		assertEquals(shop.getString(R.string.problemeRecuperationPacks), text(shop, R.id.textCentral));
	}

	@Test
	public void eachOnlineSourceListsTheServerPacksWithCoverPriceFilmsSizeAndNewRibbon() throws Exception {
		ActivityBoutique shop = serverShop(R.id.btnNatureExtensionGratuite);
		assertEquals(2, packCount(shop));
		View row = row(shop, 1);
		assertEquals("COMÉDIES FRANÇAISES", text(row, R.id.labelTitre));
		// The size is shown in Ko, by integer division of the zip's byte length by 1024.
		long size = new File("stubs/gameserver/data/1/101.zip").length() / 1024;
		assertEquals("Gratuit - 3 films - " + size + " Ko", text(row, R.id.labelPrixFilms));
		assertEquals(View.VISIBLE, row.findViewById(R.id.nouveau).getVisibility());
		// The cover loads in the background, so it is polled for up to about 5 s.
		for (int i = 0; i < 100 && ((ImageView) row.findViewById(R.id.imgFilm)).getDrawable() == null; i++) {
			Thread.sleep(50);
			idle();
		}
		assertNotNull(((ImageView) row.findViewById(R.id.imgFilm)).getDrawable());

		shop = awaitAnswer(openShop(launch(), R.id.btnNatureExtensionPayante));
		assertEquals(1, packCount(shop));
		assertFalse(text(row(shop, 1), R.id.labelPrixFilms).startsWith("Gratuit"));
	}

	@Test
	public void aDownloadWithoutExternalStorageIsRefused() throws Exception {
		ActivityBoutique shop = serverShop(R.id.btnNatureExtensionGratuite);
		// Storage is unmounted only after the shop has loaded, so the refusal comes from the tap
		// itself.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tapRow(shop, 1);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shop.getString(R.string.memoire_non_dispo_text), shadowOf(alert).getMessage());
		assertTrue(nextDownload() == null);
	}

	@Test
	public void downloadedPacksAreInstalledListedAndPlayable() throws Exception {
		ActivityBoutique shop = serverShop(R.id.btnNatureExtensionGratuite);
		download(shop, 1);
		// An installed pack leaves the shop's list, so 2 packs become 1.
		assertEquals(View.VISIBLE, row(shop, 1).findViewById(R.id.spinnerDownloading).getVisibility());
		deviceDownloads(false);
		assertEquals(1, packCount(shop));
		assertEquals("FILMS D'ANIMATION", text(row(shop, 1), R.id.labelTitre));

		download(shop, 1);
		deviceDownloads(false);
		// Once both free packs are installed, the shop has none left and shows that text.
		assertEquals(shop.getString(R.string.plus_de_pack_dispo), text(shop, R.id.textCentral));
		assertTrue(visible(shop, R.id.textCentral));

		// The pack list was told by the service too
		assertTrue(visible(list, R.id.packListView));
		// The service also updated the open pack list: both packs are installed and the second one
		// is playable.
		assertEquals(2, app().getGameController().getNbPack(EPackSource.SOURCE_EXTENSION_GRATUITES));
		assertEquals("COMÉDIES FRANÇAISES", text(row(list, 2), R.id.labelTitre));
		tapRow(list, 2);
		ActivityJeu jeu = next(list, ActivityJeu.class).get();
		assertNotNull(((ImageView) jeu.findViewById(R.id.imagePhoto)).getDrawable());
		assertEquals("Comédies françaises", jeu.getSupportActionBar().getSubtitle());
	}

	@Test
	public void aPaidPackIsForbiddenAndACorruptDownloadIsTold() throws Exception {
		ActivityBoutique shop = serverShop(R.id.btnNatureExtensionPayante);
		download(shop, 1);
		// The paid pack is refused with a toast and nothing is installed.
		deviceDownloads(false);
		assertEquals(shop.getString(R.string.acces_interdit_pack), ShadowToast.getTextOfLatestToast());
		assertEquals(0, app().getGameController().getNbPack(EPackSource.SOURCE_EXTENSION_PAYANTES));

		ActivityBoutique paid = shop;
		shop = awaitAnswer(openShop(home, R.id.btnNatureMensuel));
		download(shop, 1);
		// The halved file fails the check; the toast names the pack, nothing is installed and the
		// pack stays in the shop.
		deviceDownloads(true);
		assertEquals(shop.getString(R.string.checkSumErrorDownloadingPack, "Pack du mois"), ShadowToast.getTextOfLatestToast());
		assertEquals(0, app().getGameController().getNbPack(EPackSource.SOURCE_MENSUELS));
		assertEquals(1, packCount(shop));
		// The shop of another source, still open, keeps its own list
		assertEquals("PACK DES ACCROS", text(row(paid, 1), R.id.labelTitre));
	}
}
