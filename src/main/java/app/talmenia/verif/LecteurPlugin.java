/*
 * Exposes LecteurService, AdhanService and the Adhan schedule to the Capacitor web layer, together
 * with image sharing, system-state reporting and battery-settings helpers. Playback starts in
 * jouer, which stores the playlist and options in LecteurService's static pending fields and then
 * starts the service with A_PLAY. The other playback methods act on LecteurService.instance and do
 * nothing when it is null. Service events come back through the static ecouteur set in load, which
 * forwards them as JS events tagged with a session number. Only jouer, programmerAdhan,
 * partagerImage and jouerAdhan can reject; every other method resolves.
 */
package app.talmenia.verif;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pont JS ↔ LecteurService.
 */
@CapacitorPlugin(name = "Lecteur")
public class LecteurPlugin extends Plugin {

    @Override
    public void load() {
        // A single static callback, so each load replaces it and events go to the most recently
        // loaded plugin; evt becomes the event name, and i, rep, bc and msg go into the payload as
        // i, rep, boucle and msg.
        LecteurService.ecouteur = (evt, i, rep, bc, msg, gen) -> {
            JSObject o = new JSObject();
            o.put("gen", gen); // repère de session
            o.put("i", i); o.put("rep", rep); o.put("boucle", bc); o.put("msg", msg);
            notifyListeners(evt, o);
        };
    }

    /** Charge la playlist et lance. Options : file[{u,t,s,r}], depart, boucles, vitesse, titre, gen, debut(s). */
    @PluginMethod
    public void jouer(PluginCall call) {
        // If "file" is missing, arr is null and arr.length() throws inside the try, so the call is
        // rejected with "file" just like a malformed entry.
        JSArray arr = call.getArray("file");
        List<LecteurService.Piste> l = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // u is required and a missing one rejects the whole call; t and s default to empty
                // and r to 1 for each entry.
                l.add(new LecteurService.Piste(o.getString("u"), o.optString("t", ""),
                        o.optString("s", ""), o.optInt("r", 1)));
            }
        } catch (Exception e) { call.reject("file"); return; }
        // An empty array rejects with "vide" before any static field is written, so an earlier
        // pending playlist is left as it was.
        if (l.isEmpty()) { call.reject("vide"); return; }

        // The playlist is handed over through static fields. They must all be set before the
        // service receives A_PLAY below.
        LecteurService.fileAttente = l;
        // Missing options fall back to start index 0, one loop, speed 1, an empty title and
        // session 0.
        LecteurService.departAttente = call.getInt("depart", 0);
        LecteurService.boucleAttente = call.getInt("boucles", 1);
        LecteurService.vitesseAttente = call.getFloat("vitesse", 1f);
        LecteurService.titreAttente = call.getString("titre", "");
        LecteurService.genAttente = call.getInt("gen", 0);
        // Position de départ souhaitée dans la sourate (secondes → ms).
        Double debut = call.getDouble("debut");
        // For example, 12.3456 s becomes round(12345.6) = 12346 ms; an absent value means 0.
        LecteurService.debutAttenteMs = debut != null ? (int) Math.round(debut * 1000) : 0;

        Intent it = new Intent(getContext(), LecteurService.class).setAction(LecteurService.A_PLAY);
        // From API 26 a service started from the background must be a foreground service, hence
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(it);
        else getContext().startService(it);
        // Resolves once the start is requested, before playback begins; progress arrives through
        // the listener events.
        call.resolve();
    }

    /**
     * Null when no LecteurService instance exists; each control method below checks it and
     * resolves anyway.
     */
    private LecteurService s() { return LecteurService.instance; }

    @PluginMethod public void pause(PluginCall c)   { if (s() != null) s().pause();   c.resolve(); }
    @PluginMethod public void reprendre(PluginCall c){ if (s() != null) s().reprendre(); c.resolve(); }
    @PluginMethod public void suivant(PluginCall c) { if (s() != null) s().suivant(); c.resolve(); }
    @PluginMethod public void precedent(PluginCall c){ if (s() != null) s().precedent(); c.resolve(); }
    @PluginMethod public void arreter(PluginCall c) { if (s() != null) s().arreter(); c.resolve(); }
    /**
     * aller defaults to index 0, vitesse to 1 and sommeil to 0 minutes.
     */
    @PluginMethod public void aller(PluginCall c)   { if (s() != null) s().aller(c.getInt("i", 0)); c.resolve(); }
    @PluginMethod public void vitesse(PluginCall c) { if (s() != null) s().vitesse(c.getFloat("v", 1f)); c.resolve(); }
    @PluginMethod public void sommeil(PluginCall c) { if (s() != null) s().sommeil(c.getInt("min", 0)); c.resolve(); }

    /** État instantané (renvoyé immédiatement, pas d'attente d'évènement). */
    @PluginMethod
    public void etat(PluginCall call) {
        JSObject o = new JSObject();
        LecteurService sv = s();
        // With no service only actif:false is returned, with no index or position keys.
        if (sv == null) { o.put("actif", false); call.resolve(o); return; }
        // etat() is read by index: 0 track, 1 rep, 2 boucle, 3 playing flag, 4 active flag.
        int[] e = sv.etat();
        long[] p = sv.position();
        o.put("actif", e[4] == 1);
        o.put("lecture", e[3] == 1);
        o.put("i", e[0]); o.put("rep", e[1]); o.put("boucle", e[2]);
        // Position et durée en secondes dans la sourate en cours.
        o.put("t", p[0] / 1000.0); o.put("d", p[1] / 1000.0);
        call.resolve(o);
    }

    // ---- Alertes Adhan ----

    /** Programme les alertes d'adhan. options : alarmes[...] ; résout { n }. */
    @PluginMethod
    public void programmerAdhan(PluginCall call) {
        JSArray arr = call.getArray("alarmes");
        try {
            // A missing "alarmes" becomes an empty array, so Adhan.enregistrer still runs instead
            // of the call rejecting.
            JSONArray a = new JSONArray(arr == null ? "[]" : arr.toString());
            JSObject r = new JSObject();
            // Any exception from parsing or from Adhan.enregistrer rejects with "alarmes".
            r.put("n", Adhan.enregistrer(getContext(), a));
            call.resolve(r);
        } catch (Exception e) {
            call.reject("alarmes");
        }
    }

    // ---- Partage image (feuille de partage native Android) ----

    /**
     * Partage une image PNG. options : b64 (base64 PNG, sans préfixe), texte (légende), titre (sélecteur),
     * pkg (si renseigné : ouvre directement cette appli, ex. com.whatsapp — sinon le sélecteur s'ouvre).
     * Résout si le lancement a réussi (l'acte d'envoi final, lui, n'est pas confirmable).
     */
    @PluginMethod
    public void partagerImage(PluginCall call) {
        try {
            // Missing b64 decodes to zero bytes and is still shared as an empty file; invalid
            // base64 throws and rejects with "echec".
            byte[] png = android.util.Base64.decode(call.getString("b64", ""), android.util.Base64.DEFAULT);
            File dir = new File(getContext().getCacheDir(), "partage");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Ménage : purge les images de partage de plus de 24 h.
            File[] anciens = dir.listFiles();
            if (anciens != null) for (File fich : anciens) {
                // 86_400_000 ms is 24 h; older files are deleted on each share so the cache folder
                // does not keep growing, and failed deletes are ignored.
                if (System.currentTimeMillis() - fich.lastModified() > 86_400_000L) fich.delete();
            }
            // The timestamp gives each share its own file, so the next share does not overwrite
            // one the target app may still be reading.
            File img = new File(dir, "verif-halal-" + System.currentTimeMillis() + ".png");
            try (FileOutputStream fos = new FileOutputStream(img)) { fos.write(png); }
            // The authority must match the app's FileProvider declaration; getUriForFile throws
            // for a file outside its configured paths, which rejects with "echec".
            Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", img);

            // The read-grant flag lets the receiving app open the content URI without storage
            // permission.
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, call.getString("texte", ""))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String pkg = call.getString("pkg", "");
            if (!pkg.isEmpty()) {
                // With a package set no chooser appears; if that app is not installed
                // startActivity throws ActivityNotFoundException, rejected as "absent".
                share.setPackage(pkg);
            } else {
                share = Intent.createChooser(share, call.getString("titre", "Partager"));
            }
            // NEW_TASK is needed because the activity is started from the plugin's context rather
            // than from an Activity.
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(share);
            call.resolve();
        } catch (android.content.ActivityNotFoundException e) {
            call.reject("absent"); // appli cible non installée
        } catch (Exception e) {
            call.reject("echec");
        }
    }

    /** Joue le son d'adhan (essai depuis les réglages) via le service. */
    @PluginMethod
    public void jouerAdhan(PluginCall call) {
        // Prévenir l'appli à la fin de la lecture.
        AdhanService.finEcoute = () -> notifyListeners("adhanFin", new JSObject());
        // The end callback is assigned before the start request so it is in place when playback
        // ends; being static, a later call replaces it.
        Intent i = new Intent(getContext(), AdhanService.class)
                .setAction(AdhanService.A_JOUER)
                .putExtra("son", call.getString("son", "a1"))
                .putExtra("essai", true)
                .putExtra("titre", call.getString("titre", "Adhan"))
                .putExtra("texte", call.getString("texte", ""));
        try {
            if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(i);
            else getContext().startService(i);
            call.resolve();
        } catch (Exception e) { call.reject("lancement"); }
    }

    @PluginMethod
    public void arreterAdhan(PluginCall call) {
        // A_STOP is only sent while AdhanService.enCours is true, so a stopped service is not
        // started just to stop it.
        if (AdhanService.enCours) {
            try {
                getContext().startService(new Intent(getContext(), AdhanService.class)
                        .setAction(AdhanService.A_STOP));
            } catch (Exception ignore) { }
        }
        call.resolve();
    }

    /**
     * État du système pour le panneau de réglages : permission de notification, alarmes exactes,
     * exemption d'optimisation batterie (whitelist), volume d'alarme/mode silencieux.
     */
    @PluginMethod
    public void etatAlertes(PluginCall call) {
        Context ctx = getContext();
        JSObject o = new JSObject();
        long[] ad = Adhan.resume(ctx);
        o.put("adhans", ad[0]);
        o.put("prochain", ad[1]);
        android.app.AlarmManager am = (android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Before API 31 exact alarms need no special access, so this is true; from 31 a null
        // AlarmManager counts as false.
        o.put("exact", Build.VERSION.SDK_INT < 31 || (am != null && am.canScheduleExactAlarms()));
        android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing manager is reported as enabled rather than failing the call.
        o.put("notifs", nm == null || nm.areNotificationsEnabled());
        android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        o.put("batterie", pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        android.media.AudioManager audio = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the silencieux and volAlarme keys are absent from the result.
        if (audio != null) {
            // Vibrate and silent modes both count as silent.
            o.put("silencieux", audio.getRingerMode() != android.media.AudioManager.RINGER_MODE_NORMAL);
            // Volume système « Alarme », en pourcentage.
            int vMax = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM);
            // For example, 5 of a maximum of 7 gives round(71.43) = 71; a zero maximum yields 0
            // instead of dividing by zero.
            o.put("volAlarme", vMax > 0 ? Math.round(audio.getStreamVolume(android.media.AudioManager.STREAM_ALARM) * 100f / vMax) : 0);
        }
        o.put("android", Build.VERSION.RELEASE);
        o.put("modele", Build.MANUFACTURER + " " + Build.MODEL);
        call.resolve(o);
    }

    // ---- Optimisation batterie ----

    /** { ok } = l'appli est déjà exemptée (whitelist). */
    @PluginMethod
    public void batterie(PluginCall call) {
        JSObject o = new JSObject();
        android.os.PowerManager pm = (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // As in etatAlertes, a missing PowerManager is reported as exempt.
        o.put("ok", pm == null || pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        call.resolve(o);
    }

    /** Ouvre le réglage GLOBAL d'optimisation batterie pour que l'utilisateur exempte l'appli. */
    @PluginMethod
    public void reglerBatterie(PluginCall call) {
        try {
            // Opens the list of all apps; if nothing handles it, the app's own details page is
            // tried, and a second failure is ignored.
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            try {
                getContext().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignore) { }
        }
        // Resolves whether or not a settings screen opened, so the result says nothing about what
        // the user did.
        call.resolve();
    }

    /**
     * Demande la whitelist DIRECTE via Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
     * (l'autorisation système s'affiche). Repli : liste globale.
     */
    @PluginMethod
    public void autoriserBatterie(PluginCall call) {
        try {
            // Shows the system exemption prompt for this package; on failure the global list is
            // opened instead.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            try {
                getContext().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignore) { }
        }
        // Resolves in every case, like reglerBatterie.
        call.resolve();
    }
}
