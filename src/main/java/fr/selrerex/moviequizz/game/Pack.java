package fr.selrerex.moviequizz.game;

import android.annotation.SuppressLint;
import android.content.Context;

import fr.selrerex.commun.outils.LevenshteinDistance;
import fr.selrerex.commun.outils.StringTools;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds one pack's photos twice: a map keyed by photo id and a list in insertion order. Indexes
 * used by the game refer to the list.
 */
@SuppressLint("DefaultLocale")
public class Pack implements Comparable<Pack>{
	public static final String PREFS_NAME = "PackSettings";

	protected Context context;

	protected boolean locked;

	// Liste des photos
	protected Map<Integer, Photo> photosMap;
	protected Vector<Photo> photosList;

	protected int packBloquant;

	protected int packId;
	protected long dateCreationUnix;
	protected double difficulty;

	
	protected String titre;

	protected EPackSource source;


	public Pack(Context context, int packId, String titre, double difficulty){
		photosMap = new TreeMap<Integer, Photo>();
		photosList = new Vector<Photo>();

		this.context = context;
		this.packId = packId;
		this.titre = titre;
		this.difficulty = difficulty;
	}
	
	// Liberation de la memoire des images et miniatures
	public void releaseMemory(){
        for(Photo photo : photosList) {
            photo.recycleImage();
            photo.recycleThumbnail();
        }
	}
	
	/**
	 * Ajout d'une photo
	 * @param photo Photo à ajouter
	 */
	public void addPhoto(Photo photo){
		// A second photo with an existing id replaces the map entry but is still appended to the
		// list, so size() can then be smaller than getNombrePhotos().
		photosMap.put(photo.getId(), photo);
		photosList.add(photo);
	}
	
	public int getPackId(){
		return packId;
	}
	public String getTitre(){
		return titre;
	}
	public double getDifficulty(){
		return difficulty;
	}
	
	/**
	 * Récupération du temps de jeu total (en secondes)
	 * @return
	 */
	public double getTemps(){
		// Sums every photo's time, found or not.
		double temps = 0;
		for(Photo photo : photosList)
			temps += photo.getTime();
		return temps;
	}
	
	/**
	 * Récupération des points réalisés
	 * @return
	 */
	public int getPoints() {
		// Only found photos score.
		int points = 0;
		for(Photo photo : photosList)
			if(photo.isTrouvee()) {
				points += photo.getPoints();
			}

        // Finish bonus is 50 per started difficulty unit: difficulty 2.3 gives ceil 3, so 150. An
        // empty pack counts as finished and gets the bonus.
        if(isFinished()) {
            points += Math.ceil(getDifficulty())*50;
        }
		return points;
	}
	
	/**
	 * Récupération du nombre de photos
	 * @return Nombre de photos
	 */
	public int size(){
		// Counts distinct photo ids, not list entries.
		return photosMap.size();
	}

    /**
     * Get photo at index.
     * @param photoIndex
     * @return
     */
	public Photo getPhotoFromIndex(int photoIndex) {
		return photosList.get(photoIndex);
	}

    /**
     * Load photo at given position into its cache
     * @param photoIndex
     */
    public void cachePhotoFromIndex(int photoIndex) {
        photosList.get(photoIndex).cacheImage();
    }
	
	/**
	 * Proposition d'un titre pour la photo courante
	 * @param titre Titre proposé
	 * @return ecart : 0 = champs vide ; 1 = parfait
	 */
	public double proposerTitre(int photoIndex, String titre){
		Photo photo = getPhotoFromIndex(photoIndex);

		double justesse = 0;

		// Both sides are lowercased, stripped of accents and reduced to letters and digits before
		// comparing.
		String titreDonne = titre.toLowerCase(Locale.getDefault());
	    titreDonne = StringTools.garderLettresChiffre(StringTools.supprimerAccents(titreDonne));

		// Recherche par rapport à toutes les variantes de titres
		for(String titreVrai : photo.getVariantes()){

			// Attribution seulement si le titre est mieux que les autres
			String titreVraiFormate = StringTools.garderLettresChiffre(StringTools.supprimerAccents(titreVrai.toLowerCase(Locale.getDefault())));

			// Score is 1 - distance / (sum of lengths), best over all variants. For "matrx"
			// against "matrix": distance 1, lengths 5 + 6 = 11, score about 0.91. An empty
			// proposal against a non-empty title gives 0.
			double nouveauScore = 1-(double)LevenshteinDistance.computeLevenshteinDistance(titreDonne, titreVraiFormate)/(titreVraiFormate.length() + titreDonne.length());

			justesse = Math.max(justesse, nouveauScore);

		}
		
		return justesse;
	}
	
	/**
	 * Proposition d'un titre incomplet pour la photo courante
	 * @param titre Titre proposé
	 * @return ecart : 0 = champs vide ; 1 = parfait
	 */
	public double proposerTitreIncomplet(int photoIndex, String titre){
        Photo photo = getPhotoFromIndex(photoIndex);

		double justesse = 0;
		
		String titreDonne = titre.toLowerCase(Locale.getDefault());
        titreDonne = StringTools.garderLettresChiffre(StringTools.supprimerAccents(titreDonne));

		// Recherche par rapport à toutes les variantes de titres
		for(String titreVrai : photo.getVariantes()){

			// Attribution seulement si le titre est mieux que les autres
			String titreVraiFormate = StringTools.garderLettresChiffre(StringTools.supprimerAccents(titreVrai.toLowerCase(Locale.getDefault())));

			// Attribution seulement si le titre n'est pas plus petit que la proposition. An empty
			// proposal would divide 0 by 0 below, so it keeps 0.
			if(titreDonne.length() == 0 || titreDonne.length() >= titreVraiFormate.length())
				continue;

			// Recherche en début de mot
			String titreVraiParMorceaux = titreVraiFormate.toLowerCase(Locale.getDefault());
            titreVraiParMorceaux = StringTools.garderLettresChiffre(StringTools.supprimerAccents(titreVraiParMorceaux));
			// Compares with the title's prefix of the same length as the proposal. For "matr"
			// against "thematrix" that prefix is "them".
			titreVraiParMorceaux = titreVraiParMorceaux.substring(0, titreDonne.length());
			
			double nouveauScore = 1-(double)LevenshteinDistance.computeLevenshteinDistance(titreDonne, titreVraiParMorceaux)/(titreVraiParMorceaux.length() + titreDonne.length());
			justesse = Math.max(justesse, nouveauScore);

			// Recherche en fin de mot
			titreVraiParMorceaux = titreVraiFormate.toLowerCase(Locale.getDefault());
            titreVraiParMorceaux = StringTools.garderLettresChiffre(StringTools.supprimerAccents(titreVraiParMorceaux));
			// Then with the suffix of the same length, "trix" in that example. The better of the
			// two scores is kept.
			titreVraiParMorceaux = titreVraiParMorceaux.substring(titreVraiParMorceaux.length()-titreDonne.length(), titreVraiParMorceaux.length());
			
			nouveauScore = 1-(double)LevenshteinDistance.computeLevenshteinDistance(titreDonne, titreVraiParMorceaux)/(titreVraiParMorceaux.length() + titreDonne.length());
			justesse = Math.max(justesse, nouveauScore);
		}
		
		return justesse;
	}

	
	/**
	 * Retourner le nombre de photos trouvees
	 * @return le nombre de photos trouvees
	 */
	public int getNombrePhotosTrouvees(){
		int termines = 0;
		// Iterates the map, so a photo replaced by a later one with the same id is not counted.
		for(int photoId : photosMap.keySet()){
			if(photosMap.get(photoId).isTrouvee())
				termines++;
		}
		
		return termines;
	}
	
	/**
	 * Teste si toutes les photos ont ete trouvees
	 * @return
	 */
	public boolean isFinished(){
		// Returns true for an empty pack.
		for(int photoId : photosMap.keySet())
			if(photosMap.get(photoId).isTrouvee() == false)
				return false;
		return true;
	}
	
	/**
	 * Récupération du nombre de photos
	 * @return Nombre de photos
	 */
	public int getNombrePhotos(){
		return photosList.size();
	}
	
	/**
	 * Remettre le pack à zéro (réinstaurer les photos dans leur état initial)
	 */
	public void reset(){
		for(Photo photo : photosList)
			photo.reset();
	}

    /**
     * Recycle all thumbnails, but not the images if they are loaded.
     */
    public void recycleThumbnails() {
        for(Photo photo : photosList)
            photo.recycleThumbnail();
    }

    /**
     * Recycle all images but not the thumbnails if they are loaded.
     */
    public void recycleImages() {
        for(Photo photo : photosList)
            photo.recycleImage();
    }
	
	/**
	 * Foncion qui retourne sous forme de chaine de caractères le temps submis
	 * @return
	 */
	public String tempsToString(){
		// Temps total passé à cette partie
		double secondes = getTemps();
		// Example: 3725.4 s gives "1h 2m 5s ". Seconds are truncated, and hours and minutes are
		// omitted while zero.
		int minutes = (int)(secondes / 60);
		secondes -= (minutes * 60);
		
		int heures = minutes / 60;
		minutes -= (heures * 60);
		
		String temps = "";
		if(heures > 0)
			temps += heures+"h ";
		if(heures > 0 || minutes > 0)
			temps += minutes+"m ";
		temps += (int)secondes+"s ";
		
		return temps;
	}
	
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public int compareTo(Pack another) {
		// Unlocked packs sort before locked ones, then by ascending difficulty.
		if(isLocked() == another.isLocked()) {
			if(getDifficulty() < another.getDifficulty()) {
				return -1;
			} else if(getDifficulty() > another.getDifficulty()) {
				return 1;
			} else {
				return 0;
			}
		} else if(isLocked() == false) {
			return -1;
		} else {
			return 1;
		}
	}

	public void setPackIdBloquant(int packId) {
		this.packBloquant = packId;
	}
	
	public int getPackBloquant() {
		return this.packBloquant;
	}

	public void setCreationDateSqlite(long date) {
		this.dateCreationUnix = date;
	}
	public long getCreationDateUnix() {
		return dateCreationUnix;
	}

	public void setSource(EPackSource source) {
		this.source = source;
	}
	public EPackSource getSource() {
		return source;
	}
}
