/*
 * Turns one JSON object into a pack description: the constructor reads the fields one by one and
 * wraps each cover URL in a PhotoOnline, and the getters hand those values back, with price and
 * size also offered as display strings. Nothing in this class changes the fields after
 * construction.
 */
package fr.selrerex.moviequizz.game;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackOnline {

	protected ArrayList<Photo> photosList;

	protected int packId;
	protected String titre;
	protected long dateCreationUnix;
	protected int nbFilms;
	protected double difficulty;
	protected double prix;
	protected int packBloquant;
	protected String checksum;
	protected long packFileSize;
	

	public PackOnline(Context context, JSONObject packJson){
		photosList = new ArrayList<Photo>();
		// If a key is missing, the JSONException stops reading there, so earlier fields keep their
		// parsed values and later ones keep these defaults or zero.
		titre = "-";
        dateCreationUnix = 0;
		nbFilms = 0;

		try {

			packId = packJson.getInt("id");
			titre = packJson.getString("title");
            nbFilms = packJson.getInt("moviesCount");
            dateCreationUnix = packJson.getLong("creationDate");
            difficulty = packJson.getDouble("difficulty");
            packBloquant = packJson.getInt("requiredPackId");
            checksum = packJson.getString("checksum");
            prix = packJson.getDouble("price");
            packFileSize = packJson.getLong("packSize");

			JSONArray jsonCoverArray = packJson.getJSONArray("coverUrl");
            for(int i = 0; i < jsonCoverArray.length(); i++) {
                String strUrl = jsonCoverArray.getString(i);
                photosList.add(new PhotoOnline(context, strUrl));
            }

		} catch (JSONException e) {
			// The error is only printed; the object stays usable with whatever was read.
			e.printStackTrace();
		}
	}

	public long getPackId(){
		return packId;
	}
	public ArrayList<Photo> getPhotos() { return photosList; }
	public String getTitre(){
		return titre;
	}
    /**
     * Gives the announced movie count, not the number of covers.
     */
    public int size() {
        return nbFilms;
    }
    public long getCreationDateUnix() {
        return dateCreationUnix;
    }
	public double getDifficulty(){ return difficulty; }
	public double getPrix(){
		return prix;
	}
	public String getCheckSum(){
		return checksum;
	}
	
	@SuppressLint("DefaultLocale")
	public String getPrixFormatte() {
		return String.format("%.2f €",prix);
	}

    @SuppressLint("DefaultLocale")
    public String getPackSizeFormated() {
        // Integer division truncates: 1536 gives "1 Ko", and anything under 1024 gives "0 Ko".
        return packFileSize/1024 + " Ko";
    }
}
