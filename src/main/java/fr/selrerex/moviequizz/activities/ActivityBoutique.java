package fr.selrerex.moviequizz.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import fr.selrerex.moviequizz.R;
import fr.selrerex.moviequizz.adapters.PackOnlineListAdapter;
import fr.selrerex.moviequizz.controllers.ApplicationController;
import fr.selrerex.moviequizz.controllers.GameController;
import fr.selrerex.moviequizz.controllers.WebServiceController;
import fr.selrerex.moviequizz.game.EPackSource;
import fr.selrerex.moviequizz.game.PackOnline;
import fr.selrerex.moviequizz.services.DownloadService;

/**
 * Cette activite permet à l'utilisateur de consulter la liste des packs de questions qu'il peut télécharger pour continuer à jouer.
 * L'utilisateur choisit la source de pack, selon le type de pack qu'il recherche :
 * - packs de base,
 * - packs complementaires gratuits ou payants,
 * - pack mensuel
 */
public class ActivityBoutique extends SherlockActivity implements AdapterView.OnItemClickListener {

	protected ApplicationController applicationController;
	protected GameController gameController;
	protected WebServiceController webServiceController;

	protected Handler hdlr = new Handler();
	protected EPackSource packSource;
	protected View progressBar;
	protected PackOnlineListAdapter packListAdapter;
	protected ListView listView;
	protected View layoutAucunPack;
	protected TextView textCentral;
	protected ViewGroup header;

	protected boolean goingToMovieQuizzActivity = false;

	// Le service de téléchargement des packs commerciaux, chargé de mettre à jour l'affichage des progress bar.
	protected DownloadService downloadService = null;

	// Handler pour permettre au service d'envoyer des messages à cette activite.
	private final Messenger messengerReceiver = new Messenger(new IncomingHandler(this));

	// Messenger (côté client) pour envoyer des messages au service de téléchargement
	private Messenger messengerSender = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pack_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Recuperer la source des packs a afficher
		packSource = (EPackSource) getIntent().getSerializableExtra("pack_source");
		String title = getString(R.string.cinematheque) + " : ";
		// The intent must carry a "pack_source" extra; switching on a null enum throws. An
		// unlisted source leaves the subtitle as "cinematheque : ".
		switch (packSource) {
			case SOURCE_OFFLINE:
				title += getString(R.string.packsDeBase);
			break;
			case SOURCE_EXTENSION_GRATUITES:
				title += getString(R.string.packsSupplementaires);
			break;
			case SOURCE_MENSUELS:
				title += getString(R.string.packsMensuels);
			break;
			case SOURCE_EXTENSION_PAYANTES:
				title += getString(R.string.packsAccros);
			break;
			default:
			break;
		}
		getSupportActionBar().setSubtitle(title);

		applicationController = (ApplicationController) getApplication();
		gameController = applicationController.getGameController();
		webServiceController = applicationController.getWebServiceController();

		// Layout permettant de forcer l'affichage d'une progressBar a la place de la ListView
		layoutAucunPack = findViewById(R.id.layoutAucunPack);
		textCentral = (TextView) findViewById(R.id.textCentral);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		findViewById(R.id.imageRDV).setVisibility(View.INVISIBLE);
		findViewById(R.id.imageFleche).setVisibility(View.GONE);

        // Recuperer la liste des packs de questions disponibles en ligne depuis le service web,
		// dans la source de pack specifiee (accros, complementaires, mensuels...).
		listView = (ListView) findViewById(R.id.packListView);
        listView.setOnItemClickListener(this);
        // The adapter starts with the cached list, so something shows before the web service
        // answers.
        packListAdapter = new PackOnlineListAdapter(this, gameController.getPackOnlineList(packSource));

		// Ajouter le header a la listView
		LayoutInflater inflater = getLayoutInflater();
		header = (ViewGroup)inflater.inflate(R.layout.header_boutique, listView, false);
		// The header goes in before setAdapter. Older ListView versions reject addHeaderView after
		// an adapter is set. Not selectable, so taps on it never reach onItemClick.
		listView.addHeaderView(header, null, false);
		listView.setAdapter(packListAdapter);

		// With an empty cache the spinner takes the place of the list and the text stays hidden
		// until refreshList answers.
		if (packListAdapter.getCount() == 0) {
			layoutAucunPack.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			textCentral.setVisibility(View.GONE);
		} else {
			layoutAucunPack.setVisibility(View.INVISIBLE);
		}

        // Mettre a jour la liste des packs depuis le service web
        refreshList();

		// Connexion au service de téléchargement des packs commerciaux
		Intent serviceIntent = new Intent(this, DownloadService.class);
		// Paired with unbindService in onDestroy; both must stay in these two callbacks.
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }
	
	@Override
	public void onStart() {   
		super.onStart();
	    EasyTracker.getInstance().activityStart(this);
    }
	
	@Override
	public void onPause() {
		super.onPause();

		if (this.isFinishing()) {
			overridePendingTransition(R.anim.anim_activity_enter_from_left, R.anim.anim_activity_exit_to_right);
		} else if (goingToMovieQuizzActivity) {
			goingToMovieQuizzActivity = false;
			overridePendingTransition(R.anim.anim_activity_enter_from_right, R.anim.anim_activity_exit_to_left);
		}
	}
	
    @Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance().activityStop(this);
    }
	
    @Override
    public void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
			break;
		}

		return true;
	}

    protected void refreshList() {
		// The callback may come from another thread. hdlr was created with the activity on the UI
		// thread, so the adapter and views are only touched there.
		gameController.updatePackOnlineList(packSource, new Runnable() {
			@Override
			public void run() {
				hdlr.post(new Runnable() {
					@Override
					public void run() {
						packListAdapter.changePackList(gameController.getPackOnlineList(packSource));
						refreshActivityLayout();
					}
				});
			}
		});
    }

	/**
	 * Always hides the spinner. When the list is empty, the text tells a download problem apart
	 * from an exhausted source.
	 */
	protected void refreshActivityLayout() {
		if (packListAdapter.getCount() > 0) {
			layoutAucunPack.setVisibility(View.INVISIBLE);
		} else {
			layoutAucunPack.setVisibility(View.VISIBLE);
			if (gameController.problemWhileDownloading()) {
				textCentral.setText(getString(R.string.problemeRecuperationPacks));
			} else {
				textCentral.setText(getString(R.string.plus_de_pack_dispo));
			}
			textCentral.setVisibility(View.VISIBLE);
		}
		progressBar.setVisibility(View.GONE);
	}

	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Uses the item id, not position, because position counts the header row. This relies on
		// the adapter's id being the key getPackOnline expects.
		PackOnline packSelectionne = gameController.getPackOnline(packSource, id);

		// Tester que l'on peut télécharger un pack (accessibilité de la mémoire externe).
		String state = Environment.getExternalStorageState();
		// MEDIA_MOUNTED means readable and writable. Any other state shows the dialog and starts
		// no download.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			webServiceController.downloadPack(packSource, packSelectionne);
			EasyTracker.getTracker().sendEvent("ui_action", "download_pack", packSelectionne.getTitre(), packSelectionne.getPackId());
		} else {
			// Warn the user
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.memoire_non_dispo_titre));
			alertDialog.setMessage(getString(R.string.memoire_non_dispo_text));
			alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The button only closes the dialog.
					return;
				}
			});
			alertDialog.show();
		}
	}

    /**
     * Recevoir les messages du service de téléchargement afin de mettre à jour l'affichage des progressBar
     */
	static class IncomingHandler extends Handler {

		private ActivityBoutique activity;

		public IncomingHandler(ActivityBoutique activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			// These come from the download service once this activity's messenger is registered
			// with MSG_REGISTER_CLIENT.
			switch (msg.what) {
				// Notifier l'adapter de la création d'une ProgressBar pour initialiser la mise à jour
				case DownloadService.MSG_DOWNLOAD_STARTED:
					activity.packListAdapter.notifyDataSetChanged();
				break;
				// Tous les packs depuis la source donnée on été téléchargés, mettre à jour la liste pour supprimer les
				// progressBar devenues inutiles
				case DownloadService.MSG_DOWNLOAD_COMPLETE:
					// Only a message for this activity's own source reloads its list.
					EPackSource source = (EPackSource) bundle.getSerializable(DownloadService.SOURCE_PACK);
					if (source == activity.packSource) {
						activity.packListAdapter.changePackList(activity.gameController.getPackOnlineList(source));
						activity.refreshActivityLayout();
					}
				break;

				default:
					// Unknown codes go to the default Handler behaviour.
					super.handleMessage(msg);
			}
		}
	}

	/*
	 * Service de téléchargement des packs
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// The adapter drops its service reference so it stops asking a disconnected service for
		// progress.
		public void onServiceDisconnected(ComponentName className) {
			// On informe l'adapter de la déconnection
			packListAdapter.setDownloadService(null);
		}

		public void onServiceConnected(ComponentName className, IBinder binder) {
			DownloadService.DownloadServiceBinder serviceBinder = (DownloadService.DownloadServiceBinder) binder;

			packListAdapter.setDownloadService(serviceBinder.getService());
			messengerSender = new Messenger(serviceBinder.getMessenger().getBinder());

			// Enregistrer le Messenger client à chaque connection
			try {
				// MSG_REGISTER_CLIENT with replyTo tells the service where to send its messages.
				// If send throws, no progress updates arrive for this connection.
				Message msg = Message.obtain(null, DownloadService.MSG_REGISTER_CLIENT);
				msg.replyTo = messengerReceiver;
				messengerSender.send(msg);
			} catch (RemoteException e) {
			}
		}
	};
}
