/*
 * Stores and reads pack progress in a local SQLite database, and fills it from pack databases
 * shipped as raw resources or downloaded inside zip archives. The constructor imports every raw
 * resource whenever the stored app version code differs from the running one, then records the new
 * code. Each public method opens the shared connection through the helper, works on it and closes
 * it, so the bdd field is only valid between an open and a close. importLocalBD is the single
 * import path: it copies Pack, Movie and Compose rows from a temporary database into the local one
 * and keeps any row whose key is already present.
 */
package fr.selrerex.moviequizz.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Environment;

import fr.selrerex.moviequizz.R;
import fr.selrerex.moviequizz.controllers.ApplicationController;
import fr.selrerex.moviequizz.game.EPackSource;
import fr.selrerex.moviequizz.game.Pack;
import fr.selrerex.moviequizz.game.Photo;
import fr.selrerex.moviequizz.game.PhotoOffline;
import fr.selrerex.moviequizz.game.PhotoOnlineStored;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BDAccess {

	
	/**
	 * Used for resources, preferences and file folders, and passed on when building Pack and Photo
	 * objects.
	 */
	private Context context = null;
	
	private static final String NOM_BDD = "packs.db";
	/**
	 * Set by open and closed by close; every method that reads or writes it brackets its work
	 * between the two calls.
	 */
	private SQLiteDatabase bdd;
	private static final int VERSION_BDD = 2;
	
	/**
	 * Helper for the local database; its version number decides whether onCreate or onUpgrade runs
	 * on the first open.
	 */
	private EmbeddedBDHelper accesBaseSQLite;

	/**
	 * A missing entry reads as -1, which never matches a real version code, so the first run
	 * always imports. The import runs here on the calling thread before the new code is saved, so
	 * if the process stops during the import, it runs again on the next construction.
	 */
	public BDAccess(Context c) {
		context = c;
		accesBaseSQLite = new EmbeddedBDHelper(c, NOM_BDD, null, VERSION_BDD);
		
		SharedPreferences prefs = c.getSharedPreferences(ApplicationController.PREFS_NAME, Context.MODE_PRIVATE);
		int versionCode = ((ApplicationController)c.getApplicationContext()).getVersionCode();
		int version = prefs.getInt("versionCode", -1);
		
		if (version != versionCode) {
			installPacksOffline();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("versionCode", versionCode);
			editor.commit();
		}
	}
	
	/**
	 * Makes the same version test as the constructor without importing or writing preferences, so
	 * a caller can tell beforehand whether constructing BDAccess will import.
	 */
	public static boolean needBDImport(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(ApplicationController.PREFS_NAME, Context.MODE_PRIVATE);
		int versionCode = ((ApplicationController)c.getApplicationContext()).getVersionCode();
		int version = prefs.getInt("versionCode", -1);
		return (version != versionCode);
	}

	/**
	 * If the first attempt throws, it waits 500 ms and tries once more; a second failure
	 * propagates to the caller. An interrupt during the wait is ignored.
	 */
	protected void open() {
		try {
			bdd = accesBaseSQLite.getWritableDatabase();
		} catch (Exception e) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
			bdd = accesBaseSQLite.getWritableDatabase();
		}
	}

	protected void close() {
		bdd.close();
	}
	
	private void installPacksOffline() {
		// Every raw resource is treated as a pack database to import
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Each public static field of R.raw holds a resource id; a field that cannot be read as an
		// int is skipped.
		Field[] fields = R.raw.class.getFields();
		for (Field f: fields) {
			try {
				list.add(f.getInt(null));
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}
		
		// One temp path is reused, each resource overwriting the previous copy; its .sqlite ending
		// is what lets importLocalBD accept it.
		String outFileName = context.getFilesDir() + "/temp.sqlite";
		for (int id : list) {
			// Any exception while copying or importing skips that resource, and the loop moves on
			// to the next one.
			try {
				InputStream myInput = context.getResources().openRawResource(id);
				OutputStream myOutput = new FileOutputStream(outFileName);
				byte[] buffer = new byte[1024];
				int length;

				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
				myOutput.close();
				myInput.close();
				importLocalBD(outFileName);
			} catch (IOException e) {
			} catch (Exception e) {
			}
		}
		// Removed once after the loop, so only the last copy is still there to delete.
		File temp = new File(outFileName);
		temp.delete();
	}
	
	/**
	 * Images are flattened into the pictures folder by base name. Other entries keep their
	 * relative path under the external files folder, their folders created, and .sqlite entries
	 * are imported and then deleted. Directory entries are skipped. An I/O error stops the loop
	 * silently, leaving earlier entries in place.
	 */
	public void installPacksOnline(File filePath) {
		try {
		    InputStream is = new FileInputStream(filePath);
	        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		
            ZipEntry ze;
	        while ((ze = zis.getNextEntry()) != null) {
	            File outputFile;
	            
	            if (ze.getName().endsWith(".jpg")) {
	                File file = new File(ze.getName());
	            	outputFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.getName());
	            } else {
	            	File baseDir = context.getExternalFilesDir(null);
	            	outputFile = new File(baseDir, ze.getName());
	            	// Skips entries whose canonical path ends up outside the base folder, such as
	            	// ../x.sqlite.
	            	if (!isInsideDirectory(baseDir, outputFile)) {
	            		continue;
	            	}
	            }
	            if (ze.isDirectory()) {
	            	continue;
	            }
	            // Creates the folders along the entry's path; for a .jpg entry this is the
	            // pictures folder itself.
	            outputFile.getParentFile().mkdirs();
	            
            	OutputStream output = new FileOutputStream(outputFile);
	            byte[] data = new byte[1024];

	            int count;
	            while (true) {
	                count = zis.read(data);
	                if (count == -1) {
	                    break;
	                }
	              	output.write(data, 0, count);
	            }
	            output.flush();
	            output.close();
	            
	            // The extracted database is only needed for the import, so it is removed
	            // afterwards; other extracted files stay.
	            if (ze.getName().endsWith(".sqlite")) {
	            	importLocalBD(outputFile.getAbsolutePath());
	            	outputFile.delete();
	            }
	        }
	        zis.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
	 * separator stops a sibling folder with a longer name from matching: with base /a/files, the
	 * file /a/files2/x does not start with /a/files/. A null dir falls back to the current working
	 * folder.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = (dir != null ? dir : new File("")).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Ignores any path not ending in .sqlite. Copies the three tables in the order Pack, Movie,
	 * Compose, each row through insertOrThrow, so a row whose key already exists locally raises a
	 * constraint error that is caught, and the local row keeps its lock state and progress.
	 */
	private void importLocalBD(String outFileName) throws RuntimeException {
		if (outFileName.endsWith(".sqlite")) {
			open();
			SQLiteDatabase tempDB;
			try {
				tempDB = SQLiteDatabase.openDatabase(outFileName, null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteDatabaseCorruptException | SQLiteCantOpenDatabaseException e) {
				// The default error handler deletes a corrupt file, so opening it again cannot find it.
				close();
				return;
			}

			// With no column list the cursor returns the source table's columns in their declared
			// order, so the DownloadedBDHelper index constants must match that order.
			Cursor cursor = tempDB.query(DownloadedBDHelper.TABLE_PACK, null, null, null, null, null, null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				ContentValues values = new ContentValues();
				values.put(DownloadedBDHelper.PACK_ID, cursor.getInt(DownloadedBDHelper.PACK_ID_index));
				values.put(DownloadedBDHelper.PACK_LABEL, cursor.getString(DownloadedBDHelper.PACK_LABEL_index));            
				values.put(DownloadedBDHelper.PACK_TYPE, cursor.getInt(DownloadedBDHelper.PACK_TYPE_index));
				values.put(DownloadedBDHelper.PACK_CREATION_DATE, cursor.getString(DownloadedBDHelper.PACK_CREATION_DATE_index));
				values.put(DownloadedBDHelper.PACK_DIFFICULTY, cursor.getString(DownloadedBDHelper.PACK_DIFFICULTY_index));
				values.put(DownloadedBDHelper.PACK_REQUIRED_PACK_ID, cursor.getString(DownloadedBDHelper.PACK_REQUIRED_PACK_ID_index));
				values.put(DownloadedBDHelper.PACK_REQUIRED_POINTS, cursor.getString(DownloadedBDHelper.PACK_REQUIRED_POINTS_index));
				values.put(DownloadedBDHelper.PACK_LOCKED, cursor.getString(DownloadedBDHelper.PACK_LOCKED_index));
				values.put(DownloadedBDHelper.PACK_LANGUAGE, cursor.getString(DownloadedBDHelper.PACK_LANGUAGE_index));

				try {
					// Duplicate packs are dropped silently, while failed movie and compose inserts
					// print their stack trace.
					bdd.insertOrThrow(DownloadedBDHelper.TABLE_PACK, null, values);
				} catch (SQLiteConstraintException e) {
				}

				cursor.moveToNext();
			}  
			cursor.close();

			cursor = tempDB.query(DownloadedBDHelper.TABLE_MOVIE, null, null, null, null, null, null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {

				ContentValues values = new ContentValues();
				values.put(DownloadedBDHelper.MOVIE_ID, cursor.getInt(DownloadedBDHelper.MOVIE_ID_index));          
				values.put(DownloadedBDHelper.MOVIE_TITLE, cursor.getString(DownloadedBDHelper.MOVIE_TITLE_index));                     
				values.put(DownloadedBDHelper.MOVIE_YEAR, cursor.getInt(DownloadedBDHelper.MOVIE_YEAR_index));
				values.put(DownloadedBDHelper.MOVIE_DIRECTOR, cursor.getString(DownloadedBDHelper.MOVIE_DIRECTOR_index));
				values.put(DownloadedBDHelper.MOVIE_TYPE, cursor.getString(DownloadedBDHelper.MOVIE_TYPE_index));
				values.put(DownloadedBDHelper.MOVIE_RECT, cursor.getString(DownloadedBDHelper.MOVIE_RECT_index));
				values.put(DownloadedBDHelper.MOVIE_DIFFICULTY, cursor.getString(DownloadedBDHelper.MOVIE_DIFFICULTY_index));
				// The source's completed and time columns are not copied.
				values.put(DownloadedBDHelper.MOVIE_VARIANTES, cursor.getString(DownloadedBDHelper.MOVIE_VARIANTES_index));

				try {
					bdd.insertOrThrow(DownloadedBDHelper.TABLE_MOVIE, null, values);
				} catch (SQLiteConstraintException e) {
					e.printStackTrace();
				}

				cursor.moveToNext();
			}
			cursor.close();

			cursor = tempDB.query(DownloadedBDHelper.TABLE_COMPOSE, null, null, null, null, null, null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {

				ContentValues values = new ContentValues();
				values.put(DownloadedBDHelper.COMPOSE_ID_MOVIE, cursor.getInt(DownloadedBDHelper.COMPOSE_ID_MOVIE_index));
				values.put(DownloadedBDHelper.COMPOSE_ID_PACK, cursor.getInt(DownloadedBDHelper.COMPOSE_ID_PACK_index));
				values.put(DownloadedBDHelper.COMPOSE_POSITION, cursor.getInt(DownloadedBDHelper.COMPOSE_POSITION_index));   
				// Source Compose rows carry no progress, so each new link starts not completed,
				// with a time of 0.
				values.put(EmbeddedBDHelper.COMPOSE_COMPLETED, 0);
				values.put(EmbeddedBDHelper.COMPOSE_TIME, 0);

				try {
					bdd.insertOrThrow(DownloadedBDHelper.TABLE_COMPOSE, null, values);
				} catch (SQLiteConstraintException e) {
					e.printStackTrace();
				}

				cursor.moveToNext();
			}
			cursor.close();

			// Both connections are closed before the temporary database's journal file is removed.
			tempDB.close();
			close();
			
			
            File journalSqlite = new File(outFileName + "-journal");
            if (journalSqlite.exists()) {
            	journalSqlite.delete();
            }
			
		}
	}

	
	/**
	 * Writes 1 or 0 for found, plus the stored time, to every Compose row of this movie, so the
	 * same progress shows in every pack that contains it.
	 */
	public void savePhoto(Photo photo) {
		open();

		ContentValues values = new ContentValues();
		values.put(EmbeddedBDHelper.COMPOSE_COMPLETED, (photo.isTrouvee())?1:0);
		values.put(EmbeddedBDHelper.COMPOSE_TIME, photo.getTime());

		bdd.update(EmbeddedBDHelper.TABLE_COMPOSE, values, EmbeddedBDHelper.COMPOSE_ID_MOVIE + " = " + photo.getId(), null);    

		close();

	}

	/**
	 * Refreshes only the locked flag, treating any value above 0 as locked; if no row has this
	 * pack's id, the pack is left unchanged.
	 */
	public void updatePackFromBD(Pack pack) {
		open();

		Cursor c = bdd.query(EmbeddedBDHelper.TABLE_PACK, null, EmbeddedBDHelper.PACK_ID + " = " + pack.getPackId() , null, null, null, null);
		if (c.moveToFirst()) {
			pack.setLocked( (c.getInt(EmbeddedBDHelper.PACK_LOCKED_index)> 0) );
		}
		c.close();

		close();
	}

	/**
	 * Clears the locked flag of every pack whose requiredPackId is this pack's id, and returns how
	 * many rows the update touched; 0 means no pack pointed at it.
	 */
	public int unlockPacks(Pack pack) {
		open();

		ContentValues values = new ContentValues();
		values.put(EmbeddedBDHelper.PACK_LOCKED, 0);

		int nbPacksUnlocked = bdd.update(EmbeddedBDHelper.TABLE_PACK, values, EmbeddedBDHelper.PACK_REQUIRED_PACK_ID + " = " + pack.getPackId(), null);

		close();
		return nbPacksUnlocked;
	}

	/**
	 * Returns the packs of one source type with their photos attached; no matching row gives an
	 * empty list.
	 */
	public ArrayList<Pack> getPacks(EPackSource type) {
		ArrayList<Pack> packs = new ArrayList<Pack>();
		open();

		Cursor c;
		// Both orders put unlocked packs (locked 0) before locked ones; monthly packs then come
		// newest first, and all other types come easiest first.
		if (type == EPackSource.SOURCE_MENSUELS) {
			c = bdd.query(EmbeddedBDHelper.TABLE_PACK, null, EmbeddedBDHelper.PACK_TYPE + " = " + type.id(), null, null, null, EmbeddedBDHelper.PACK_LOCKED + " ASC, " + EmbeddedBDHelper.PACK_CREATION_DATE + " DESC");
		} else {
			c = bdd.query(EmbeddedBDHelper.TABLE_PACK, null, EmbeddedBDHelper.PACK_TYPE + " = " + type.id(), null, null, null, EmbeddedBDHelper.PACK_LOCKED + " ASC, " + EmbeddedBDHelper.PACK_DIFFICULTY + " ASC");
		}
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			Pack pack = new Pack(context, c.getInt(EmbeddedBDHelper.PACK_ID_index), c.getString(EmbeddedBDHelper.PACK_LABEL_index), c.getDouble(EmbeddedBDHelper.PACK_DIFFICULTY_index));
			pack.setSource(type);
			pack.setLocked((c.getInt(EmbeddedBDHelper.PACK_LOCKED_index)> 0));
			pack.setPackIdBloquant(c.getInt(EmbeddedBDHelper.PACK_REQUIRED_PACK_ID_index));
			// The creation date column is read as a number here.
			pack.setCreationDateSqlite(c.getLong(EmbeddedBDHelper.PACK_CREATION_DATE_index));

			// Each pack's photos are loaded with a separate query, in Compose position order.
			Vector<Photo> photos = getMoviesFromPackOffline(pack.getPackId(), EPackSource.SOURCE_OFFLINE);
			for (Photo photo : photos) {
				pack.addPhoto(photo);
			}
			packs.add(pack);
			c.moveToNext();
		}
		c.close();
		close();

		return packs;
	}

	/**
	 * Joins Compose and Movie for one pack, orders the rows by position, and builds one Photo per
	 * row.
	 */
	public Vector<Photo> getMoviesFromPackOffline(int idPack, EPackSource source) {
		Vector<Photo> photos = new Vector<Photo>();
		// Column positions in the SELECT below
		int MOVIE_ID_index = 0;
		int MOVIE_TITLE_index = 1;
		int MOVIE_RECT_index = 5;
		int MOVIE_DIFFICULTY_index = 6;
		int MOVIE_VARIANTES_index = 7;
		int MOVIE_COMPLETED_index = 8;
		int MOVIE_TIME_index = 9;
		open();
		
		String query = "SELECT m."+EmbeddedBDHelper.MOVIE_ID +", m."+EmbeddedBDHelper.MOVIE_TITLE+
				", m."+EmbeddedBDHelper.MOVIE_YEAR+", m."+EmbeddedBDHelper.MOVIE_DIRECTOR+
				", m."+EmbeddedBDHelper.MOVIE_TYPE+", m."+EmbeddedBDHelper.MOVIE_RECT +
				", m."+EmbeddedBDHelper.MOVIE_DIFFICULTY + ", m."+EmbeddedBDHelper.MOVIE_VARIANTES +
				", c."+EmbeddedBDHelper.COMPOSE_COMPLETED + ", c."+EmbeddedBDHelper.COMPOSE_TIME +

				" FROM " + EmbeddedBDHelper.TABLE_COMPOSE + " c, " + EmbeddedBDHelper.TABLE_MOVIE+ " m " + 
				" WHERE c."+EmbeddedBDHelper.COMPOSE_ID_MOVIE+" = m." + EmbeddedBDHelper.MOVIE_ID +
				" AND c." + EmbeddedBDHelper.COMPOSE_ID_PACK + " = "+ idPack+
				" ORDER BY c." + EmbeddedBDHelper.COMPOSE_POSITION;
		
		Cursor c = bdd.rawQuery(query, null);
		
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			Photo photo;
 
			// getIdentifier gives 0 when no drawable named movie_<id> exists; for example, movie
			// id 42 looks up drawable/movie_42. A positive id makes a bundled PhotoOffline, and
			// otherwise a PhotoOnlineStored is built from the same row.
			int resId = getResIdFromMovie(c.getInt(MOVIE_ID_index));
			if (resId > 0) {
				photo = new PhotoOffline(context, c.getInt(MOVIE_ID_index), resId, c.getString(MOVIE_TITLE_index), c.getString(MOVIE_RECT_index));
				photo.setTrouvee((c.getInt(MOVIE_COMPLETED_index) > 0));

				photo.setTime(c.getDouble(MOVIE_TIME_index));
				photo.setVariantes(c.getString(MOVIE_VARIANTES_index));
				photo.setDifficulty(c.getInt(MOVIE_DIFFICULTY_index));
				photos.add(photo);
			}
			else {
				photo = new PhotoOnlineStored(context, c.getInt(MOVIE_ID_index), c.getString(MOVIE_TITLE_index), c.getString(MOVIE_RECT_index));
				photo.setTrouvee((c.getInt(MOVIE_COMPLETED_index) > 0));

				photo.setTime(c.getDouble(MOVIE_TIME_index));
				photo.setVariantes(c.getString(MOVIE_VARIANTES_index));
				photo.setDifficulty(c.getInt(MOVIE_DIFFICULTY_index));
				photos.add(photo);
			}
			c.moveToNext();
		}
		c.close();
		close();

		return photos;
	}
	
	/**
	 * Returns 0 when the app has no drawable with that name.
	 */
	protected int getResIdFromMovie(int id) {
		return context.getResources().getIdentifier("drawable/movie_" + id , "drawable", context.getPackageName());
	}
	
	
	/**
	 * Sets completed and time back to 0 for every movie of this pack; other packs that share a
	 * movie keep their own values.
	 */
	public void resetPack (Pack pack) {
		open();
		
		String query = "UPDATE " + EmbeddedBDHelper.TABLE_COMPOSE + " SET " + EmbeddedBDHelper.COMPOSE_COMPLETED + " = 0 ," +EmbeddedBDHelper.COMPOSE_TIME +" = 0 " +
		"WHERE "+EmbeddedBDHelper.COMPOSE_ID_PACK +" = " + pack.getPackId() + ";";

		
		// The UPDATE is issued through a cursor, and moving to the first row makes the cursor run
		// the statement.
		Cursor cu = bdd.rawQuery(query, null);
		cu.moveToFirst();
		cu.close();
		close();
	}



}
