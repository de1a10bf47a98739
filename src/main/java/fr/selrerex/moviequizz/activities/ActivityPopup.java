/*
 * Shows a drawable passed in the intent as a small titleless popup, then finishes itself after a
 * delay. Callers put a drawable id under DRAWABLE_RESSOURCE and may put a duration in milliseconds
 * under DURATION, which defaults to 1000.
 */
package fr.selrerex.moviequizz.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.selrerex.moviequizz.R;

public class ActivityPopup extends Activity {

	public static final String DRAWABLE_RESSOURCE 	= "ressource";
	public static final String DURATION				= "duration";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Getting intent parameters
		Intent intent = getIntent();
		// Falls back to 0 when the extra is missing.
		final int ressource		= intent.getIntExtra(DRAWABLE_RESSOURCE, 0);
		final int duration		= intent.getIntExtra(DURATION, 1000);
		
		// Setting window properties
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Creating ImageView
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(ressource);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts 10 dp into pixels for the current screen density; for example, at density 2.0
		// the margin is 20 px on each side.
		int marge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
		params.setMargins(marge, marge, marge, marge);
		setContentView(imageView, params);
		// The background goes on the root view, so the popup frame surrounds both the image and
		// its margin.
		imageView.getRootView().setBackgroundResource(R.drawable.popup_background);
		
		// Destroy after a delay
		Handler hdlr = new Handler();
		// The Handler is bound to the thread that runs onCreate, so finish runs there once
		// duration milliseconds have passed.
		hdlr.postDelayed(new Runnable() {
			@Override
			public void run(){
				finish();
			}
		}, duration);
	}
}
