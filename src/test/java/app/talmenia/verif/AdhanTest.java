/*
 * Drives the adhan feature end to end through Phone: plugin calls to Lecteur program alarms, fired
 * alarms and direct start intents run AdhanService, and the tests then read what the shadowed
 * MediaPlayer, AlarmManager, NotificationManager and stop screen show. Setup registers a
 * fixed-length media entry for every raw sound and records each MediaPlayer the app creates, so
 * playing() can tell which sound the newest player is on. Helpers build alarm lists as JSON, find
 * an alarm by its request code and open the stop screen from the alert's full-screen intent. Time
 * moves only through Phone.advance, so limits and lateness are checked at exact millisecond
 * offsets from now.
 */
package app.talmenia.verif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
  /**
   * The raw sounds the app is expected to play; each gets media info in setup, and playing() maps
   * a player's source back to one of them.
   */
  static final String[] RAW = {"adhan_a1", "adhan_a2", "adhan_a8", "vh_bip", "vh_reveil"};
  final Context app = RuntimeEnvironment.getApplication();
  final List<MediaPlayer> players = new ArrayList<>();
  Phone phone;
  ShadowAlarmManager alarms;
  NotificationManager nm;
  AudioManager audio;
  /**
   * Counts the AdhanService.A_FIN broadcasts caught by the receiver registered in setup.
   */
  int fins;
  /**
   * Read once in setup from the shadowed clock, so alarm times in the JSON line up with the time
   * the app reads.
   */
  long now;

  @Before
  public void phone() {
    // Without a registered MediaInfo the shadow player cannot prepare a source; 180 000 ms gives
    // each sound three minutes, which the stop screen's self-closing check relies on.
    for (String raw : RAW) ShadowMediaPlayer.addMediaInfo(source(raw), new MediaInfo(180_000, 0));
    // Every player the app creates is kept in creation order, so the last one is the current
    // sound.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    phone = new Phone();
    alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    app.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { fins++; }
    }, new IntentFilter(AdhanService.A_FIN), Context.RECEIVER_NOT_EXPORTED);
    now = ShadowSystem.currentTimeMillis(); // the app's clock
  }

  /**
   * Builds the android.resource URI from the resource's numeric id, the same form compared against
   * the player's data source in playing().
   */
  DataSource source(String raw) {
    return DataSource.toDataSource(app, Uri.parse("android.resource://app.talmenia.verif/" + app.getResources().getIdentifier(raw, "raw", app.getPackageName())));
  }

  /** The raw sound that plays now, or "" when none does. */
  String playing() {
    // Only the newest player counts; an older player that is still started is ignored.
    ShadowMediaPlayer p = players.isEmpty() ? null : shadowOf(players.get(players.size() - 1));
    if (p == null || p.getState() != ShadowMediaPlayer.State.STARTED) return "";
    for (String raw : RAW) if (source(raw).equals(p.getDataSource())) return raw;
    // "?" means the newest player has started on a source outside RAW.
    return "?";
  }

  JSONObject programmer(String alarmes) {
    // Wraps the list under "alarmes"; the answer's data.n is the count of entries the app armed.
    return phone.call("Lecteur", "programmerAdhan", "{\"alarmes\":" + alarmes + "}");
  }

  /** The list of two adhans, at one and two minutes from now. */
  void deux() throws Exception {
    // The second entry has no texte or sil, so those fields must be optional; both entries lie in
    // the future, so n must be 2.
    assertEquals(2, programmer("[{\"id\":1,\"at\":" + (now + 60_000) + ",\"son\":\"a2\",\"titre\":\"Dhuhr\",\"texte\":\"13:05\",\"sil\":false},"
        + "{\"id\":2,\"at\":" + (now + 120_000) + ",\"son\":\"a8\",\"titre\":\"Asr\"}]").getJSONObject("data").optInt("n"));
  }

  ScheduledAlarm alarme(int id) {
    // The app's PendingIntent request code equals the entry id, which is how an alarm is matched
    // to its entry.
    for (ScheduledAlarm a : alarms.getScheduledAlarms()) if (shadowOf(a.operation).getRequestCode() == id) return a;
    return null;
  }

  /** Starts the adhan as AdhanReceiver does; extras as key, value pairs. */
  void jouer(Object... extras) {
    // Id 9 is fixed, so alerte(9) is the alert notification after every jouer() call.
    Intent i = new Intent(app, AdhanService.class).setAction(AdhanService.A_JOUER).putExtra("id", 9);
    for (int k = 0; k < extras.length; k += 2) {
      if (extras[k + 1] instanceof Boolean) i.putExtra((String) extras[k], (Boolean) extras[k + 1]);
      else i.putExtra((String) extras[k], (String) extras[k + 1]);
    }
    phone.start(i);
    phone.drain();
  }

  Notification alerte(int id) {
    return shadowOf(nm).getNotification(id);
  }

  @Test
  public void programmerAdhanArmsFutureAlarmsAndCancelsDroppedIds() throws Exception {
    // Of four entries only ids 1 and 2 count: id 3 lies one second in the past and the last has no
    // id, so n is 2.
    assertEquals(2, programmer("[{\"id\":1,\"at\":" + (now + 60_000) + "},{\"id\":2,\"at\":" + (now + 120_000) + "},"
        + "{\"id\":3,\"at\":" + (now - 1_000) + "},{\"at\":" + (now + 60_000) + "}]").getJSONObject("data").getInt("n"));
    assertEquals(2, alarms.getScheduledAlarms().size());
    assertEquals(now + 60_000, alarme(1).getTriggerAtMs());
    assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarme(1).getWindowLengthMs()); // exact ones not allowed
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // Reprogramming with only id 2 must cancel the alarm of id 1, which is no longer listed.
    assertEquals(1, programmer("[{\"id\":2,\"at\":" + (now + 120_000) + "}]").getJSONObject("data").getInt("n"));
    assertNull(alarme(1));
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarme(2).getWindowLengthMs());
  }

  @Test
  public void theAlarmStartsTheAdhanOfItsEntryMutedWhenLateAndNothingOnceUnlisted() throws Exception {
    deux();
    // The intent of alarm 1 is kept now, because programmer("[]") later removes the alarm, and
    // replaying this intent must then start nothing.
    Intent premier = shadowOf(alarme(1).operation).getSavedIntent();
    phone.advance(60_000);
    alarms.fireAlarm(alarme(1));
    phone.drain();
    Intent i = phone.started.get(phone.started.size() - 1);
    assertEquals(AdhanService.A_JOUER, i.getAction());
    // The first alarm fires on time, so its intent carries the entry's fields and muet false.
    assertEquals("a2 Dhuhr 13:05 false false", i.getStringExtra("son") + " " + i.getStringExtra("titre") + " "
        + i.getStringExtra("texte") + " " + i.getBooleanExtra("sil", true) + " " + i.getBooleanExtra("muet", true));
    assertEquals("adhan_a2", playing());
    // Alarm 2 was due at now + 120 000; the clock reaches now + 60 000 + 660 001, so it fires 600
    // 001 ms late, one millisecond past ten minutes.
    phone.advance(11 * 60_000 + 1); // just over 10 min late at the second alarm
    alarms.fireAlarm(alarme(2));
    phone.drain();
    assertTrue(phone.started.get(phone.started.size() - 1).getBooleanExtra("muet", false));
    assertEquals("", playing());
    programmer("[]");
    int n = phone.started.size();
    app.sendBroadcast(premier);
    phone.drain();
    assertEquals(n, phone.started.size());
  }

  @Test
  public void bootAndUpdateRearmTheStoredListAndUpdateRestoresLocalNotifications() throws Exception {
    deux();
    // Cancelling every alarm leaves only the stored list, so the boot broadcast must rebuild both
    // alarms from it.
    for (ScheduledAlarm a : alarms.getScheduledAlarms()) ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    phone.drain();
    assertEquals(2, alarms.getScheduledAlarms().size());
    // A local notification stored under key "5" in NOTIFICATION_STORE must be posted again on
    // package replacement, while the alarms stay at two.
    app.getSharedPreferences("NOTIFICATION_STORE", Context.MODE_PRIVATE).edit()
        .putString("5", "{\"id\":5,\"title\":\"Rappel\",\"body\":\"Lire la sourate\"}").commit();
    app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    phone.drain();
    assertEquals("Rappel", alerte(5).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(2, alarms.getScheduledAlarms().size());
  }

  @Test
  public void anAdhanServiceThatCannotStartLeavesAPlainNotification() throws Exception {
    deux();
    // startForegroundService throws here; the receiver must then post a plain alert titled from
    // the stored entry instead.
    Context bloque = new ContextWrapper(app) {
      @Override public android.content.ComponentName startForegroundService(Intent service) { throw new IllegalStateException("not allowed"); }
    };
    new AdhanReceiver().onReceive(bloque, shadowOf(alarme(1).operation).getSavedIntent());
    assertEquals("Dhuhr", alerte(1).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void theAdhanPlaysWithItsNotificationsAndEndsWithAPlainOne() throws Exception {
    int[] ecoute = {0};
    // Hook run when the adhan ends; the counter shows it runs once per stop.
    AdhanService.finEcoute = () -> ecoute[0]++;
    jouer("son", "a2", "titre", "Dhuhr", "texte", "13:05", "sil", false);
    assertEquals("adhan_a2", playing());
    assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(players.get(0)).getAudioAttributes().getUsage());
    // 4343 is the foreground notification; 9 is the alert for the id given in jouer(), with a
    // full-screen intent to the stop screen.
    Notification fg = alerte(4343);
    assertEquals("Alerte sonore en cours", fg.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Dhuhr", alerte(9).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(AdhanStopActivity.class.getName(), shadowOf(alerte(9).fullScreenIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("Arrêter", fg.actions[0].title);
    // Tapping Arrêter must stop the sound, clear enCours, swap the alert for a plain one, and send
    // A_FIN and call finEcoute once each.
    phone.tap(fg.actions[0].actionIntent);
    assertEquals("", playing());
    assertFalse(AdhanService.enCours);
    assertNull(alerte(9).fullScreenIntent); // the plain notification in its place
    assertEquals(1, fins);
    assertEquals(1, ecoute[0]);
  }

  @Test
  public void theSoundFollowsSonAndItsTimeLimit() throws Exception {
    // Pairs of son value and expected raw sound; "zz" is unknown and falls back to adhan_a1.
    String[][] sons = {{"a8", "adhan_a8"}, {"zz", "adhan_a1"}, {"bip", "vh_bip"}};
    for (String[] s : sons) {
      jouer("son", s[0]);
      assertEquals(s[1], playing());
    }
    // bip still plays at 19 900 ms and is stopped by 20 100 ms, so its limit lies in between
    // although its media runs 180 s.
    phone.advance(19_900);
    assertEquals("vh_bip", playing());
    phone.advance(200);
    assertEquals("", playing());
    jouer("son", "reveil");
    // reveil loops, so only its limit ends it: still playing at 89 900 ms, stopped by 90 100 ms.
    assertTrue(players.get(players.size() - 1).isLooping());
    phone.advance(89_900);
    assertEquals("vh_reveil", playing());
    phone.advance(200);
    assertEquals("", playing());
    // As a trial, reveil stops before 6 100 ms instead of near 90 s.
    jouer("son", "reveil", "essai", true);
    phone.advance(6_100);
    assertEquals("", playing());
  }

  @Test
  public void ringerSilMuetAndTrials() throws Exception {
    // Silent ringer: sil false gives no sound but a plain notification, sil true plays anyway, and
    // a trial plays whatever sil says, with USAGE_MEDIA instead of USAGE_ALARM.
    audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    jouer("sil", false);
    assertEquals("", playing());
    assertNotNull(alerte(9)); // the plain notification
    jouer("sil", true);
    assertEquals("adhan_a1", playing());
    jouer("sil", false, "essai", true);
    assertEquals("adhan_a1", playing());
    assertEquals(AudioAttributes.USAGE_MEDIA, shadowOf(players.get(players.size() - 1)).getAudioAttributes().getUsage());
    Notification fg = alerte(4343);
    // Clearing notifications first lets the next assertNull show that stopping a trial posts no
    // plain notification.
    nm.cancelAll();
    phone.tap(fg.actions[0].actionIntent);
    assertNull(alerte(9)); // no notification for a trial
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    // muet silences the adhan even with the ringer back to normal.
    jouer("muet", true);
    assertEquals("", playing());
  }

  @Test
  public void swipeVolumeScreenAndFocusLossStopIt() throws Exception {
    jouer("titre", "Fajr");
    // Alert 9 is removed before the swipe, so the assertNull below shows the swipe posts no plain
    // notification.
    nm.cancel(9);
    phone.tap(alerte(4343).deleteIntent); // swiped
    assertEquals("", playing());
    assertNull(alerte(9));
    jouer();
    // A volume change and screen off right after the start are ignored; 1 600 ms later a volume
    // change stops it, and unlocking 4 100 ms in does too.
    app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    phone.drain();
    assertEquals("adhan_a1", playing()); // too soon
    phone.advance(1_600);
    app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
    phone.drain();
    assertEquals("", playing());
    jouer();
    phone.advance(4_100);
    app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    phone.drain();
    assertEquals("", playing());
    jouer();
    // The focus listener comes from the app's last focus request; a lasting focus loss must stop
    // the sound.
    shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    phone.drain();
    assertEquals("", playing());
  }

  /** The stop screen as the alert's full-screen intent opens it. */
  ActivityController<AdhanStopActivity> ecran(String titre) {
    jouer("titre", titre, "texte", "Il est 05:12");
    return Robolectric.buildActivity(AdhanStopActivity.class, shadowOf(alerte(9).fullScreenIntent).getSavedIntent()).setup();
  }

  LinearLayout racine(ActivityController<AdhanStopActivity> c) {
    // The first child of the content view is the layout holding, in order, the title, the text,
    // the stop button and the open-app button.
    return (LinearLayout) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void theStopScreenShowsTheAlertAndStopsIt() throws Exception {
    ActivityController<AdhanStopActivity> c = ecran("");
    LinearLayout racine = racine(c);
    // An empty titre shows this default heading.
    assertEquals("C’est l’heure de la prière", ((TextView) racine.getChildAt(0)).getText().toString());
    assertEquals("Il est 05:12", ((TextView) racine.getChildAt(1)).getText().toString());
    racine.getChildAt(2).performClick(); // Arrêter
    phone.drain();
    assertTrue(c.get().isFinishing());
    assertEquals("", playing());
    c = ecran("Fajr");
    racine(c).getChildAt(3).performClick(); // Ouvrir l’application
    phone.drain();
    // Opening the app also stops the adhan.
    Intent m = shadowOf(c.get()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), m.getComponent().getClassName());
    assertTrue((m.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0); // not into the stop screen's task
    assertEquals("", playing());
    c = ecran("Fajr");
    // The headset button is consumed and stops the sound like Arrêter.
    assertTrue(c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
    phone.drain();
    assertTrue(c.get().isFinishing());
    assertEquals("", playing());
    c = ecran("Fajr");
    c.get().onBackPressed();
    phone.drain();
    assertEquals("", playing());
    c = ecran("Fajr");
    c.userLeaving();
    phone.drain();
    assertEquals("", playing());
  }

  @Test
  public void theStopScreenClosesOnAdhanFinAndAtOnceWithoutAdhan() throws Exception {
    ActivityController<AdhanStopActivity> c = ecran("Fajr");
    assertFalse(c.get().isFinishing());
    // 180 000 ms is the registered media length, so the sound ends by itself and the open screen
    // must close.
    phone.advance(180_000); // the adhan ends
    assertTrue(c.get().isFinishing());
    // Opened with a plain intent while no adhan plays, the screen finishes at once.
    assertTrue(Robolectric.buildActivity(AdhanStopActivity.class, new Intent(app, AdhanStopActivity.class)).setup().get().isFinishing());
  }

  @Test
  public void volumeKeysInTheAppStopTheAdhanAndLeavingTheAppToo() throws Exception {
    MainActivity main = phone.main.get();
    // With no adhan playing, a volume key must start no service.
    int n = phone.started.size();
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    phone.drain();
    assertEquals(n, phone.started.size()); // no adhan: as usual
    jouer();
    // A non-volume key is not consumed and leaves the sound on; volume down is consumed and stops
    // it.
    assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    assertEquals("adhan_a1", playing());
    assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    phone.drain();
    assertEquals("", playing());
    jouer();
    phone.main.userLeaving();
    phone.drain();
    assertEquals("", playing());
  }

  @Test
  public void jouerAdhanTriesASoundAndTellsThePageItsEnd() throws Exception {
    String fin = phone.listen("Lecteur", "adhanFin");
    // A trial through jouerAdhan posts no alert 9, and its adhanFin event arrives when bip's 20 s
    // limit ends it.
    assertTrue(phone.call("Lecteur", "jouerAdhan", "{\"son\":\"bip\",\"titre\":\"Essai\"}").getBoolean("success"));
    assertEquals("vh_bip", playing());
    assertNull(alerte(9));
    phone.advance(20_000);
    assertEquals(1, phone.events(fin).size());
    phone.call("Lecteur", "jouerAdhan", "{\"son\":\"a8\"}");
    // arreterAdhan stops the sound and sends a second adhanFin; called again with nothing playing,
    // it starts no service.
    assertTrue(phone.call("Lecteur", "arreterAdhan", "{}").getBoolean("success"));
    assertEquals("", playing());
    assertEquals(2, phone.events(fin).size());
    int n = phone.started.size();
    phone.call("Lecteur", "arreterAdhan", "{}");
    assertEquals(n, phone.started.size());
  }

  @Test
  public void etatAlertesReportsTheListAndTheSystem() throws Exception {
    deux();
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    // Alarm volume 5 of 7 is 71.4 percent, reported as volAlarme 71; prochain is the earlier
    // entry, now + 60 000.
    shadowOf(audio).setStreamMaxVolume(7);
    shadowOf(audio).setStreamVolume(5);
    JSONObject e = phone.call("Lecteur", "etatAlertes", "{}").getJSONObject("data");
    assertEquals("{\"adhans\":2,\"prochain\":" + (now + 60_000) + ",\"exact\":true,\"notifs\":true,\"batterie\":true,"
        + "\"silencieux\":true,\"volAlarme\":71,\"android\":\"15\",\"modele\":\"robolectric robolectric\"}", e.toString());
  }
}
