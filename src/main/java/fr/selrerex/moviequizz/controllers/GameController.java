package fr.selrerex.moviequizz.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import fr.selrerex.moviequizz.dao.BDAccess;
import fr.selrerex.moviequizz.exceptions.ExceptionCheckSumError;
import fr.selrerex.moviequizz.game.EPackSource;
import fr.selrerex.moviequizz.game.Pack;
import fr.selrerex.moviequizz.game.PackOnline;
import fr.selrerex.moviequizz.game.Photo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Etat du jeu : les packs de chaque source, lus une fois dans la base puis tenus en mémoire, le
 * pack en cours, et les packs proposés en ligne.
 */
public class GameController {
	protected static final String PREF_AFFICHER_PACKS_TERMINES = "afficherPacksTermines_";

	protected Context context;
	protected BDAccess bdAccess;
	protected WebServiceController webServiceController;

	protected Map<EPackSource, ArrayList<Pack>> packs = new HashMap<EPackSource, ArrayList<Pack>>();
	protected Map<EPackSource, String> newPacks = new HashMap<EPackSource, String>();
	protected Pack currentPack;

	protected Map<EPackSource, ArrayList<PackOnline>> packsOnline = new HashMap<EPackSource, ArrayList<PackOnline>>();
	protected volatile boolean problemWhileDownloading = false;

	public GameController(Context context, BDAccess bdAccess, WebServiceController webServiceController) {
		this.context = context;
		this.bdAccess = bdAccess;
		this.webServiceController = webServiceController;
	}

	/**
	 * Tous les packs de la source, dans l'ordre de la base, chargés au premier appel.
	 */
	protected synchronized ArrayList<Pack> getAllPacks(EPackSource source) {
		ArrayList<Pack> liste = packs.get(source);
		if (liste == null) {
			liste = bdAccess.getPacks(source);
			packs.put(source, liste);
		}
		return liste;
	}

	/**
	 * Relire les packs dans la base au prochain appel, après une installation.
	 */
	public synchronized void reloadPacks() {
		packs.clear();
	}

	public ArrayList<Pack> getPackList(EPackSource source) {
		ArrayList<Pack> liste = new ArrayList<Pack>();
		boolean afficherTermines = getAfficherPacksTermines(source);
		for (Pack pack : getAllPacks(source)) {
			if (afficherTermines || !pack.isFinished())
				liste.add(pack);
		}
		return liste;
	}

	public Pack getPack(EPackSource source, int packId) {
		for (Pack pack : getAllPacks(source)) {
			if (pack.getPackId() == packId)
				return pack;
		}
		return null;
	}

	public int getNbPack(EPackSource source) {
		return getAllPacks(source).size();
	}

	public int getNbPackFinished(EPackSource source) {
		int nbTermines = 0;
		for (Pack pack : getAllPacks(source)) {
			if (pack.isFinished())
				nbTermines++;
		}
		return nbTermines;
	}

	public boolean allPacksFinished(EPackSource source) {
		return getNbPackFinished(source) == getNbPack(source);
	}

	protected SharedPreferences getPreferences() {
		return context.getSharedPreferences(Pack.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getAfficherPacksTermines(EPackSource source) {
		return getPreferences().getBoolean(PREF_AFFICHER_PACKS_TERMINES + source.id(), true);
	}

	public void afficherPacksTermines_Switch(EPackSource source) {
		getPreferences().edit().putBoolean(PREF_AFFICHER_PACKS_TERMINES + source.id(), !getAfficherPacksTermines(source)).commit();
	}

	public void setCurrentGame(EPackSource source, int packId) {
		currentPack = getPack(source, packId);
	}

	public Pack getCurrentPack() {
		return currentPack;
	}

	public void savePhoto(Photo photo) {
		bdAccess.savePhoto(photo);
	}

	public void resetPack(Pack pack) {
		pack.reset();
		bdAccess.resetPack(pack);
	}

	/**
	 * Le pack en cours est terminé : déverrouiller les packs qui l'attendaient, dans toutes les
	 * sources, et retenir leurs titres pour getNewPacks.
	 */
	public synchronized void setCurrentPackFinished() {
		if (bdAccess.unlockPacks(currentPack) == 0)
			return;

		for (Map.Entry<EPackSource, ArrayList<Pack>> entree : packs.entrySet()) {
			String titres = "";
			for (Pack pack : entree.getValue()) {
				if (pack.isLocked() && pack.getPackBloquant() == currentPack.getPackId()) {
					bdAccess.updatePackFromBD(pack);
					if (!pack.isLocked())
						titres += "\n" + pack.getTitre();
				}
			}
			if (titres.length() > 0) {
				// Les packs déverrouillés passent devant les packs verrouillés
				Collections.sort(entree.getValue());
				newPacks.put(entree.getKey(), getNewPacksText(entree.getKey()) + titres);
			}
		}
	}

	protected String getNewPacksText(EPackSource source) {
		String titres = newPacks.get(source);
		return (titres == null) ? "" : titres;
	}

	/**
	 * Les titres des packs déverrouillés depuis le dernier appel, "" s'il n'y en a pas.
	 */
	public synchronized String getNewPacks(EPackSource source) {
		String titres = getNewPacksText(source);
		newPacks.remove(source);
		return titres;
	}

	public int getTotalPoints() {
		int points = 0;
		for (EPackSource source : EPackSource.values()) {
			for (Pack pack : getAllPacks(source))
				points += pack.getPoints();
		}
		return points;
	}

	/*
	 * Packs en ligne
	 */

	/**
	 * La dernière liste reçue pour la source, sans les packs déjà installés.
	 */
	public synchronized ArrayList<PackOnline> getPackOnlineList(EPackSource source) {
		ArrayList<PackOnline> liste = new ArrayList<PackOnline>();
		ArrayList<PackOnline> recus = packsOnline.get(source);
		if (recus != null) {
			for (PackOnline packOnline : recus) {
				if (getPack(source, (int) packOnline.getPackId()) == null)
					liste.add(packOnline);
			}
		}
		return liste;
	}

	public synchronized PackOnline getPackOnline(EPackSource source, long packId) {
		ArrayList<PackOnline> recus = packsOnline.get(source);
		if (recus != null) {
			for (PackOnline packOnline : recus) {
				if (packOnline.getPackId() == packId)
					return packOnline;
			}
		}
		return null;
	}

	public boolean problemWhileDownloading() {
		return problemWhileDownloading;
	}

	/**
	 * Demande la liste au serveur hors du thread UI, puis lance callback (sur ce thread-là).
	 */
	public void updatePackOnlineList(final EPackSource source, final Runnable callback) {
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONArray json = webServiceController.getPackOnlineList(source);
					ArrayList<PackOnline> liste = new ArrayList<PackOnline>();
					for (int i = 0; i < json.length(); i++)
						liste.add(new PackOnline(context, json.getJSONObject(i)));
					synchronized (GameController.this) {
						packsOnline.put(source, liste);
					}
					problemWhileDownloading = false;
				} catch (Exception e) {
					problemWhileDownloading = true;
				}
				callback.run();
			}
		}, "PackOnlineList").start();
	}

	/**
	 * Installe le zip téléchargé s'il est intact (MD5 annoncé par le serveur).
	 */
	public void installPacksOnline(File fichier, EPackSource source, PackOnline pack) throws ExceptionCheckSumError {
		if (!md5(fichier).equalsIgnoreCase(pack.getCheckSum()))
			throw new ExceptionCheckSumError(pack.getTitre());

		bdAccess.installPacksOnline(fichier);
		synchronized (this) {
			packs.remove(source);
		}
	}

	protected static String md5(File fichier) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(fichier);
			byte[] buffer = new byte[8192];
			int lus;
			while ((lus = is.read(buffer)) != -1)
				digest.update(buffer, 0, lus);
			is.close();
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (Exception e) {
			return "";
		}
	}
}
