/*
 * Turns a list of local Pack objects into item_pack rows showing title, points, found-photo count,
 * a time label, ribbons and a progress bar. getView recycles rows through a ViewHolder stored as
 * the view tag and rewrites every displayed field on each call, so a reused row shows no leftover
 * state. The web service controller supplies the cutoff date that decides the "new" marker.
 * changePackList swaps the backing list and refreshes the view.
 */
package fr.selrerex.moviequizz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.selrerex.moviequizz.R;
import fr.selrerex.moviequizz.controllers.ApplicationController;
import fr.selrerex.moviequizz.controllers.WebServiceController;
import fr.selrerex.moviequizz.game.Pack;
import fr.selrerex.moviequizz.views.PackView;

import java.util.ArrayList;
import java.util.Locale;

public class PackListAdapter extends CommonPackListAdapter {

	protected final int photoCount = 3;
	protected ArrayList<Pack> packs;
	protected WebServiceController webServiceController;
	protected Context context;
	
	public PackListAdapter(Context ctx, ArrayList<Pack> packList){
		this.context 	= ctx;
		this.packs		= packList;
		// The application context must be an ApplicationController, otherwise this cast throws
		// ClassCastException.
		this.webServiceController = ((ApplicationController)ctx.getApplicationContext()).getWebServiceController();
	}
	
	public void changePackList(ArrayList<Pack> newList){
		// Keeps the caller's list by reference, so later edits to it show up on the next refresh.
		this.packs = newList;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return packs.size();
	}

	@Override
	public Pack getItem(int pos) {
		return packs.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return packs.get(pos).getPackId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Pack pack = packs.get(position);

		ViewHolder viewHolder;
		// For example, a pack with 4 of 10 photos found gives packProgress 4 and packSize 10, used
		// by both the label and the bar.
		final int packProgress = pack.getNombrePhotosTrouvees();
		final int packSize	   = pack.size();

		// Recycle
		if (convertView == null || convertView.getTag() == null) {
			// A missing tag means the view has no holder yet, so a fresh row is inflated and its
			// child views are looked up once.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_pack, parent, false);
			
			viewHolder 						= new ViewHolder();
			viewHolder.pack					= pack;
			viewHolder.packView				= (PackView)convertView.findViewById(R.id.photoStackView);
			viewHolder.labelTitre				= (TextView)convertView.findViewById(R.id.labelTitre);
			viewHolder.labelFilms				= (TextView)convertView.findViewById(R.id.labelPrixFilms);
			viewHolder.labelAvancement			= (TextView)convertView.findViewById(R.id.labelAvancement);
			viewHolder.progressBar				= (ProgressBar)convertView.findViewById(R.id.progressBar);
			viewHolder.imgRubanTermine			= (ImageView)convertView.findViewById(R.id.imgRubanTermine);
			viewHolder.imgRubanLocked			= (ImageView)convertView.findViewById(R.id.imgRubanLocked);
			viewHolder.nouveau					= convertView.findViewById(R.id.nouveau);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Rebound on every call because a recycled holder still points at the pack of its previous
		// row.
		viewHolder.pack = pack;
		viewHolder.packView.setPack(pack);
	
		viewHolder.labelTitre.setText((pack.getTitre()).toUpperCase(Locale.getDefault()));
		// With 120 points and 4 of 10 photos found, this reads "120 points (4/10)" using the
		// localized points string.
		viewHolder.labelFilms.setText( pack.getPoints() + " " + context.getString(R.string.points)+" ("+packProgress+"/"+packSize+")");

		// Labels et rubans du bas.
		if (pack.isFinished()){
			// Label avancement
			viewHolder.labelAvancement.setText(context.getResources().getString(R.string.termine_en)+" "+pack.tempsToString());
			// Ruban "termine"
			viewHolder.imgRubanTermine.setVisibility(View.VISIBLE);

		} else {
			// Label avancement
			if (pack.getTemps() > 0.0)
				viewHolder.labelAvancement.setText(context.getResources().getString(R.string.en_cours)+" "+pack.tempsToString());
			else
				viewHolder.labelAvancement.setText("");

			// Ruban "termine"
			viewHolder.imgRubanTermine.setVisibility(View.INVISIBLE);
		}

		// Ruban "nouveau"
		if ( pack.getCreationDateUnix() > webServiceController.getDatePacksRecent())
			viewHolder.nouveau.setVisibility(View.VISIBLE);
		else
			viewHolder.nouveau.setVisibility(View.INVISIBLE);

		// Background selon la difficulte
		if (pack.isLocked()){
			// The ceiling picks the table entry; a difficulty of 2.5 uses index 3.
			convertView.setBackgroundResource(selectorsLocked[(int)Math.ceil(pack.getDifficulty())]);
		}else {
			convertView.setBackgroundResource(selectors[(int)Math.ceil(pack.getDifficulty())]);
		}
		
		viewHolder.imgRubanLocked.setVisibility(pack.isLocked() ? View.VISIBLE : View.INVISIBLE);
		
		// Barre de progression
		viewHolder.progressBar.setMax(packSize);
		// The max is set before the progress because ProgressBar clamps progress to the current
		// max, which could still be a smaller value left from a recycled row.
		viewHolder.progressBar.setProgress(packProgress);
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views, found once at inflation, so recycled rows skip findViewById.
	 */
	static class ViewHolder{
		Pack pack;
		PackView packView;
		TextView labelTitre;
		TextView labelFilms;
		TextView labelAvancement;
		ProgressBar progressBar;
		ImageView imgRubanTermine;
		ImageView imgRubanLocked;
		View  nouveau;
	}

}
