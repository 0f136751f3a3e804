/*
 * Checks that the launcher activity starts a bridge with the Compass and Lecteur plugins
 * registered, and that Lecteur's etat call succeeds and reports {"actif":false} on a fresh start.
 */
package app.talmenia.verif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launcherStartsTheBridgeWithBothPluginsAnswering() throws Exception {
    Phone phone = new Phone();
    assertNotNull(phone.main.get().getBridge().getPlugin("Compass"));
    assertNotNull(phone.main.get().getBridge().getPlugin("Lecteur"));
    JSONObject etat = phone.call("Lecteur", "etat", "{}");
    assertTrue(etat.getBoolean("success"));
    assertEquals("{\"actif\":false}", etat.getJSONObject("data").toString());
  }
}
