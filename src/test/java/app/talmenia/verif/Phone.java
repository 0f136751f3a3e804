package app.talmenia.verif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone and the web page, as the app meets them: launches MainActivity from its launcher
 * intent, posts plugin calls to the bridge's "androidBridge" interface, collects every answer the
 * bridge evaluates in the WebView, runs the services that the app starts with the intents it sent,
 * and lets time pass.
 */
public class Phone {
  public final Application app = RuntimeEnvironment.getApplication();
  public final ActivityController<MainActivity> main;
  /** Every window.Capacitor.fromNative(...) answer, in order. */
  public final List<JSONObject> answers = new ArrayList<>();
  /** Every intent the app started a service with, in order. */
  public final List<Intent> started = new ArrayList<>();
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private final WebView web;
  private int ids, startIds, read;

  public Phone() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    main = Robolectric.buildActivity(MainActivity.class, launch).setup();
    web = main.get().getBridge().getWebView();
    drain();
  }

  /** Posts a call as the page does and returns its callback id. */
  public String post(String plugin, String method, String options) {
    String id = "cb" + (++ids);
    MessageHandler bridge = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    drain();
    return id;
  }

  /** Posts a call and returns the bridge's answer to it. */
  public JSONObject call(String plugin, String method, String options) {
    String id = post(plugin, method, options);
    for (JSONObject a : answers) if (id.equals(a.optString("callbackId"))) return a;
    throw new AssertionError("no answer to " + plugin + "." + method);
  }

  /** Calls addListener; returns the callback id that the event's answers carry. */
  public String listen(String plugin, String event) {
    return post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
  }

  /** The data of the events received under a listener's callback id, in order. */
  public List<JSONObject> events(String listener) {
    List<JSONObject> l = new ArrayList<>();
    for (JSONObject a : answers) if (listener.equals(a.optString("callbackId"))) l.add(a.optJSONObject("data"));
    return l;
  }

  /** Runs everything that is due now on every looper, and the services that were started. */
  public void drain() {
    ShadowPausedLooper ui = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
    for (int round = 0; round < 100; round++) {
      for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
      Intent i = shadowOf(app).getNextStartedService();
      if (i != null) { start(i); continue; }
      if (ui.isIdle()) break;
      while (!ui.isIdle()) { ui.runOneTask(); read(); }
    }
    read();
    services.entrySet().removeIf(e -> {
      if (!shadowOf(e.getValue().get()).isStoppedBySelf()) return false;
      e.getValue().destroy();
      return true;
    });
  }

  /** Lets ms pass, running each task when it falls due. */
  public void advance(long ms) {
    long end = SystemClock.uptimeMillis() + ms;
    drain();
    ShadowPausedLooper ui = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
    for (long next; (next = ui.getNextScheduledTaskTime().toMillis()) > 0 && next <= end; drain())
      ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
    ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    drain();
  }

  /** Delivers a start intent to its service as Android does: creating the service if it runs not. */
  public void start(Intent i) {
    started.add(i);
    try {
      Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
      ServiceController<? extends Service> s = services.get(c);
      if (s == null) services.put(c, s = Robolectric.buildService(c, i).create());
      s.withIntent(i).startCommand(0, ++startIds);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** Sends a notification action or content intent as a tap would. */
  public void tap(android.app.PendingIntent pi) {
    try { pi.send(); } catch (Exception e) { throw new AssertionError(e); }
    drain();
  }

  private void read() {
    List<String> scripts = ((Scripts) Shadow.extract(web)).evaluated;
    for (; read < scripts.size(); read++) {
      String js = scripts.get(read);
      if (!js.startsWith("window.Capacitor.fromNative(")) continue;
      try {
        answers.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))));
      } catch (Exception e) {
        throw new AssertionError(js, e);
      }
    }
  }

  /** The WebView keeps every script the bridge evaluates, not only the last. */
  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      evaluated.add(script);
      super.evaluateJavascript(script, callback);
    }
  }
}
