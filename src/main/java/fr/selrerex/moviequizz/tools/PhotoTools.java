package fr.selrerex.moviequizz.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class PhotoTools {

	/**
	 * Floute directement dans l'image les zones données (coordonnées en proportion de la taille de l'image)
	 */
	public static void genCryptedBitmap(Bitmap image, ArrayList<RectF> rects, float coefDiviseur){
		if (image != null){
			Rect dest = new Rect();
			Rect source = new Rect();
			// On réduit l'image en fonction de la zone de texte à laquelle elle est associée
			Bitmap imageFloue = Bitmap.createScaledBitmap(image, (int)(image.getWidth()/coefDiviseur), (int)(image.getHeight()/coefDiviseur),false);
			Canvas canvas = new Canvas(image);
			for(RectF titre : rects){
				dest.set((int)(titre.left*image.getWidth()), (int)(titre.top*image.getHeight()), (int)(titre.right*image.getWidth()), (int)(titre.bottom*image.getHeight()));
				source.set((int)(titre.left*imageFloue.getWidth()), (int)(titre.top*imageFloue.getHeight()), (int)(titre.right*imageFloue.getWidth()), (int)(titre.bottom*imageFloue.getHeight()));
				// Si besoin on ajuste pour bien étendre la source
				if(source.width()==0){
					if(source.left>0)
						source.left--;
					else
						source.right++;
				}
				if(source.height()==0){
					if(source.top>0)
						source.top--;
					else
						source.bottom++;
				}
				canvas.drawBitmap(imageFloue, source, dest, null);
			}
			// On libére la ressource mémoire du bitmap scalé
			imageFloue.recycle();
		}

	}
}
