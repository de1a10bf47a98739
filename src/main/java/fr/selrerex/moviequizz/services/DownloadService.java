package fr.selrerex.moviequizz.services;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import fr.selrerex.moviequizz.R;
import fr.selrerex.moviequizz.controllers.ApplicationController;
import fr.selrerex.moviequizz.controllers.GameController;
import fr.selrerex.moviequizz.exceptions.ExceptionCheckSumError;
import fr.selrerex.moviequizz.game.EPackSource;
import fr.selrerex.moviequizz.game.PackOnline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Ce service permet de gérer le téléchargement de packs d'images
 * Pour télécharger les images il se sert du Download Manager d'android si il est disponible ou utilise directement un asynctask sinon
 * Puis il installe l'ensemble du pack dans le jeu via gamecontroller
 */
public class DownloadService extends Service {

    // Paramètres du téléchargement
    public static final String LOCAL_FILE = "local_file";
    public static final String REMOTE_URL = "remote_url";
    public static final String PACK_ID = "pack_id";
    public static final String SOURCE_PACK = "source";
    public static final String PACK_TITLE = "pack_title";

    // Constantes du téléchargement
    public static final String STATUS = "status";
    public static final String REASON = "reason";

    // Messages échangés avec le service
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_DOWNLOAD_STARTED = 3;
    public static final int MSG_DOWNLOAD_COMPLETE = 4;

    private DownloadManager dm;
    protected BroadcastReceiver receiver;
    protected GameController gameController;

    /**
     * Both maps are keyed by the id that DownloadManager.enqueue returns. packIdSet is keyed by
     * pack id and is filled by both download paths, so isDownloading works for either one.
     */
    private Map<Long, EPackSource> mapSources= new HashMap<Long, EPackSource>();
    private Map<Long, Long> mapPacksId= new HashMap<Long, Long>();
    private Set<Long> packIdSet = new HashSet<Long>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Récupération du GameController
        ApplicationController application = (ApplicationController)getApplication();
        gameController = application.getGameController();

        // Ecoute des téléchargements
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcastReceived(context, intent);
          }
        };
        // The same receiver is registered for two actions. The single unregisterReceiver call in
        // onDestroy removes both registrations.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null){
            Bundle extras = intent.getExtras();
            if(extras!=null){
                // DownloadManager exists from API 9. Below that, the AsyncTask path is used. A
                // missing PACK_ID extra reads as 0.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
                    startDownloadWithDM(extras.getString(REMOTE_URL), extras.getString(LOCAL_FILE), extras.getLong(PACK_ID), (EPackSource) extras.getSerializable(SOURCE_PACK), extras.getString(PACK_TITLE));
                } else{
                    startDownloadWithoutDM(extras.getString(REMOTE_URL), extras.getString(LOCAL_FILE), extras.getLong(PACK_ID), (EPackSource) extras.getSerializable(SOURCE_PACK), extras.getString(PACK_TITLE));
                }
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which is why intent
        // is checked first.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("service", "download service stoped");
        unregisterReceiver(receiver);
    }

    /**
     * Démarrage du téléchargement du pack donné en utilisant android download manager
     * @param strUrl
     * @param strLocalFile
     * @param packId
     * @param source
     * @param title
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void startDownloadWithDM(String strUrl, String strLocalFile, long packId, EPackSource source, String title){
        // Création de l'objet réalisant le téléchargement
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(strUrl));                                                    // Param du téléchargement
        request.setDestinationUri(Uri.fromFile(new File(strLocalFile)));                          // Définition du nom du fichier
        request.setTitle(getString(R.string.telechargement_du_pack)+" "+title);                                // Titre

        // The pack is marked before enqueue so isDownloading is already true. The maps can only be
        // filled afterwards, because their key is the id returned by enqueue.
        packIdSet.add(packId);

        // Lancement du téléchargement
        long id = dm.enqueue(request);
        mapSources.put(id, source);
        mapPacksId.put(id, packId);

        // On prévient les activités du début du téléchargement
        sendMessageDownloadStarted();
    }

    /**
     * Téléchargement du pack donné sans utiliser Android download manager
     * @param strUrl
     * @param strLocalFile
     * @param packId
     * @param source
     * @param title
     */
    private void startDownloadWithoutDM(String strUrl, String strLocalFile, long packId, EPackSource source, String title){
        // If the pack is unknown, nothing starts and no started message is sent.
        PackOnline pack = gameController.getPackOnline(source, packId);
        if(pack!=null){
            new Download(this, strUrl, strLocalFile, pack, source).execute();
        }
    }

    /**
     * Permet de savoir si le pack avec le packId passé en paramètre est en cour de téléchargement ou non
     * @param packId
     * @return
     */
    public boolean isDownloading(long packId){
        // Keyed by pack id alone, whatever the source.
        return packIdSet.contains(packId);
    }

    /**
     * Lorsque un broadcast est reçu par le service
     * @param context
     * @param intent
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void broadcastReceived(Context context, Intent intent) {
        try {
            // Sans download manager cette partie ne sert pas
            if (dm==null){
                // On arrête le service uniquement s'il n'y a pas de téléchargement en cours, sinon on attend la fin du téléchargement en cours pour arrêter le service
                if(mapSources.size() <= 0){
                    stopSelf();
                }
                return;
            }

            // Si c'est la fin d'un téléchargement
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){

                // Récupération de la référence
                long downloadid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager.Query query = new DownloadManager.Query();

                // Récupération des infos sur le téléchargement que l'on vient de terminer
                query.setFilterById(downloadid);
                Cursor cursor  = dm.query(query);
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }

                int columnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int columnLocalUri = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

                // Récupération de l'id du pack concerné
                EPackSource packSource = mapSources.get(downloadid);
                // Unboxing throws NullPointerException for an id this instance never enqueued, for
                // example after a sticky restart emptied the maps. The RuntimeException catch
                // below then ends the handling.
                long packId = mapPacksId.get(downloadid);

                // The entries are dropped before the install, whatever the outcome, so the size
                // check at the end counts only downloads still pending.
                mapSources.remove(downloadid);
                mapPacksId.remove(downloadid);
                packIdSet.remove(packId);

                PackOnline pack = gameController.getPackOnline(packSource, packId);

                int status = cursor.getInt(columnStatus);
                int reason = cursor.getInt(columnReason);

                // On failure, COLUMN_REASON holds an ERROR_* code or the HTTP status, so 403 gets
                // its own message. Example: STATUS_FAILED (16) with reason 404 gives "... Code 16
                // - 404".
                if(status!=DownloadManager.STATUS_SUCCESSFUL){
                    String errorMessage = getString(R.string.erreur_pendant_telechargement)+" Code "+status+" - "+reason;
                    if(reason==HttpURLConnection.HTTP_FORBIDDEN)
                        errorMessage = getString(R.string.acces_interdit_pack);
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                } else{
                    String uriString = cursor.getString(columnLocalUri);
                    if(uriString!=null){

                        // File(URI) needs an absolute file: URI and throws
                        // IllegalArgumentException otherwise, which the RuntimeException catch
                        // absorbs.
                        URI uriFile = URI.create(uriString);
                        if(uriFile!=null){
                            File downloadedFile = new File(uriFile);

                            try{
                                gameController.installPacksOnline(downloadedFile, packSource, pack);
                            } catch(ExceptionCheckSumError e){
                                Toast.makeText(context, getString(R.string.checkSumErrorDownloadingPack, pack.getTitre()), Toast.LENGTH_LONG).show();
                            }

                            // The temporary file is deleted whether the install succeeded or
                            // failed its checksum.
                            downloadedFile.delete();
                        }
                    }
                }
                cursor.close();

                // Sent on success and failure alike, after the install attempt.
                sendMessageDownloadTerminated(status, reason, packSource);

                // On arrête le service uniquement s'il n'y a pas de téléchargement en cours, sinon on attend la fin du téléchargement en cours pour arrêter le service
                if(mapSources.size() <= 0){
                    stopSelf();
                }
            }

        } catch(RuntimeException e){
        }

        // Si c'est la notification du téléchargement vient d'être cliquée
        if(intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)){
            // On lance le moteur de téléchargement d'android
            Intent viewDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            viewDownloads.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewDownloads);
        }
    }

    /**
     * Envoi du message MSG_DOWNLOAD_STARTED aux activités écoutant
     */
    private void sendMessageDownloadStarted(){
        // The loop walks backwards so that removing a client whose process died does not shift
        // clients not yet visited. A new Message is built per client because a sent Message cannot
        // be sent again.
        for (int i = mClients.size()-1; i >= 0; i--) {
            try {
                Bundle b = new Bundle();
                Message msg = Message.obtain(null, MSG_DOWNLOAD_STARTED);
                msg.setData(b);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }

    /**
     * Envoi du message MSG_DOWNLOAD_COMPLETE aux activités écoutant
     * @param status
     * @param reason 
     */
    private void sendMessageDownloadTerminated(int status, int reason, EPackSource sourcePack){
        for (int i = mClients.size()-1; i >= 0; i--) {
            try {
                Bundle b = new Bundle();
                b.putInt(STATUS, status);
                b.putInt(REASON, reason);
                // Clients get status, reason and source, but not the pack id.
                b.putSerializable(SOURCE_PACK, sourcePack);
                Message msg = Message.obtain(null, MSG_DOWNLOAD_COMPLETE);
                msg.setData(b);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }


    /** Liste des clients à prévenir */
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.

    /** Messenger utilisé par l'activité pour communiquer avec son service en mode "Bound" */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /** Lorsque l'activité entre en mode "Bound" c'est ce binder qui est renvoyé : il permet d'accéder au messenger et au service */
    private final IBinder mBinder = new DownloadServiceBinder(this);

    /**
     * Static with a WeakReference so that the handler does not keep the service alive. Clients are
     * identified by msg.replyTo, and remove matches it through Messenger.equals.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<DownloadService> mService;
        public IncomingHandler(DownloadService service) {
            mService = new WeakReference<DownloadService>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mService.get().mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mService.get().mClients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Lorsqu'une activité est liée à ce service on renvoie le binder du service
     */
    @Override
    public IBinder onBind(Intent arg) {
        // The binder gives bound clients both the Messenger and direct access to the service, for
        // example isDownloading.
        return mBinder;
    }


    /**
     * Classe permettant de télécharger un pack
     */
    public class Download extends AsyncTask<Void, Void, String>{

        EPackSource sourcePack;
        PackOnline pack;
        int resultCode;
        int reason;
        Context context;
        String strUrl;
        String strLocalFile;

        public Download(Context context, String strUrl, String strLocalFile, PackOnline pack, EPackSource sourcePack){
            this.context = context;
            this.strUrl = strUrl;
            this.strLocalFile = strLocalFile;
            this.pack = pack;
            this.sourcePack = sourcePack;
        }

        @Override
        protected void onPreExecute() {
            // Ajout du packid à la liste des packs en cours de téléchargements
            packIdSet.add(pack.getPackId());

            sendMessageDownloadStarted();
        }

        @Override
        protected String doInBackground(Void... arg0) {

            try {
              URL url = new URL(strUrl);
              HttpURLConnection c = (HttpURLConnection) url.openConnection();
              c.setRequestMethod("GET");
              c.setDoOutput(true);
              c.connect();
              File fichier = new File(strLocalFile);
              FileOutputStream fos = new FileOutputStream(fichier);
              InputStream is = c.getInputStream();

              byte[] buffer = new byte[1024];
              int length = 0;
              // Copies in 1024-byte chunks until read returns -1 at end of stream.
              while ((length = is.read(buffer)) != -1)
                  fos.write(buffer, 0, length);

                // The streams are closed before installPacksOnline reads the file.
                fos.close();
                is.close();

                try {
                    gameController.installPacksOnline(fichier, sourcePack, pack);
                } catch (ExceptionCheckSumError e) {
                    // This runs on the task's worker thread, so the toast is shown on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, getString(R.string.checkSumErrorDownloadingPack, pack.getTitre()), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                fichier.delete();

                // DownloadManager status codes are reused so clients handle both paths the same
                // way. Reason is always 0 on this path.
                resultCode = DownloadManager.STATUS_SUCCESSFUL;
                reason = 0;
            } catch (IOException e) {
                resultCode = DownloadManager.STATUS_FAILED;
                reason = 0;
            }
            // The result is unused. The outcome reaches onPostExecute through resultCode and
            // reason, which AsyncTask makes visible on the main thread.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Retrait du packid de la liste des packs en cours de téléchargements
            packIdSet.remove(pack.getPackId());

            sendMessageDownloadTerminated(resultCode, reason, sourcePack);
        }
    }


    /**
     * Permet de récupérer le Messenger de communication avec le service
     */
    public class DownloadServiceBinder extends Binder
    {
        private DownloadService service;
        public DownloadServiceBinder(DownloadService service)
        {
            this.service = service;
        }

        public Messenger getMessenger()
        {
            return service.mMessenger;
        }

        public DownloadService getService()
        {
            return service;
        }
    }

}
