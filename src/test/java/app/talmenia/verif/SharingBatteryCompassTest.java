/*
 * Drives the app's Lecteur and Compass plugins through Phone, which builds the main activity and
 * its bridge, and checks the JSON each call returns and the intents, files and sensor listeners it
 * leaves behind. Image sharing is checked for the temporary PNG, its cache cleanup, the chooser
 * and a target app that must be installed. The battery calls are checked for the exemption flag
 * and for each fallback settings screen. The compass is checked for declination, the rate limit on
 * heading events and the listener across pause, resume and stop.
 */
package app.talmenia.verif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SharingBatteryCompassTest {
  Phone phone;

  @Before
  public void page() {
    phone = new Phone();
  }

  /**
   * Returns the error message of a failing call; throws JSONException if the reply has no error
   * object, so it also asserts that the call failed.
   */
  String rejet(String plugin, String method, String options) throws Exception {
    return phone.call(plugin, method, options).getJSONObject("error").getString("message");
  }

  /** Lets Android resolve only this intent, as a phone without the other screens would. */
  void seul(Intent i) {
    // With activity checking on, Robolectric's startActivity throws for any intent it cannot
    // resolve, which is what sends the code under test to its fallbacks.
    shadowOf(phone.app).checkActivities(true);
    ResolveInfo r = new ResolveInfo();
    r.activityInfo = new android.content.pm.ActivityInfo();
    r.activityInfo.packageName = "com.android.settings";
    r.activityInfo.name = "Reglages";
    // Registrations add up: each call makes one more intent resolvable without removing earlier
    // ones.
    shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(i, r);
  }

  @Test
  public void partagerImageWritesAPngAndSharesItThroughTheFileProvider() throws Exception {
    File dir = new File(phone.app.getCacheDir(), "partage");
    dir.mkdirs();
    // After the 25-hour jump, vieux.png (dated at 1 s of epoch time) is far older than recent.png
    // (one hour old), so only the cleanup age separates them.
    ShadowSystemClock.advanceBy(Duration.ofHours(25));
    File vieux = new File(dir, "vieux.png"), recent = new File(dir, "recent.png");
    vieux.createNewFile();
    vieux.setLastModified(1_000);
    recent.createNewFile();
    recent.setLastModified(ShadowSystem.currentTimeMillis() - 3_600_000);
    assertTrue(phone.call("Lecteur", "partagerImage", "{\"b64\":\"iVBORw0KGgo=\",\"texte\":\"Verset\",\"titre\":\"Envoyer\"}").getBoolean("success"));
    Intent chooser = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Envoyer", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("image/png Verset", send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("app.talmenia.verif.fileprovider", uri.getAuthority());
    try (java.io.InputStream in = phone.app.getContentResolver().openInputStream(uri)) {
      // Reads the file back through the content resolver, which proves the FileProvider URI
      // resolves to the written image.
      assertEquals("\u0089PNG", new String(in.readAllBytes(), 0, 4, "ISO-8859-1"));
    }
    List<String> noms = Arrays.asList(dir.list());
    // Two entries remain and recent.png is one of them, so the share kept the hour-old file.
    assertEquals(2, noms.size());
    assertTrue(noms.contains("recent.png"));

    Intent whatsapp = new Intent(Intent.ACTION_SEND).setType("image/png").setPackage("com.whatsapp");
    shadowOf(phone.app).checkActivities(true); // the app is not installed
    // Nothing resolves the WhatsApp send intent yet, so the plugin reports "absent" rather than
    // starting an activity.
    assertEquals("absent", rejet("Lecteur", "partagerImage", "{\"b64\":\"iVBORw0KGgo=\",\"pkg\":\"com.whatsapp\"}"));
    seul(whatsapp);
    assertTrue(phone.call("Lecteur", "partagerImage", "{\"b64\":\"iVBORw0KGgo=\",\"pkg\":\"com.whatsapp\"}").getBoolean("success"));
    assertEquals("com.whatsapp", shadowOf(phone.app).getNextStartedActivity().getPackage());
    // A one-character payload makes the call fail with "echec".
    assertEquals("echec", rejet("Lecteur", "partagerImage", "{\"b64\":\"A\"}"));
  }

  @Test
  public void batteryReportsTheExemptionAndOpensTheSettingsOrTheirFallbacks() throws Exception {
    assertFalse(phone.call("Lecteur", "batterie", "{}").getJSONObject("data").getBoolean("ok"));
    Uri pkg = Uri.parse("package:app.talmenia.verif");
    // Checking is off here, so the first-choice screen starts even though nothing resolves it.
    phone.call("Lecteur", "reglerBatterie", "{}");
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(phone.app).getNextStartedActivity().getAction());
    phone.call("Lecteur", "autoriserBatterie", "{}");
    Intent i = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " " + pkg, i.getAction() + " " + i.getData());
    // Only the app-details screen resolves, so reglerBatterie must fall back to it.
    seul(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg));
    assertTrue(phone.call("Lecteur", "reglerBatterie", "{}").getBoolean("success"));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(phone.app).getNextStartedActivity().getAction());
    // The request intent still does not resolve, so autoriserBatterie falls back to the list of
    // optimization settings.
    seul(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    assertTrue(phone.call("Lecteur", "autoriserBatterie", "{}").getBoolean("success"));
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(phone.app).getNextStartedActivity().getAction());
    shadowOf((android.os.PowerManager) phone.app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(phone.app.getPackageName(), true);
    assertTrue(phone.call("Lecteur", "batterie", "{}").getJSONObject("data").getBoolean("ok"));
  }

  @Test
  public void compassSendsTheTrueHeadingAtMostEvery40msUntilStopped() throws Exception {
    // No rotation-vector sensor is registered yet, so start fails with "no_sensor".
    assertEquals("no_sensor", rejet("Compass", "start", "{}"));
    SensorManager sm = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
    ShadowSensorManager capteurs = shadowOf(sm);
    Sensor rv = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    capteurs.addSensor(rv);
    String caps = phone.listen("Compass", "heading");
    // Without lat and lon, the declination is 0 and headings equal magnetic bearings.
    assertEquals(0, phone.call("Compass", "start", "{}").getJSONObject("data").getDouble("declination"), 0);
    float d = new GeomagneticField(40.7f, -74f, 0f, ShadowSystem.currentTimeMillis()).getDeclination();
    assertEquals(d, phone.call("Compass", "start", "{\"lat\":40.7,\"lon\":-74}").getJSONObject("data").getDouble("declination"), 1e-4);
    // The quaternion (0, 0, sin a, cos a) turns the device −5° about its z axis, which the plugin
    // reports as a magnetic bearing of 5°.
    double a = Math.toRadians(-5) / 2; // lying flat, 5° east of magnetic north
    capteurs.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rv)
        .setValues(new float[] {0, 0, (float) Math.sin(a), (float) Math.cos(a)}).setAccuracy(3).build());
    ShadowSystemClock.advanceBy(Duration.ofMillis(20));
    // Arrives 20 ms after the first event, inside the 40 ms window, so it produces no heading;
    // caps1 has one entry.
    capteurs.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rv).setValues(new float[] {0, 0, 0, 1}).build());
    phone.drain();
    List<JSONObject> caps1 = phone.events(caps);
    assertEquals(1, caps1.size());
    assertEquals(5, caps1.get(0).getDouble("magnetic"), 1e-3);
    // The expected true heading is 365 plus the declination, not wrapped into 0–360.
    assertEquals(365 + d, caps1.get(0).getDouble("heading"), 1e-3);
    assertEquals(3, caps1.get(0).getInt("accuracy"));
    ShadowSystemClock.advanceBy(Duration.ofMillis(20));
    // A half-angle of π/4 about x turns the device 90°, so it stands upright; its bearing must
    // come out as 0 modulo 360.
    a = Math.PI / 4; // upright, facing magnetic north
    capteurs.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rv)
        .setValues(new float[] {(float) Math.sin(a), 0, 0, (float) Math.cos(a)}).build());
    // 40 ms have now passed since the first event, so this event is sent as the second heading.
    phone.drain();
    assertEquals(0, phone.events(caps).get(1).getDouble("magnetic") % 360, 1e-3);

    // Pausing unregisters the plugin's sensor listener and resuming registers it again; stop then
    // leaves no listeners at all.
    phone.main.pause();
    assertFalse(capteurs.hasListener((CompassPlugin) phone.main.get().getBridge().getPlugin("Compass").getInstance()));
    phone.main.resume();
    assertTrue(capteurs.hasListener((CompassPlugin) phone.main.get().getBridge().getPlugin("Compass").getInstance()));
    phone.call("Compass", "stop", "{}");
    assertTrue(capteurs.getListeners().isEmpty());
  }
}
