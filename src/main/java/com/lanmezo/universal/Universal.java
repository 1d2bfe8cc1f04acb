/*
 * Builds and holds the one SDK-wide instance: init starts the Rtcc SDK, then creates the
 * per-feature components once over the application context. Static accessors and start/stop route
 * through that instance, so init must run before them; otherwise instance is null and they throw
 * NullPointerException. Each start overload logs its argument and ignores a null one. Scenario and
 * Config inputs go to the scenario component, while Intent, Uri and URL inputs are parsed as deep
 * links and executed. The instance also subscribes itself to the Rtcc event bus to log unhandled
 * consent requests and denied permissions and to show ping notifications.
 */
package com.lanmezo.universal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.ar.UniversalAr;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.fcm.UniversalFcm;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.guest.UniversalGuest;
import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.media.UniversalMedia;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.permission.PermissionsEvent;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.UniversalScenario;
import com.lanmezo.universal.scenario.steps.FetchReferenceStep;
import com.lanmezo.universal.util.Deeplink;
import com.lanmezo.universal.util.UniversalSettings;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

public final class Universal {

  private static final Logger logger = Logger.get("UNIVERSAL");

  static {
    // Runs once at class load, so build details are traced before any init call.
    logger().trace("Version:%s, Code:%d, Date:%s, Git:#%s, Type:%s",
            BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.BUILD_DATE, BuildConfig.GIT_SHA, BuildConfig.BUILD_TYPE);
  }

  private static Universal instance;

  /**
   * Bound to the main looper, so anything posted through uiHandler() runs on the UI thread.
   */
  private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

  public static Logger logger() {
    return logger;
  }

  /**
   * Rtcc.init is called on every call, ahead of the instance check, because the constructor's
   * register(this) reaches Rtcc.instance().bus(). Only the first call creates the instance; later
   * calls keep it, even when given a different context.
   */
  public static void init(Context context) {
    Rtcc.init(context);
    if (instance == null) {
      synchronized (Universal.class) {
        if (instance == null) {
          instance = new Universal(context);
        }
      }
    }
  }

  public static Universal instance() {
    return instance;
  }

  private final Context context;
  private final UniversalFcm fcm;
  private final UniversalAgent agent;
  private final UniversalGuest guest;
  private final UniversalMedia media;
  private final UniversalSettings settings;
  private final UniversalScenario scenario;
  private final UniversalAr ar;

  /**
   * Registers on the bus before building components, and keeps only the application context so the
   * singleton doesn't hold the caller's context.
   */
  private Universal(Context context) {
    register(this);

    this.context = context.getApplicationContext();
    this.settings = new UniversalSettings(this.context);
    this.fcm = new UniversalFcm(this.context);
    this.agent = new UniversalAgent(this.context);
    this.guest = new UniversalGuest(this.context);
    this.media = new UniversalMedia(this.context);
    this.scenario = new UniversalScenario(this.context);
    this.ar = new UniversalAr(this.context);

    CallOverlay.instance(this.context);
  }

  public static void register(Object listener) {
    Utils.checkNotNull(listener, "listener");
    Rtcc.instance().bus().register(listener);
  }

  public static void unregister(Object listener) {
    Utils.checkNotNull(listener, "listener");
    Rtcc.instance().bus().unregister(listener);
  }

  public static void start(Scenario scenario) {
    logger.i(String.format("Universal.start(scenario=%s)", scenario));

    if (abortIfNull(scenario, "scenario")) {
      return;
    }

    instance.scenario.start(scenario);
  }

  public static void start(Intent intent) {
    logger.i(String.format("Universal.start(intent=%s)", intent));

    if (abortIfNull(intent, "intent")) {
      return;
    }

    Deeplink.parse(intent.getData()).execute(context());
  }

  public static void start(Uri uri) {
    logger.i(String.format("Universal.start(uri=%s)", uri));

    if (abortIfNull(uri, "uri")) {
      return;
    }

    Deeplink.parse(uri).execute(context());
  }

  public static void start(String url) {
    logger.i(String.format("Universal.start(url=%s)", url));

    if (abortIfNull(url, "url")) {
      return;
    }

    Deeplink.parse(Uri.parse(url)).execute(context());
  }

  /**
   * Converts the config into its first step through FetchReferenceStep.next. When no step comes
   * back, nothing starts; otherwise that step becomes a one-step scenario.
   */
  public static void start(Config config) {
    logger.i(String.format("Universal.start(config=%s)", config));

    if (abortIfNull(config, "config")) {
      return;
    }

    Step step = FetchReferenceStep.next(config);

    if (abortIfNull(step, "step")) {
      return;
    }

    instance.scenario.start(Scenario.with(step));
  }

  /**
   * Interrupts whatever scenario the component is running, with no null guard on instance.
   */
  public static void stop() {
    logger.i("Universal.stop()");

    instance.scenario.interrupt();
  }

  /**
   * Returns true when the caller should return, after logging which argument was null.
   */
  private static boolean abortIfNull(Object value, String name) {
    if (value == null) {
      logger.e("[%s] must not be null", name);
      return true;
    }
    return false;
  }

  public static Context context() {
    return instance.context;
  }

  public static UniversalAgent agent() {
    return instance.agent;
  }

  public static UniversalGuest guest() {
    return instance.guest;
  }

  public static UniversalMedia media() {
    return instance.media;
  }

  public static UniversalFcm fcm() {
    return instance.fcm;
  }

  public static UniversalSettings settings() {
    return instance.settings;
  }

  public static Handler uiHandler() {
    return UI_HANDLER;
  }

  public static UniversalScenario scenario() {
    return instance.scenario;
  }

  public static UniversalAr ar() {
    return instance.ar;
  }

  /**
   * Acts only when the undelivered event is a ConsentRequestEvent, i.e. consent was asked for but
   * no registered listener handled it; other dead events are dropped silently.
   */
  @Event
  public void onDeadEvent(DeadEvent<?> event) {
    if (event.event() instanceof ConsentRequestEvent) {
      logger.e("Consent requested but there is currently no listener!");
    }
  }

  @Event
  public void onPermissionsEvent(PermissionsEvent event) {
    if (!event.granted()) {
      logger.i(event.toString());
    }
  }

  @Event
  public void onPing(Ping ping) {
    UniversalNotification.PING.show(context, ping);
  }
}
