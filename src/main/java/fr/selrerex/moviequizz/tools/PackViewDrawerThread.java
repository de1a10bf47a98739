package fr.selrerex.moviequizz.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import fr.selrerex.moviequizz.game.Pack;
import fr.selrerex.moviequizz.views.PackView;

import java.util.Vector;

/**
 * Worker that renders pack preview bitmaps one at a time from a queue. It runs onComplete on this
 * worker thread, and the result is read through the getters.
 */
public class PackViewDrawerThread implements Runnable{

	// Image générée
	protected Bitmap generatedBitmap;
	/**
	 * These hold the last result only until the next loop pass resets them to null, so they are
	 * meant to be read inside onComplete.
	 */
	protected Pack generatedPack;
	protected PackView generatedPackView;
	
	// Taille de l'image souhaitée
	protected int width, height;
	
	// Constantes du pack
	protected final int angleOuverture = 50;
	protected final int offsetOuverture = -5;					// Angle du pack
	protected final double etalement = 0.3;					// Etalement du pack en % de la taille de la vue
	protected final double offsetX = -0.08;							// Décalage vers l'écran du pack en X en % de la largeur de la vue
	protected int photoCount = 3;
	protected int density = DisplayMetrics.DENSITY_DEFAULT;
	protected Rect rect;
	
	// Status
	protected volatile boolean stop;
	
	// Action, cible et thread
	protected Thread thread;
	protected Runnable onComplete = null;
	
	// Vector liste d'attente des packs
	protected Vector<Pack> filePacks;
	protected Vector<PackView> filePacksViews;
	
	// Paint pour l'affichage
	protected Paint paint, paintFrame;
	
	/**
	 * Definition de la taille de l'image souhaitée
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height, int density){
		this.width = width;
		this.height = height;
		this.density = density;
	}
	
	/**
	 * Constructeur
	 * @param onComplete
	 */
	public PackViewDrawerThread(Runnable onComplete){
		rect = new Rect();
		
		stop = false;
		this.onComplete = onComplete;
		filePacks = new Vector<Pack>();
		filePacksViews = new Vector<PackView>();
		paint = new Paint();
		paintFrame = new Paint();
		paintFrame.setARGB(255, 0, 0, 0);
		paintFrame.setAntiAlias(true);
		paintFrame.setDither(true);
		paintFrame.setFilterBitmap(true);
		
		thread = new Thread(this);
	}
	
	/**
	 * Ajoute un pack à la liste
	 * @param packView
	 * @param pack
	 */
	public synchronized void push(PackView packView, Pack pack){
		// A view already queued is replaced, so each view has at most one pending pack. The newest
		// request goes to the front. Both vectors stay aligned by index.
		int index = filePacksViews.indexOf(packView);
		if (index>=0){
			Log.i("Packs", "View annulée");
			filePacks.remove(index);
			filePacksViews.remove(index);
		}
			
		filePacks.add(0, pack);
		filePacksViews.add(0, packView);
		notify();
	}

	/**
	 * Démarrage du thread
	 */
	public void start(){
		thread.start();
	}
	
	/**
	 * Arrêt du thread
	 */
	public synchronized void stopFairly(){
		stop = true;
		this.notify();
	}
	
	/**
	 * Retourne l'image générée
	 * @return
	 */
	public synchronized Bitmap getBitmap(){
		return generatedBitmap;
	}
	
	/**
	 * Retourne le pack généré
	 * @return
	 */
	public synchronized Pack getPack(){
		return generatedPack;
	}
	
	/**
	 * Retourne la vue du pack généré
	 * @return
	 */
	public synchronized PackView getPackView(){
		return generatedPackView;
	}

	
	/**
	 * Régles du thread
	 */
	@Override
	public void run() {
		// Nothing is dequeued until setSize has given a positive width and height. Until then,
		// packs stay queued.
		while(!stop){			
			generatedPack = null;
			generatedPackView = null;
			generatedBitmap = null;
			
			synchronized (this) {
				if (filePacks.size()>0 && width>0 && height>0){
					generatedPack = filePacks.remove(0);
					generatedPackView = filePacksViews.remove(0);
				}
			}
				
			// Si un pack est à générer
			if (generatedPack != null){
				
				// Generation de l'image du pack
				generatedBitmap = genPack();
				
				// Appel du onComplete
				onComplete.run();
			}
			
			
			// Si il n'y a plus de packs on attend. The test is made under the lock that push and
			// stopFairly take, so their notify cannot come between the test and the wait.
			try {
				synchronized (this) {
					if (filePacks.size()<=0 && !stop){
						wait();
					}
				}
			} catch (InterruptedException e) {
			}
		}
		
	}
	
	
	/**
	 * Générer l'image demandée : un paquet de X photos
	 */
	protected Bitmap genPack(){
		
		// Calcul des dimensions pour le canvas
		int etalementPixel = (int) (width*etalement);
		int photoWidth = (int) (width / 2.6);
		int photoHeight = (int) (photoWidth *1.5);
		rect.set(-photoWidth / 2, -photoHeight / 2, photoWidth / 2, photoHeight / 2);
		int centreX = width / 5 * 3;
		int centreY = height / 2;
		int bordure = density*3/DisplayMetrics.DENSITY_DEFAULT;
		int shadow = density*3/DisplayMetrics.DENSITY_DEFAULT;
		
		Bitmap bitmapTemp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmapTemp);

		canvas.save();
		canvas.translate(centreX, centreY);

		// Boucle sur toutes les photos
		for (int i=0 ; i<photoCount ; i++){
			canvas.save();

			// On déplace le canvas du décalage en x de la carte plus l'étalement plus la position en x de la carte
			canvas.translate((int)(width * offsetX )- etalementPixel/2 + etalementPixel * i /(photoCount-1), 0);
			// Rotation du canvas
			canvas.rotate((angleOuverture/(photoCount-1) *  i - angleOuverture/2 + offsetOuverture));

			// Tracé du rectangle
			paintFrame.setShadowLayer(shadow, -shadow, shadow, 0xFF000000);
			paintFrame.setARGB(255, 255, 255, 255);
			canvas.drawRect(rect.left - bordure, rect.top - bordure, rect.right + bordure, rect.bottom + bordure, paintFrame);
			// The shadow is cleared so the photo itself is drawn without one.
			paintFrame.setShadowLayer(0, 0, 0, 0);

			// Tracé de la photo
			try {
				// Photos are drawn in reverse index order, so index 0 ends up on top. A pack with
				// fewer photos leaves the white frame empty.
				if (generatedPack.getPhotoFromIndex(photoCount-i-1)!=null){
					Bitmap photo = generatedPack.getPhotoFromIndex(photoCount-i-1).getThumbnail();
					canvas.drawBitmap(photo, null, rect, paintFrame);
				}
			} catch(IndexOutOfBoundsException e){
			}

			canvas.restore();
		}
		
		canvas.restore();
		
		return bitmapTemp;
	}
	
	

}
