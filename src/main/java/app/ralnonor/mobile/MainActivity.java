/*
 * An Android activity that checks for a stored session, then sets up a Capacitor WebView shell on
 * the app origin and routes incoming intents into it: app links, design-viewer links, shares and
 * notification taps. onCreate picks the start path with startPath and builds the CapConfig before
 * super.onCreate. load then installs the native bridge, the custom WebView and chrome clients,
 * back handling and background services. Navigation events pass through ShellClient into
 * onHistory, where a sign-in path on the app origin hands off to native sign-in through leave.
 * Blocking work runs on the single-thread io executor, and results are posted back through the
 * main handler.
 */
package app.ralnonor.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;

import app.ralnonor.mobile.auth.Device;
import app.ralnonor.mobile.auth.Session;
import app.ralnonor.mobile.auth.SignInActivity;
import app.ralnonor.mobile.auth.SignOut;
import app.ralnonor.mobile.push.ActionReceiver;
import app.ralnonor.mobile.push.Live;
import app.ralnonor.mobile.push.Notifier;
import app.ralnonor.mobile.push.Poll;
import app.ralnonor.mobile.push.Push;
import app.ralnonor.mobile.share.ShareStore;
import app.ralnonor.mobile.ui.Browser;
import app.ralnonor.mobile.ui.LockActivity;
import app.ralnonor.mobile.ui.SettingsActivity;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.CapConfig;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hosts the app's WebView shell and routes links, shares, downloads and file pickers. */
public class MainActivity extends BridgeActivity implements NativeBridge.Host, Live.Screen {

	public static final String EXTRA_FRESH_SIGN_IN = "app.ralnonor.mobile.fresh";

	/** The splash holds the first frame until the page has something to show, but never
	 *  longer than this. */
	private static final long SPLASH_MAX_MS = 2500L;
	/**
	 * Compared against lastStatus in checkDevice; a forced check skips this interval but still
	 * keeps a 5 second floor.
	 */
	private static final long STATUS_EVERY_MS = 30_000L; // minimum interval between device checks
	/** Marks an intent already routed, so a recreated Activity does not replay it. */
	private static final String HANDLED = "app.ralnonor.mobile.handled";

	/**
	 * Carries results from the io executor and the ShareStore queue back to the UI thread, where
	 * toasts, WebView calls and activity starts happen.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Single thread, so device checks, sign-out and download writes run one at a time in the order
	 * they were submitted; it is shut down in onDestroy.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	/**
	 * Created in load and enabled only while the WebView can go back, so otherwise the platform's
	 * own back handling applies.
	 */
	private OnBackPressedCallback back;

	/**
	 * Start time for the splash timeout, compared with SPLASH_MAX_MS by the keep-on-screen
	 * condition.
	 */
	private long createdAt;
	/**
	 * Set by ShellClient.onPageCommitVisible; once it is true, the splash condition turns false.
	 */
	private boolean pageVisible;

	/**
	 * Start time of the last device check. It begins at 0, so the first call passes both the 30 s
	 * and the 5 s test.
	 */
	private long lastStatus;

	/**
	 * Design-viewer URL found by startPath during onCreate; load uses it once the bridge exists
	 * and then clears it.
	 */
	private String pendingDesign;

	/** Live connection, started and stopped with the Activity. */
	private Live live;

	/** The POST_NOTIFICATIONS request, held until the system prompt is answered. */
	private NativeBridge.Callback<String> pendingPush;
	/**
	 * Registered in onCreate; its result marks the prompt as asked, starts push when granted and
	 * answers pendingPush.
	 */
	private ActivityResultLauncher<String> notifyPermission;

	/** Set when there was no session at start; the Activity then only forwards to sign-in. */
	private boolean gated;

	/**
	 * The order matters here: the splash is installed first, and config must be assigned before
	 * super.onCreate, which builds the bridge and calls load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The splash holds until the WebView has committed a frame, or at most SPLASH_MAX_MS.
		SplashScreen splash = SplashScreen.installSplashScreen(this);
		EdgeToEdge.enable(this);

		createdAt = System.currentTimeMillis();
		// The splash API evaluates this repeatedly. While pageVisible is false the splash stays,
		// but only until 2500 ms have passed since createdAt.
		splash.setKeepOnScreenCondition(
				() -> !pageVisible && System.currentTimeMillis() - createdAt < SPLASH_MAX_MS);

		Lock.coldStart();

		Intent intent = getIntent();
		// No session, no WebView: the sign-in screen takes over.
		if (!Session.signedIn(this)) {
			// load, onStart, onStop and onNewIntent check this flag and return early, so no
			// WebView or service is touched on this path.
			gated = true;
			Intent signIn = new Intent(this, SignInActivity.class);
			// Carry the app link through sign-in.
			String deferred = Intent.ACTION_VIEW.equals(intent.getAction()) ? targetOf(intent) : null;
			if (deferred != null) signIn.putExtra(SignInActivity.EXTRA_NEXT, deferred);
			// super.onCreate still has to be called on this path; load then sees gated and skips
			// the WebView.
			super.onCreate(savedInstanceState);
			startActivity(signIn);
			finish();
			return;
		}
		Session.markApp();

		notifyPermission = registerForActivityResult(
				new ActivityResultContracts.RequestPermission(), granted -> {
					// Saved before the page is answered, so pushPermission stops reporting prompt
					// after the first system dialog.
					AppPrefs.of(this).edit().putBoolean("notifyAsked", true).apply();
					// Cleared before the callback runs, so the page can call requestPush again
					// from inside it.
					NativeBridge.Callback<String> pending = pendingPush;
					pendingPush = null;
					if (granted) Push.start(this, this);
					if (pending != null) pending.done(granted ? "granted" : "denied");
				});

		// Launchers have to be registered before the Activity starts; the chooser result goes to
		// deliverPicked.
		picker = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> deliverPicked(result.getResultCode(), result.getData()));

		// startPath also stamps the intent with HANDLED and may set pendingDesign, both before the
		// bridge exists.
		config = capConfig(startPath(intent));
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the Capacitor configuration. Navigation is allowed to the app host and the design
	 * host, and the background follows night mode so the first paint matches the theme; a uiMode
	 * whose night bits equal UI_MODE_NIGHT_YES gives #111111.
	 */
	private CapConfig capConfig(String startPath) {
		JSONObject plugins = new JSONObject();
		try {
			plugins.put("SystemBars", new JSONObject()
					.put("insetsHandling", "css").put("initialViewportFitValueHint", "cover"));
		} catch (JSONException e) {
			// put only throws for a null key or a non-finite number, and neither occurs here, so a
			// failure is treated as a programming error.
			throw new IllegalStateException(e);
		}
		int uiMode = getResources().getConfiguration().uiMode;
		boolean dark = (uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
		return new CapConfig.Builder(this)
				.setServerUrl(Shell.origin())
				.setStartPath(startPath)
				.setErrorPath("error.html")
				.setAndroidScheme(Shell.secure() ? "https" : "http")
				.setAllowNavigation(new String[] {Shell.host(),
						Uri.parse(BuildConfig.DESIGN_URL).getHost()})
				.setAppendedUserAgentString(Shell.marker())
				.setBackgroundColor(dark ? "#111111" : "#ffffff")
				.setAllowMixedContent(false).setCaptureInput(true)
				.setWebContentsDebuggingEnabled(false).setLoggingEnabled(false)
				.setPluginsConfiguration(plugins)
				.create();
	}

	/**
	 * The base class calls this to create the bridge. Here the native bridge is installed before
	 * super.load, and the shell clients, back handling and background services are set up after
	 * it.
	 */
	@Override
	protected void load() {
		if (gated) return; // no WebView before a session; onCreate already routed to sign-in
		WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
		// Installed before super.load begins loading the start page.
		if (webView != null) NativeBridge.install(webView, this);
		super.load();

		WebView view = bridge.getWebView();
		view.getSettings().setSupportMultipleWindows(false); // one view, no popups
		// Set after super.load, so it replaces the client the bridge installed.
		bridge.setWebViewClient(new ShellClient(bridge));
		view.setWebChromeClient(new ShellChrome(bridge));
		view.setDownloadListener(this::download);
		CookieManager.getInstance().setAcceptCookie(true);

		// Back walks the WebView history first, then falls through to the system.
		back = new OnBackPressedCallback(false) {
			@Override
			public void handleOnBackPressed() {
				WebView web = bridge.getWebView();
				if (web.canGoBack()) web.goBack();
				else {
					// Disabled first, because otherwise the dispatch would call this same callback
					// again; onPageStarted and onHistory re-enable it when history grows.
					setEnabled(false); // hand the event to the platform, once
					getOnBackPressedDispatcher().onBackPressed();
				}
			}
		};
		getOnBackPressedDispatcher().addCallback(this, back);

		// Created only after the session check; onStart, onStop and onDestroy null-check it.
		live = new Live(this, this);
		Notifier.channels(this);
		Push.start(this, this);
		Poll.schedule(this);
		AppPrefs.countStart(this);
		Updates.checkInBackground(this);
		// setRecentsScreenshotEnabled exists from API 33 on; the Recents thumbnail is off while
		// the lock preference is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			setRecentsScreenshotEnabled(!AppPrefs.lock(this));

		// Taken once and cleared, so a later call to load does not queue it again.
		if (pendingDesign != null) {
			String url = pendingDesign;
			pendingDesign = null;
			// A design-viewer link is loaded shortly after the start page.
			view.postDelayed(() -> view.loadUrl(url), 600);
		}
	}

	/** Maps an incoming intent to a start path; a design-viewer link waits for the page. */
	private String startPath(Intent intent) {
		// Cold-start routing; onNewIntent covers the warm case by loading into the existing view.
		String action = intent.getAction();
		// The intent is stamped before routing so that onNewIntent, or a recreated Activity, does
		// not accept its share or mark its notice read a second time.
		boolean again = intent.getBooleanExtra(HANDLED, false);
		intent.putExtra(HANDLED, true);
		// Shares land on the share target page.
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			if (!again) acceptShare(intent, false);
			return "/share-target/app";
		}
		String target = targetOf(intent);
		// An intent that is neither a share nor a resolvable VIEW link, such as a launcher tap,
		// starts on /home.
		if (target == null) return "/home";
		if (!again) markRead(intent); // opening the app settles the row's unread state
		Uri uri = Uri.parse(target);
		// A target off the app origin can only be a design-viewer link from targetOf; it is loaded
		// after /home.
		if (!Shell.isApp(uri)) {
			pendingDesign = target;
			return "/home";
		}
		// Only the encoded path, query and fragment are kept, because the origin comes from the
		// config. For example, <origin>/a%20b?x=1#t gives /a%20b?x=1#t, and an empty path gives /.
		String encodedPath = uri.getEncodedPath();
		String path = encodedPath == null || encodedPath.isEmpty() ? "/" : encodedPath;
		String query = uri.getEncodedQuery();
		String fragment = uri.getEncodedFragment();
		return path + (query == null ? "" : "?" + query) + (fragment == null ? "" : "#" + fragment);
	}

	/**
	 * Returns the app URL that Links.resolve maps a VIEW intent to, or else the raw data string
	 * when it is a design-viewer link; any other intent gives null.
	 */
	private String targetOf(Intent intent) {
		if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return null;
		String mapped = Links.resolve(intent.getDataString(), BuildConfig.APP_URL);
		// The raw string is kept because a design-viewer link is loaded unchanged.
		if (mapped == null && Links.isDesignViewer(intent.getDataString(), BuildConfig.DESIGN_URL))
			mapped = intent.getDataString();
		return mapped;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The HANDLED stamp stops an intent already routed by startPath, or redelivered, from
		// acting twice; when gated or without a bridge there is no view to load into.
		if (gated || bridge == null || intent == null || intent.getBooleanExtra(HANDLED, false))
			return;
		intent.putExtra(HANDLED, true);
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			acceptShare(intent, true);
			return;
		}
		String target = targetOf(intent);
		if (target == null) return;
		markRead(intent);
		WebView view = bridge.getWebView();
		view.post(() -> view.loadUrl(target)); // app links load in this view
	}

	/**
	 * Accepts the shared items off the main thread. Warm, if the share target page is already
	 * shown, the pending hand-off is dispatched to it; otherwise the share target page is
	 * loaded. Cold, the start path already points to the share target page.
	 */
	private void acceptShare(Intent intent, boolean warm) {
		// Both accept and takePending are submitted to ShareStore.QUEUE, and only UI work is
		// posted to main.
		ShareStore.QUEUE.execute(() -> {
			ShareStore.Accepted accepted = ShareStore.accept(getApplicationContext(), intent);
			main.post(() -> {
				// The skipped-items toast shows in both cold and warm mode, before the warm check
				// below.
				if (accepted != null && accepted.skipped > 0)
					Toast.makeText(this, getResources().getQuantityString(
							R.plurals.share_skipped, accepted.skipped, accepted.skipped,
							50L), Toast.LENGTH_LONG).show();
				// A cold share stops here because its start path already targets the share page; a
				// null result leaves nothing to hand over.
				if (!warm || bridge == null || accepted == null) return;
				WebView view = bridge.getWebView();
				String url = view.getUrl();
				// Compared on the parsed path, so a share page URL with a query or fragment still
				// counts.
				if (url != null && Shell.isApp(Uri.parse(url))
						&& "/share-target/app".equals(Uri.parse(url).getPath())) {
					ShareStore.QUEUE.execute(() -> {
						// Read off the main thread, then dispatched on main because the WebView
						// must only be touched there.
						JSONObject payload = ShareStore.takePending(getApplicationContext());
						if (payload != null) main.post(
								() -> NativeBridge.dispatch(view, "ralnonor:share", payload));
					});
				} else {
					view.loadUrl(Shell.url("/share-target/app"));
				}
			});
		});
	}

	/** A notification opened this view: the row's unread badge settles. */
	private void markRead(Intent intent) {
		// Only notification taps carry EXTRA_NOTICE; any other intent returns here.
		String id = intent.getStringExtra(Notifier.EXTRA_NOTICE);
		if (id == null) return;
		Notifier.cancel(this, id);
		// An explicit broadcast to ActionReceiver with the READ action and the notice id.
		sendBroadcast(new Intent(this, ActionReceiver.class)
				.setAction(ActionReceiver.READ)
				.putExtra(Notifier.EXTRA_NOTICE, id));
	}

	@Override
	public void onStart() {
		super.onStart();
		if (gated) return;
		// Lock decides from the state fed by coldStart in onCreate and wentToBackground in onStop;
		// the lock screen starts on top before live restarts.
		if (Lock.needed(this)) startActivity(new Intent(this, LockActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		if (live != null) live.start();
		checkDevice(false); // bounded foreground refresh
	}

	@Override
	public void onStop() {
		super.onStop();
		if (gated) return;
		if (live != null) live.stop();
		// Recorded on every stop, so the next onStart can ask Lock whether to show the lock
		// screen.
		Lock.wentToBackground();
	}

	@Override
	public void onDestroy() {
		// No gated check here, because a null live is skipped and io has to be shut down in every
		// case.
		if (live != null) live.stop();
		// Rejects new tasks; tasks already submitted may still finish.
		io.shutdown();
		super.onDestroy();
	}

	@Override
	public void historyChanged() {
		// Page-side history notice; it runs the same back-state and sign-in check as a native
		// history update, using the view's current URL.
		if (bridge != null) onHistory(bridge.getWebView(), bridge.getWebView().getUrl());
	}

	@Override
	public String currentUrl() {
		return bridge == null ? null : bridge.getWebView().getUrl();
	}

	/**
	 * Throttles device checks: an unforced call needs 30 s since the last start, a forced one 5 s.
	 * With lastStatus at t, a 401 at t+3 s is dropped and one at t+6 s runs, while an onStart at
	 * t+20 s is dropped. Only SIGNED_OUT and WIPE act; any other status changes nothing.
	 */
	private void checkDevice(boolean immediate) {
		long now = System.currentTimeMillis();
		if (!immediate && now - lastStatus < STATUS_EVERY_MS) return;
		if (now - lastStatus < 5_000) return; // minimum spacing, even when forced
		// Stamped before the check runs, so calls that overlap a slow check are throttled too.
		lastStatus = now;
		io.execute(() -> {
			Device.Status status = Device.check(getApplicationContext());
			if (status == Device.Status.SIGNED_OUT)
				main.post(() -> leave("signedOut", null));
			else if (status == Device.Status.WIPE) main.post(() -> {
				// Wipe gets the WebView, or null without a bridge; the reason wiped then makes
				// leave skip SignOut.local.
				Wipe.now(this, bridge == null ? null : bridge.getWebView());
				leave("wiped", null);
			});
		});
	}

	/** Signs out locally (unless already wiped), then opens the sign-in screen. */
	private void leave(String reason, String returnUrl) {
		// Stops a second trigger, such as a device check arriving after a login redirect, from
		// starting sign-in twice.
		if (isFinishing()) return;
		if (!"wiped".equals(reason)) SignOut.local(this);
		// The reason and returnUrl are passed into the sign-in intent built by SignOut.
		startActivity(SignOut.signInScreen(this, reason, returnUrl));
		finish();
	}

	// ---- Host callbacks for the page ---------------------------------------------------

	@Override
	public String pushPermission() { // granted | prompt | denied
		// On API 33 and later, returns prompt until the dialog has been answered once, and after
		// that while the system still allows a rationale; below 33, anything not allowed is
		// denied.
		if (Notifier.allowed(this)) return "granted";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& !AppPrefs.of(this).getBoolean("notifyAsked", false)) return "prompt";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& shouldShowRequestPermissionRationale(
						Manifest.permission.POST_NOTIFICATIONS)) return "prompt";
		return "denied";
	}

	@Override
	public void requestPush(NativeBridge.Callback<String> done) {
		// When already allowed, push starts and the page hears granted without a dialog.
		if (Notifier.allowed(this)) {
			Push.start(this, this);
			done.done("granted");
			return;
		}
		// Only one system prompt at a time; a second request while pendingPush is set is answered
		// denied at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& "prompt".equals(pushPermission()) && pendingPush == null) {
			pendingPush = done;
			notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
			return;
		}
		done.done("denied");
	}

	@Override
	public void openExternal(Uri url) {
		try {
			// With no handler on the device, the user sees a toast instead of a crash.
			Browser.open(this, url);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.no_browser, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void signOut(Runnable result) {
		// SignOut.run runs on io; then the page's callback, the sign-in start and finish run in
		// that order on main.
		io.execute(() -> {
			SignOut.run(getApplicationContext());
			main.post(() -> {
				result.run();
				startActivity(SignOut.signInScreen(this, null, null));
				finish();
			});
		});
	}

	@Override
	public void appSettings() {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	// ---- Downloads handed over by the page ----------------------------------------------

	@Override
	public void saveDownload(String rawName, String mimeType, byte[] bytes) {
		// The name is sanitized on the calling thread, and the success toast shows the sanitized
		// name.
		final String name = safeName(rawName);
		io.execute(() -> {
			boolean ok = writeDownload(name, mimeType, bytes);
			main.post(() -> Toast.makeText(this,
					ok ? getString(R.string.download_saved, name) : getString(R.string.download_failed),
					Toast.LENGTH_LONG).show());
		});
	}

	/** Writes the bytes into Downloads; any failure reports false. */
	private boolean writeDownload(String name, String mimeType, byte[] bytes) {
		try {
			// Before Android 10 the file goes to the app-specific Downloads folder, which needs no
			// storage permission; an existing file with the same name is overwritten.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				if (dir == null) return false;
				dir.mkdirs();
				try (java.io.OutputStream output = new java.io.FileOutputStream(new File(dir, name))) {
					output.write(bytes);
				}
				return true;
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType);
			// IS_PENDING hides the new row from other apps while the bytes are written; it is set
			// back to 0 after the write.
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			Uri row = getContentResolver().insert(
					MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
			if (row == null) return false;
			try (java.io.OutputStream output = getContentResolver().openOutputStream(row)) {
				if (output == null) return false;
				output.write(bytes);
			}
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			getContentResolver().update(row, values, null, null);
			return true;
		} catch (IOException | RuntimeException io) {
			return false;
		}
	}

	/** Replaces path and control characters, avoids hidden names and keeps the last 120 chars. */
	private static String safeName(String raw) {
		// For example, " ../a:b.txt " becomes ".._a_b.txt" after replace and trim, then
		// "download.._a_b.txt" because of the leading dot; null becomes "download". Keeping the
		// tail keeps the extension.
		String name = raw == null ? "" : raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		if (name.isEmpty() || name.startsWith(".")) name = "download" + name;
		return name.length() > 120 ? name.substring(name.length() - 120) : name;
	}

	// ---- DownloadManager: https/http only ------------------------------------------------

	private void download(String url, String userAgent, String disposition,
			String mimeType, long length) {
		// The scheme check drops blob, data and other non-network URLs, which DownloadManager
		// cannot fetch.
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme() == null ? "" : uri.getScheme();
		if (!scheme.equals("https") && !scheme.equals("http")) return;
		// The name is guessed from the URL, the Content-Disposition and the MIME type, then
		// sanitized the same way as page-handed downloads.
		String name = safeName(URLUtil.guessFileName(url, disposition, mimeType));
		try {
			DownloadManager.Request request = new DownloadManager.Request(uri)
					.setMimeType(mimeType).setTitle(name)
					.addRequestHeader("User-Agent", userAgent)
					.setNotificationVisibility(
							DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// The session cookie rides only app-origin requests.
			if (Shell.isApp(uri)) {
				String cookie = CookieManager.getInstance().getCookie(url);
				if (cookie != null) request.addRequestHeader("Cookie", cookie);
			}
			// Public Downloads on Q and later; before that the app-specific folder, matching
			// writeDownload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
			} else {
				request.setDestinationInExternalFilesDir(
						this, Environment.DIRECTORY_DOWNLOADS, name);
			}
			// With a null manager nothing is queued and no toast shows.
			DownloadManager manager = ContextCompat.getSystemService(this, DownloadManager.class);
			if (manager != null) {
				manager.enqueue(request);
				Toast.makeText(this, getString(R.string.download_started, name),
						Toast.LENGTH_SHORT).show();
			}
		} catch (RuntimeException e) {
			// A failure to build or enqueue the request, such as a rejected destination, shows as
			// a toast.
			Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
		}
	}

	// ---- History, link routing, file pickers --------------------------------------------

	private ValueCallback<Uri[]> pickerCallback;
	/**
	 * Registered in onCreate; its result goes to deliverPicked, which answers pickerCallback.
	 */
	private ActivityResultLauncher<Intent> picker;
	/**
	 * FileProvider URI of the temp photo offered to the camera; used only when the chooser result
	 * has no data.
	 */
	private Uri cameraUri;

	/**
	 * Routes main-frame navigations. App pages and design links stay in the view unless the page
	 * is a sign-in path, intent and ralnonor links are resolved, and anything else opens outside.
	 * It also drives the back state, releases the splash and triggers the 401 device check.
	 */
	private final class ShellClient extends BridgeWebViewClient {
		ShellClient(Bridge bridge) { super(bridge); }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Subframe loads are never intercepted.
			if (!request.isForMainFrame()) return false;
			Uri url = request.getUrl();
			// Lowercased so a scheme such as HTTPS or Intent still matches the checks below.
			String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase();
			if (scheme.equals("blob") || scheme.equals("data") || scheme.equals("about")
					|| scheme.equals("javascript")) return false; // the WebView handles them itself
			if (Shell.isApp(url)) {
				if (signInPath(url.getPath())) { // a redirect to login is handled as a history event
					onHistory(view, url.toString());
					// Returning true cancels loading the sign-in page in the view; onHistory has
					// already started native sign-in.
					return true;
				}
				return false;
			}
			if (Shell.isDesign(url)) return false; // the viewer runs inside this same view
			if (scheme.equals("intent")) return openIntentUrl(url.toString());
			if (scheme.equals("ralnonor")) { // a custom link is mapped to its app URL
				String target = Links.resolve(url.toString(), BuildConfig.APP_URL);
				// A custom link that does not resolve is consumed with nothing loaded.
				if (target != null) view.loadUrl(target);
				return true;
			}
			openExternal(url); // everything else opens outside the app
			return true;
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
			// Each history update re-evaluates the back state and checks for a sign-in redirect.
			onHistory(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Updates the back state early on each page start, before history is reported.
			if (back != null) back.setEnabled(view.canGoBack());
		}

		@Override
		public void onPageCommitVisible(WebView view, String url) {
			super.onPageCommitVisible(view, url);
			pageVisible = true; // releases the splash
		}

		/**
		 * This fires for any resource, so it is limited to app-origin requests; the check is
		 * posted so checkDevice and its fields stay on main.
		 */
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request,
				android.webkit.WebResourceResponse errorResponse) {
			// A 401 from the app origin triggers an immediate device check.
			if (errorResponse != null && errorResponse.getStatusCode() == 401
					&& Shell.isApp(request.getUrl()))
				main.post(() -> checkDevice(true));
		}
	}

	/**
	 * Exact matches only: /signin/ or /app/signin/x do not count.
	 */
	private static boolean signInPath(String path) {
		return "/signin".equals(path) || "/signup".equals(path) || "/app/signin".equals(path);
	}

	private void onHistory(WebView view, String url) {
		if (back != null) back.setEnabled(view.canGoBack());
		if (url == null) return;
		Uri uri = Uri.parse(url);
		if (!Shell.isApp(uri) || !signInPath(uri.getPath())) return;
		// next is decoded by getQueryParameter. For example, next=/inbox?x=1 gives
		// Shell.url("/inbox?x=1"), while next=//other or a full URL gives null.
		String next = uri.getQueryParameter("next");
		// A login redirect drives the native sign-in; only a same-origin relative next is kept.
		String returnUrl = next != null && next.startsWith("/") && !next.startsWith("//")
				? Shell.url(next) : null;
		// The reason is null here, so SignOut.local runs before sign-in opens.
		leave(null, returnUrl);
	}

	/** Opens an intent:// link as a browsable intent without an explicit component or selector,
	 *  falling back to its http(s) browser_fallback_url. */
	private boolean openIntentUrl(String raw) {
		try {
			// URI_INTENT_SCHEME parses the intent: form, extras included.
			Intent target = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME);
			target.addCategory(Intent.CATEGORY_BROWSABLE);
			// With component and selector cleared, only activities matching the action and data
			// can receive it, and BROWSABLE limits those to ones that declare that category.
			target.setComponent(null);
			target.setSelector(null);
			try {
				startActivity(target);
			} catch (ActivityNotFoundException e) {
				// The fallback opens only for http or https, never for another scheme.
				String fallback = target.getStringExtra("browser_fallback_url");
				if (fallback != null && (fallback.startsWith("https://")
						|| fallback.startsWith("http://")))
					openExternal(Uri.parse(fallback));
			}
		} catch (java.net.URISyntaxException ignored) {
			// malformed: swallowed, nothing opens
		}
		// Always true, so the view never loads an intent: URL itself, even a malformed one.
		return true;
	}

	/**
	 * Decides whether to offer the camera. For example, [".PDF"] gives false, [".JPG"] gives true
	 * through the case-insensitive full match, and ["image/png"], [] or null give true.
	 */
	private static boolean takesImages(String[] types) {
		if (types == null || types.length == 0) return true;
		for (String type : types) {
			if (type == null || type.isEmpty() || type.equals("*/*")
					|| type.startsWith("image/") || type.matches("(?i)\\.(jpe?g|png|webp|heic|gif)"))
				return true;
		}
		return false;
	}

	/**
	 * Answers the page's pending chooser once: the field is cleared first and a cancel sends null.
	 * URIs come from ClipData for multi-select, else from the single data URI, else from the
	 * camera file; an empty list is sent as null.
	 */
	private void deliverPicked(int resultCode, Intent data) {
		ValueCallback<Uri[]> callback = pickerCallback;
		pickerCallback = null;
		if (callback == null) return;
		if (resultCode != Activity.RESULT_OK) {
			callback.onReceiveValue(null);
			return;
		}
		java.util.List<Uri> uris = new java.util.ArrayList<>();
		if (data != null && data.getClipData() != null) {
			for (int i = 0; i < data.getClipData().getItemCount(); i++)
				uris.add(data.getClipData().getItemAt(i).getUri());
		} else if (data != null && data.getData() != null) {
			uris.add(data.getData());
		} else if (cameraUri != null) {
			// A camera given EXTRA_OUTPUT may return no data, so the prepared file URI is used.
			uris.add(cameraUri);
		}
		callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
	}

	/** Opens the app's notification settings, if an activity handles them. */
	void openNotificationSettings() {
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
				.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		// resolveActivity is checked first, so a device without this settings screen does nothing
		// instead of throwing.
		if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
	}

	static boolean granted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	static JSONArray empty() {
		return new JSONArray();
	}

	private final class ShellChrome extends BridgeWebChromeClient {
		ShellChrome(Bridge bridge) { super(bridge); }

		@Override
		public boolean onShowFileChooser(WebView webView,
				ValueCallback<Uri[]> callback, FileChooserParams params) {
			// Inputs with the capture flag go to Capacitor's own chooser handling.
			if (params.isCaptureEnabled())
				return super.onShowFileChooser(webView, callback, params);
			// A chooser still open is answered with null first, so no WebView callback is left
			// unanswered.
			if (pickerCallback != null) pickerCallback.onReceiveValue(null);
			pickerCallback = callback;
			Intent base = params.createIntent();
			// Multi-select maps to EXTRA_ALLOW_MULTIPLE, so the picker can return the ClipData
			// that deliverPicked reads.
			if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
				base.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			Intent chooser = Intent.createChooser(base, params.getTitle());
			// Reset each time, so a photo URI from an earlier chooser is not returned for this
			// one.
			cameraUri = null;
			if (takesImages(params.getAcceptTypes())) {
				Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (capture.resolveActivity(getPackageManager()) != null) {
					try {
						// The temp file sits under cache/camera; if the FileProvider paths do not
						// cover it, getUriForFile throws IllegalArgumentException and the camera
						// option is dropped.
						File directory = new File(getCacheDir(), "camera");
						directory.mkdirs();
						File file = File.createTempFile("photo-", ".jpg", directory);
						cameraUri = FileProvider.getUriForFile(MainActivity.this,
								getPackageName() + ".fileprovider", file);
						capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
						// The grants let the camera app write the photo through the FileProvider
						// URI.
						capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
								| Intent.FLAG_GRANT_READ_URI_PERMISSION);
						chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {capture});
					} catch (IOException | IllegalArgumentException e) {
						cameraUri = null; // the chooser opens without the camera
					}
				}
			}
			try {
				picker.launch(chooser);
			} catch (ActivityNotFoundException e) {
				// With no picker app available, the callback is answered with null at once so the
				// input is not left waiting.
				pickerCallback = null;
				callback.onReceiveValue(null);
			}
			// True tells the WebView that this class now owns the callback.
			return true;
		}

		@Override
		public void onReceivedTitle(WebView webView, String title) {
			super.onReceivedTitle(webView, title);
			// Each received title is passed to Shortcuts with the page's current URL.
			Shortcuts.visited(MainActivity.this, webView.getUrl(), title);
		}
	}
}
