/*
 * Shows a Pack's picture in an ImageView whose height follows its width by a fixed ratio. Once a
 * pack is set and the view has a measured size, valider looks for a bitmap cached under "Pack"
 * plus the pack id. On a miss it queues the view and pack on one static PackViewDrawerThread
 * shared by every PackView. That thread's callback passes view, pack and bitmap to
 * onPackImageCreated, which caches the bitmap and posts it to the view through a Handler. The
 * valide flag stops a view from looking up or queuing the same pack twice.
 */
package fr.selrerex.moviequizz.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.httpimage.HttpImageManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import fr.selrerex.moviequizz.R;
import fr.selrerex.moviequizz.controllers.ApplicationController;
import fr.selrerex.moviequizz.game.Pack;
import fr.selrerex.moviequizz.tools.PackViewDrawerThread;

public class PackView extends ImageView
{
	/**
	 * Static, so each new view overwrites it with its screen's densityDpi, and all views share the
	 * latest value.
	 */
	protected static int density = 0;
	/**
	 * Replaced by the PackView aspectRatio attribute when the layout sets one.
	 */
	protected double aspectRatio = 0.775; // height/width

	protected HttpImageManager imageManager;
	/**
	 * Made during construction, so posted runnables run on the looper of the thread that built the
	 * view.
	 */
	protected Handler hdlr = new Handler();

	protected Pack pack;

	public PackView(Context context)
	{
		super(context);
		init();
	}

	public PackView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		readAttributeSet(context, attrs);
		init();
	}

	public PackView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		readAttributeSet(context, attrs);
		init();
	}

	protected void readAttributeSet(Context context, AttributeSet attrs)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PackView);
		int N = a.getIndexCount();
		for (int i = 0; i < N; ++i)
		{
			int attr = a.getIndex(i);
			switch (attr)
			{
			case R.styleable.PackView_aspectRatio:
				aspectRatio = a.getFloat(i, 0.775f);
				break;
			}
		}
		a.recycle();
	}

	@SuppressLint("InlinedApi")
	protected void init()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.densityDpi;
		imageManager = ((ApplicationController) getContext().getApplicationContext()).getHttpImageManager();
	}

	/**
	 * True once the current pack has been looked up in cache or queued; setPack resets it.
	 */
	protected boolean valide = false;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// automatic aspect ratio with max width
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		// The height spec is ignored: a width of 400 with ratio 0.775 gives a height of 310.
		setMeasuredDimension(parentWidth, (int) (parentWidth * aspectRatio));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (!valide)
		{
			// Sizes the shared renderer before valider can queue this view.
			packImageRenderer.setSize(w, h, density);
			valider();
		}
	}

	public void setPack(Pack pack)
	{
		// Compares references, so setting the same pack again does nothing.
		if (pack != this.pack)
		{
			this.pack = pack;

			setImageBitmap(null);
			valide = false;
			valider();
		}
	}

	protected void onPackImageCreated(Pack pack, final Bitmap bitmap)
	{
		// Drops a result for a pack this view no longer shows, without caching it.
		if (pack == this.pack)
		{
			// Enregistre l'image en cache
			String key = "Pack"+pack.getPackId(); 
			imageManager.cacheLocalImage(key, bitmap);
			
			this.hdlr.post(new Runnable()
			{
				@Override
				public void run()
				{
					PackView.this.setImageBitmap(bitmap);
				}
			});

		}
	}

	protected void valider()
	{
		if (pack != null)
		{
			// Tentative de récupération du LocalCache
			String key = "Pack"+pack.getPackId(); 
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
					
			// Vérifie que les dimensions ont été saisies
			if (width > 0 && height > 0)
			{
				valide = true;
				
				// Check local cache
				Bitmap thumbnail = imageManager.loadLocalCachedImage(key);

				// Place l'image (en cache ou null)
				setImageBitmap(thumbnail);

				// Si l'image n'est pas en cache, demande son rendu
				if (thumbnail == null)
				{
					packImageRenderer.push(this, pack);
				}
			}
		}
	}

	protected static PackViewDrawerThread packImageRenderer = new PackViewDrawerThread(new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the view, pack and bitmap back from the renderer.
			packImageRenderer.getPackView().onPackImageCreated(packImageRenderer.getPack(), packImageRenderer.getBitmap());
		}
	});

	static
	{
		// Starts the shared renderer once, when the class loads.
		packImageRenderer.start();
	}
}
