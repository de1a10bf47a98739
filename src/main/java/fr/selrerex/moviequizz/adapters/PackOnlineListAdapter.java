/*
 * Turns downloadable PackOnline items into item_pack_online rows showing a cover photo, title,
 * price, film count, size, a "new" marker and a spinner while the pack downloads. The pack list is
 * copied into a Vector. A DownloadService is attached later through setDownloadService, which
 * invalidates the list so rows are rebuilt with download state; until then no row shows the
 * spinner. Rows are recycled through a ViewHolder stored as the view tag.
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
import fr.selrerex.moviequizz.controllers.GameController;
import fr.selrerex.moviequizz.controllers.WebServiceController;
import fr.selrerex.moviequizz.game.PackOnline;
import fr.selrerex.moviequizz.game.Photo;
import fr.selrerex.moviequizz.game.PhotoOnline;
import fr.selrerex.moviequizz.services.DownloadService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class PackOnlineListAdapter extends CommonPackListAdapter {

	protected final int photoCount = 3;
	protected Vector<PackOnline> packs;
	protected WebServiceController webServiceController;
	protected GameController gameController;
	protected Context context;
	protected DownloadService downloadService;
	
	public PackOnlineListAdapter(Context ctx, ArrayList<PackOnline> packList){
		this.context 			 = ctx;
		// Copies the caller's list, so later edits to it have no effect until changePackList is
		// called.
		this.packs				 = new Vector<PackOnline>(packList);
		this.webServiceController = ((ApplicationController)ctx.getApplicationContext()).getWebServiceController();
		this.gameController		  = ((ApplicationController)ctx.getApplicationContext()).getGameController();
	}
	
	public void setDownloadService(DownloadService service){
		this.downloadService = service;
		// Invalidates rather than just notifying a change, so every visible row is rebuilt and can
		// show its download spinner.
		this.notifyDataSetInvalidated();
	}
	
	public void changePackList(ArrayList<PackOnline> newList){
		this.packs = new Vector<PackOnline>(newList);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return packs.size();
	}

	@Override
	public PackOnline getItem(int pos) {
		return packs.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return packs.get(pos).getPackId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PackOnline pack = packs.get(position);
		
		ViewHolder viewHolder;
		final int packSize = pack.size();

		// Recycle
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_pack_online, parent, false);
			
			viewHolder 			 = new ViewHolder();
			viewHolder.pack		 = pack;
			viewHolder.imgFilm		 = (ImageView)convertView.findViewById(R.id.imgFilm);
			viewHolder.labelTitre	 = (TextView)convertView.findViewById(R.id.labelTitre);
			viewHolder.labelFilms	 = (TextView)convertView.findViewById(R.id.labelPrixFilms);
			viewHolder.nouveau		 = convertView.findViewById(R.id.nouveau);
			viewHolder.spinnerDownloading = (ProgressBar)convertView.findViewById(R.id.spinnerDownloading);
			
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.pack = pack;
		// Cleared first so a recycled row does not keep the previous pack's cover while the new
		// one loads, or when this pack has no online cover.
		viewHolder.imgFilm.setImageBitmap(null);
		// Only the first photo serves as the cover, and only when it is a PhotoOnline.
		if (pack.getPhotos().size() > 0){
			Photo photoCouverture = pack.getPhotos().get(0);
			if (photoCouverture instanceof PhotoOnline){
				PhotoOnline photoOnline = (PhotoOnline)photoCouverture;
				photoOnline.directLoadToImageView(viewHolder.imgFilm);
			}
		}
		
		viewHolder.labelTitre.setText((pack.getTitre()).toUpperCase(Locale.getDefault()));
		String prixFilms;
		// A price of zero or less shows the localized "free" string; a free pack of 12 films reads
		// "free - 12 films - " followed by its formatted size.
		if (pack.getPrix() <= 0.0)
			prixFilms =  context.getString(R.string.gratuit);
		else
			prixFilms = pack.getPrixFormatte();
		
		prixFilms += 	" - " + packSize +
						" " + context.getResources().getString(R.string.films) ;
		
		prixFilms += 	" - " + pack.getPackSizeFormated();
		
		viewHolder.labelFilms.setText(prixFilms);

		if ( pack.getCreationDateUnix() > webServiceController.getDatePacksRecent())
			viewHolder.nouveau.setVisibility(View.VISIBLE);
		else
			viewHolder.nouveau.setVisibility(View.INVISIBLE);

		// Counts as downloading only when a service is attached and reports this pack id as in
		// progress.
		boolean downloading = false;
		if (downloadService != null && downloadService.isDownloading(pack.getPackId()))
			downloading = true;
		
		// The same flag hides the "new" marker below, so a row never shows the spinner and the
		// marker together.
		viewHolder.spinnerDownloading.setVisibility(downloading?View.VISIBLE:View.INVISIBLE);
		
		// Ruban "nouveau", hidden while downloading
		if ( pack.getCreationDateUnix() > webServiceController.getDatePacksRecent() && !downloading)
			viewHolder.nouveau.setVisibility(View.VISIBLE);
		else
			viewHolder.nouveau.setVisibility(View.INVISIBLE);
		
		// Only the normal selector table is used here, so the background depends on difficulty
		// alone.
		convertView.setBackgroundResource(selectors[(int)Math.ceil(pack.getDifficulty())]);
		
		return convertView;
	}
	
	/**
	 * Holds the row's child views, found once at inflation, plus the pack currently bound to the
	 * row.
	 */
	static class ViewHolder{
		PackOnline pack;
		ImageView imgFilm;
		TextView labelTitre;
		TextView labelFilms;
		View  nouveau;
		ProgressBar spinnerDownloading;
	}
}
