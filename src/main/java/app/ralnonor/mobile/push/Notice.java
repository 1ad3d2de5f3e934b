package app.ralnonor.mobile.push;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A decrypted notice. Every string is trimmed and capped at parse time.
 */
public final class Notice {

  public static final String NOTICE = "n";
  public static final String CLEAR = "clear";
  public static final String BADGE = "badge";

  /** {@code n} | {@code clear} | {@code badge}. */
  public final String type;
  public final String id;
  public final String kind;
  public final String cat;
  public final String title;
  public final String body;
  /** Path/URL to open on activate; may be empty. */
  public final String url;
  public final String ws;
  public final String tag;
  /** -1 when the notice carries no count. */
  public final int badge;
  public final long ts;
  public final List<String> actions;
  /** Up to 500 notice ids. */
  public final List<String> ids;

  private Notice(JSONObject o) {
    // Not trimmed or capped; only the three known values survive parse.
    type = o.optString("t", "");
    id = str(o, "id", 80);
    kind = str(o, "kind", 40);
    cat = str(o, "cat", 40);
    title = str(o, "title", 200);
    body = str(o, "body", 600);
    url = str(o, "url", 2000);
    ws = str(o, "ws", 80);
    tag = str(o, "tag", 120);
    // Any negative count clamps to -1, meaning no count; e.g. -7 becomes -1.
    badge = Math.max(-1, o.optInt("badge", -1));
    // A notice without ts is stamped with the parse time.
    ts = o.optLong("ts", System.currentTimeMillis());
    actions = list(o.optJSONArray("actions"), 5);
    ids = list(o.optJSONArray("ids"), 500);
  }

  /** Parse a decrypted body. {@code null} for anything not {@code "v":1}, an
   *  unknown type, or a notice without id or text. */
  public static Notice parse(String json) {
    try {
      JSONObject o = new JSONObject(json);
      // A missing or non-1 version rejects the whole body.
      if (o.optInt("v", 0) != 1) return null;
      Notice n = new Notice(o);
      switch (n.type) {
        case NOTICE:
          // A notice needs an id and at least a title or a body.
          return n.id.isEmpty() || (n.title.isEmpty() && n.body.isEmpty()) ? null : n;
        case CLEAR:
        case BADGE:
          return n;
        default:
          return null;
      }
    } catch (JSONException e) {
      return null;
    }
  }

  public boolean can(String action) {
    return actions.contains(action);
  }

  private static String str(JSONObject o, String key, int max) {
    Object v = o.opt(key);
    // Non-string values become "", not their text: "id": 42 yields an empty id, so parse rejects
    // the notice.
    if (!(v instanceof String raw)) return "";
    String s = raw.trim();
    // The cap applies after trimming, so surrounding whitespace does not use up the limit.
    return s.length() > max ? s.substring(0, max) : s;
  }

  private static List<String> list(JSONArray a, int max) {
    List<String> out = new ArrayList<>();
    if (a == null) return out;
    for (int i = 0; i < a.length() && out.size() < max; i++) {
      Object v = a.opt(i);
      // Non-string, empty or over-80-char entries are skipped, not truncated, and do not count
      // toward max.
      if (v instanceof String s && !s.isEmpty() && s.length() <= 80)
        out.add(s);
    }
    return out;
  }
}
