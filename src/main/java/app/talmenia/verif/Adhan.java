/*
 * Stores the adhan list as a JSON array in shared preferences and turns each future entry into an
 * AlarmManager broadcast to AdhanReceiver. enregistrer saves a new list synchronously, lets armer
 * schedule every future entry from storage, then cancels alarms left over from the previous list.
 * The entry id is both the PendingIntent request code and an extra, so re-arming an id replaces
 * its alarm rather than adding a second one.
 */
package app.talmenia.verif;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Adhan à l'heure de la prière : liste persistée et armement des alarmes. */
final class Adhan {
    static final String PREFS = "vh_adhan";
    static final String CLE   = "liste";
    static final String ACTION = "app.talmenia.verif.ADHAN";
    /**
     * Lateness limit in milliseconds (10 minutes); AdhanReceiver plays no sound past it.
     */
    static final long RETARD_MAX = 600_000L;

    private Adhan() {}

    static JSONArray liste(Context ctx) {
        try {
            // A missing or unparsable value gives an empty array, so callers never get null.
            return new JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLE, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static JSONObject element(Context ctx, int id) {
        JSONArray l = liste(ctx);
        for (int i = 0; i < l.length(); i++) {
            JSONObject o = l.optJSONObject(i);
            // An entry with no id reads as -1 and so would match a lookup of -1.
            if (o != null && o.optInt("id", -1) == id) return o;
        }
        return null;
    }

    private static PendingIntent pi(Context ctx, int id, int flags) {
        Intent i = new Intent(ctx, AdhanReceiver.class).setAction(ACTION).putExtra("id", id);
        // FLAG_IMMUTABLE is added to whatever flags the caller passes.
        return PendingIntent.getBroadcast(ctx, id, i, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Enregistre la nouvelle liste et arme aussitôt ; les anciennes alarmes
     *  qui ne sont plus armées sont annulées. Retourne le nombre d'armées. */
    static int enregistrer(Context ctx, JSONArray adhans) {
        // Old ids are read before the overwrite so they can be compared with what gets armed.
        Set<Integer> anciens = new HashSet<>();
        JSONArray vieux = liste(ctx);
        for (int i = 0; i < vieux.length(); i++) {
            JSONObject o = vieux.optJSONObject(i);
            if (o != null) anciens.add(o.optInt("id", -1));
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
           .putString(CLE, adhans.toString()).commit(); // synchrone : fait foi au retour
        // armer reads the list back from preferences, so it must run after the commit.
        Set<Integer> armes = armer(ctx);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (int id : anciens) {
            if (armes.contains(id)) continue;
            // FLAG_NO_CREATE returns null when no such alarm exists, so nothing is created just to
            // be cancelled.
            PendingIntent old = pi(ctx, id, PendingIntent.FLAG_NO_CREATE);
            if (old != null) { am.cancel(old); old.cancel(); }
        }
        return armes.size();
    }

    /** (Ré)arme tous les adhans à venir de la liste. Idempotent. Retourne
     *  les id réellement armés. */
    static Set<Integer> armer(Context ctx) {
        Set<Integer> armes = new HashSet<>();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return armes;
        // Below API 31 exact alarms need no permission; otherwise, without it, alarms fall back to
        // inexact.
        boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
        long now = System.currentTimeMillis();
        JSONArray l = liste(ctx);
        for (int k = 0; k < l.length(); k++) {
            JSONObject o = l.optJSONObject(k);
            if (o == null) continue;
            int id = o.optInt("id", -1);
            long at = o.optLong("at", 0);
            // Skips missing or negative ids and times that are absent (0) or not strictly in the
            // future.
            if (id < 0 || at <= now) continue;
            PendingIntent p = pi(ctx, id, PendingIntent.FLAG_UPDATE_CURRENT);
            boolean ok = false;
            try {
                if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
                ok = true;
            } catch (Exception e) {
                // Exact refusé → inexact vaut mieux qu'aucune alarme.
                try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p); ok = true; } catch (Exception e2) {}
            }
            // Only ids that were scheduled are returned, so an old id that failed to re-arm is
            // cancelled by enregistrer.
            if (ok) armes.add(id);
        }
        return armes;
    }

    /** Résumé des adhans à venir : [actifs, prochain]. */
    static long[] resume(Context ctx) {
        long now = System.currentTimeMillis();
        JSONArray l = liste(ctx);
        int actifs = 0; long prochain = 0;
        for (int i = 0; i < l.length(); i++) {
            JSONObject o = l.optJSONObject(i);
            if (o == null) continue;
            long at = o.optLong("at", 0);
            if (at <= now) continue;
            // prochain stays 0 when nothing is upcoming; with entries at now+5 min and now+2 min
            // the result is [2, now+2 min].
            actifs++; if (prochain == 0 || at < prochain) prochain = at;
        }
        return new long[]{ actifs, prochain };
    }
}
