/*
 * Builds one HttpImageManager at startup, with a default memory cache and files kept under
 * BASEDIR, and hands it out through getHttpImageManager.
 */
package testapp.activity;

import android.app.Application;
import android.httpimage.FileSystemPersistence;
import android.httpimage.HttpImageManager;

public class TestApplication extends Application {
	public static final String BASEDIR = "/sdcard/httpimage";

	/**
	 * Null until onCreate runs.
	 */
	private HttpImageManager mHttpImageManager;

	@Override
	public void onCreate() {
		super.onCreate();

		mHttpImageManager = new HttpImageManager(
			HttpImageManager.createDefaultMemoryCache(),
			new FileSystemPersistence(BASEDIR)
		);
	}

	public HttpImageManager getHttpImageManager() {
		return mHttpImageManager;
	}
}
