/*
 * Creates and upgrades the local database that BDAccess reads and writes, and names its tables,
 * columns and the column positions of full-row queries. A fresh file gets the current schema
 * directly from onCreate, while an older file is brought up one version at a time through patch.
 * From version 2 on, progress (completed and time) lives on each Compose link rather than on
 * Movie, and Pack keeps its kind in a type column.
 */
package fr.selrerex.moviequizz.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Movie has 8 columns here, with variants at position 7; completed and time sit in Compose at
 * positions 3 and 4.
 */
public class EmbeddedBDHelper extends SQLiteOpenHelper {
    public static final String TABLE_PACK = "Pack";  
    public static final String PACK_ID = "id";  
    public static final int PACK_ID_index = 0;
    public static final String PACK_TYPE = "type";  
    public static final int PACK_TYPE_index = 1;
    public static final String PACK_LABEL = "label";  
    public static final int PACK_LABEL_index = 2;
    public static final String PACK_CREATION_DATE = "creation_date";
    public static final int PACK_CREATION_DATE_index = 3;
    public static final String PACK_DIFFICULTY = "difficulty";
    public static final int PACK_DIFFICULTY_index = 4;
    public static final String PACK_REQUIRED_PACK_ID = "requiredPackId";
    public static final int PACK_REQUIRED_PACK_ID_index = 5;
    public static final String PACK_REQUIRED_POINTS = "requiredPoints";
    public static final int PACK_REQUIRED_POINTS_index = 6;
    public static final String PACK_LOCKED = "locked";
    public static final int PACK_LOCKED_index = 7;
    public static final String PACK_LANGUAGE = "language";
    public static final int PACK_LANGUAGE_index = 8;
    

    public static final String TABLE_MOVIE = "Movie";  
    public static final String MOVIE_ID = "id";  
    public static final int MOVIE_ID_index = 0;
    public static final String MOVIE_TITLE = "title";  
    public static final int MOVIE_TITLE_index = 1;
    public static final String MOVIE_YEAR = "year";  
    public static final int MOVIE_YEAR_index = 2;
    public static final String MOVIE_DIRECTOR = "director";  
    public static final int MOVIE_DIRECTOR_index = 3;
    public static final String MOVIE_TYPE = "type";  
    public static final int MOVIE_TYPE_index = 4;
    public static final String MOVIE_RECT = "rect";  
    public static final int MOVIE_RECT_index = 5;
    public static final String MOVIE_DIFFICULTY = "difficulty";
    public static final int MOVIE_DIFFICULTY_index = 6;
    public static final String MOVIE_VARIANTES = "variants";
    public static final int MOVIE_VARIANTES_index = 7;
    
    public static final String TABLE_COMPOSE = "Compose";  
    public static final String COMPOSE_ID_MOVIE = "id_movie";
    public static final int COMPOSE_ID_MOVIE_index = 0;
    public static final String COMPOSE_ID_PACK = "id_pack";
    public static final int COMPOSE_ID_PACK_index = 1;
    public static final String COMPOSE_POSITION = "position";
    public static final int COMPOSE_POSITION_index = 2;
    public static final String COMPOSE_COMPLETED = "completed";
    public static final int COMPOSE_COMPLETED_index = 3;
    public static final String COMPOSE_TIME = "time";
    public static final int COMPOSE_TIME_index = 4;
    
	protected Context context;

    
    /**
     * BDAccess passes the name packs.db and version 2.
     */
    public EmbeddedBDHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }
 
    /**
     * Runs only when the database file does not exist yet, and it builds the version 2 layout, so
     * patch never runs on a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_MOVIE + " (" + 
                MOVIE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
                MOVIE_TITLE + " TEXT NOT NULL, " + 
                MOVIE_YEAR + " INTEGER NOT NULL, " + 
                MOVIE_DIRECTOR + " TEXT NOT NULL, " + 
                MOVIE_TYPE + " TEXT NOT NULL, " + 
                MOVIE_RECT + " TEXT NOT NULL, " + 
                MOVIE_DIFFICULTY + " INTEGER NOT NULL, " + 
                MOVIE_VARIANTES + " TEXT NOT NULL); ");

        // requiredPackId holds the id of another pack; unlockPacks clears locked on every pack
        // that points at the id it is given.
        db.execSQL("CREATE TABLE " + TABLE_PACK + " (" + 
                PACK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
                PACK_TYPE + " TEXT NOT NULL, " + 
                PACK_LABEL + " TEXT NOT NULL, " + 
                PACK_CREATION_DATE + " DATETIME NOT NULL, " + 
                PACK_DIFFICULTY + " REAL NOT NULL, " +
                PACK_REQUIRED_PACK_ID + " INTEGER NOT NULL, " +
                PACK_REQUIRED_POINTS + " INTEGER NOT NULL, " +
                PACK_LOCKED + " INTEGER NOT NULL, " +
                PACK_LANGUAGE + " TEXT NOT NULL); ");

        // The composite key lets a movie belong to many packs, but only once per pack; importing
        // the same link again fails on this key and is skipped.
        db.execSQL("CREATE TABLE " + TABLE_COMPOSE + " (" + 
                COMPOSE_ID_MOVIE + " INTEGER NOT NULL, " + 
                COMPOSE_ID_PACK + " INTEGER NOT NULL," +
                COMPOSE_POSITION + " INTEGER NOT NULL, " +
                COMPOSE_COMPLETED + " INTEGER NOT NULL, " +
                COMPOSE_TIME + " REAL NOT NULL, " + 
                " PRIMARY KEY (" + COMPOSE_ID_MOVIE + ", " + COMPOSE_ID_PACK + ") ); ");
    }
 
	/**
	 * Applies patch once for each version step above oldVersion: from 1 to 2 it calls patch(db, 2)
	 * once, and from 1 to 3 it would call patch 2 and then patch 3.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		int version = oldVersion;
        while ( version + 1 <=newVersion) {
        	patch(db, version + 1);
            version++;
        }
	}
	
	/**
	 * Only target version 2 has steps; any other number does nothing.
	 */
	protected void patch(SQLiteDatabase db, int newVersion) {
		switch (newVersion) {
			case 2:			
				try {
					// SQLiteOpenHelper already runs onUpgrade inside a transaction, and SQLite
					// does not nest transactions, so an error from this BEGIN is ignored and the
					// steps run in the open transaction.
					db.execSQL("BEGIN TRANSACTION;");
				} catch (SQLException e) {
				}
				// Movie is rebuilt without completed and time: it is renamed, recreated, refilled
				// and then the old copy is dropped. SQLite table names ignore case, so movie and
				// Movie name the same table.
				db.execSQL("ALTER TABLE movie RENAME TO movie_old;");
				db.execSQL("CREATE TABLE 'Movie' ( 'id' int(11), 'title' text , 'year' int(11) , 'director' text , 'type' text , 'rect' text , 'difficulty' int(11) , 'variants' text , PRIMARY KEY ('id') ) ;");	
				
				// The defaults of 0 let these NOT NULL columns be added to a table that already
				// has rows.
				db.execSQL("ALTER TABLE compose ADD COLUMN completed INTEGER NOT NULL DEFAULT 0;");
				db.execSQL("ALTER TABLE compose ADD COLUMN time REAL NOT NULL DEFAULT 0;");
				
				db.execSQL("INSERT INTO Movie (id, title, year, director, type, rect, difficulty, variants) SELECT id, title, year, director, type, rect, difficulty, variants FROM movie_old;");
				// These updates must run before movie_old is dropped. Each link takes the
				// completed and time of its movie, so a movie in two packs gets the same values in
				// both.
				db.execSQL("UPDATE compose SET completed = (SELECT completed FROM movie_old WHERE movie_old.id = compose.id_movie);");
				db.execSQL("UPDATE compose SET time = (SELECT time FROM movie_old WHERE movie_old.id = compose.id_movie);");
				
				db.execSQL("DROP TABLE movie_old;");
				
				// Pack is rebuilt so that the old nature column becomes type; the INSERT below
				// maps nature to type and copies the rest by name.
				db.execSQL("ALTER TABLE Pack RENAME TO pack_old;");
				
			    db.execSQL("CREATE TABLE " + TABLE_PACK + " (" + 
			            PACK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			            PACK_TYPE + " TEXT NOT NULL, " + 
			            PACK_LABEL + " TEXT NOT NULL, " + 
			            PACK_CREATION_DATE + " DATETIME NOT NULL, " + 
			            PACK_DIFFICULTY + " REAL NOT NULL, " +
			            PACK_REQUIRED_PACK_ID + " INTEGER NOT NULL, " +
			            PACK_REQUIRED_POINTS + " INTEGER NOT NULL, " +
			            PACK_LOCKED + " INTEGER NOT NULL, " +
			            PACK_LANGUAGE + " TEXT NOT NULL); ");
			    
				db.execSQL("INSERT INTO Pack (id, type, label, creation_date, difficulty, requiredPackId, requiredPoints, locked, language) SELECT id, nature, label, creation_date, difficulty, requiredPackId, requiredPoints, locked, language FROM pack_old;");
				
				db.execSQL("DROP TABLE pack_old;");
				
				// A failing COMMIT is ignored, which leaves the open transaction to the helper.
				try {
					db.execSQL("COMMIT TRANSACTION;");
				} catch (SQLException e) {
				}
			    
				break;
		}

	}
}
