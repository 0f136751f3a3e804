package app.talmenia.verif;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate so the bridge sees them when it starts.
    registerPlugin(CompassPlugin.class);
    registerPlugin(LecteurPlugin.class);
    super.onCreate(savedInstanceState);
  }

  /** Coupe un appel à la prière en cours. */
  private void couperAdhan() {
    try { startService(new Intent(this, AdhanService.class).setAction(AdhanService.A_STOP)); }
    catch (Exception ignored) {}
  }

  /** Pendant un appel à la prière, les boutons volume sont interceptés et
   *  l’arrêtent ; les autres touches gardent leur comportement. */
  @Override
  public boolean dispatchKeyEvent(KeyEvent ev) {
    int k = ev.getKeyCode();
    if (AdhanService.enCours && (k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN)) {
      if (ev.getAction() == KeyEvent.ACTION_DOWN) couperAdhan();
      // Both down and up are consumed so the volume does not change; only the down event stops the
      // call, so it stops once per press.
      return true;
    }
    return super.dispatchKeyEvent(ev);
  }

  /** Quitter l’application coupe l’appel à la prière en cours. */
  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Leaving the app stops only a call that is in progress.
    if (AdhanService.enCours) couperAdhan();
  }
}
