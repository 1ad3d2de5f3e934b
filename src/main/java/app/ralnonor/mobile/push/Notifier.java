package app.ralnonor.mobile.push;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import app.ralnonor.mobile.Links;
import app.ralnonor.mobile.MainActivity;
import app.ralnonor.mobile.R;
import app.ralnonor.mobile.Shell;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a {@link Notice} into something the person sees, and tracks what it already
 * showed so a second transport (or the poll) never says the same thing twice.
 */
public final class Notifier {
  private Notifier() {}

  public static final String GROUP = "app.ralnonor.mobile.NOTICES";
  public static final String KEY_REPLY = "reply";
  public static final String EXTRA_NOTICE = "app.ralnonor.mobile.notice";

  private static final int ID_NOTICE = 1;
  private static final int ID_SUMMARY = 2;
  /**
   * The seen ledger holds at most this many ids, oldest dropped first, so a notice repeated after
   * 300 newer ones would be shown again.
   */
  private static final int SEEN_MAX = 300;

  public static final String CH_MENTIONS = "mentions";
  public static final String CH_ASSIGNED = "assigned";
  public static final String CH_REMINDERS = "reminders";
  public static final String CH_INVITES = "invites";
  public static final String CH_AI = "ai";
  public static final String CH_OTHER = "other";
  // Never chosen by channelOf: a quiet channel without a badge for the app itself.
  public static final String CH_APP = "app";

  /** Which channel a notice of this category belongs in. */
  public static String channelOf(String cat) {
    // A null or unknown category lands in CH_OTHER; "decisions", which the poll shows by default,
    // ends up there too.
    switch (cat == null ? "" : cat) {
      case "mentions":
        return CH_MENTIONS;
      case "assigned":
        return CH_ASSIGNED;
      case "reminders":
        return CH_REMINDERS;
      case "invites":
        return CH_INVITES;
      case "ai":
        return CH_AI;
      default:
        return CH_OTHER;
    }
  }

  /** Creates the notice channels in their group, plus the quiet app channel. Nothing to
   *  do before API 26. */
  public static void channels(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    nm.createNotificationChannelGroup(
        new NotificationChannelGroup("notices", ctx.getString(R.string.channel_group)));
    // Creating a channel that already exists only updates its name, so changing an importance here
    // does not reach devices that already have the channel.
    channel(nm, ctx, CH_MENTIONS, R.string.channel_mentions, NotificationManager.IMPORTANCE_HIGH);
    channel(nm, ctx, CH_ASSIGNED, R.string.channel_assigned, NotificationManager.IMPORTANCE_HIGH);
    channel(nm, ctx, CH_REMINDERS, R.string.channel_reminders, NotificationManager.IMPORTANCE_HIGH);
    channel(nm, ctx, CH_INVITES, R.string.channel_invites, NotificationManager.IMPORTANCE_DEFAULT);
    channel(nm, ctx, CH_AI, R.string.channel_ai, NotificationManager.IMPORTANCE_DEFAULT);
    channel(nm, ctx, CH_OTHER, R.string.channel_other, NotificationManager.IMPORTANCE_DEFAULT);
    NotificationChannel quiet =
        new NotificationChannel(
            CH_APP, ctx.getString(R.string.channel_app), NotificationManager.IMPORTANCE_LOW);
    quiet.setShowBadge(false);
    nm.createNotificationChannel(quiet);
  }

  private static void channel(NotificationManager nm, Context ctx, String id, int name, int level) {
    NotificationChannel c = new NotificationChannel(id, ctx.getString(name), level);
    c.setGroup("notices");
    c.setShowBadge(true);
    nm.createNotificationChannel(c);
  }

  /** Checks both the runtime permission (API 33+) and the app-level notification switch. */
  public static boolean allowed(Context ctx) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return false;
    return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
  }

  /** Entry point for every transport and for the poll. False means it was ignored. */
  public static boolean handle(Context ctx, Notice n) {
    if (n == null) return false;
    // A negative badge leaves the stored count alone; setBadge would otherwise clamp it to 0.
    if (n.badge >= 0) setBadge(ctx, n.badge);
    switch (n.type) {
      case Notice.NOTICE:
        return show(ctx, n);
      case Notice.CLEAR:
        // Each cleared id is also recorded as seen, so a later delivery of it through another
        // transport or the poll is not shown.
        for (String id : n.ids) {
          markSeen(ctx, id);
          cancel(ctx, id);
        }
        summary(ctx);
        return true;
      case Notice.BADGE:
        // Only a count of zero clears the shade; any other badge notice just updates the stored
        // count.
        if (n.badge == 0) cancelAll(ctx);
        return true;
      default:
        return false;
    }
  }

  /**
   * UTF-8 is a charset every JVM must support, so the catch does not run in practice. A null from
   * parse is returned as false by handle(Notice).
   */
  public static boolean handle(Context ctx, byte[] plaintext) {
    try {
      return handle(ctx, Notice.parse(new String(plaintext, "UTF-8")));
    } catch (UnsupportedEncodingException e) {
      return false;
    }
  }

  /**
   * Present one notice, once per id. On the lock screen only the public version, which
   * hides the content, is shown.
   */
  @SuppressLint("MissingPermission")
  static boolean show(Context ctx, Notice n) {
    // The id is recorded before the permission check, so a notice dropped here because
    // notifications are off is not shown on a later delivery either.
    if (!firstTime(ctx, n.id)) return false;
    if (!allowed(ctx)) return false;
    String url = absolute(n.url);
    String ch = channelOf(n.cat);

    // The tag n.id together with the fixed ID_NOTICE identifies the notification. The same id
    // replaces it, and different ids stack within GROUP. setOnlyAlertOnce keeps such a replacement
    // silent.
    NotificationCompat.Builder b =
        new NotificationCompat.Builder(ctx, ch)
            .setSmallIcon(R.drawable.ic_stat_ralnonor)
            .setColor(0xff111111)
            .setContentTitle(n.title.isEmpty() ? ctx.getString(R.string.app_name) : n.title)
            .setContentText(n.body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(n.body))
            .setWhen(n.ts)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setGroup(GROUP)
            .setCategory(CH_REMINDERS.equals(ch) ? NotificationCompat.CATEGORY_REMINDER
                : NotificationCompat.CATEGORY_SOCIAL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                new NotificationCompat.Builder(ctx, ch)
                    .setSmallIcon(R.drawable.ic_stat_ralnonor)
                    .setContentTitle(ctx.getString(R.string.app_name))
                    .setContentText(ctx.getString(R.string.notice_hidden))
                    .build())
            .setContentIntent(open(ctx, n.id, url));

    // The stored unread count, when there is one.
    int badge = badge(ctx);
    // With no stored count, or a count of 0, no number is set.
    if (badge > 0) b.setNumber(badge);

    if (n.can("reply")) {
      RemoteInput in =
          new RemoteInput.Builder(KEY_REPLY).setLabel(ctx.getString(R.string.reply_hint)).build();
      b.addAction(
          new NotificationCompat.Action.Builder(
                  R.drawable.ic_stat_ralnonor,
                  ctx.getString(R.string.action_reply),
                  action(ctx, ActionReceiver.REPLY, n.id, true))
              .addRemoteInput(in)
              .setAllowGeneratedReplies(false)
              .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
              .setShowsUserInterface(false)
              .build());
    }

    b.addAction(
        new NotificationCompat.Action.Builder(
                R.drawable.ic_stat_ralnonor,
                ctx.getString(R.string.action_read),
                action(ctx, ActionReceiver.READ, n.id, false))
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build());

    b.addAction(
        new NotificationCompat.Action.Builder(
                R.drawable.ic_stat_ralnonor, ctx.getString(R.string.action_open), open(ctx, n.id, url))
            .build());

    try {
      // The permission can be revoked after allowed() ran; that surfaces here as a
      // SecurityException.
      NotificationManagerCompat.from(ctx).notify(n.id, ID_NOTICE, b.build());
    } catch (SecurityException e) {
      return false;
    }
    // This runs after posting, so the count includes the notice just shown.
    summary(ctx);
    return true;
  }

  /**
   * Adds the sent reply to a posted notice's reply history and, if sending failed, a
   * sub-text saying so.
   */
  @SuppressLint("MissingPermission")
  public static void replying(Context ctx, String id, CharSequence said, boolean failed) {
    // Only a notice still on screen is updated; a dismissed one stays gone.
    StatusBarNotification sbn = find(ctx, id);
    if (sbn == null) return;
    // This is rebuilt from the posted notification, so title, text, actions and intents carry
    // over. Posting the update is also what ends the sending state the system shows after a reply.
    NotificationCompat.Builder b =
        new NotificationCompat.Builder(ctx, sbn.getNotification())
            .setRemoteInputHistory(new CharSequence[] {said})
            .setOnlyAlertOnce(true);
    if (failed) b.setSubText(ctx.getString(R.string.reply_failed));
    try {
      NotificationManagerCompat.from(ctx).notify(id, ID_NOTICE, b.build());
    } catch (SecurityException ignored) {
    }
  }

  public static void cancel(Context ctx, String id) {
    NotificationManagerCompat.from(ctx).cancel(id, ID_NOTICE);
    summary(ctx);
  }

  public static void cancelAll(Context ctx) {
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Only notices and their summary are cancelled; anything this app posts under another id
    // stays.
    for (StatusBarNotification s : nm.getActiveNotifications())
      if (s.getId() == ID_NOTICE || s.getId() == ID_SUMMARY)
        nm.cancel(s.getTag(), s.getId());
  }

  /** Posts a group summary while two or more notices are shown, and removes it otherwise. */
  private static void summary(Context ctx) {
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    int count = 0;
    for (StatusBarNotification s : nm.getActiveNotifications())
      if (s.getId() == ID_NOTICE) count++;
    // One notice needs no summary. Cancelling a summary that is not posted does nothing.
    if (count < 2) {
      nm.cancel(null, ID_SUMMARY);
      return;
    }
    // GROUP_ALERT_CHILDREN keeps this summary from sounding, even though it is reposted on every
    // change.
    NotificationCompat.Builder b =
        new NotificationCompat.Builder(ctx, CH_OTHER)
            .setSmallIcon(R.drawable.ic_stat_ralnonor)
            .setColor(0xff111111)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(
                ctx.getResources().getQuantityString(R.plurals.notices_count, count, count))
            .setGroup(GROUP)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)
            .setContentIntent(open(ctx, null, Shell.url("/inbox")));
    try {
      NotificationManagerCompat.from(ctx).notify(null, ID_SUMMARY, b.build());
    } catch (SecurityException ignored) {
    }
  }

  // -------------------------------------------------------------------- internals

  private static StatusBarNotification find(Context ctx, String id) {
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return null;
    for (StatusBarNotification s : nm.getActiveNotifications())
      if (s.getId() == ID_NOTICE && id.equals(s.getTag())) return s;
    return null;
  }

  /** {@code n.url} usually arrives as a path. It is made absolute against the origin,
   *  and anything off this origin, or missing, falls back to the inbox. */
  static String absolute(String url) {
    if (url == null || url.isEmpty()) return Shell.url("/inbox");
    // A path like "/c/9" becomes the origin plus "/c/9". "//host/x" is protocol-relative, so it is
    // not prefixed and goes to the origin check as is.
    String u = (url.startsWith("/") && !url.startsWith("//")) ? Shell.origin() + url : url;
    return Links.sameOrigin(u, Shell.origin()) != null ? u : Shell.url("/inbox");
  }

  private static PendingIntent open(Context ctx, String id, String url) {
    Intent i = new Intent(ctx, MainActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .setData(Uri.parse(url))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (id != null) i.putExtra(EXTRA_NOTICE, id);
    // PendingIntent matching ignores extras. Two notices with the same url differ only in
    // EXTRA_NOTICE, and FLAG_UPDATE_CURRENT would give both the later id if the id were not in the
    // request code. The summary passes null and gets "open:null" plus the inbox url.
    return PendingIntent.getActivity(
        ctx, ("open:" + id + url).hashCode(), i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static PendingIntent action(Context ctx, String act, String id, boolean mutable) {
    Intent i = new Intent(ctx, ActionReceiver.class)
        .setAction(act)
        .putExtra(EXTRA_NOTICE, id);
    // A mutable intent is required for RemoteInput to attach the typed text: FLAG_MUTABLE from
    // API 31, no flag before it. It is the one flag this API has that makes an intent forgeable,
    // so it is granted nowhere else.
    int flags =
        PendingIntent.FLAG_UPDATE_CURRENT
            | (mutable
                    ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                    : PendingIntent.FLAG_IMMUTABLE);
    // The request code combines the action and id, so REPLY and READ, and each notice, keep
    // separate PendingIntents.
    return PendingIntent.getBroadcast(ctx, (act + id).hashCode(), i, flags);
  }

  // ------------------------------------------------------------------ seen ledger

  private static final String PREFS = "ralnonor.notices";

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * True only once per id. This is what stops the same notice from arriving a second
   * time through a second transport - or through webpush and then again through the
   * poll. It is kept in the app's own storage.
   */
  static synchronized boolean firstTime(Context ctx, String id) {
    try {
      // firstTime and markSeen lock the same class, so two transports cannot both read the ledger
      // before either writes. apply() updates the in-memory value at once, so the next read sees
      // the write.
      JSONArray arr = new JSONArray(prefs(ctx).getString("seen", "[]"));
      for (int i = 0; i < arr.length(); i++)
        if (id.equals(arr.optJSONObject(i).optString("id"))) return false;
      markSeen(ctx, id);
      return true;
    } catch (JSONException e) {
      // Corrupt ledger: forget it rather than swallow every notice forever.
      prefs(ctx).edit().remove("seen").apply();
      // After a corrupt ledger is dropped, this id is not recorded.
      return true;
    }
  }

  static synchronized void markSeen(Context ctx, String id) {
    try {
      JSONArray arr = new JSONArray(prefs(ctx).getString("seen", "[]"));
      for (int i = 0; i < arr.length(); i++)
        if (id.equals(arr.optJSONObject(i).optString("id"))) return;
      JSONArray kept = new JSONArray();
      // With 300 stored, copying starts at index 1: 299 are kept, plus the new one makes 300.
      for (int i = Math.max(0, arr.length() - SEEN_MAX + 1); i < arr.length(); i++)
        kept.put(arr.get(i));
      kept.put(new JSONObject().put("id", id).put("at", System.currentTimeMillis()));
      prefs(ctx).edit().putString("seen", kept.toString()).apply();
    } catch (JSONException e) {
      prefs(ctx).edit().remove("seen").apply();
    }
  }

  /**
   * The newest {@code ts} this device has handled. What lets the poll ask for
   * {@code ?since=} instead of replaying every unread notice on each tick.
   */
  public static long lastSeen(Context ctx) {
    return prefs(ctx).getLong("last", 0);
  }

  public static void setLastSeen(Context ctx, long ts) {
    // The cursor only moves forward. It reads 0 when unset, so the first poll asks for since=0.
    if (ts > lastSeen(ctx)) prefs(ctx).edit().putLong("last", ts).apply();
  }

  /** The last known unread count. */
  public static int badge(Context ctx) {
    return prefs(ctx).getInt("badge", 0);
  }

  public static void setBadge(Context ctx, int n) {
    prefs(ctx).edit().putInt("badge", Math.max(0, n)).apply();
  }

  /** Cancels everything shown and clears the ledger and the stored counts. */
  public static void forget(Context ctx) {
    cancelAll(ctx);
    // Synchronous, so the cleared state is written before this returns.
    prefs(ctx).edit().clear().commit();
  }
}
