package app.talmenia.verif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** Lecture de l'adhan. Tant qu'il sonne, plusieurs gestes l'arrêtent :
 *   1. balayer la notification,
 *   2. appuyer sur « Arrêter »,
 *   3. appuyer sur un bouton de volume,
 *  ainsi qu'allumer, éteindre ou déverrouiller l'écran.
 */
public class AdhanService extends Service {

    static final String A_JOUER = "vh.adhan.jouer";
    static final String A_STOP  = "vh.adhan.stop";
    static final String A_FIN   = "app.talmenia.verif.ADHAN_FIN";
    static final String CANAL   = "adhan_natif";

    /** Vrai pendant que l'adhan sonne. */
    static boolean enCours = false;

    /** Rappel exécuté à la fin de chaque lecture. */
    static Runnable finEcoute = null;

    /**
     * Id of the foreground notification, also the request code for opening the app. Request codes
     * 4344–4346 are kept distinct so each PendingIntent keeps its own extras.
     */
    private static final int NOTIF = 4343;

    private MediaPlayer mp;
    private PowerManager.WakeLock wl;
    private AudioManager am;
    private AudioFocusRequest focusReq;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel the exact timer that was posted.
     */
    private final Runnable garde = this::finir;

    /** Quand l'adhan a démarré — les écouteurs d'écran et de volume sont
     *  ignorés juste après (4 s et 1,5 s). */
    private long debut;

    /** Vrai quand l'arrêt vient du balayage de la notification. */
    private boolean balai;

    /** Écouteurs gardés en champ pour pouvoir les désenregistrer. */
    private BroadcastReceiver ecran, volume;

    static void canal(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once. Sound, vibration and importance of an existing channel
        // are not changed by later calls.
        if (nm == null || nm.getNotificationChannel(CANAL) != null) return;
        NotificationChannel ch = new NotificationChannel(CANAL, "Adhan à l’heure de la prière", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Appel à la prière complet, joué sur le volume Alarme du téléphone");
        ch.setSound(null, null); // l'adhan sonne par le média, pas par le canal
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    private static PendingIntent ouvrir(Context ctx) {
        return PendingIntent.getActivity(ctx, NOTIF,
            new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Notification.Builder base(Context ctx, String titre, String texte) {
        canal(ctx);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(ctx, CANAL) : new Notification.Builder(ctx);
        // getIdentifier returns 0 when the drawable is absent, so the system alarm icon is used
        // instead.
        int ic = ctx.getResources().getIdentifier("ic_stat_halal", "drawable", ctx.getPackageName());
        b.setSmallIcon(ic != 0 ? ic : android.R.drawable.ic_lock_idle_alarm)
         .setContentTitle(titre == null || titre.isEmpty() ? "C’est l’heure de la prière" : titre)
         .setContentText(texte)
         .setContentIntent(ouvrir(ctx))
         .setCategory(Notification.CATEGORY_ALARM)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setShowWhen(true);
        return b;
    }

    /** Notification simple — repli quand les services sont bloqués. */
    static void alerteSimple(Context ctx, int id, String titre, String texte) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            nm.notify(id, base(ctx, titre, texte).setAutoCancel(true).build());
        } catch (Exception e) {}
    }

    /**
     * Separate request codes stop FLAG_UPDATE_CURRENT from overwriting the "balai" extra of the
     * other PendingIntent.
     */
    private PendingIntent arret(boolean balai) {
        return PendingIntent.getService(this, balai ? 4345 : 4344,
            new Intent(this, AdhanService.class).setAction(A_STOP).putExtra("balai", balai),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Notification du service au premier plan pendant la lecture ;
     *  la balayer ou appuyer sur « Arrêter » coupe le son. */
    private Notification notifLecture() {
        canal(this);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A separate low-importance channel, so the foreground notification itself makes no
            // noise.
            if (nm.getNotificationChannel("adhan_service") == null) {
                NotificationChannel ch = new NotificationChannel("adhan_service",
                    "Adhan en cours", NotificationManager.IMPORTANCE_LOW);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, "adhan_service") : new Notification.Builder(this);
        int ic = getResources().getIdentifier("ic_stat_halal", "drawable", getPackageName());
        return b.setSmallIcon(ic != 0 ? ic : android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Alerte sonore en cours")
            .setContentText("Balayez, appuyez sur un bouton de volume ou sur Arrêter")
            .setContentIntent(ouvrir(this))
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(false)
            .setDeleteIntent(arret(true)) // la balayer arrête l'appel
            .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Arrêter", arret(false)).build())
            .build();
    }

    /** Notification d'alerte : plein écran vers l'écran d'arrêt, avec
     *  « Arrêter » ; elle reste balayable. */
    private Notification notifAlerte() {
        // Reads the titre and texte fields, so it must run after onStartCommand has set them.
        PendingIntent full = PendingIntent.getActivity(this, 4346,
            new Intent(this, AdhanStopActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titre", titre).putExtra("texte", texte),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return base(this, titre, texte)
            .setFullScreenIntent(full, true)
            .setOngoing(false)
            .setAutoCancel(true)
            .setDeleteIntent(arret(true))
            .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Arrêter", arret(false)).build())
            .build();
    }

    /** Commandes d'arrêt : session média (volume distant, pause, stop),
     *  plus des écouteurs d'écran et de volume. */
    private void armerCommandes() {
        try {
            session = new MediaSession(this, "verifhalal-adhan");
            // Remote playback sends volume-key presses to this provider instead of changing the
            // volume. Each press is posted to the main thread and stops the call.
            session.setPlaybackToRemote(new VolumeProvider(
                VolumeProvider.VOLUME_CONTROL_RELATIVE, 100, 50) {
                @Override public void onAdjustVolume(int direction) { h.post(AdhanService.this::finir); }
                @Override public void onSetVolumeTo(int volume) { h.post(AdhanService.this::finir); }
            });
            session.setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1.0f)
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP).build());
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPause() { finir(); }
                @Override public void onStop() { finir(); }
            });
            session.setActive(true);
        } catch (Exception e) {}

        // Écran allumé, éteint ou déverrouillé : arrête l'appel. Ignoré
        // pendant les quatre premières secondes.
        try {
            ecran = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    // Screen events within 4000 ms of debut are ignored.
                    if (System.currentTimeMillis() - debut > 4000) finir();
                }
            };
            IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_SCREEN_OFF);
            f.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(ecran, f);
        } catch (Exception e) {}

        // Le volume changé : un bouton de volume arrête (après 1,5 s).
        try {
            volume = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    if (System.currentTimeMillis() - debut > 1500) finir();
                }
            };
            IntentFilter f = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            // From API 33 the export flag is passed explicitly, since this broadcast comes from
            // outside the app.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(volume, f, RECEIVER_EXPORTED);
            else registerReceiver(volume, f);
        } catch (Exception e) {}
    }

    /**
     * Each field is nulled after release, so a second call does nothing.
     */
    private void libererCommandes() {
        if (session != null) {
            try { session.setActive(false); session.release(); } catch (Exception e) {}
            session = null;
        }
        if (ecran != null) {
            try { unregisterReceiver(ecran); } catch (Exception e) {}
            ecran = null;
        }
        if (volume != null) {
            try { unregisterReceiver(volume); } catch (Exception e) {}
            volume = null;
        }
    }

    private MediaSession session;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String a = intent == null ? null : intent.getAction();
        if (!A_JOUER.equals(a)) {
            // Toute autre action arrête le son en cours ; balai=true quand
            // la notification a été balayée.
            balai = intent != null && intent.getBooleanExtra("balai", false);
            // A service started with startForegroundService must call startForeground even when it
            // only stops. The failure is ignored because finir follows anyway.
            try { premierPlan(); } catch (Exception e) {} // le premier plan peut être refusé ici
            finir();
            return START_NOT_STICKY;
        }

        // Une nouvelle alerte préempte la précédente.
        arreterSon();
        // debut is set before preparation, so the 4 s and 1.5 s grace periods count from here, not
        // from the first sound.
        balai = false;
        debut = System.currentTimeMillis();
        id = intent.getIntExtra("id", -1);
        titre = intent.getStringExtra("titre"); if (titre == null) titre = "";
        texte = intent.getStringExtra("texte"); if (texte == null) texte = "";
        essai = intent.getBooleanExtra("essai", false);
        boolean silencieux = intent.getBooleanExtra("sil", true);
        boolean muet = intent.getBooleanExtra("muet", false);

        try {
            premierPlan();
        } catch (Exception e) {
            // Premier plan refusé : simple notification à la place.
            alerteSimple(this, id, titre, texte);
            stopSelf();
            return START_NOT_STICKY;
        }

        // La notification d'alerte, plein écran si possible ; jamais pour
        // un essai.
        if (!essai && id >= 0) {
            try {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(id, notifAlerte());
            } catch (Exception e) {}
        }

        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Treated as normal when there is no AudioManager.
        boolean sonne = !(am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);

        // Le son joue pour un essai, si « sil » autorise à passer outre le
        // mode silencieux ou vibreur, ou si la sonnerie est normale ; jamais
        // quand l'alerte est muette.
        String son = intent.getStringExtra("son");
        boolean bip = "bip".equals(son);
        boolean reveil = "reveil".equals(son);
        // "muet" wins over everything. Otherwise any one of essai, sil or a normal ringer lets the
        // sound play.
        if (!muet && (essai || silencieux || sonne)) {
            int res = bip || reveil
                ? getResources().getIdentifier(bip ? "vh_bip" : "vh_reveil", "raw", getPackageName())
                : getResources().getIdentifier("adhan_" + (son == null ? "a1" : son), "raw", getPackageName());
            // An unknown or null "son" falls back to adhan_a1. If that is absent too, the data
            // source fails and the catch ends the alert.
            if (res == 0) res = getResources().getIdentifier("adhan_a1", "raw", getPackageName());

            // Garde-fou : la lecture s'arrête seule après ce délai — 20 s
            // pour le bip, 90 s pour le réveil (6 s en essai), 8 min sinon.
            long limite = bip ? 20_000L : reveil ? (essai ? 6_000L : 90_000L) : 480_000L;
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "verifhalal:adhan");
                // The 8 min wake-lock timeout equals the longest limit, so the lock cannot outlast
                // the longest playback.
                wl.acquire(480_000L); // le service a son propre garde-fou

                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(essai ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();

                // Focus audio transitoire ; une perte définitive du focus
                // arrête l'adhan.
                if (am != null && Build.VERSION.SDK_INT >= 26) {
                    focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(f -> { if (f == AudioManager.AUDIOFOCUS_LOSS) finir(); })
                        .build();
                    am.requestAudioFocus(focusReq);
                }

                mp = new MediaPlayer();
                mp.setAudioAttributes(attrs);
                mp.setDataSource(this, Uri.parse(
                    "android.resource://" + getPackageName() + "/" + res));
                // Le réveil boucle jusqu'à l'arrêt ; l'adhan et le bip jouent
                // une seule fois.
                mp.setLooping(reveil);
                // A looping alarm sound never completes, so only the guard timer (90 s) or a user
                // gesture ends it.
                mp.setOnCompletionListener(p -> finir());
                mp.setOnErrorListener((p, what, extra) -> { finir(); return true; });
                mp.prepare();
                mp.start();
                // Set only once start() has succeeded. Any earlier failure goes to finir, which
                // leaves it false.
                enCours = true;

                armerCommandes();

                // Drops any timer still pending from a previous alert before posting the new one.
                h.removeCallbacks(garde);
                h.postDelayed(garde, limite);
            } catch (Exception e) {
                finir();
            }
        } else {
            finir();
        }
        return START_NOT_STICKY;
    }

    private int id = -1;
    private String titre = "", texte = "";
    private boolean essai;
    @Override public IBinder onBind(Intent i) { return null; }

    /** Passe le service au premier plan (type lecture média). */
    private void premierPlan() {
        Notification n = notifLecture();
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            startForeground(NOTIF, n);
    }

    /** Coupe le SON et la session qui le porte — sans toucher au premier
     *  plan ni à la notification, qui ne se gèrent qu'à la fin d'un son. */
    private void arreterSon() {
        // Removed first so a pending guard cannot call finir after a new alert has started.
        h.removeCallbacks(garde);
        if (mp != null) { try { mp.stop(); } catch (Exception e) {} try { mp.release(); } catch (Exception e) {} mp = null; }
        if (am != null && focusReq != null && Build.VERSION.SDK_INT >= 26) {
            try { am.abandonAudioFocusRequest(focusReq); } catch (Exception e) {}
            focusReq = null;
        }
        if (wl != null) { try { if (wl.isHeld()) wl.release(); } catch (Exception e) {} wl = null; }
        libererCommandes();
        enCours = false;
    }

    private void finir() {
        arreterSon();
        try {
            // Removes the playback notification together with the foreground state.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {}
        // Hors essai et hors balayage, l'alerte reste en notification simple.
        if (!essai && id >= 0 && !balai) alerteSimple(this, id, titre, texte);
        // Ferme l'écran d'arrêt s'il est ouvert.
        try { sendBroadcast(new Intent(A_FIN).setPackage(getPackageName())); } catch (Exception e) {}
        // Copied to a local so another thread clearing the field between the check and the call
        // cannot cause a null call.
        Runnable r = finEcoute;
        if (r != null) {
            try { r.run(); } catch (Exception e) {}
        }
        // Reset so that a second trigger calling finir, such as a volume key after completion,
        // does not post the simple alert again.
        id = -1;
        stopSelf();
    }

    /**
     * Frees the player, wake lock, focus and receivers if the system destroys the service without
     * going through finir.
     */
    @Override public void onDestroy() { arreterSon(); super.onDestroy(); }
}
