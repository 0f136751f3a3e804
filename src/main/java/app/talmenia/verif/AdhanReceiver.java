package app.talmenia.verif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.capacitorjs.plugins.localnotifications.LocalNotificationRestoreReceiver;

import org.json.JSONObject;

/** Reçoit l'alarme exacte. Le son est joué par AdhanService (service au
 *  premier plan, audio en flux ALARM). */
public class AdhanReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context c, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // Any other action, including a null intent, re-arms every upcoming alarm from the stored
        // list.
        if (!Adhan.ACTION.equals(action)) {
            // Autres actions (démarrage, mise à jour de l'appli…) : on repose
            // les adhans depuis la liste persistée.
            try { Adhan.armer(c); } catch (Exception e) {}
            // After an app update, the same broadcast is also handed to Capacitor's
            // local-notification restore receiver. Throwable is caught so a failure there cannot
            // escape onReceive.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                try { new LocalNotificationRestoreReceiver().onReceive(c, intent); } catch (Throwable e) {}
            }
            return;
        }

        final int id = intent.getIntExtra("id", -1);
        JSONObject o = Adhan.element(c, id);
        if (o == null) return; // annulé entre l'armement et le déclenchement

        // A missing "at" counts as 0, which makes the delay huge and the alert muted. For example,
        // firing 12 min late gives 720 000 > 600 000, so it is muted.
        long retard = System.currentTimeMillis() - o.optLong("at", 0);

        Intent it = new Intent(c, AdhanService.class).setAction(AdhanService.A_JOUER)
            .putExtra("id", id)
            .putExtra("son", o.optString("son", "a1"))
            .putExtra("titre", o.optString("titre", ""))
            .putExtra("texte", o.optString("texte", ""))
            .putExtra("sil", o.optBoolean("sil", true))
            // Plus de 10 min de retard : notification, zéro son.
            .putExtra("muet", retard > Adhan.RETARD_MAX);
        try {
            // From API 26 a background start must use startForegroundService, and the service must
            // then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(it);
            else c.startService(it);
        } catch (Exception e) {
            // Services bloqués : l'alerte silencieuse vaut mieux que rien.
            AdhanService.alerteSimple(c, id, o.optString("titre", ""), o.optString("texte", ""));
        }
    }
}
