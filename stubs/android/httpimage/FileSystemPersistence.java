// Stand-in for the image-loading library's disk cache: one file per key, named by MD5.
package android.httpimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileSystemPersistence {
	private static final String TAG = "FileSystemPersistence";
	private final File baseDir;

	public FileSystemPersistence(String baseDir) {
		this.baseDir = new File(baseDir);
	}

	/** Decodes the stored file for the key, or returns null. */
	public Bitmap loadData(String key) {
		File file = fileFor(key);
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/** Stores the bytes for the key; silently skips if the folder cannot be made. */
	public void storeData(String key, byte[] data) {
		if (!baseDir.isDirectory() && !baseDir.mkdirs()) {
			return;
		}
		File file = fileFor(key);
		File tmp = new File(baseDir, file.getName() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(data);
		} catch (IOException e) {
			Log.w(TAG, "cannot store " + key, e);
			tmp.delete();
			return;
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
		}
	}

	private File fileFor(String key) {
		return new File(baseDir, md5Hex(key));
	}

	private static String md5Hex(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
