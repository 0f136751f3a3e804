/*
 * Plays a list of tracks in the background through MediaPlayer inside a foreground Service,
 * repeating each track and looping the whole list as configured, while holding a Wi-Fi lock, audio
 * focus, a noisy-output receiver and an active MediaSession. Intent actions from the notification
 * buttons and MediaSession callbacks both lead into the same control methods. charger loads a
 * list, creer prepares a player, demarrer starts it and preloads the next position, and fini
 * either swaps in the preloaded player or rebuilds one through sauterA. Events reach the static
 * listener through the main-looper handler, tagged with a generation number, and a queue left in
 * static fields before the service runs is loaded on the next play action.
 */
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
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

/** Lecteur audio natif en arrière-plan : MediaPlayer dans un Service au premier
 *  plan, avec WifiLock et session média.
 *  Enchaînement sans coupure : dès le démarrage d'une piste, la suivante est
 *  préparée et, à vitesse normale, chaînée via setNextMediaPlayer. */
public class LecteurService extends Service {

  /**
   * Action strings carried by the notification button PendingIntents built in pi and dispatched in
   * onStartCommand.
   */
  static final String A_NEXT = "vh.next";
  static final String A_PAUSE = "vh.pause";
  static final String A_PLAY = "vh.play";
  static final String A_PREV = "vh.prev";
  static final String A_STOP = "vh.stop";
  public static final String CANAL = "lecteur";
  /**
   * The same id is passed to startForeground and to notify in maj, so each update replaces the one
   * foreground notification.
   */
  private static final int NOTIF = 4242;
  /**
   * Milliseconds a player created with play may spend preparing before supervision fails it with
   * code "delai".
   */
  private static final long DELAI_PREP = 15000;

  /** Instance active et écouteur des événements de lecture. */
  static LecteurService instance = null;
  static Ecouteur ecouteur = null;
  /**
   * Receives the event name, track index, repetition, loop number, a detail string and the
   * generation captured in emettre.
   */
  interface Ecouteur { void evenement(String quoi, int i, int r, int b, String detail, int gen); }

  /** File en attente, chargée par le service à la prochaine action « vh.play ». */
  static List<Piste> fileAttente = null;
  /**
   * Copied into the service by onStartCommand; debutAttenteMs is zeroed after use so an offset is
   * applied only once.
   */
  static int departAttente = 0, boucleAttente = 1, genAttente = 0, debutAttenteMs = 0;
  static float vitesseAttente = 1f; static String titreAttente = "";

  /**
   * u is handed to setDataSource, t and s feed the title and artist metadata, and r is the number
   * of plays counted by apres, where 0 means endless repetition.
   */
  static class Piste {
    String u, t, s; int r;
    Piste (String u, String t, String s, int r) { this.u = u; this.t = t; this.s = s; this.r = r; }
  }

  private final Handler h = new Handler(Looper.getMainLooper());
  private List<Piste> file = new ArrayList<>();
  /**
   * idx, rep and boucleN form the current position; boucles is the loop count, with 0 meaning
   * endless.
   */
  private int idx, rep, boucleN, boucles = 1;
  /**
   * debutMs is a seek offset used on the first start only; erreurs counts consecutive failed
   * tracks and essais counts retries of the current one.
   */
  private int gen, debutMs, erreurs, essais;
  /**
   * cur is the player being heard; nxt is the one prepared ahead for the next position.
   */
  private MediaPlayer cur, nxt;
  private boolean nxtPret, enPause;
  private MediaPlayer pretEnPause; // prêt pendant la pause, jamais démarré
  /**
   * Holds the last failure cause, which is appended to the final "fin" event.
   */
  private String code = "";
  private float vitesse = 1f;
  private String titre = "";
  private AudioManager am;
  private WifiManager.WifiLock wifi;
  private MediaSession session;
  private boolean recepteur;
  private AudioFocusRequest focusReq;

  @Override public void onCreate () {
    super.onCreate();
    instance = this;
    am = (AudioManager) getSystemService(AUDIO_SERVICE);
    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    // Not reference counted, so the single release in liberer undoes every acquire made by
    // repeated charger calls.
    if (wm != null) { wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "vh:lecteur"); wifi.setReferenceCounted(false); }
    session = new MediaSession(this, "VerifHalalLecteur");
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay () { reprendre(); }
      @Override public void onPause () { pause(); }
      @Override public void onSkipToNext () { suivant(); }
      @Override public void onSkipToPrevious () { precedent(); }
      @Override public void onStop () { arreter(); }
    });
    session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      NotificationChannel ch = new NotificationChannel(CANAL, "Lecture du Coran et des invocations", NotificationManager.IMPORTANCE_LOW);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
  }

  @Override public int onStartCommand (Intent intent, int flags, int startId) {
    String act = intent != null ? intent.getAction() : null;
    // Runs for every command, including stop, so the service is in the foreground before any
    // action is handled.
    premierPlan();
    // Une file déposée avant le démarrage du service est chargée en priorité.
    if (A_PLAY.equals(act) && fileAttente != null) {
      List<Piste> f = fileAttente;
      fileAttente = null;
      // The pending generation becomes gen, so every later event carries the number the caller
      // chose for this queue.
      gen = genAttente; debutMs = debutAttenteMs; debutAttenteMs = 0;
      charger(f, departAttente, boucleAttente, vitesseAttente, titreAttente);
    } else if (A_PLAY.equals(act)) reprendre();
    else if (A_PAUSE.equals(act)) pause();
    else if (A_NEXT.equals(act)) suivant();
    else if (A_PREV.equals(act)) precedent();
    else if (A_STOP.equals(act)) arreter();
    // The service is not recreated with a null intent after the system kills it.
    return START_NOT_STICKY;
  }

  void charger (List<Piste> pistes, int depart, int bcl, float vit, String t) {
    liberer();
    file = pistes;
    // Clamps the start index into the list, for example depart 10 with 4 tracks gives 3, and
    // depart -2 gives 0.
    idx = Math.max(0, Math.min(depart, pistes.size() - 1));
    rep = 0; boucleN = 0; boucles = bcl; vitesse = vit; titre = t != null ? t : ""; erreurs = 0; essais = 0; code = ""; enPause = false;
    // A refused focus request is reported, but loading still continues.
    if (!demanderFocus()) emettre("erreur", idx, 0, 0, "focus");
    if (wifi != null) wifi.acquire();
    // recepteur stops the receiver from being registered twice when charger is called again.
    if (!recepteur) { registerReceiver(bruyant, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); recepteur = true; }
    session.setActive(true);
    cur = creer(file.get(idx).u, true);
    maj();
  }

  private final BroadcastReceiver bruyant = new BroadcastReceiver () {
    // Pauses when the system reports that audio output is becoming noisy, such as when headphones
    // are unplugged.
    @Override public void onReceive (Context c, Intent i) { pause(); }
  };

  // Focus audio : pause à la perte, reprise au retour après une perte passagère
  private final AudioManager.OnAudioFocusChangeListener focus = change -> {
    // A permanent loss clears the flag so that a later gain does not resume playback.
    if (change == AudioManager.AUDIOFOCUS_LOSS) { pauseParFocus = false; pause(); }
    else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
      // The pause is marked as focus-caused only if the user had not already paused, so a later
      // gain does not undo a user pause.
      if (!enPause) { pause(); pauseParFocus = true; }
    } else if (change == AudioManager.AUDIOFOCUS_GAIN && this.pauseParFocus) { pauseParFocus = false; reprendre(); }
  };
  private boolean pauseParFocus;

  // --- Minuterie de mise en veille ---
  private long arretA = 0; // échéance absolue (epoch ms), 0 = aucune
  /**
   * Checks the deadline every 5 s instead of posting once for the full delay, and reposts only
   * while a deadline is set.
   */
  private final Runnable minuteur = new Runnable () {
    @Override public void run () {
      if (arretA > 0 && System.currentTimeMillis() >= arretA) {
        arretA = 0;
        emettre("sommeil", idx, rep, boucleN, "");
        arreter();
        return;
      }
      if (arretA > 0) h.postDelayed(this, 5000);
    }
  };

  /** Position suivante (piste, répétition, boucle), ou null en fin de lecture. */
  private int[] apres (int i, int r, int b) {
    // Example with two tracks (r = 2 and 1) and boucles 2: (0,0,0) → (0,1,0) → (1,0,0) → (0,0,1) →
    // (0,1,1) → (1,0,1) → null.
    if (file.isEmpty()) return null;
    int rep0 = file.get(i).r;
    if (rep0 == 0 || r + 1 < rep0) return new int[]{i, r + 1, b};
    if (i + 1 < file.size()) return new int[]{i + 1, 0, b};
    if (boucles == 0 || b + 1 < boucles) return new int[]{0, 0, b + 1};
    return null;
  }

  /** Prépare une piste -> MediaPlayer. Si play, elle démarre à l'écoute de onPrepared. */
  private MediaPlayer creer (String url, boolean play) {
    MediaPlayer mp = new MediaPlayer();
    mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
    mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    // echec is posted rather than called, so the caller can first store mp in cur or nxt and
    // echec's identity checks match.
    try { mp.setDataSource(url); } catch (Exception e) { code = "source"; h.post(() -> echec(mp)); return mp; }
    // Fails the player only if it is still current when the delay runs out; it is armed only for
    // players created with play.
    Runnable supervision = () -> { if (mp == cur) { code = "delai"; echec(mp); } };
    mp.setOnPreparedListener(p -> {
      h.removeCallbacks(supervision);
      // A prepared player that is neither the current one started with play nor nxt is left idle.
      if (p == cur && play) demarrer(p);
      else if (p == nxt) {
        // Marks the preloaded player ready, then tries to link it behind cur for gapless playback.
        nxtPret = true;
        if (attendNext) basculer(); else chainer();
      }
    });
    // Only the current player's completion advances the position.
    mp.setOnCompletionListener(p -> { if (p == cur) fini(); });
    // Returning true marks the error as handled, so MediaPlayer does not also call the completion
    // listener.
    mp.setOnErrorListener((p, w, e) -> { h.removeCallbacks(supervision); code = w + "/" + e; echec(p); return true; });
    try { mp.prepareAsync(); } catch (Exception e) { code = "prepare"; h.post(() -> echec(mp)); return mp; }
    if (play) h.postDelayed(supervision, DELAI_PREP);
    return mp;
  }

  private void demarrer (MediaPlayer mp) {
    // A successful start resets both counters, so the retry and skip budget applies afresh to each
    // track.
    erreurs = 0; essais = 0;
    // A pause pressed during preparation is kept: the player stays prepared but silent, and
    // reprendre starts it here.
    if (enPause) { pretEnPause = mp; return; } // pas de lecture si on a mis en pause pendant la préparation
    appliquerVitesse(mp);
    // The offset is cleared after its first use, so only the first track started after loading
    // seeks.
    if (debutMs > 0) { try { mp.seekTo(debutMs); } catch (Exception ignored) {} debutMs = 0; }
    try { mp.start(); } catch (Exception ignored) {}
    emettre("piste", idx, rep, boucleN, "");
    maj();
    // Preloading starts only after a real start, so a player kept prepared during a pause has no
    // successor yet.
    prechargerSuivant();
  }

  /** Enchaînement sans coupure (MediaPlayer#setNextMediaPlayer), seulement
   *  à vitesse normale. */
  private void chainer () {
    if (cur == null || nxt == null || !nxtPret || enPause) return;
    // Linking is skipped at any speed other than normal: 1.005 still links, but 1.25 does not.
    if (Math.abs(vitesse - 1f) > 0.01f) return;
    try { cur.setNextMediaPlayer(nxt); } catch (Exception ignored) {}
  }

  private void appliquerVitesse (MediaPlayer mp) {
    try { mp.setPlaybackParams(new PlaybackParams().setSpeed(vitesse)); } catch (Exception ignored) {}
  }

  /** Prépare d'avance la position suivante. */
  private void prechargerSuivant () {
    // Any earlier preload is dropped, because it may belong to a position that is no longer next.
    if (nxt != null) { nxt.release(); nxt = null; }
    nxtPret = false; attendNext = false;
    nxtPos = apres(idx, rep, boucleN);
    if (nxtPos != null) nxt = creer(file.get(nxtPos[0]).u, false);
  }

  private int[] nxtPos;
  private boolean attendNext;

  private void fini () {
    // No next position means the list is finished, so an end event is sent and the service stops.
    if (nxtPos == null) { emettre("fin", idx, rep, boucleN, ""); arreter(); return; }
    if (nxtPret) basculer();
    else sauterA(nxtPos);
  }

  private void basculer () {
    attendNext = false;
    MediaPlayer ancien = cur;
    cur = nxt; nxt = null; nxtPret = false;
    // The position advances only when the preloaded player takes over, so events and etat follow
    // what is heard.
    idx = nxtPos[0]; rep = nxtPos[1]; boucleN = nxtPos[2];
    if (ancien != null) ancien.release();
    demarrer(cur);
  }

  private void echec (MediaPlayer mp) {
    if (mp == nxt) {
      // échec de la piste préchargée
      nxt.release(); nxt = null; nxtPret = false;
      // A failed preload is dropped silently; the next position is rebuilt later by fini through
      // sauterA.
      if (attendNext) { attendNext = false; sauterA(nxtPos); }
      return;
    }
    if (mp != cur) return;
    // The first failure retries the same position after 2 s, unless the user has moved to another
    // player by then.
    if (essais < 1) {
      essais++;
      final int[] etape = {idx, rep, boucleN};
      h.postDelayed(() -> { if (cur == mp) sauterA(etape); }, 2000);
      return;
    }
    essais = 0;
    erreurs++;
    emettre("erreur", idx, rep, boucleN, "audio");
    // Skips to the next track, or after the last track to track 0 of the next loop; for example,
    // with 3 tracks, idx 2 and boucles 1, suite is null and playback ends.
    int i = file.size() > idx + 1 ? idx + 1 : 0, b = file.size() > idx + 1 ? boucleN : boucleN + 1;
    boolean encore = boucles == 0 || b < boucles;
    int[] suite = i != 0 || encore ? new int[]{i, 0, b} : null;
    // After one failed track playback moves on, but a second consecutive failed track ends it with
    // "erreurs:" plus the code.
    if (erreurs < 2 && suite != null) { h.postDelayed(() -> { if (cur == mp) sauterA(suite); }, 800); return; }
    emettre("fin", idx, rep, boucleN, "erreurs:" + code);
    arreter();
  }

  private void sauterA (int[] etape) {
    // A null position, for example from apres at the end of the list, stops the service.
    if (etape == null) { arreter(); return; }
    if (cur != null) cur.release();
    if (nxt != null) { nxt.release(); nxt = null; nxtPret = false; }
    nxtPret = false; attendNext = false;
    idx = etape[0]; rep = etape[1]; boucleN = etape[2];
    // The new player starts as soon as it is prepared unless enPause is set, in which case
    // demarrer keeps it silent.
    cur = creer(file.get(idx).u, true);
    maj();
  }

  // --- Contrôles ---
  void pause () {
    if (cur == null) return;
    enPause = true;
    try { if (cur.isPlaying()) cur.pause(); } catch (Exception ignored) {}
    emettre("etat", idx, rep, boucleN, "pause");
    maj();
  }

  void reprendre () {
    if (cur == null) return;
    enPause = false;
    demanderFocus();
    // A player that was prepared during the pause was never started, so it goes through demarrer
    // for speed, seek, events and preloading.
    if (cur == pretEnPause) { pretEnPause = null; demarrer(cur); }
    else try { appliquerVitesse(cur); cur.start(); } catch (Exception ignored) {}
    emettre("etat", idx, rep, boucleN, "lecture");
    maj();
  }

  /**
   * Does nothing on the last track; it neither wraps around nor advances the loop.
   */
  void suivant () { if (idx + 1 < file.size()) sauterA(new int[]{idx + 1, 0, boucleN}); }

  void precedent () {
    try {
      // More than 4 s into the track restarts it; otherwise playback moves to the previous track,
      // or replays track 0 from the first track.
      if (cur != null && cur.getCurrentPosition() > 4000) { cur.seekTo(0); return; }
    } catch (Exception ignored) {}
    sauterA(new int[]{Math.max(0, idx - 1), 0, boucleN});
  }

  void aller (int i) { if (i >= 0 && i < file.size()) sauterA(new int[]{i, 0, boucleN}); }

  void vitesse (float v) {
    vitesse = v;
    // When paused, the new speed is applied later, when reprendre calls appliquerVitesse.
    if (cur != null && !enPause) appliquerVitesse(cur); // la suivante prendra la vitesse à son lancement
  }

  void sommeil (int minutes) {
    h.removeCallbacks(minuteur);
    // Minutes are converted with a long factor so large values do not overflow an int; 0 or a
    // negative value cancels the timer.
    arretA = minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : 0;
    if (arretA > 0) h.postDelayed(minuteur, 5000);
  }

  long[] position () {
    // Returns position and duration in milliseconds, or zeros when no player exists or the query
    // throws.
    try { if (cur != null) return new long[]{cur.getCurrentPosition(), cur.getDuration()}; } catch (Exception ignored) {}
    return new long[]{0, 0};
  }

  int[] etat () {
    // Returns index, repetition, loop, a playing flag (1 when a player exists and is not paused)
    // and a loaded flag.
    return new int[]{idx, rep, boucleN, cur != null && !enPause ? 1 : 0, cur != null ? 1 : 0};
  }

  void arreter () {
    liberer();
    h.removeCallbacks(minuteur); arretA = 0;
    emettre("arret", idx, rep, boucleN, "");
    // The notification is removed along with the foreground state before the service stops itself.
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  private void liberer () {
    if (cur != null) { cur.release(); cur = null; }
    if (nxt != null) { nxt.release(); nxt = null; }
    nxtPret = false; attendNext = false;
    // Checks isHeld so that a lock never acquired is not released.
    if (wifi != null && wifi.isHeld()) wifi.release();
    if (recepteur) { try { unregisterReceiver(bruyant); } catch (Exception ignored) {} recepteur = false; }
    abandonnerFocus();
    if (session != null) session.setActive(false);
  }

  private boolean demanderFocus () {
    if (Build.VERSION.SDK_INT >= 26) {
      // Built once and reused, so abandonAudioFocusRequest receives the same request object that
      // was granted.
      if (focusReq == null) focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
          .setOnAudioFocusChangeListener(focus).build();
      return am.requestAudioFocus(focusReq) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    return am.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  private void abandonnerFocus () {
    if (Build.VERSION.SDK_INT >= 26) { if (focusReq != null) am.abandonAudioFocusRequest(focusReq); }
    else am.abandonAudioFocus(focus);
  }

  private void emettre (final String quoi, final int i, final int r, final int b, final String detail) {
    // The listener and generation are read now, so the posted event keeps the generation current
    // when it was emitted.
    final Ecouteur ec = ecouteur; final int g = gen;
    if (ec != null) h.post(() -> ec.evenement(quoi, i, r, b, detail, g));
  }

  private PendingIntent pi (String action) {
    // Each action gets a distinct request code from its hash, so the four buttons keep separate
    // PendingIntents.
    return PendingIntent.getService(this, action.hashCode(),
        new Intent(this, LecteurService.class).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @SuppressWarnings("deprecation")
  private Notification notif () {
    // The index is clamped so that an out-of-range idx never breaks notification building.
    Piste c = file.isEmpty() ? null : file.get(Math.min(idx, file.size() - 1));
    boolean play = cur != null && !enPause;
    Intent ouvrir = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent clic = ouvrir != null ? PendingIntent.getActivity(this, 1, ouvrir, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : null;
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CANAL) : new Notification.Builder(this);
    // The compact view shows actions 0 to 2: previous, play or pause, and next.
    b.setSmallIcon(R.drawable.ic_stat_halal)
     .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
     .setContentTitle(c != null ? c.t : "Vérif’Halal CI")
     .setContentText(c != null ? c.s : titre)
     .setSubText(titre)
     .setContentIntent(clic)
     .setDeleteIntent(pi(A_STOP))
     .setOngoing(play)
     .setShowWhen(false)
     .setVisibility(Notification.VISIBILITY_PUBLIC)
     .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "Précédent", pi(A_PREV)).build())
     .addAction(play
         ? new Notification.Action.Builder(android.R.drawable.ic_media_pause, "Pause", pi(A_PAUSE)).build()
         : new Notification.Action.Builder(android.R.drawable.ic_media_play, "Lecture", pi(A_PLAY)).build())
     .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "Suivant", pi(A_NEXT)).build())
     .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Arrêter", pi(A_STOP)).build())
     .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
    return b.build();
  }

  private void premierPlan () {
    Notification n = notif();
    // API 29 and later require the media playback type to be declared when starting in the
    // foreground.
    if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    else startForeground(NOTIF, n);
  }

  private void maj () {
    // Without a player there is nothing to show, so the session and notification are left as they
    // are.
    if (cur == null) return;
    Piste c = file.get(Math.min(idx, file.size() - 1));
    session.setMetadata(new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, c.t)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, c.s)
        .putString(MediaMetadata.METADATA_KEY_ALBUM, titre)
        .build());
    // The playing state depends only on enPause, and the rate reported while paused is 0.
    boolean play = !enPause;
    session.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP)
        .setState(play ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, play ? vitesse : 0f)
        .build());
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIF, notif());
  }

  @Override public void onTaskRemoved (Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Releases players, locks, focus and the session, then clears the static instance used by
   * outside callers.
   */
  @Override public void onDestroy () {
    liberer();
    if (session != null) session.release();
    instance = null;
    super.onDestroy();
  }

  /**
   * The service cannot be bound; it is driven by intents and through the static instance.
   */
  @Override public IBinder onBind (Intent i) { return null; }
}
