package fr.selrerex.moviequizz.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.httpimage.HttpImageManager;
import android.net.Uri;
import android.widget.ImageView;

import fr.selrerex.moviequizz.controllers.ApplicationController;

/**
 * Cover image fetched over HTTP. It has id 0, an empty title and no rectangles, and always counts
 * as found, so it is never masked.
 */
public class PhotoOnline extends Photo implements HttpImageManager.OnLoadResponseListener {

	protected int ressourcesId = 0;
	protected Rect srcRect;
	protected Rect destRect;
	protected Paint paint;
    protected String strUrl;
    protected Bitmap responseBitmap;
    protected boolean responseReceived;

	/**
	 * Contructeur d'un objet image en ligne
	 * @param context
	 * @param strUrl adresse de l'image
	 */
	public PhotoOnline(Context context, String strUrl){
		super(context, 0, "", "");
		this.strUrl = strUrl;

        srcRect = new Rect(0,0,0,0);
        destRect = new Rect(0,0,0,0);
        paint = new Paint();

        trouvee = true;
    }

    @Override
    public boolean isTrouvee() {
        return true;
    }

    /**
     * Chargement de l'un objet image en ligne
     * @return image en ligne chargée
     */
    @Override
    public Bitmap loadImage(int width, int height) {
        HttpImageManager imageManager = ((ApplicationController)context.getApplicationContext()).getHttpImageManager();
        HttpImageManager.LoadRequest loadReq = new HttpImageManager.LoadRequest(Uri.parse(strUrl), this);

        responseBitmap = null;
        // A non-null result is returned at once. Otherwise the calling thread blocks until
        // onLoadResponse or onLoadError has answered. The lock is held from the request on, so
        // an answer that comes before the wait is not lost.
        synchronized (this) {
            responseReceived = false;
            responseBitmap = imageManager.loadImage(loadReq);
            if(responseBitmap == null){
                // Attente de la reponse asynchrone du chargement
                try {
                    while (!responseReceived)
                        this.wait();
                } catch (InterruptedException e) {}
            }
        }

        Bitmap localBitmapReference = responseBitmap;
        // Cleared after reading so a later call does not return this bitmap.
        responseBitmap = null;
        return localBitmapReference;
    }

    /**
     * Chargement de l'un objet image en ligne directement dans une ImageView
     * La taille de l'image doit correspondre à celle de l'imageview; sinon, il y aura des déformations
     */
    public void directLoadToImageView(ImageView imageView) {
        HttpImageManager imageManager = ((ApplicationController)context.getApplicationContext()).getHttpImageManager();
        HttpImageManager.LoadRequest loadReq = new HttpImageManager.LoadRequest(Uri.parse(strUrl), imageView);

        // Shows whatever loadImage returns right now, which may be null.
        imageView.setImageBitmap(imageManager.loadImage(loadReq));

    }

    @Override
    public void onLoadResponse(HttpImageManager.LoadRequest r, Bitmap data) {
        synchronized (this) {
            responseBitmap = data;
            responseReceived = true;
            this.notify();
        }
    }

    @Override
    public void onLoadProgress(HttpImageManager.LoadRequest r, long totalContentSize, long loadedContentSize) {}

    @Override
    public void onLoadError(HttpImageManager.LoadRequest r, Throwable e) {
        // Wakes the waiting loader without setting a bitmap, so loadImage returns null.
        synchronized (this) {
            responseReceived = true;
            this.notify();
        }
    }
}
