// Stand-in for the social sign-in library's adapter: signs in at once and "uploads" to local files.
package org.brickred.socialauth.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SocialAuthAdapter {
	private static final String PREFS = "socialauth";

	/** Supported providers; toString() gives the lowercase name. */
	public enum Provider {
		FACEBOOK, TWITTER;

		@Override
		public String toString() {
			return name().toLowerCase(java.util.Locale.ROOT);
		}
	}

	private final DialogListener listener;
	// Sign-ins are kept per process: the last context given to authorize serves every adapter
	private static Context context;
	private Provider provider;

	public SocialAuthAdapter(DialogListener listener) {
		this.listener = listener;
	}

	/** Records the sign-in for the provider and completes at once. */
	public void authorize(Context context, Provider provider) {
		SocialAuthAdapter.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.provider = provider;
		prefs().edit().putBoolean(provider.toString(), true).commit();
		if (listener != null) {
			listener.onComplete(new Bundle());
		}
	}

	/**
	 * Writes the bitmap (PNG) and the message (UTF-8, fileName + ".txt") under
	 * files/socialauth/&lt;provider&gt;/ and returns 200.
	 */
	public int uploadImage(String message, String fileName, Bitmap bitmap, int quality) throws Exception {
		if (provider == null) {
			throw new Exception("No provider authorized");
		}
		File dir = new File(new File(context.getFilesDir(), PREFS), provider.toString());
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, quality, out)) {
				throw new IOException("Cannot encode image " + fileName);
			}
		}
		try (OutputStream out = new FileOutputStream(new File(dir, fileName + ".txt"))) {
			out.write((message == null ? "" : message).getBytes(StandardCharsets.UTF_8));
		}
		return 200;
	}

	/** Forgets the sign-in; returns whether the provider was signed in. */
	public boolean signOut(String providerName) {
		if (context == null) {
			return false;
		}
		SharedPreferences prefs = prefs();
		boolean was = prefs.getBoolean(providerName, false);
		prefs.edit().remove(providerName).commit();
		return was;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
