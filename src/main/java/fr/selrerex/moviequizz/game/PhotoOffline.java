package fr.selrerex.moviequizz.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class PhotoOffline extends Photo {

	protected int ressourcesId = 0;
	protected Rect srcRect;
	protected Rect destRect;
	protected Paint paint;

	/**
	 * Contructeur d'un objet image
	 * @param context
	 * @param id identifiant de l'image
	 * @param titre titre du film
	 */
	public PhotoOffline(Context context, int id, int ressourcesId, String titre, String rectDefinition){
		super(context, id, titre, rectDefinition);
		this.ressourcesId = ressourcesId;

        srcRect = new Rect(0,0,0,0);
        destRect = new Rect(0,0,0,0);
        paint = new Paint();
    }

	/**
	 * Chargement de l’image depuis le drawable
	 * @return image chargée
	 */
	@Override
	public Bitmap loadImage(int width, int height) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;

        // First decode with inJustDecodeBounds=true to check dimensions
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), this.ressourcesId, opt);

        // Calculate inSampleSize
        int inSampleSize = 1;
        // Doubles the sample size while halving still exceeds both targets. For 2400x3200 with a
        // 600x800 target it stops at 2, decoding 1200x1600.
        while(opt.outWidth/inSampleSize/2 > width && opt.outHeight/inSampleSize/2 > height) {
            inSampleSize *= 2; // inSampleSize works with power of 2
        }
        opt.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        opt.inJustDecodeBounds = false;
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), this.ressourcesId, opt);

		// Scale bitmap to fit Width AND Height
		Bitmap imageBitmap = null;
        // After the second decode, outWidth and outHeight are the subsampled size. The result is
        // stretched to exactly width x height, ignoring aspect ratio.
        if(width != opt.outWidth || height != opt.outHeight) {
			imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			srcRect.left = 0; srcRect.top = 0; srcRect.right = opt.outWidth; srcRect.bottom = opt.outHeight;
			destRect.left = 0; destRect.top = 0; destRect.right = width; destRect.bottom = height;
			Canvas canvas = new Canvas(imageBitmap);
			canvas.drawBitmap(src, srcRect, destRect, paint);
			src.recycle();
			src = null;
        } else {
			// Decoded bitmaps are immutable, so this is a mutable copy in the same format.
			imageBitmap = src.copy(Bitmap.Config.RGB_565, true);
		}

        return imageBitmap;
	}
}
