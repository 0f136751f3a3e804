package app.talmenia.verif;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Boussole : diffuse le cap vrai (nord géographique, 0–360°) calculé à partir du capteur ROTATION_VECTOR,
 * corrigé de la déclinaison magnétique lorsque lat/lon sont fournis.
 * Évènement JS "heading" → { heading, magnetic, accuracy }.
 */
@CapacitorPlugin(name = "Compass")
public class CompassPlugin extends Plugin implements SensorEventListener {

    private SensorManager sm;
    private Sensor rv;
    private boolean actif = false;
    private long dernier = 0;
    private android.hardware.GeomagneticField geo;
    private final float[] r = new float[9], rr = new float[9], ori = new float[3];

    @PluginMethod
    public void start(PluginCall call) {
        sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rv == null) { call.reject("no_sensor"); return; }
        Double lat = call.getDouble("lat"), lon = call.getDouble("lon");
        // Declination is computed once, at altitude 0 for the current time, and is not updated
        // while listening. Without both lat and lon the heading equals the magnetic value and 0 is
        // resolved.
        geo = (lat != null && lon != null)
                ? new android.hardware.GeomagneticField(lat.floatValue(), lon.floatValue(), 0f, System.currentTimeMillis())
                : null;
        registrer();
        JSObject ret = new JSObject();
        ret.put("declination", geo != null ? geo.getDeclination() : 0d);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        actif = false;
        if (sm != null) sm.unregisterListener(this);
        call.resolve();
    }

    private void registrer() {
        // handleOnResume ré-arme l'écoute au retour au premier plan.
        actif = true;
        // Unregistering first means a repeated start or resume never leaves two registrations.
        sm.unregisterListener(this);
        sm.registerListener(this, rv, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Pause keeps actif, so resume re-arms. Only stop clears it.
     */
    @Override protected void handleOnPause()  { if (sm != null) sm.unregisterListener(this); }
    @Override protected void handleOnResume() { if (actif && sm != null && rv != null) registrer(); }

    @Override
    public void onSensorChanged(SensorEvent e) {
        long now = System.currentTimeMillis();
        // Events arriving within 40 ms of the last one sent are dropped, not merged: at most 25
        // per second. Because dernier starts at 0, the first event always passes.
        if (now - dernier < 40) return; // ~25 Hz max vers le pont JS
        dernier = now;

        SensorManager.getRotationMatrixFromVector(r, e.values);
        // Téléphone incliné (loin de l'horizontale) → remappage des axes X/Z avant le calcul d'orientation.
        if (Math.abs(r[8]) < 0.7f) {
            SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Z, rr);
            SensorManager.getOrientation(rr, ori);
        } else {
            SensorManager.getOrientation(r, ori);
        }
        // Cap magnétique, normalisé 0–360°
        float magnetic = (float) Math.toDegrees(ori[0]);
        // Java % keeps the sign, so the value is shifted before the second modulo. For example,
        // -30 → -30 + 360 = 330 → 330.
        magnetic = (magnetic % 360 + 360) % 360;
        // Cap VRAI (nord géographique) : le capteur donne du magnétique → ajouter la déclinaison.
        float heading = geo != null ? magnetic + geo.getDeclination() : magnetic;
        // For example, magnetic 358 plus declination 5 gives 363, which becomes 3.
        heading = (heading % 360 + 360) % 360;

        JSObject o = new JSObject();
        o.put("heading", heading);     // vrai — à afficher
        o.put("magnetic", magnetic);   // magnétique
        o.put("accuracy", e.accuracy); // SENSOR_STATUS_*, 3 = haute fiabilité
        notifyListeners("heading", o);
    }

    @Override public void onAccuracyChanged(Sensor s, int acc) { /* non utilisé */ }
}
