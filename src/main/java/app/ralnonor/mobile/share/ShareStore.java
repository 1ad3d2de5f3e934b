/*
 * Turns a Share sheet intent into a JSON item, copying each content stream into
 * files/share/<id>/<index> and writing meta.json beside the copies. The item is also saved as the
 * single pending share, which takePending returns once and clears. Each copied file gets a token
 * "<id>-<index>" that file() maps back to its copy plus the name and type recorded in meta.json.
 * Share directories older than a day are pruned at the start of every accept call.
 */
package app.ralnonor.mobile.share;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import app.ralnonor.mobile.Links;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stores Share sheet payloads and their copied files until they are taken. */
public final class ShareStore {

    /**
     * Streams beyond the twentieth stored file are counted as skipped rather than copied.
     */
    public static final int MAX_FILES = 20;
    /**
     * 50 MiB, i.e. 52,428,800 bytes; a copy that reads past this is abandoned.
     */
    public static final long MAX_FILE = 50L * 1024 * 1024;
    /**
     * 24 hours, i.e. 86,400,000 ms, measured against each share directory's last-modified time.
     */
    private static final long KEEP_MS = 24L * 60 * 60 * 1000;
    private static final String PREFS = "ralnonor.share";
    public static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

    private ShareStore() {}

    /**
     * Result of accept: the stored item and how many streams were dropped (non-content scheme,
     * over the file limit, failed copy or JSON error).
     */
    public static final class Accepted {
        public final JSONObject item;
        public final int skipped;
        Accepted(JSONObject item, int skipped) { this.item = item; this.skipped = skipped; }
    }

    public static final class Shared {
        public final File file;
        public final String name;
        public final String type;
        Shared(File file, String name, String type) { this.file = file; this.name = name; this.type = type; }
    }

    /**
     * Returns null for any action other than SEND or SEND_MULTIPLE, when nothing usable was
     * shared, or when metadata cannot be written.
     */
    public static Accepted accept(Context app, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return null;
        clearOld(app);
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
        } else {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        }
        // Falls back to ClipData when no EXTRA_STREAM was given.
        ClipData clip = intent.getClipData();
        // Clip items without a URI, such as plain text, are skipped.
        if (uris.isEmpty() && clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
        }
        String text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT) == null ? "" : intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        if (text.length() > 20_000) text = text.substring(0, 20_000);
        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (title == null) title = intent.getStringExtra(Intent.EXTRA_TITLE);
        String url = Links.firstUrl(text);
        // 32 lowercase hex characters naming this share's directory.
        String id = randomId();
        File dir = new File(app.getFilesDir(), "share/" + id);
        JSONArray files = new JSONArray();
        int skipped = 0;
        ContentResolver resolver = app.getContentResolver();
        for (Uri uri : uris) {
            if (files.length() >= MAX_FILES || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) { skipped++; continue; }
            String name = displayName(resolver, uri);
            String type = resolver.getType(uri);
            if (type == null || type.equals("*/*")) type = guessType(name, intent.getType());
            // The index is the count of files stored so far, not the URI's position, so skipped
            // streams leave no gaps and the token index matches both the file name and the
            // meta.json array index read back by file(). The third stored file gets "<id>-2" and
            // file "2".
            String token = id + "-" + files.length();
            File out = new File(dir, Integer.toString(files.length()));
            long size = copy(resolver, uri, out);
            // The partial copy is removed so no orphan file remains without a meta.json entry.
            if (size < 0) { skipped++; out.delete(); continue; }
            try {
                files.put(new JSONObject().put("name", name).put("type", type).put("size", size).put("id", token));
            } catch (JSONException e) { skipped++; }
        }
        // A share with no files, no text and no title yields nothing.
        if (files.length() == 0 && text.trim().isEmpty() && (title == null || title.trim().isEmpty())) return null;
        try {
            JSONObject item = new JSONObject();
            // Title is trimmed and cut to 300 characters.
            if (title != null && !title.trim().isEmpty()) item.put("title", title.trim().length() > 300 ? title.trim().substring(0, 300) : title.trim());
            if (!text.trim().isEmpty()) item.put("text", text.trim());
            if (!url.isEmpty()) item.put("url", url);
            if (files.length() > 0) item.put("files", files);
            writeMeta(dir, new JSONObject().put("item", item).put("at", System.currentTimeMillis()).put("files", files));
            // Overwrites any earlier pending item; only the latest share waits to be taken.
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("pending", item.toString()).apply();
            return new Accepted(item, skipped);
        } catch (JSONException | IOException e) { return null; }
    }

    /**
     * Reads and removes in one locked call, so concurrent takers are serialized.
     */
    public static synchronized JSONObject takePending(Context app) {
        String text = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pending", null);
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("pending").apply();
        if (text == null) return null;
        try { return new JSONObject(text); } catch (JSONException e) { return null; }
    }

    public static Shared file(Context app, String token) {
        // Accepts only 32 lowercase hex characters, a dash and one or two digits, so the path
        // built below stays at files/share/<id>/<0-99>.
        if (token == null || !token.matches("^[a-f0-9]{32}-\\d{1,2}$")) return null;
        String id = token.substring(0, 32);
        // Offset 33 skips the 32-character id and the dash.
        int index = Integer.parseInt(token.substring(33));
        File dir = new File(app.getFilesDir(), "share/" + id);
        File file = new File(dir, Integer.toString(index));
        if (!file.isFile()) return null;
        try {
            JSONArray files = readMeta(dir).optJSONArray("files");
            JSONObject meta = files == null ? null : files.optJSONObject(index);
            if (meta == null) return null;
            // Falls back to "file" and application/octet-stream when meta.json lacks the fields.
            return new Shared(file, meta.optString("name", "file"), meta.optString("type", "application/octet-stream"));
        } catch (IOException | JSONException e) { return null; }
    }

    public static void clearOld(Context app) {
        File[] dirs = new File(app.getFilesDir(), "share").listFiles();
        if (dirs == null) return;
        long now = System.currentTimeMillis();
        for (File dir : dirs) if (now - dir.lastModified() > KEEP_MS) delete(dir);
    }

    public static void clearAll(Context app) {
        delete(new File(app.getFilesDir(), "share"));
        // commit writes synchronously, so the pending item is gone before this returns.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Returns bytes copied, or -1 on a missing stream, a read or permission error, or more than
     * MAX_FILE bytes; the caller deletes any partial output.
     */
    private static long copy(ContentResolver resolver, Uri uri, File out) {
        out.getParentFile().mkdirs();
        try (InputStream in = resolver.openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) return -1;
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            for (int n; (n = in.read(buf)) > 0;) {
                total += n;
                if (total > MAX_FILE) return -1;
                os.write(buf, 0, n);
            }
            return total;
        } catch (IOException | SecurityException | IllegalArgumentException e) { return -1; }
    }

    /**
     * Uses the provider's display name, then the URI's last path segment, then "file". Path
     * separators, wildcard and quote characters and control characters become "_", and names over
     * 120 characters keep their last 120 so the extension survives.
     */
    private static String displayName(ContentResolver resolver, Uri uri) {
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
        } catch (RuntimeException ignored) {}
        if (name == null) name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) name = "file";
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return name.length() > 120 ? name.substring(name.length() - 120) : name;
    }

    /**
     * Maps the lowercased extension, so "Photo.JPG" is looked up as "jpg"; without a match it uses
     * the intent's type unless that contains a wildcard.
     */
    private static String guessType(String name, String hint) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type != null) return type;
        return hint == null || hint.contains("*") ? "application/octet-stream" : hint;
    }

    private static void writeMeta(File dir, JSONObject meta) throws IOException {
        dir.mkdirs();
        try (OutputStream os = new FileOutputStream(new File(dir, "meta.json"))) {
            os.write(meta.toString().getBytes("UTF-8"));
        }
    }

    private static JSONObject readMeta(File dir) throws IOException, JSONException {
        // Reads at most 1 MiB; the loop handles reads that return fewer bytes than asked.
        byte[] bytes = new byte[(int) Math.min(new File(dir, "meta.json").length(), 1 << 20)];
        try (InputStream in = new FileInputStream(new File(dir, "meta.json"))) {
            int off = 0;
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                if (n <= 0) break;
                off += n;
            }
        }
        return new JSONObject(new String(bytes, "UTF-8"));
    }

    /**
     * 16 random bytes printed as two hex digits each give the 32-character id that file() expects.
     */
    private static String randomId() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) sb.append(String.format("%02x", b[i]));
        return sb.toString();
    }

    /**
     * Children are removed first because a directory must be empty before it can be deleted.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
