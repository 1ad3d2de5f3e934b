package app.ralnonor.mobile.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.ralnonor.mobile.Api;
import app.ralnonor.mobile.BuildConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transport selection, and the registration of the chosen transport with the server.
 */
public final class Push {
  private Push() {}

  /** One way of receiving. */
  public interface Transport {
    String name();

    /** Whether this transport can be used on this device. */
    boolean available(Context ctx);

    /** Starts registration; the result arrives later through {@link Push#registered}. */
    void register(Context ctx, Activity via);

    void unregister(Context ctx);
  }

  /** A transport with setup of its own to run before any transport is used. */
  public interface Initializable {
    void init(Context ctx);
  }

  /** Instantiates the transports of the enabled list, in list order, by class name. */
  private static List<Transport> transports() {
    List<Transport> out = new ArrayList<>();
    // List order is priority: fcm is tried before unifiedpush.
    for (String name : BuildConfig.PUSH.split(",")) {
      String cls;
      switch (name.trim()) {
        case "unifiedpush":
          cls = "app.ralnonor.mobile.push.UpTransport";
          break;
        case "fcm":
          cls = "app.ralnonor.mobile.push.FcmTransport";
          break;
        case "hms":
          cls = "app.ralnonor.mobile.push.HmsTransport";
          break;
        case "rustore":
          cls = "app.ralnonor.mobile.push.RuStoreTransport";
          break;
        default:
          continue;
      }
      try {
        // ClassCastException covers a class that exists but does not implement Transport.
        out.add((Transport) Class.forName(cls).getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException | ClassCastException cf) {
        // Named in the enabled list but not compiled into this build.
      }
    }
    return out;
  }

  /** Introduces every transport that carries state, once, before any is used. */
  public static void init(Context ctx) {
    for (Transport t : transports())
      if (t instanceof Initializable initializable) initializable.init(ctx);
  }

  private static boolean refused(Context ctx, String name) {
    // A refusal stored 8 days ago has expired, so that transport is eligible again.
    return prefs(ctx).getLong("refused." + name, 0)
        > System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
  }

  /**
   * Goes through the enabled transports in list order and registers the first that is
   * available and was not refused by the server within the last 7 days.
   */
  public static void start(Context ctx, Activity via) {
    if (!Notifier.allowed(ctx)) return;
    PushKeys.get(ctx); // the keys exist before any token is sent

    for (Transport t : transports()) {
      if (refused(ctx, t.name()) || !t.available(ctx)) continue;
      // Stored before registering, because the result arrives later.
      prefs(ctx).edit().putString("transport", t.name()).apply();
      // via can be null, as when sendRegistration retries after a refusal.
      t.register(ctx.getApplicationContext(), via);
      return;
    }
    // None left: no transport is remembered.
    prefs(ctx).edit().remove("transport").apply();
  }

  public static String transport(Context ctx) {
    return prefs(ctx).getString("transport", null);
  }

  public static boolean registered(Context ctx) {
    SharedPreferences p = prefs(ctx);
    // A registration older than 30 days counts as gone.
    return p.getString("registered", null) != null
        && p.getLong("registeredAt", 0) > System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
  }

  /** Whether the package is installed and enabled. */
  public static boolean installed(Context ctx, String pkg) {
    try {
      return ctx.getPackageManager().getApplicationInfo(pkg, 0).enabled;
    } catch (PackageManager.NameNotFoundException missing) {
      return false;
    }
  }

  /** Called by a transport once its registration exists. */
  public static void registered(Context ctx, String provider, String token) {
    // Empty or oversized tokens are dropped before anything is queued.
    if (token == null || token.isEmpty() || token.length() > 4000) return;
    Data data =
        new Data.Builder()
            .putString("op", "register")
            .putString("provider", provider)
            .putString("value", token)
            .build();
    // This shares its unique name with unregistered(). REPLACE means a later register or
    // unregister replaces one still pending, and only the newest runs.
    WorkManager.getInstance(ctx)
        .enqueueUniqueWork("push-register", ExistingWorkPolicy.REPLACE, work(data));
  }

  public static void unregistered(Context ctx, String provider) {
    SharedPreferences p = prefs(ctx);
    String token = p.getString("registered", null);
    // Nothing is queued unless this provider is the one stored as registered.
    if (token == null || !provider.equals(p.getString("provider", null))) return;
    // The token queued for unregistering is the one last registered with the server.
    Data data =
        new Data.Builder()
            .putString("op", "unregister")
            .putString("provider", provider)
            .putString("value", token)
            .build();
    WorkManager.getInstance(ctx)
        .enqueueUniqueWork("push-register", ExistingWorkPolicy.REPLACE, work(data));
  }

  /**
   * Unregisters every transport and clears the stored state and keys. The preferences
   * are cleared synchronously, like Notifier.forget.
   */
  public static void stop(Context ctx) {
    for (Transport t : transports()) {
      // One failing transport must not stop the others from unregistering.
      try {
        // This runs before the preferences are cleared, while the registered token and provider
        // are still stored.
        t.unregister(ctx);
      } catch (RuntimeException already) {
      }
    }
    prefs(ctx).edit().clear().commit();
    PushKeys.forget(ctx);
  }

  private static OneTimeWorkRequest work(Data data) {
    return new OneTimeWorkRequest.Builder(RegisterWorker.class)
        .setInputData(data)
        .setConstraints(
            new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build();
  }

  /** Sends a register or unregister request. True when it is done or not worth retrying,
   *  false when it should be tried again. */
  static boolean sendRegistration(Context ctx, String op, String provider, String token)
      throws JSONException {
    SharedPreferences prefs = prefs(ctx);
    // Web push providers send an endpoint, the others a token.
    boolean webPush = "unifiedpush".equals(provider) || "webpush".equals(provider);
    JSONObject body = new JSONObject().put("provider", provider).put(webPush ? "endpoint" : "token", token);
    boolean gone;
    if ("register".equals(op)) {
      Ece.Keys k = PushKeys.get(ctx);
      body.put("keys", new JSONObject().put("p256dh", PushKeys.p256dh(k)).put("auth", PushKeys.auth(k)));
      Api.Response post = Api.post(ctx, "/api/push/register", body);
      if (post.ok()) {
        prefs.edit()
            .putString("registered", token)
            .putString("provider", provider)
            .putLong("registeredAt", System.currentTimeMillis())
            .apply();
        return true;
      } else if (post.status == 409) {
        // Refused: remember it for this provider and try the next transport.
        prefs.edit().putLong("refused." + provider, System.currentTimeMillis()).apply();
        // start() now skips this refused provider and moves to the next. True keeps this request
        // from being retried.
        start(ctx, null);
        return true;
      }
      // Rejected by the server rather than lost on the network: not retried.
      gone = post.status == 400 || post.status == 401 || post.status == 403 || post.status == 404;
    } else { // unregister
      Api.Response del = Api.delete(ctx, "/api/push/register",
          new JSONObject().put(webPush ? "endpoint" : "token", token));
      // 2xx, or 4xx other than 429, is final and clears the stored registration. 429, 5xx and
      // network failures are retried.
      gone = del.ok() || (del.status >= 400 && del.status < 500 && del.status != 429);
      if (gone) prefs.edit().remove("registered").remove("provider").remove("registeredAt").apply();
    }
    // A rejected register returns true without storing anything.
    return gone;
  }

  /**
   * The VAPID key from the server, cached once fetched. Null when the server has none
   * or sends one of the wrong form.
   */
  public static String vapid(Context ctx) {
    SharedPreferences prefs = prefs(ctx);
    String cached = prefs.getString("vapid", null);
    if (cached != null) return cached;
    Api.Response r = Api.get(ctx, "/api/push/vapid", null);
    String key = r.ok() ? r.json().optString("key", "") : "";
    // Validated before it is cached.
    if (!key.matches("^[A-Za-z0-9_-]{87}$")) return null;
    prefs.edit().putString("vapid", key).apply();
    return key;
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("ralnonor.push", Context.MODE_PRIVATE);
  }
}
