/*
 * Base class for the pack list adapters, holding two shared lookup tables of row background
 * selectors indexed by difficulty level from 0 to 10. One table is for normal packs and the other
 * for locked packs. Subclasses index them with the ceiling of a pack's difficulty.
 */
package fr.selrerex.moviequizz.adapters;

import android.widget.BaseAdapter;

import fr.selrerex.moviequizz.R;

public abstract class CommonPackListAdapter extends BaseAdapter {

	/**
	 * The index is the rounded-up difficulty, so 3.2 selects entry 4; a value above 10 or below 0
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] selectors;
	/**
	 * Uses the same indexing as selectors and is chosen when a pack is locked.
	 */
	public static int[] selectorsLocked;
	
	static {
		// Filled once, when the class is first loaded, and shared by every adapter instance.
		selectors = new int[11];
		selectors[0] = R.drawable.selector_niveau_0;
		selectors[1] = R.drawable.selector_niveau_1;
		selectors[2] = R.drawable.selector_niveau_2;
		selectors[3] = R.drawable.selector_niveau_3;
		selectors[4] = R.drawable.selector_niveau_4;
		selectors[5] = R.drawable.selector_niveau_5;
		selectors[6] = R.drawable.selector_niveau_6;
		selectors[7] = R.drawable.selector_niveau_7;
		selectors[8] = R.drawable.selector_niveau_8;
		selectors[9] = R.drawable.selector_niveau_9;
		selectors[10] = R.drawable.selector_niveau_10;
		
		selectorsLocked = new int[11];
		selectorsLocked[0] = R.drawable.locked_selector_niveau_0;
		selectorsLocked[1] = R.drawable.locked_selector_niveau_1;
		selectorsLocked[2] = R.drawable.locked_selector_niveau_2;
		selectorsLocked[3] = R.drawable.locked_selector_niveau_3;
		selectorsLocked[4] = R.drawable.locked_selector_niveau_4;
		selectorsLocked[5] = R.drawable.locked_selector_niveau_5;
		selectorsLocked[6] = R.drawable.locked_selector_niveau_6;
		selectorsLocked[7] = R.drawable.locked_selector_niveau_7;
		selectorsLocked[8] = R.drawable.locked_selector_niveau_8;
		selectorsLocked[9] = R.drawable.locked_selector_niveau_9;
		selectorsLocked[10] = R.drawable.locked_selector_niveau_10;
	}
}
