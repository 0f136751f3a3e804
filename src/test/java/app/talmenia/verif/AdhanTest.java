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
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.Button;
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
  static final String[] RAW = {"adhan_a1", "adhan_a2", "adhan_a8", "vh_bip", "vh_reveil"};
  final Context app = RuntimeEnvironment.getApplication();
  final List<ShadowMediaPlayer> players = new ArrayList<>();
  Phone phone;
  ShadowAlarmManager alarms;
  NotificationManager nm;
  AudioManager audio;
  int fins;
  long now;

  @Before
  public void phone() {
    for (String raw : RAW) ShadowMediaPlayer.addMediaInfo(source(raw), new MediaInfo(raw.startsWith("adhan") ? 180_000 : 5_000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    phone = new Phone();
    alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    app.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { fins++; }
    }, new IntentFilter(AdhanService.A_FIN), Context.RECEIVER_NOT_EXPORTED);
    now = ShadowSystem.currentTimeMillis(); // the app's clock
  }

  DataSource source(String raw) {
    return DataSource.toDataSource(app, Uri.parse("android.resource://app.talmenia.verif/" + app.getResources().getIdentifier(raw, "raw", app.getPackageName())));
  }

  /** The raw sound that plays now, or "" when none does. */
  String playing() {
    ShadowMediaPlayer p = players.isEmpty() ? null : players.get(players.size() - 1);
    if (p == null || p.getState() != ShadowMediaPlayer.State.STARTED) return "";
    for (String raw : RAW) if (source(raw).equals(p.getDataSource())) return raw;
    return "?";
  }

  JSONObject programmer(String alarmes) {
    return phone.call("Lecteur", "programmerAdhan", "{\"alarmes\":" + alarmes + "}");
  }

  /** The list of two adhans, at one and two minutes from now. */
  void deux() throws Exception {
    assertEquals(2, programmer("[{\"id\":1,\"at\":" + (now + 60_000) + ",\"son\":\"a2\",\"titre\":\"Dhuhr\",\"texte\":\"13:05\",\"sil\":false},"
        + "{\"id\":2,\"at\":" + (now + 120_000) + ",\"son\":\"a8\",\"titre\":\"Asr\"}]").getJSONObject("data").optInt("n"));
  }

  ScheduledAlarm alarme(int id) {
    for (ScheduledAlarm a : alarms.getScheduledAlarms()) if (shadowOf(a.operation).getRequestCode() == id) return a;
    return null;
  }

  /** Starts the adhan as AdhanReceiver does; extras as key, value pairs. */
  void jouer(Object... extras) {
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
    assertEquals(2, programmer("[{\"id\":1,\"at\":" + (now + 60_000) + "},{\"id\":2,\"at\":" + (now + 120_000) + "},"
        + "{\"id\":3,\"at\":" + (now - 1_000) + "},{\"at\":" + (now + 60_000) + "}]").getJSONObject("data").getInt("n"));
    assertEquals(2, alarms.getScheduledAlarms().size());
    assertEquals(now + 60_000, alarme(1).getTriggerAtMs());
    assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarme(1).getWindowLengthMs()); // exact ones not allowed
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    assertEquals(1, programmer("[{\"id\":2,\"at\":" + (now + 120_000) + "}]").getJSONObject("data").getInt("n"));
    assertNull(alarme(1));
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarme(2).getWindowLengthMs());
  }

  @Test
  public void theAlarmStartsTheAdhanOfItsEntryMutedWhenLateAndNothingOnceUnlisted() throws Exception {
    deux();
    Intent premier = shadowOf(alarme(1).operation).getSavedIntent();
    phone.advance(60_000);
    alarms.fireAlarm(alarme(1));
    phone.drain();
    Intent i = phone.started.get(phone.started.size() - 1);
    assertEquals(AdhanService.A_JOUER, i.getAction());
    assertEquals("a2 Dhuhr 13:05 false false", i.getStringExtra("son") + " " + i.getStringExtra("titre") + " "
        + i.getStringExtra("texte") + " " + i.getBooleanExtra("sil", true) + " " + i.getBooleanExtra("muet", true));
    assertEquals("adhan_a2", playing());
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
    for (ScheduledAlarm a : alarms.getScheduledAlarms()) ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    phone.drain();
    assertEquals(2, alarms.getScheduledAlarms().size());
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
    Context bloque = new ContextWrapper(app) {
      @Override public android.content.ComponentName startForegroundService(Intent service) { throw new IllegalStateException("not allowed"); }
    };
    new AdhanReceiver().onReceive(bloque, shadowOf(alarme(1).operation).getSavedIntent());
    assertEquals("Dhuhr", alerte(1).extras.getString(Notification.EXTRA_TITLE));
  }
}
