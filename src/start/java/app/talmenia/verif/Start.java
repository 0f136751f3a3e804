package app.talmenia.verif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, on Robolectric: MainActivity from its launcher intent, then the
 * web page's part for one call, Lecteur.etatAlertes, whose answer it prints. Run by the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    Phone phone = new Phone();
    System.out.println("Plugins on the bridge: Compass=" + (phone.main.get().getBridge().getPlugin("Compass") != null)
        + ", Lecteur=" + (phone.main.get().getBridge().getPlugin("Lecteur") != null));
    System.out.println("Lecteur.etatAlertes -> " + phone.call("Lecteur", "etatAlertes", "{}"));
  }
}
