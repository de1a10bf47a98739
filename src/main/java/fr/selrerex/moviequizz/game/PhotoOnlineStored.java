package fr.selrerex.moviequizz.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;

/**
 * Photo whose image was stored locally as movie_<id>.jpg in the app's external pictures directory.
 */
public class PhotoOnlineStored extends Photo {
    protected Rect srcRect;
    protected Rect destRect;
    protected Paint paint;

    /**
     * Contructeur d'un objet image
     * @param context
     * @param id identifiant de l'image
     * @param titre titre du film
     */
    public PhotoOnlineStored(Context context, int id, String titre, String rectDefinition){
        super(context, id, titre, rectDefinition);

        srcRect = new Rect(0,0,0,0);
        destRect = new Rect(0,0,0,0);
        paint = new Paint();
    }

    /**
     * Chargement de l'image localement
     * @return image chargée
     */
    @Override
    public Bitmap loadImage(int width, int height) {
        // Construction du chemin de l'image
        String filePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/movie_"+id+".jpg";

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;

		/* First decode with inJustDecodeBounds=true to check dimensions */
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);

		/* Calculate inSampleSize */
        int inSampleSize = 1;
        // Same subsampling rule as the resource loader: 2400x3200 with a 600x800 target decodes at
        // sample size 2.
        while(opt.outWidth/inSampleSize/2 > width && opt.outHeight/inSampleSize/2 > height)
            inSampleSize *= 2; // inSampleSize works with power of 2

        opt.inSampleSize = inSampleSize;

		/* Decode bitmap with inSampleSize set */
        opt.inJustDecodeBounds = false;
        Bitmap src = BitmapFactory.decodeFile(filePath, opt);

        Bitmap imageBitmap = null;
        // A missing or undecodable file yields null.
        if(src == null)
            imageBitmap = null;
        else if(width != opt.outWidth || height != opt.outHeight) {
            imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            srcRect.left = 0; srcRect.top = 0; srcRect.right = opt.outWidth; srcRect.bottom = opt.outHeight;
            destRect.left = 0; destRect.top = 0; destRect.right = width; destRect.bottom = height;
            Canvas canvas = new Canvas(imageBitmap);
            canvas.drawBitmap(src, srcRect, destRect, paint);
            src.recycle();
            src = null;
        } else
            imageBitmap = src.copy(Bitmap.Config.RGB_565, true);

        return imageBitmap;
    }
}
