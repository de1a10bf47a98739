package fr.selrerex.moviequizz.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import fr.selrerex.commun.outils.StringTools;
import fr.selrerex.moviequizz.tools.PhotoTools;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Base for a quiz photo: the title and its variants, masking rectangles, play state, and
 * soft-referenced image and thumbnail caches.
 */
public abstract class Photo{
	protected static final String lettres = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	protected static final float coefFlouImage = 64;
	protected static final float coefFlouThumbnail = 8;

	protected static final int thumbnailWidth = 75;
	protected static final int thumbnailHeight = 100;
	protected static int imageWidth = 600;
	protected static int imageHeight = 800;

	protected int id;
	protected String titre;
	protected ArrayList<String> variantes;

	protected Context context;
    protected ArrayList<RectF> rects;
	
	protected int difficulty;

    protected String pendingProposition = "";

	protected SoftReference<Bitmap> bitmap = null;
    protected SoftReference<Bitmap> thumbnail = null;

	// Donnees de jeu
	protected boolean trouvee;
	protected double time;
	
	/**
	 * Contructeur d'un objet image
	 * @param context
	 * @param id identifiant de l'image
	 * @param titre titre du film
	 */
	protected Photo(Context context, int id, String titre, String rectDefinition){
		this.rects = null;
		this.trouvee = false;
		this.bitmap = null;
		this.thumbnail = null;
		this.time = 0;

		this.id = id;
		this.titre = titre;
		this.context = context;

		variantes = new ArrayList<String>();
        rects = new ArrayList<RectF>();

        // The rectangle definition is a flat ";" list read four numbers at a time as left, top,
        // right, bottom. A trailing group of fewer than four is ignored, an empty string yields no
        // rectangle, and a non-numeric value throws NumberFormatException.
        String[] rectsArrayStr = rectDefinition.split(";");
        for(int i = 0; i+4 <= rectsArrayStr.length; i+=4)
            rects.add(new RectF(Float.parseFloat(rectsArrayStr[i]), Float.parseFloat(rectsArrayStr[i+1]), Float.parseFloat(rectsArrayStr[i+2]), Float.parseFloat(rectsArrayStr[i+3])));
    }

    public static void setImageSize(int screenWidth, int screenHeight) {
        if(screenWidth*4 < screenHeight*3) {
            imageWidth = screenWidth;
            imageHeight = screenWidth*4/3;
        } else {
            imageWidth = screenHeight*3/4;
            imageHeight = screenHeight;
        }
    }
	
	/**
	 * Récupération de l'identifiant de la photo
	 * @return identifiant de la photo
	 */
	public int getId(){
		return id;
	}
	
	/**
	 * Récupération du titre de la photo
	 * @return titre de la photo
	 */
	public String getTitre(){
		return titre;
	}
	
	public int getPoints() {
		// Points : difficulte x 5
		return this.getDifficulty()*5;
	}
	
	/**
	 * Definition des variantes du titre du film
	 * @param variante Variantes du titre du film, separees par ";"
	 */
	public void setVariantes(String variante){
		// The main title is always variant 0. An empty parameter still adds one empty variant,
		// because "".split(";") returns [""].
		variantes.clear();

		// première variante : ajout du titre
		variantes.add(titre);
		
		// Ensuite : ajout des variantes passées en paramètre
		for(String varianteList : variante.split(";"))
			variantes.add(varianteList);
	}
	
	/**
	 * Récupération des variantes de titres du film
	 * @return variantes de titre du film
	 */
	public ArrayList<String> getVariantes(){
		return variantes;
	}
	
	/**
	 * Récupération de la position du ou des rectangles de la photo
	 * @return position du ou des rectangles
	 */
	public ArrayList<RectF> getRects(){
		return rects;
	}

    /**
     * Save the proposition the user is currently typing
     * @param text
     */
    public void setPendingProposition(String text) {
        pendingProposition = text;
    }
    public String getPendingProposition() {
        return pendingProposition;
    }
	
	/**
	 * Fonction qui retourne sous forme de chaine de caractères le temps submis
	 * @return
	 */
	public String tempsToString(){
        // Temps total passé à cette partie
        double secondes = getTime();
        int minutes = (int)(secondes / 60);
        secondes -= (minutes * 60);

        int heures = minutes / 60;
        minutes -= (heures * 60);

        String temps = "";
        if(heures > 0)
            temps += heures+"h ";
        if(heures > 0 || minutes > 0)
            temps += minutes+"m ";
        // Keeps two decimals, formatted in the default locale: 65.5 s gives "1m 5.50 s".
        temps += String.format("%.2f", secondes)+" s";

        return temps;
	}
	
	public boolean isTrouvee() {
		return trouvee;
	}
	public void setTrouvee(boolean b) {
		// Recyclage des images
		recycleImage();
		recycleThumbnail();
		
		trouvee = b;
	}

	public double getTimeBeforeHelp() {
		// Integer arithmetic clamped to 60..120 seconds: difficulty 5 gives 30 + 60 = 90, and 10
		// or more gives 120.
		return Math.max(Math.min((60*this.getDifficulty()/10)+60, 120), 60);
	}
	
	public double getTime() {
		return time;
	}
	public void addTime(double sec) {
		time += sec;
	}
	public void setTime(double sec) {
		time = sec;
	}
	
	/**
	 * Chargement d'une image
	 * @return image chargée
	 */
	public abstract Bitmap loadImage(int maxWidth, int maxHeight);

    public void cacheImage() {
        // Reloads when never loaded or when the soft reference was cleared.
        if(bitmap == null || bitmap.get() == null) {
            bitmap = new SoftReference<Bitmap>(loadImage(imageWidth, imageHeight));
            if(isTrouvee() == false) {
                // The mask uses coefficient 64 on the full image and 8 on the thumbnail.
                PhotoTools.genCryptedBitmap(bitmap.get(), getRects(), coefFlouImage);
            }
        }
    }

	public Bitmap getImage() {
        cacheImage();
		return bitmap.get();
	}	

	public Bitmap getThumbnail() {
		if(thumbnail == null || thumbnail.get() == null){
			thumbnail = new SoftReference<Bitmap>(loadImage(thumbnailWidth, thumbnailHeight));
            if(isTrouvee() == false)
                PhotoTools.genCryptedBitmap(thumbnail.get(), getRects(), coefFlouThumbnail);
        }
		return thumbnail.get();
	}
	
	// Liberer la memoire de l'image
	public void recycleImage(){
		if(bitmap != null && bitmap.get() != null){
			// Recycles, then drops the reference so cacheImage reloads next time.
			bitmap.get().recycle();
            bitmap.clear();
			bitmap = null;
		}
	}
	
	// Liberer la memoire de la miniature
	public void recycleThumbnail(){
		if(thumbnail != null && thumbnail.get() != null){
			thumbnail.get().recycle();
            thumbnail.clear();
			thumbnail = null;
		}
	}

	public void reset(){
		setTrouvee(false);
		time = 0;
	}
	
	/**
	 * Definir la difficulte de la photo
	 * @param difficulte Difficulte de la photo
	 */
	public void setDifficulty(int difficulte){
		this.difficulty = difficulte;
	}
    public int getDifficulty(){
        return difficulty;
    }

	public String getTitreForHelp() {
		// Initialisation
		String str = "";
		boolean precedentLettre = false;
		StringBuilder helpStr = new StringBuilder();
		
		// On parcours tout le titre
		for(int i = 0; i < titre.length(); i++){
			// Accents are stripped only for the letter test, and the original character is what
			// gets shown.
			String caractere = StringTools.supprimerAccents(Character.toString(titre.charAt(i)));
			
			if(lettres.indexOf(caractere) >= 0) { // Si c'est une lettre
				if(precedentLettre)
					str = "\u00A0_"; // On masque la lettre
				else
					str = " "+titre.charAt(i);
				
				precedentLettre = true;
			} else {
				str = "\u00A0"+titre.charAt(i);
				precedentLettre = false;
			}
			
			helpStr.append(str);
		}

		try{
			// Drops the leading separator. An empty title makes substring(1) throw, and the empty
			// string is returned.
			str = helpStr.toString().substring(1);
		} catch (Exception e) {
			str = helpStr.toString();
		}
		
		return str;
	}
}
