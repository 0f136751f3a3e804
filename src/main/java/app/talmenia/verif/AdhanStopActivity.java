/*
 * Shows a full-screen stop screen over the lock screen while the adhan plays, built in code from
 * the "titre" and "texte" extras. The stop button, the open-app button, volume, media and headset
 * keys, back and home all go through arreter, which sends A_STOP to AdhanService and then calls
 * fermer. fermer finishes and removes the task at most once, whether it is reached from a user
 * action, from the A_FIN broadcast, or from onCreate when AdhanService.enCours is already false.
 * The receiver registered in onCreate is unregistered in onDestroy.
 */
package app.talmenia.verif;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Écran d'arrêt de l'adhan, affiché AU-DESSUS de l'écran de verrouillage. Il couvre l'écran avec un fond
 * sombre et propose un gros bouton « Arrêter », utilisable sans déverrouiller le téléphone.
 */
public class AdhanStopActivity extends Activity {

    /**
     * Receiver for AdhanService.A_FIN, kept in a field so onDestroy can unregister it and then
     * clear it.
     */
    private BroadcastReceiver fin;
    /**
     * Set by the first call to fermer so later calls return early; onUserLeaveHint also checks it
     * so leaving after the screen has closed sends no further stop.
     */
    private boolean ferme = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // Afficher par-dessus l'écran de verrouillage (méthode moderne + repli).
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the display on while this window is visible, so the screen does not time out
        // during the adhan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Mise en page en code.
        LinearLayout racine = new LinearLayout(this);
        racine.setOrientation(LinearLayout.VERTICAL);
        racine.setGravity(Gravity.CENTER);
        racine.setPadding(48, 48, 48, 48);
        racine.setBackgroundColor(Color.parseColor("#0f3d2e"));

        Intent intent = getIntent();
        String titre = intent.getStringExtra("titre");
        String texte = intent.getStringExtra("texte");

        TextView tTitre = new TextView(this);
        // A null or empty title falls back to the default prayer text.
        tTitre.setText(titre == null || titre.isEmpty() ? "C’est l’heure de la prière" : titre);
        tTitre.setTextColor(Color.WHITE);
        tTitre.setTextSize(26);
        tTitre.setGravity(Gravity.CENTER);
        racine.addView(tTitre);

        TextView tTxt = new TextView(this);
        // The body only falls back on null, so an empty extra shows an empty line.
        tTxt.setText(texte == null ? "" : texte);
        tTxt.setTextColor(Color.parseColor("#d9c27a"));
        tTxt.setTextSize(18);
        tTxt.setGravity(Gravity.CENTER);
        tTxt.setPadding(0, 24, 0, 72);
        racine.addView(tTxt);

        Button stop = new Button(this);
        stop.setText("Arrêter");
        stop.setTextSize(20);
        stop.setAllCaps(false);
        stop.setTextColor(Color.parseColor("#0f3d2e"));
        android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
        pill.setColor(Color.parseColor("#d9c27a"));
        pill.setCornerRadius(60);
        stop.setBackground(pill);
        stop.setPadding(80, 40, 80, 40);
        // Stop only; the transparent button below passes true to also open the app.
        stop.setOnClickListener(v -> arreter(false));
        racine.addView(stop);

        Button ouvrir = new Button(this);
        ouvrir.setText("Ouvrir l’application");
        ouvrir.setAllCaps(false);
        ouvrir.setTextColor(Color.WHITE);
        ouvrir.setBackgroundColor(Color.TRANSPARENT);
        ouvrir.setOnClickListener(v -> arreter(true));
        racine.addView(ouvrir);

        TextView note = new TextView(this);
        note.setText("Vous pouvez aussi appuyer sur un bouton de volume ou sur le bouton d’accueil.");
        note.setTextColor(Color.parseColor("#b7c9c0"));
        note.setTextSize(13);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, 48, 0, 0);
        racine.addView(note);

        setContentView(racine);

        // Se fermer à la réception de la fin de l'adhan.
        fin = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { fermer(); }
        };
        IntentFilter f = new IntentFilter(AdhanService.A_FIN);
        // On API 33 and above the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(fin, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(fin, f);

        // Si l'adhan est déjà terminé, ne pas rester bloqué.
        if (!AdhanService.enCours) fermer();
    }

    // Touches de volume, média ou de casque : arrêter l'adhan.
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        boolean touche = k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN
                || k == KeyEvent.KEYCODE_VOLUME_MUTE || k == KeyEvent.KEYCODE_MEDIA_STOP
                || k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || k == KeyEvent.KEYCODE_HEADSETHOOK;
        if (touche) {
            // Only ACTION_DOWN triggers a stop, so the matching ACTION_UP of the same press does
            // not send a second one.
            if (e.getAction() == KeyEvent.ACTION_DOWN) arreter(false);
            // Returning true for both down and up consumes the key, so volume keys do not change
            // the volume while this screen is shown.
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public void onBackPressed() { arreter(false); }

    @Override
    protected void onUserLeaveHint() { // bouton d'accueil
        super.onUserLeaveHint();
        if (!ferme) arreter(false);
    }

    private void arreter(boolean ouvrirApp) {
        try {
            // The stop request is sent even if the service has already ended; any exception is
            // swallowed so the screen still closes.
            startService(new Intent(this, AdhanService.class).setAction(AdhanService.A_STOP));
        } catch (Exception ignore) { }
        if (ouvrirApp) {
            try {
                // NEW_TASK keeps MainActivity out of this screen's task, which fermer removes.
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a
                // new one over it.
                Intent m = new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The keyguard manager is fetched before MainActivity starts and used afterwards
                // to request the unlock.
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                startActivity(m);
                // Demander le déverrouillage, sinon l'application reste derrière l'écran verrouillé.
                if (Build.VERSION.SDK_INT >= 26) { if (km.isKeyguardLocked()) km.requestDismissKeyguard(this, null); }
                else getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            } catch (Exception ignore) { }
        }
        // Reached after both buttons and every key, and also after a failed launch, since the
        // catch above swallows the error.
        fermer();
    }

    private void fermer() {
        if (ferme) return;
        ferme = true;
        // Retirer cette pile du gestionnaire de tâches.
        try { finishAndRemoveTask(); } catch (Exception e) { finish(); }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the catch lets destruction
        // continue.
        if (fin != null) { try { unregisterReceiver(fin); } catch (Exception ignore) { } fin = null; }
        super.onDestroy();
    }
}
