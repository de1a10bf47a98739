/*
 * Lists the packs of the one source passed in the "pack_source" extra, with a header showing how
 * many are finished and an empty-state layout. The activity binds to DownloadService and registers
 * its own Messenger, so the service's download-started and download-complete messages rebuild the
 * list through refresh. Tapping an unlocked pack stores it as the current game and opens
 * ActivityJeu, and tapping a locked pack names the pack that blocks it. The context menu resets a
 * pack, and the options menu toggles whether finished packs are shown or opens the shop. Each
 * onResume refreshes the list and announces newly unlocked packs.
 */
package fr.selrerex.moviequizz.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.google.analytics.tracking.android.EasyTracker;

import fr.selrerex.moviequizz.R;
import fr.selrerex.moviequizz.adapters.PackListAdapter;
import fr.selrerex.moviequizz.controllers.ApplicationController;
import fr.selrerex.moviequizz.controllers.GameController;
import fr.selrerex.moviequizz.game.EPackSource;
import fr.selrerex.moviequizz.game.Pack;
import fr.selrerex.moviequizz.services.DownloadService;

import java.util.ArrayList;

public class ActivityPackList extends SherlockActivity implements
		AdapterView.OnItemClickListener {

	protected ApplicationController applicationController;
	protected GameController gameController;

	protected ListView listView;
	protected ArrayList<Pack> packsList;
	protected TextView txtHeader;
	protected View layoutAucunPack;
	protected EPackSource packSource;
	protected PackListAdapter packListAdapter;
	protected boolean goingToMovieQuizzActivity = false;
	protected DownloadService downloadService = null;

	/**
	 * Gestion du service de téléchargement.
	 */
	private final Messenger messengerReceiver = new Messenger(
			new IncomingHandler(this));
	/**
	 * Stays null until the service connection delivers the binder.
	 */
	private Messenger messengerSender = null;

	/**
	 * The handler is static and holds the activity only through this field, and it is bound to the
	 * looper of the thread that builds the activity, so refresh runs where the views can be
	 * touched.
	 */
	static class IncomingHandler extends Handler {
		private ActivityPackList activity;

		public IncomingHandler(ActivityPackList activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages de fin de téléchargement envoyés par le service
			switch (msg.what) {
			// Both download messages get the same response: the whole list and header are rebuilt.
			case DownloadService.MSG_DOWNLOAD_STARTED:
				activity.refresh();
				break;
			case DownloadService.MSG_DOWNLOAD_COMPLETE:
				activity.refresh();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Gestion de la connexion avec le service
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// A disconnect is ignored, so messengerSender keeps the previous service messenger.
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder boundService) {
			DownloadService.DownloadServiceBinder binder = (DownloadService.DownloadServiceBinder) boundService;
			// The service's messenger is rewrapped from its binder, giving this activity a sender
			// it owns for its requests.
			messengerSender = new Messenger(binder.getMessenger().getBinder());

			// Enregistrement du client
			try {
				// MSG_REGISTER_CLIENT registers this activity as a client. Without replyTo set,
				// the service would have no messenger to report finished downloads to.
				Message msg = Message.obtain(null, DownloadService.MSG_REGISTER_CLIENT);
				msg.replyTo = messengerReceiver;
				messengerSender.send(msg);
			} catch (RemoteException e) {
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_pack_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The extra must be present, because switching on a null enum throws; sources not listed
		// in the switch leave the subtitle unset.
		packSource = (EPackSource) getIntent().getSerializableExtra(
				"pack_source");
		switch (packSource) {
		case SOURCE_OFFLINE:
			actionBar.setSubtitle(getResources().getString(R.string.packsDeBase));
			break;
		case SOURCE_EXTENSION_GRATUITES:
			actionBar.setSubtitle(getResources().getString(
					R.string.packsSupplementaires));
			break;
		case SOURCE_MENSUELS:
			actionBar.setSubtitle(getResources().getString(
					R.string.packsMensuels));
			break;
		case SOURCE_EXTENSION_PAYANTES:
			actionBar.setSubtitle(getResources().getString(R.string.packsAccros));
			break;
		}

		applicationController = (ApplicationController) this.getApplication();
		gameController = applicationController.getGameController();

		layoutAucunPack = findViewById(R.id.layoutAucunPack);
		listView = (ListView) findViewById(R.id.packListView);
		listView.setOnItemClickListener(this);

		LayoutInflater inflater = getLayoutInflater();
		ViewGroup header = (ViewGroup) inflater.inflate(
				R.layout.header_list_packs, listView, false);
		// The header is added as non-selectable, which shifts adapter positions by one; the
		// context-menu lookups subtract 1 for this reason.
		listView.addHeaderView(header, null, false);

		txtHeader = (TextView) header.findViewById(R.id.txtView);

		registerForContextMenu(listView);

		packsList = gameController.getPackList(packSource);
		packListAdapter = new PackListAdapter(this, packsList);
		listView.setAdapter(packListAdapter);

		// Chargement du service
		bindService(new Intent(ActivityPackList.this, DownloadService.class),
				mConnection, Context.BIND_AUTO_CREATE);

		/**
		 * En cas d'erreur, afficher un message informatif
		 */
		if (packSource == EPackSource.SOURCE_OFFLINE && packsList.size() == 0) {
			// Affichage d'une alerte
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getResources().getString(
					R.string.probleme_chargement));
			alertDialog.setMessage(getResources().getString(
					R.string.probleme_chargement_packs));
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isFinishing()) {
			overridePendingTransition(R.anim.anim_activity_enter_from_left,
					R.anim.anim_activity_exit_to_right);
		} else {
			if (goingToMovieQuizzActivity == true) {
				goingToMovieQuizzActivity = false;
				overridePendingTransition(R.anim.anim_activity_enter_from_right,
						R.anim.anim_activity_exit_to_left);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The service is unbound on every destroy, which matches the unconditional bind in
		// onCreate.
		super.onDestroy();

		// Fermeture du service
		unbindService(mConnection);
	}

	protected static final int ACTION_GOTO_BOUTIQUE = 1;

	protected void checkUnlockedPacks() {
		// An empty string means nothing was newly unlocked, and any other value is appended to the
		// alert message as it is.
		String newPacks = gameController.getNewPacks(packSource);

		if (!newPacks.equals("")) {
			// Affichage d'une alerte
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getResources().getString(
					R.string.nouveaux_packs_dispo));
			alertDialog.setMessage(getResources().getString(
					R.string.vous_venez_de_debloquer_les_packs)
					+ newPacks);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Rien à faire ...
				}
			});
			alertDialog.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshing here picks up changes made while the screen was hidden, such as a game just
		// played or a purchase in the shop.
		if (packListAdapter != null)
			refresh();

		checkUnlockedPacks();
	}

	protected void refresh() {
		// Raffraichir la liste
		packListAdapter.changePackList(gameController.getPackList(packSource));

		// The all-finished message is shown only when the list has entries; otherwise the header
		// reads as a count, for example 3 of 10 finished giving "… 3/10 packs."
		if (gameController.allPacksFinished(packSource)
				&& packListAdapter.getCount() > 0) {
			txtHeader.setText(getResources().getString(
					R.string.vous_avez_termine_tous_les_packs));
		} else {
			txtHeader.setText(getResources().getString(
					R.string.vous_avez_termine)
					+ " "
					+ gameController.getNbPackFinished(packSource)
					+ "/"
					+ gameController.getNbPack(packSource)
					+ " "
					+ getResources().getString(R.string.packs_minuscule) + ".");
		}

		// The empty-state layout replaces the list only for non-offline sources, and INVISIBLE
		// keeps the hidden view's space in the layout.
		if (packListAdapter.getCount() == 0
				&& packSource != EPackSource.SOURCE_OFFLINE) {
			layoutAucunPack.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			layoutAucunPack.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_packs, menu);

		// The shop entry is hidden for the offline source, so menuBoutique can only be chosen for
		// the other sources.
		if (packSource == EPackSource.SOURCE_OFFLINE)
			menu.findItem(R.id.menuBoutique).setVisible(false);

		menu.findItem(R.id.menuAfficherPacksFinis)
				.setIcon(
						gameController.getAfficherPacksTermines(packSource) == true ? R.drawable.afficher_packs_fini_on
								: R.drawable.afficher_packs_fini_off);

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The header occupies position 0, so position 1 maps to index 0; this relies on the
		// controller's list having the same order as the adapter's.
		Pack pack = gameController.getPackList(packSource).get(
				info.position - 1);

		switch (v.getId()) {
		case R.id.packListView:

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_contextuel_packs, menu);
			menu.setHeaderTitle(getString(R.string.pack) + " " + pack.getTitre());

			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final Pack pack = gameController.getPackList(packSource).get(
				info.position - 1);

		switch (item.getItemId()) {
		case R.id.menuReset:
			confirmResetPack(pack);
			break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.menuAfficherPacksFinis:
			// The setting is switched first, then the icon reflects its new value, and refresh
			// rebuilds the list under it.
			gameController.afficherPacksTermines_Switch(packSource);
			item.setIcon(gameController
					.getAfficherPacksTermines(packSource) == true ? R.drawable.afficher_packs_fini_on
					: R.drawable.afficher_packs_fini_off);
			refresh();
			break;

		case R.id.menuBoutique:
			Intent newIntent = new Intent(ActivityPackList.this,
					ActivityBoutique.class);
			newIntent.putExtra("pack_source", packSource);
			// Raised so the pause caused by opening the shop uses the forward animation.
			goingToMovieQuizzActivity = true;
			ActivityPackList.this.startActivity(newIntent);
			break;
		}

		return true;
	}

	protected void confirmResetPack(final Pack pack) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirmeResetUnPack)
				.setTitle(getString(R.string.pack) + " " + pack.getTitre())
				.setPositiveButton(R.string.resetPack,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// After the reset the adapter gets a fresh list, and refresh
								// rebuilds it once more and also updates the header counts and
								// empty state.
								gameController.resetPack(pack);
								// Raffraichir la liste
								packListAdapter
										.changePackList(gameController
												.getPackList(packSource));
								refresh();
							}

						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The pack is looked up by the adapter's item id, not by the row position, so the header
		// row does not shift it.
		Pack packSelectionne = gameController.getPack(packSource, (int) id);

		if (packSelectionne.isLocked()) {
			// Affichage d'une alerte
			Pack requiredPack = gameController.getPack(packSource,
					packSelectionne.getPackBloquant());

			// If the blocking pack cannot be found, the tap does nothing.
			if (requiredPack != null) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(getString(R.string.packVerrouille));
				alertDialog
						.setMessage(getString(R.string.pourDeverrouillerCePack,
								requiredPack.getTitre()));
				alertDialog.setButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alertDialog.show();
			}
		} else {
			// The selection is stored in the controller before ActivityJeu starts, and the flag
			// gives that transition the forward animation.
			gameController.setCurrentGame(packSource, (int) id);
			Intent newIntent = new Intent(getBaseContext(), ActivityJeu.class);
			goingToMovieQuizzActivity = true;
			ActivityPackList.this.startActivity(newIntent);
		}
	}
}
