/*
 * Names the tables and columns of a pack database as it arrives for import, together with each
 * column's position in a full-row query of that table. importLocalBD reads the source rows by
 * these positions and writes them under the same names into the local database.
 */
package fr.selrerex.moviequizz.dao;

public class DownloadedBDHelper {
	/**
	 * The Pack positions follow the source table's column order, and the names match the local
	 * Pack table.
	 */
	public static final String  TABLE_PACK = "Pack";  
    public static final String  PACK_ID = "id";  
    public static final int     PACK_ID_index = 0;
    public static final String  PACK_TYPE = "type";  
    public static final int     PACK_TYPE_index = 1;
    public static final String  PACK_LABEL = "label";  
    public static final int     PACK_LABEL_index = 2;
    public static final String 	PACK_CREATION_DATE = "creation_date";
    public static final int     PACK_CREATION_DATE_index = 3;
    public static final String  PACK_DIFFICULTY = "difficulty";
    public static final int	    PACK_DIFFICULTY_index = 4;
    public static final String  PACK_REQUIRED_PACK_ID = "requiredPackId";
    public static final int	    PACK_REQUIRED_PACK_ID_index = 5;
    public static final String  PACK_REQUIRED_POINTS = "requiredPoints";
    public static final int	    PACK_REQUIRED_POINTS_index = 6;
    public static final String  PACK_LOCKED = "locked";
    public static final int	    PACK_LOCKED_index = 7;
    public static final String  PACK_LANGUAGE = "language";
    public static final int	    PACK_LANGUAGE_index = 8;
    

    /**
     * In the source Movie table, time is at position 7, completed at 8 and variants at 9;
     * importLocalBD reads variants from position 9.
     */
    public static final String  TABLE_MOVIE = "Movie";  
    public static final String  MOVIE_ID = "id";  
    public static final int 	MOVIE_ID_index = 0;
    public static final String  MOVIE_TITLE = "title";  
    public static final int 	MOVIE_TITLE_index = 1;
    public static final String  MOVIE_YEAR = "year";  
    public static final int 	MOVIE_YEAR_index = 2;
    public static final String  MOVIE_DIRECTOR = "director";  
    public static final int 	MOVIE_DIRECTOR_index = 3;
    public static final String  MOVIE_TYPE = "type";  
    public static final int 	MOVIE_TYPE_index = 4;
    public static final String  MOVIE_RECT = "rect";  
    public static final int 	MOVIE_RECT_index = 5;
    public static final String  MOVIE_DIFFICULTY = "difficulty";
    public static final int 	MOVIE_DIFFICULTY_index = 6;
    public static final String  MOVIE_COMPLETED = "completed";
    public static final int 	MOVIE_COMPLETED_index = 8;
    public static final String  MOVIE_TIME = "time";
    public static final int 	MOVIE_TIME_index = 7;
    public static final String  MOVIE_VARIANTES = "variants";
    public static final int 	MOVIE_VARIANTES_index = 9;
    
    /**
     * The source Compose table has only these three columns; completed and time are added with the
     * value 0 during import.
     */
    public static final String  TABLE_COMPOSE = "Compose";  
    public static final String  COMPOSE_ID_MOVIE = "id_movie";
    public static final int 	COMPOSE_ID_MOVIE_index = 0;
    public static final String  COMPOSE_ID_PACK = "id_pack";
    public static final int 	COMPOSE_ID_PACK_index = 1;
    public static final String  COMPOSE_POSITION = "position";
    public static final int		COMPOSE_POSITION_index = 2;
    
}
