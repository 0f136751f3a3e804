/*
 * Checks the queue player that the page drives through Lecteur: jouer starts LecteurService on a
 * queue of tracks, control calls and notification actions steer it, and listeners for piste, fin,
 * arret, erreur, etat and sommeil report each step. Setup registers fake streams: three 60 s
 * tracks, a one-hour track, a 60 s track that takes a second to prepare, and one whose source
 * fails. trace() turns the answers Phone collected into short text such as "piste 1.0.1", and
 * step() also clears them, so each assertion sees only the events since the previous one. Time
 * moves only through Phone.advance, so track ends and timers fall at exact offsets.
 */
package app.talmenia.verif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LecteurTest {
  Phone phone;
  /**
   * Maps each listener's callback id to its event name, so trace() can label answers.
   */
  final Map<String, String> names = new HashMap<>();

  @Before
  public void page() {
    // Each MediaInfo gives a duration and a preparation delay in ms; lent.mp3 prepares for 1 000
    // ms, and bad.mp3 throws when its source is set.
    for (int i = 1; i <= 3; i++) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://cdn/" + i + ".mp3"), new MediaInfo(60_000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://cdn/long.mp3"), new MediaInfo(3_600_000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://cdn/lent.mp3"), new MediaInfo(60_000, 1_000));
    ShadowMediaPlayer.addException(DataSource.toDataSource("https://cdn/bad.mp3"), new IOException("404"));
    phone = new Phone();
    for (String e : new String[] {"piste", "fin", "arret", "erreur", "etat", "sommeil"}) names.put(phone.listen("Lecteur", e), e);
  }

  /** The events received so far: name i.rep.boucle, and msg where there is one. */
  String trace() {
    StringBuilder b = new StringBuilder();
    for (JSONObject a : phone.answers) {
      // Answers to plain calls carry no listener id and are skipped, as are events without data.
      String n = names.get(a.optString("callbackId"));
      JSONObject d = a.optJSONObject("data");
      if (n == null || d == null) continue;
      b.append(b.length() > 0 ? " " : "").append(n).append(' ').append(d.optInt("i")).append('.')
          .append(d.optInt("rep")).append('.').append(d.optInt("boucle"));
      // msg appears only when non-empty, such as the state "pause" or the error "audio".
      if (!d.optString("msg").isEmpty()) b.append(' ').append(d.optString("msg"));
    }
    return b.toString();
  }

  /** The events since the last call, then forgets them. */
  String step() {
    String t = trace();
    // Clearing also drops answers of past calls; call() only looks for the answer to the call it
    // has just posted.
    phone.answers.clear();
    return t;
  }

  JSONObject jouer(String options) {
    return phone.call("Lecteur", "jouer", options);
  }

  JSONObject etat() {
    return phone.call("Lecteur", "etat", "{}").optJSONObject("data");
  }

  @Test
  public void jouerPlaysTheQueueInOrderWithRepeatsFromDebut() throws Exception {
    // Track 0 plays twice (r 2) and starts at 50 s (debut); gen 7 must come back in every event.
    JSONObject r = jouer("{\"file\":[{\"u\":\"https://cdn/1.mp3\",\"t\":\"Al-Fatiha\",\"s\":\"Lecteur A\",\"r\":2},"
        + "{\"u\":\"https://cdn/2.mp3\",\"t\":\"Al-Baqara\"}],\"titre\":\"Sourates\",\"gen\":7,\"debut\":50}");
    assertTrue(r.getBoolean("success"));
    // 4242 is the foreground notification; it shows the current track's title, carries the media
    // session and offers four actions.
    assertEquals(4242, shadowOf(LecteurService.instance).getLastForegroundNotificationId());
    Notification n = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4242);
    assertEquals("Al-Fatiha", n.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION));
    assertEquals(4, n.actions.length);
    phone.advance(10_000); // the first track starts at 50 s of 60
    assertEquals("piste 0.0.0 piste 0.1.0", trace());
    // The first play ends after 10 s; the repeat of track 0 then takes 60 s and track 1 another 60
    // s, so 120 s more reaches fin, arret and a stopped service.
    phone.advance(120_000);
    assertEquals("piste 0.0.0 piste 0.1.0 piste 1.0.0 fin 1.0.0 arret 1.0.0", trace());
    for (JSONObject a : phone.answers) if (names.containsKey(a.optString("callbackId"))) assertEquals(7, a.getJSONObject("data").getInt("gen"));
    assertNull(LecteurService.instance);
  }

  @Test
  public void controlsActOnThePlayingQueue() throws Exception {
    jouer("{\"file\":[{\"u\":\"https://cdn/1.mp3\"},{\"u\":\"https://cdn/2.mp3\"},{\"u\":\"https://cdn/3.mp3\"}]}");
    assertEquals("piste 0.0.0", step());
    phone.call("Lecteur", "pause", "{}");
    assertEquals("etat 0.0.0 pause", step());
    phone.call("Lecteur", "reprendre", "{}");
    phone.call("Lecteur", "suivant", "{}");
    assertEquals("etat 0.0.0 lecture piste 1.0.0", step());
    phone.advance(5_000);
    // 5 s into track 1, precedent restarts it at t 0; a second precedent then goes back to track
    // 0.
    phone.call("Lecteur", "precedent", "{}"); // past 4 s: the track starts again
    assertEquals(0.0, etat().getDouble("t"), 0.001);
    phone.call("Lecteur", "precedent", "{}");
    phone.call("Lecteur", "aller", "{\"i\":2}");
    assertEquals("piste 0.0.0 piste 2.0.0", step());

    Notification n = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4242);
    // Action 1 toggles: after Pause its title becomes Lecture and it resumes; action 0 goes back,
    // 2 forward, 3 stops.
    phone.tap(n.actions[1].actionIntent); // Pause
    assertFalse(etat().getBoolean("lecture"));
    n = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4242);
    assertEquals("Lecture", n.actions[1].title);
    phone.tap(n.actions[1].actionIntent);
    phone.tap(n.actions[0].actionIntent); // Précédent
    assertEquals("etat 2.0.0 pause etat 2.0.0 lecture piste 1.0.0", step());
    phone.tap(n.actions[2].actionIntent); // Suivant
    // The noisy-audio broadcast pauses playback, as the etat pause event shows.
    phone.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    phone.drain();
    assertEquals("piste 2.0.0 etat 2.0.0 pause", step());
    // The system hands the media session's commands to its callback.
    MediaSession session = ReflectionHelpers.getField(LecteurService.instance, "session");
    MediaSession.Callback media = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
    media.onPlay();
    phone.drain();
    assertEquals("etat 2.0.0 lecture", step());
    phone.tap(n.actions[3].actionIntent); // Arrêter
    assertEquals("arret 2.0.0", step());
    assertNull(LecteurService.instance);
  }

  @Test
  public void sommeilStopsOnceTheMinutesHavePassedAndZeroCancels() throws Exception {
    jouer("{\"file\":[{\"u\":\"https://cdn/long.mp3\"},{\"u\":\"https://cdn/1.mp3\"}]}");
    // A 2 min timer cancelled at once with 0 must not stop the one-hour track during the next 180
    // s.
    phone.call("Lecteur", "sommeil", "{\"min\":2}");
    phone.call("Lecteur", "sommeil", "{\"min\":0}");
    phone.advance(180_000);
    // A new 1 min timer stops playback at 60 000 ms and not before 59 000, sending sommeil then
    // arret.
    phone.call("Lecteur", "sommeil", "{\"min\":1}");
    step();
    phone.advance(59_000);
    assertEquals("", step());
    phone.advance(1_000);
    assertEquals("sommeil 0.0.0 arret 0.0.0", step());
  }

  @Test
  public void etatGivesTheStateOfThePlayer() throws Exception {
    // depart 1 starts at lent.mp3 and debut at 12.5 s; the pause lands during its 1 000 ms
    // preparation, so piste 1 comes only after reprendre.
    jouer("{\"file\":[{\"u\":\"https://cdn/1.mp3\"},{\"u\":\"https://cdn/lent.mp3\",\"r\":3}],\"depart\":1,\"debut\":12.5}");
    phone.call("Lecteur", "pause", "{}"); // while the track prepares
    phone.advance(2_000);
    phone.call("Lecteur", "reprendre", "{}");
    phone.advance(2_000);
    assertEquals("etat 1.0.0 pause piste 1.0.0 etat 1.0.0 lecture", step());
    // t is 12.5 s plus 2 s of playback after resuming, 14.5; d is the track length in seconds.
    assertEquals("{\"actif\":true,\"lecture\":true,\"i\":1,\"rep\":0,\"boucle\":0,\"t\":14.5,\"d\":60}", etat().toString());
    phone.call("Lecteur", "pause", "{}");
    assertFalse(etat().getBoolean("lecture"));
    assertTrue(etat().getBoolean("actif"));
  }

  @Test
  public void tracksRepeatAndTheQueueLoops() throws Exception {
    // With r 0 the single track repeats: in 200 s it starts at 0, 60, 120 and 180 s, with rep 0 to
    // 3.
    jouer("{\"file\":[{\"u\":\"https://cdn/1.mp3\",\"r\":0}],\"boucles\":1}");
    phone.advance(200_000);
    assertEquals("piste 0.0.0 piste 0.1.0 piste 0.2.0 piste 0.3.0", step());
    // depart 9 lies past the end and play starts at the last track; boucles 2 plays the queue
    // twice, then fin and arret.
    jouer("{\"file\":[{\"u\":\"https://cdn/1.mp3\"},{\"u\":\"https://cdn/2.mp3\"}],\"boucles\":2,\"depart\":9}");
    phone.advance(300_000);
    assertEquals("piste 1.0.0 piste 0.0.1 piste 1.0.1 fin 1.0.1 arret 1.0.1", step());
    // boucles 0 loops the queue without end, so only the boucle count grows.
    jouer("{\"file\":[{\"u\":\"https://cdn/1.mp3\"}],\"boucles\":0}");
    phone.advance(200_000);
    assertEquals("piste 0.0.0 piste 0.0.1 piste 0.0.2 piste 0.0.3", step());
  }

  @Test
  public void aFailedTrackIsRetriedOnceThenSkippedAndTwoInARowEnd() throws Exception {
    jouer("{\"file\":[{\"u\":\"https://cdn/bad.mp3\"},{\"u\":\"https://cdn/1.mp3\"}]}");
    // No event comes in the first second; by 3 s one erreur with msg audio is reported and track 1
    // starts.
    phone.advance(1_000);
    assertEquals("", step());
    phone.advance(2_000);
    assertEquals("erreur 0.0.0 audio piste 1.0.0", step());
    // Two failing tracks in a row end the queue: fin carries erreurs:source, then arret.
    jouer("{\"file\":[{\"u\":\"https://cdn/bad.mp3\"},{\"u\":\"https://cdn/bad.mp3\"},{\"u\":\"https://cdn/1.mp3\"}]}");
    phone.advance(10_000);
    assertEquals("erreur 0.0.0 audio erreur 1.0.0 audio fin 1.0.0 erreurs:source arret 1.0.0", step());
  }

  @Test
  public void badQueuesAreRejectedAndControlsWithoutPlayerDoNothing() throws Exception {
    // A missing file or an entry without u gives error "file"; an empty list gives "vide".
    assertEquals("file", jouer("{}").getJSONObject("error").getString("message"));
    assertEquals("file", jouer("{\"file\":[{\"t\":\"sans u\"}]}").getJSONObject("error").getString("message"));
    assertEquals("vide", jouer("{\"file\":[]}").getJSONObject("error").getString("message"));
    // With no player running, each control still answers success, sends no event and starts no
    // service.
    for (String m : new String[] {"pause", "reprendre", "suivant", "precedent", "aller", "vitesse", "sommeil", "arreter"})
      assertTrue(phone.call("Lecteur", m, "{}").getBoolean("success"));
    assertEquals("", step());
    assertTrue(phone.started.isEmpty());
    assertFalse(etat().getBoolean("actif"));
  }
}
