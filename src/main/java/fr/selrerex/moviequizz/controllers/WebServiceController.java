package fr.selrerex.moviequizz.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;

import fr.selrerex.moviequizz.R;
import fr.selrerex.moviequizz.game.EPackSource;
import fr.selrerex.moviequizz.game.PackOnline;
import fr.selrerex.moviequizz.services.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Echanges avec le serveur du jeu, dont l'adresse est la ressource url_serveur.
 */
public class WebServiceController {
	public static final String DOWNLOAD_DIR = Environment.DIRECTORY_DOWNLOADS;
	// Un pack est nouveau pendant 30 jours après sa création
	protected static final long DUREE_NOUVEAUTE = 30L * 24 * 3600;

	protected Context context;

	public WebServiceController(Context context) {
		this.context = context;
	}

	protected String getUrlServeur() {
		return context.getString(R.string.url_serveur);
	}

	/**
	 * Date (secondes unix) après laquelle un pack est affiché comme nouveau.
	 */
	public long getDatePacksRecent() {
		return System.currentTimeMillis() / 1000 - DUREE_NOUVEAUTE;
	}

	/**
	 * Liste JSON des packs de la source sur le serveur. A appeler hors du thread UI.
	 */
	public JSONArray getPackOnlineList(EPackSource source) throws IOException, JSONException {
		HttpURLConnection connexion = (HttpURLConnection) new URL(getUrlServeur() + "packs/" + source.id()).openConnection();
		try {
			InputStream is = connexion.getInputStream();
			ByteArrayOutputStream contenu = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int lus;
			while ((lus = is.read(buffer)) != -1)
				contenu.write(buffer, 0, lus);
			is.close();
			return new JSONArray(contenu.toString("UTF-8"));
		} finally {
			connexion.disconnect();
		}
	}

	/**
	 * Confie le téléchargement du zip du pack à DownloadService, vers le dossier des
	 * téléchargements de l'appli.
	 */
	public void downloadPack(EPackSource source, PackOnline pack) {
		File fichier = new File(context.getExternalFilesDir(DOWNLOAD_DIR), "pack_" + pack.getPackId() + ".zip");

		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra(DownloadService.REMOTE_URL, getUrlServeur() + "pack/" + source.id() + "/" + pack.getPackId() + ".zip");
		intent.putExtra(DownloadService.LOCAL_FILE, fichier.getAbsolutePath());
		intent.putExtra(DownloadService.PACK_ID, pack.getPackId());
		intent.putExtra(DownloadService.SOURCE_PACK, source);
		intent.putExtra(DownloadService.PACK_TITLE, pack.getTitre());
		context.startService(intent);
	}
}
