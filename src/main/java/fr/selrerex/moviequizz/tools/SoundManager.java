package fr.selrerex.moviequizz.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Un gestionnaire de son bien pratique
 */
public class SoundManager extends SoundPool
{
	protected boolean soundEnabled = true;
	protected Context context;
	/**
	 * Maps a resource id to its SoundPool sound id, so callers play sounds by resource id.
	 */
	protected HashMap<Integer, Integer> soundIds;
	protected SharedPreferences preferences;
	protected String soundEnabledPreferenceName;
	
	/**
	 * @param context
	 * @param maxStreams
	 * @param shPref
	 * @param soundEnabledPref
	 */
	public SoundManager(Context context, int maxStreams, SharedPreferences shPref, String soundEnabledPref)
	{
		// Flux musique, qualité de conversion 0
		super(maxStreams, AudioManager.STREAM_MUSIC, 0);
		this.context = context;
		soundIds = new HashMap<Integer, Integer>();
		preferences = shPref;
		soundEnabledPreferenceName = soundEnabledPref;

		if(preferences!=null)
			soundEnabled = preferences.getBoolean(soundEnabledPref, true);
	}
	public SoundManager(Context c, int maxStreams)
	{
		// Without preferences, the setting stays in memory only and starts enabled.
		this(c, maxStreams, null, "");
	}

	public int load(int resId, int priority)
	{
		// SoundPool loads asynchronously, so a play right after load may be silent.
		int soundId = super.load(context, resId, priority);
		soundIds.put(resId, soundId);
		return soundId;
	}

	public int load(int resId)
	{
		return load(resId, 1);
	}

	public void play(int resId)
	{
		if(soundEnabled){
			// Unboxing throws NullPointerException if resId was never loaded.
			int soundId = soundIds.get(resId);
			//Les paramètres après soundId signifient, dans l'ordre :
			//- leftVolume à 1
			//- rightVolume à 1
			//- priority à 1
			//- loop à 0, soit mettre à FALSE la boucle
			//- rate à 1, le taux de lecture équivaut à la vistesse
			super.play(soundId, 1, 1, 1, 0, 1);
		}
	}
	public boolean isSoundEnabled() { return soundEnabled; }
	public void setSoundEnabled(boolean soundEnabled)
	{
		// Preferences are written only when the value actually changes. commit writes
		// synchronously.
		if(soundEnabled!=this.soundEnabled){
			this.soundEnabled = soundEnabled;
			if(preferences!=null){
				// Enregistrement dans les préférences
				SharedPreferences.Editor ed = preferences.edit();
				ed.putBoolean(soundEnabledPreferenceName, soundEnabled);
				ed.commit();
			}
		}
	}
}
