/*
 * Runs a bundled HTML admin page in a WebView and gives it a JavaScript bridge to a LocalStore,
 * through which the page logs an admin in, reads and changes local data, exports and restores
 * password-based backups, and uploads to or syncs from a server over HTTPS. The admin session is
 * the authenticated field, mirrored in shared preferences with a two-hour expiry so a recreated
 * activity can skip the login. Bridge calls that need another activity (scanner, file pickers)
 * park their state in fields and start it, and onActivityResult finishes the work and reports back
 * through window callback functions on the page. Server work runs on new threads that log in for a
 * session cookie and then POST or GET size-limited JSON. A static change counter and a dirty flag
 * in preferences track whether local data still needs uploading.
 */
package de.brarofen.getraenkeliste;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalAdminActivity extends Activity {

    /**
     * Request codes let onActivityResult tell the four started activities apart, so each value
     * must stay distinct.
     */
    private static final int SCANNER_REQUEST = 801;

    private static final int EXPORT_REQUEST = 802;

    private static final int IMPORT_REQUEST = 803;

    private static final int FILE_CHOOSER_REQUEST = 804;

    private static final String STATE_AUTHENTICATED = "authenticated";

    private static final String DEFAULT_SERVER = "https://drinks-server.example";

    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours, added to the current time whenever a session
     * is remembered.
     */
    private static final long ADMIN_SESSION_DURATION_MILLIS = 2L * 60L * 60L * 1000L;

    /**
     * One private preferences file holds these keys and also the operationMode, serverUrl and
     * displayMode entries read by literal name further down.
     */
    private static final String PREFS = "getraenkeliste";

    private static final String PREF_ADMIN_SESSION_UNTIL = "localAdminSessionUntil";

    private static final String PREF_ADMIN_SESSION_USERNAME = "localAdminSessionUsername";

    /**
     * Removed after a resetComradePin action, so whatever is stored under this key is dropped once
     * a PIN changes.
     */
    private static final String PREF_COMRADE_PIN_CACHE = "cachedComradePins";

    private static final String PREF_AUTO_UPLOAD_ENABLED = "autoUploadEnabled";

    /**
     * Set true by every successful local change or restore, and reset only by a finished upload
     * with no later changes.
     */
    private static final String PREF_AUTO_UPLOAD_DIRTY = "autoUploadDirty";

    /**
     * The bridge reports only whether this key is set, never its value.
     */
    private static final String PREF_AUTO_UPLOAD_KEY = "autoUploadKey";

    private WebView webView;
    private LocalStore store;
    /**
     * Pending WebView file chooser callback; it is answered with a result or null before being
     * replaced or on destroy.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Backup bytes held between exportBackup and the result of the save-document picker.
     */
    private byte[] pendingBackup;
    /**
     * Password held between importBackup and the result of the open-document picker.
     */
    private String pendingImportPassword;
    /**
     * Gate for the bridge methods that read or change data; set by setup or login, cleared by
     * logout, restore and destroy.
     */
    private boolean authenticated;
    /**
     * Trimmed, lower-cased name of the logged-in admin, passed to the store with each state read
     * and action.
     */
    private String activeAdminUsername = "";

    /** Counts local changes, so an upload clears the upload-needed flag only if none came later. */
    private static volatile int localChangeCount;

    /**
     * Runs for configuration changes the activity handles itself, so the WebView is kept and only
     * the keyboard is dismissed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        closeLandscapeKeyboard();
    }

    /**
     * Clearing focus and hiding the keyboard frees the screen, and the posted resize event runs
     * after the view is laid out, so the page re-measures itself at the new size.
     */
    private void closeLandscapeKeyboard() {
        if (webView == null) return;
        webView.clearFocus();
        InputMethodManager keyboard =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        webView.post(() -> webView.evaluateJavascript(
            "window.dispatchEvent(new Event('resize'))", null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServerAddress.migrate(this);
        // && binds tighter than ||, so the flag is true if the saved bundle says so or the stored
        // expiry lies in the future; a missing expiry reads as 0, which is never later than now.
        authenticated = savedInstanceState != null
            && savedInstanceState.getBoolean(STATE_AUTHENTICATED)
            || getSharedPreferences(PREFS, MODE_PRIVATE)
                .getLong(PREF_ADMIN_SESSION_UNTIL, 0L) > System.currentTimeMillis();
        // Read even when the session has expired; status() later checks it again against the
        // store.
        activeAdminUsername = getSharedPreferences(PREFS, MODE_PRIVATE)
            .getString(PREF_ADMIN_SESSION_USERNAME, "");
        getWindow().setStatusBarColor(Color.rgb(74, 15, 12));
        try {
            // If the store cannot be opened the error text is shown and the activity ends, and the
            // return keeps the WebView from being built.
            store = new LocalStore(this);
        } catch (Exception exception) {
            Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // The page may never load plain-HTTP content.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setTextZoom(displayZoom());
        WebView.setWebContentsDebuggingEnabled(false);
        // Page scripts call the bridge as LocalAdmin; its methods run on a WebView background
        // thread, which is why UI work inside them goes through runOnUiThread.
        webView.addJavascriptInterface(new LocalAdminBridge(), "LocalAdmin");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so only pages under the bundled asset
                // folder ever load and every other URL is silently blocked.
                return !request.getUrl().toString().startsWith("file:///android_asset/");
            }

            // Older overload used by older WebView versions; it applies the same asset-only rule.
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !url.startsWith("file:///android_asset/");
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A chooser still open is answered with null first, so the page's earlier request
                // does not wait forever.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    // If no app can handle the chooser intent, the callback is dropped and false
                    // tells the WebView no chooser was shown.
                    startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception exception) {
                    fileCallback = null;
                    return false;
                }
            }
        });
        setContentView(webView);
        // restoreState returns null when the bundle holds no WebView state, and then the page is
        // loaded fresh.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl("file:///android_asset/local_admin.html");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_AUTHENTICATED, authenticated);
        if (webView != null) webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Bridge replies have the form {ok:true,data:…}; if building it fails, a failure reply is
     * returned instead.
     */
    private JSONObject success(JSONObject data) {
        try {
            JSONObject response = new JSONObject();
            response.put("ok", true);
            response.put("data", data);
            return response;
        } catch (Exception exception) {
            return failure(exception);
        }
    }

    /**
     * Failure replies carry ok:false and the exception message, or a fixed fallback text when it
     * has none; if even that fails, an empty object is returned.
     */
    private JSONObject failure(Exception exception) {
        try {
            JSONObject response = new JSONObject();
            response.put("ok", false);
            response.put("message", exception.getMessage() == null
                ? "Unbekannter Fehler" : exception.getMessage());
            return response;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Chooser results are delivered whatever the result code, because parseResult yields null
        // for a cancel and the callback must still be answered.
        if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams
                .parseResult(resultCode, data));
            fileCallback = null;
            return;
        }
        // For the other requests a cancel or an empty intent simply ends here.
        if (resultCode != Activity.RESULT_OK || data == null) return;

        if (requestCode == SCANNER_REQUEST) {
            String code = data.getStringExtra("ean");
            if (code != null) {
                // JSONObject.quote turns the scanned code into a quoted, escaped JavaScript string
                // literal.
                webView.evaluateJavascript("window.onLocalEanScanned("
                    + JSONObject.quote(code) + ")", null);
            }
            return;
        }
        if (requestCode == EXPORT_REQUEST && pendingBackup != null) {
            // The finally block drops the backup bytes whether or not writing succeeded, so a
            // second result cannot write them again.
            try (OutputStream output = getContentResolver()
                    .openOutputStream(data.getData())) {
                if (output == null) {
                    throw new IllegalStateException(
                        "Zieldatei konnte nicht geöffnet werden.");
                }
                output.write(pendingBackup);
                output.flush();
                notifyJavascript("onBackupResult", true, "Backup wurde gespeichert.");
            } catch (Exception exception) {
                notifyJavascript("onBackupResult", false, exception.getMessage());
            } finally {
                pendingBackup = null;
            }
            return;
        }
        if (requestCode == IMPORT_REQUEST && pendingImportPassword != null) {
            try (InputStream input = getContentResolver()
                    .openInputStream(data.getData())) {
                if (input == null) {
                    throw new IllegalStateException(
                        "Backup konnte nicht geöffnet werden.");
                }
                // 60 × 1024 × 1024 = 62,914,560 bytes is the largest backup accepted.
                byte[] backup = readLimited(input, 60 * 1024 * 1024);
                store.restorePortableBackup(backup, pendingImportPassword);
                // A restore replaces local data, so it is flagged for upload and the admin must
                // log in again on the reloaded page.
                markLocalUploadNeeded();
                authenticated = false;
                notifyJavascript("onBackupResult", true, "Backup wurde wiederhergestellt.");
                webView.reload();
            } catch (Exception exception) {
                notifyJavascript("onBackupResult", false, exception.getMessage());
            } finally {
                pendingImportPassword = null;
            }
        }
    }

    /**
     * Copies the stream in 8 KiB chunks and throws as soon as the running total passes the limit;
     * with a limit of 100, reads of 64 and 64 give 128 and fail, while exactly 100 bytes pass.
     */
    private byte[] readLimited(InputStream input, int maximumBytes) throws Exception {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        int total = 0;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maximumBytes) {
                throw new IllegalStateException("Backup-Datei ist zu groß.");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private String cleanServerUrl(String value) {
        String url = ServerAddress.normalize(value);
        if (url.isEmpty()) url = DEFAULT_SERVER;
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (!url.startsWith("https://")) {
            throw new IllegalStateException(
                "Bitte eine https:// Serveradresse verwenden.");
        }
        return url;
    }

    /**
     * Posts the credentials as JSON; readHttpResponse throws on any status of 400 or above, and on
     * success only the name=value part before the first ';' of the Set-Cookie value is kept, so
     * "sid=abc; Path=/" becomes "sid=abc".
     */
    private String loginToServer(String serverUrl, String username, String password)
            throws Exception {
        JSONObject credentials = new JSONObject();
        credentials.put("username", username);
        credentials.put("password", password);
        HttpURLConnection connection = openJsonConnection(
            serverUrl + "/api/auth/login", null, credentials.toString());
        try {
            readHttpResponse(connection);
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie == null || cookie.trim().isEmpty()) {
                throw new IllegalStateException(
                    "Server-Anmeldung erfolgreich, aber Sitzungscookie fehlt.");
            }
            return cookie.split(";", 2)[0];
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the body, returns the response text and always disconnects, even when the response is
     * an error.
     */
    private String postJson(String url, String body, String cookie) throws Exception {
        HttpURLConnection connection = openJsonConnection(url, cookie, body);
        try {
            return readHttpResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * GET counterpart of postJson that lets the caller set the response size limit.
     */
    private String getJson(String url, String cookie, int limitBytes) throws Exception {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(120000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        if (cookie != null && !cookie.trim().isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try {
            return readHttpResponse(connection, limitBytes);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes the whole body before returning, so the caller only has to read the response and
     * disconnect; the fixed length is the UTF-8 byte count, not the character count.
     */
    private HttpURLConnection openJsonConnection(String url, String cookie, String body)
            throws Exception {
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection =
            (HttpURLConnection) new URL(url).openConnection();
        // 20 s to connect and 120 s per read.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(120000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (cookie != null && !cookie.trim().isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(payload);
        }
        return connection;
    }

    /**
     * Default response limit is 4 × 1024 × 1024 = 4,194,304 bytes.
     */
    private String readHttpResponse(HttpURLConnection connection) throws Exception {
        return readHttpResponse(connection, 4 * 1024 * 1024);
    }

    private String readHttpResponse(HttpURLConnection connection, int limitBytes)
            throws Exception {
        int status = connection.getResponseCode();
        // Error statuses are read from the error stream, which may be null, and then the body is
        // taken as empty.
        InputStream stream = status >= 400
            ? connection.getErrorStream() : connection.getInputStream();
        String body = stream == null ? ""
            : new String(readLimited(stream, limitBytes), StandardCharsets.UTF_8);
        if (status >= 400) {
            // The error uses the server's JSON message field if present, otherwise "Serverfehler"
            // plus the status, for example "Serverfehler 503".
            throw new IllegalStateException(errorMessage(body, "Serverfehler " + status));
        }
        return body;
    }

    /**
     * Counts the entries of a JSON array field, with 0 when the field is missing or not an array.
     */
    private int length(JSONObject object, String name) {
        JSONArray items = object.optJSONArray(name);
        return items == null ? 0 : items.length();
    }

    /**
     * A body that is not a JSON object, or that lacks a message field, yields the fallback.
     */
    private String errorMessage(String body, String fallback) {
        try {
            return new JSONObject(body).optString("message", fallback);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Safe to call from any thread; it calls window.<function>(ok, message) on the UI thread, with
     * a null message sent as an empty string, and the page must define that function.
     */
    private void notifyJavascript(String function, boolean ok, String message) {
        runOnUiThread(() -> webView.evaluateJavascript("window." + function + "(" + ok
            + "," + JSONObject.quote(message == null ? "" : message) + ")", null));
    }

    /**
     * The existence check lets pages without the handler ignore the call, and the extra post runs
     * it in a later pass of the UI message loop.
     */
    private void notifyAuthenticated() {
        runOnUiThread(() -> webView.post(() ->
            webView.evaluateJavascript(
                "window.onNativeAdminAuthenticated && window.onNativeAdminAuthenticated()",
                null)));
    }

    /**
     * Each call pushes the expiry to now plus two hours and stores the current admin name with it.
     */
    private void rememberAdminSession() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putLong(PREF_ADMIN_SESSION_UNTIL,
                System.currentTimeMillis() + ADMIN_SESSION_DURATION_MILLIS)
            .putString(PREF_ADMIN_SESSION_USERNAME, activeAdminUsername)
            .apply();
    }

    /**
     * Ends the session in memory and in preferences, so a recreated activity will not restore it.
     */
    private void clearAdminSession() {
        authenticated = false;
        activeAdminUsername = "";
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .remove(PREF_ADMIN_SESSION_UNTIL)
            .remove(PREF_ADMIN_SESSION_USERNAME)
            .apply();
    }

    /**
     * The class lock is shared with the upload thread's flag reset, so a change is never lost
     * between its check of the counter and its write of the flag.
     */
    private void markLocalUploadNeeded() {
        synchronized (LocalAdminActivity.class) {
            localChangeCount++;
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean(PREF_AUTO_UPLOAD_DIRTY, true).apply();
        }
    }

    /**
     * Leaving with Back always ends the admin session.
     */
    @Override
    public void onBackPressed() {
        clearAdminSession();
        finish();
    }

    /**
     * Only the in-memory flag is cleared here; a stored session that has not expired still lets a
     * new activity start logged in.
     */
    @Override
    protected void onDestroy() {
        authenticated = false;
        // An open chooser is answered with null so the WebView is not left waiting.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        if (webView != null) {
            webView.removeJavascriptInterface("LocalAdmin");
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Maps the stored display mode to a text zoom percent, with 100 for standard or any unknown
     * value.
     */
    private int displayZoom() {
        String mode = getSharedPreferences(PREFS, MODE_PRIVATE)
            .getString("displayMode", "standard");
        if ("small".equals(mode)) return 74;
        if ("compact".equals(mode)) return 86;
        if ("large".equals(mode)) return 112;
        return 100;
    }

    /**
     * Every data method first checks authenticated; status, setup, login and close work without a
     * session.
     */
    private final class LocalAdminBridge {

        @JavascriptInterface
        public String status() {
            try {
                JSONObject result = new JSONObject();
                result.put("ok", true);
                result.put("configured", store.isAdminConfigured());
                // Once the store no longer allows the current admin to log in, the flag drops to
                // false and stays false until the next setup or login.
                authenticated = authenticated
                    && store.canAdminLogin(activeAdminUsername);
                result.put("authenticated", authenticated);
                result.put("mode", getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getString("operationMode", "server"));
                result.put("serverUrl", getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getString("serverUrl", DEFAULT_SERVER));
                result.put("autoUploadEnabled", getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getBoolean(PREF_AUTO_UPLOAD_ENABLED, false));
                // True once a non-blank key is stored, without revealing it.
                result.put("autoUploadKeyConfigured",
                    !getSharedPreferences(PREFS, MODE_PRIVATE)
                        .getString(PREF_AUTO_UPLOAD_KEY, "").trim().isEmpty());
                return result.toString();
            } catch (Exception exception) {
                return failure(exception).toString();
            }
        }

        /**
         * The store creates the admin account and the caller is logged in straight away with a
         * fresh two-hour session.
         */
        @JavascriptInterface
        public String setup(String requestJson) {
            try {
                JSONObject request = new JSONObject(requestJson);
                store.setupAdmin(request.optString("username"),
                    request.optString("displayName"), request.optString("password"));
                activeAdminUsername = request.optString("username").trim()
                    .toLowerCase(java.util.Locale.ROOT);
                authenticated = true;
                rememberAdminSession();
                notifyAuthenticated();
                return success(store.adminState(activeAdminUsername)).toString();
            } catch (Exception exception) {
                return failure(exception).toString();
            }
        }

        @JavascriptInterface
        public String login(String requestJson) {
            try {
                JSONObject request = new JSONObject(requestJson);
                // The flag takes the check result directly, so a failed attempt also ends any
                // earlier session in memory, while the stored expiry is left as it was.
                authenticated = store.authenticate(request.optString("username"),
                    request.optString("password"));
                if (!authenticated) {
                    throw new IllegalStateException(
                        "Benutzername oder Passwort ist nicht korrekt.");
                }
                activeAdminUsername = request.optString("username").trim()
                    .toLowerCase(java.util.Locale.ROOT);
                rememberAdminSession();
                notifyAuthenticated();
                return success(store.adminState(activeAdminUsername)).toString();
            } catch (Exception exception) {
                return failure(exception).toString();
            }
        }

        /**
         * Returns the store's view of the data for the current admin.
         */
        @JavascriptInterface
        public String state() {
            if (!authenticated) {
                return failure(
                    new IllegalStateException("Admin-Anmeldung erforderlich.")).toString();
            }
            try {
                return success(store.adminState(activeAdminUsername)).toString();
            } catch (Exception exception) {
                return failure(exception).toString();
            }
        }

        /**
         * The store applies the named action as the current admin; only a successful action marks
         * data for upload.
         */
        @JavascriptInterface
        public String action(String action, String payloadJson) {
            if (!authenticated) {
                return failure(
                    new IllegalStateException("Admin-Anmeldung erforderlich.")).toString();
            }
            try {
                JSONObject updated = store.execute(action,
                    new JSONObject(payloadJson), activeAdminUsername);
                if ("resetComradePin".equals(action)) {
                    getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit().remove(PREF_COMRADE_PIN_CACHE).apply();
                }
                markLocalUploadNeeded();
                return success(updated).toString();
            } catch (Exception exception) {
                return failure(exception).toString();
            }
        }

        /**
         * Values other than "local" or "server" are ignored; commit writes synchronously before
         * the toast confirms the change.
         */
        @JavascriptInterface
        public void setMode(String mode) {
            if (!authenticated) return;
            if (!"local".equals(mode) && !"server".equals(mode)) return;
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("operationMode", mode).commit();
            runOnUiThread(() -> Toast.makeText(LocalAdminActivity.this,
                "local".equals(mode)
                    ? "Lokalbetrieb ist jetzt aktiv."
                    : "Serverbetrieb ist jetzt aktiv.", Toast.LENGTH_LONG).show());
        }

        /**
         * Enabling needs a new key or one already stored; a new key must have at least 12
         * characters after trimming, and a blank key keeps the stored one, so {enabled:true,
         * syncKey:""} fails only when no key is stored yet.
         */
        @JavascriptInterface
        public String saveAutoUploadSettings(String requestJson) {
            if (!authenticated) {
                return failure(
                    new IllegalStateException("Admin-Anmeldung erforderlich.")).toString();
            }
            try {
                JSONObject request = new JSONObject(requestJson);
                boolean enabled = request.optBoolean("enabled");
                String serverUrl = cleanServerUrl(request.optString(
                    "serverUrl", DEFAULT_SERVER));
                String syncKey = request.optString("syncKey", "").trim();
                String existingKey = getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getString(PREF_AUTO_UPLOAD_KEY, "");
                if (enabled && syncKey.isEmpty() && existingKey.trim().isEmpty()) {
                    throw new IllegalStateException(
                        "Bitte den Sync-Schlüssel vom Server eintragen.");
                }
                if (!syncKey.isEmpty() && syncKey.length() < 12) {
                    throw new IllegalStateException(
                        "Der Sync-Schlüssel muss mindestens 12 Zeichen lang sein.");
                }
                // commit is synchronous, so the keyConfigured read below sees the value just
                // written.
                SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit()
                    .putBoolean(PREF_AUTO_UPLOAD_ENABLED, enabled)
                    .putString("serverUrl", serverUrl);
                if (!syncKey.isEmpty()) editor.putString(PREF_AUTO_UPLOAD_KEY, syncKey);
                editor.commit();
                JSONObject result = new JSONObject();
                result.put("enabled", enabled);
                result.put("serverUrl", serverUrl);
                result.put("keyConfigured", !getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getString(PREF_AUTO_UPLOAD_KEY, "").trim().isEmpty());
                return success(result).toString();
            } catch (Exception exception) {
                return failure(exception).toString();
            }
        }

        /**
         * The scanner's result returns through SCANNER_REQUEST with the code in its "ean" extra.
         */
        @JavascriptInterface
        public void scanEan() {
            if (!authenticated) return;
            runOnUiThread(() -> startActivityForResult(new Intent(
                LocalAdminActivity.this, ScannerActivity.class), SCANNER_REQUEST));
        }

        /**
         * Prints what the WebView currently shows, using default print attributes.
         */
        @JavascriptInterface
        public void printPage() {
            if (!authenticated) return;
            runOnUiThread(() -> {
                PrintManager printManager =
                    (PrintManager) getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter adapter = webView
                    .createPrintDocumentAdapter("Getraenkeliste-Lokal");
                printManager.print("Getraenkeliste-Lokal", adapter,
                    new PrintAttributes.Builder().build());
            });
        }

        /**
         * The backup is built before the picker opens, so a failure is reported at once and no
         * picker is shown.
         */
        @JavascriptInterface
        public void exportBackup(String password) {
            if (!authenticated) return;
            try {
                pendingBackup = store.portableBackup(password);
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, "Getraenkeliste-Lokal-Backup.ffgl");
                runOnUiThread(() ->
                    startActivityForResult(intent, EXPORT_REQUEST));
            } catch (Exception exception) {
                notifyJavascript("onBackupResult", false, exception.getMessage());
            }
        }

        /**
         * The password waits in a field until the chosen file arrives in onActivityResult.
         */
        @JavascriptInterface
        public void importBackup(String password) {
            if (!authenticated) return;
            pendingImportPassword = password;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            runOnUiThread(() ->
                startActivityForResult(intent, IMPORT_REQUEST));
        }

        /**
         * The network work runs on a new thread because Android forbids network access on the main
         * thread, and the outcome comes back through onServerUploadResult.
         */
        @JavascriptInterface
        public void uploadToServer(String requestJson) {
            if (!authenticated) {
                notifyJavascript("onServerUploadResult", false,
                    "Admin-Anmeldung erforderlich.");
                return;
            }
            new Thread(() -> {
                try {
                    JSONObject request = new JSONObject(requestJson);
                    String serverUrl = cleanServerUrl(request.optString(
                        "serverUrl", DEFAULT_SERVER));
                    String username = request.optString("username").trim();
                    String password = request.optString("password");
                    String confirmation = request.optString("confirmation");
                    if (username.isEmpty() || password.isEmpty()) {
                        throw new IllegalStateException(
                            "Bitte Server-Adminname und Server-Passwort eintragen.");
                    }
                    // The confirmation word is compared after trimming and without regard to case.
                    if (!"HOCHLADEN".equalsIgnoreCase(confirmation.trim())) {
                        throw new IllegalStateException(
                            "Zur Bestätigung bitte HOCHLADEN eingeben.");
                    }
                    String cookie = loginToServer(serverUrl, username, password);
                    JSONObject payload = new JSONObject();
                    payload.put("confirmation", confirmation);
                    // The counter is read before the snapshot is taken: if it is 5 here and a
                    // local action during the upload makes it 6, the dirty flag stays true
                    // afterwards.
                    int changesBeforeSnapshot = localChangeCount;
                    payload.put("state", store.serverState());
                    JSONObject response = new JSONObject(postJson(
                        serverUrl + "/api/admin/local-app/upload",
                        payload.toString(), cookie));
                    // The upload-needed flag is cleared only after the server has accepted the
                    // upload, and only if no local change came after the snapshot.
                    synchronized (LocalAdminActivity.class) {
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                            .putString("serverUrl", serverUrl)
                            .putBoolean(PREF_AUTO_UPLOAD_DIRTY,
                                localChangeCount != changesBeforeSnapshot)
                            .commit();
                    }
                    // Counts come from the server reply, and a missing field reads as 0.
                    String message = "Upload fertig: "
                        + response.optInt("comrades") + " Kameraden, "
                        + response.optInt("beverages") + " Artikel, "
                        + response.optInt("entries") + " Buchungen.";
                    notifyJavascript("onServerUploadResult", true, message);
                } catch (Exception exception) {
                    notifyJavascript("onServerUploadResult", false, exception.getMessage());
                }
            }).start();
        }

        /**
         * Replaces local data with the server's state after a login and a typed confirmation word,
         * reporting through onServerSyncResult; the dirty flag is left untouched.
         */
        @JavascriptInterface
        public void syncFromServer(String requestJson) {
            if (!authenticated) {
                notifyJavascript("onServerSyncResult", false,
                    "Admin-Anmeldung erforderlich.");
                return;
            }
            new Thread(() -> {
                try {
                    JSONObject request = new JSONObject(requestJson);
                    String serverUrl = cleanServerUrl(request.optString(
                        "serverUrl", DEFAULT_SERVER));
                    String username = request.optString("username").trim();
                    String password = request.optString("password");
                    String confirmation = request.optString("confirmation");
                    if (username.isEmpty() || password.isEmpty()) {
                        throw new IllegalStateException(
                            "Bitte Server-Adminname und Server-Passwort eintragen.");
                    }
                    if (!"SYNCHRONISIEREN".equalsIgnoreCase(confirmation.trim())) {
                        throw new IllegalStateException(
                            "Zur Bestätigung bitte SYNCHRONISIEREN eingeben.");
                    }
                    String cookie = loginToServer(serverUrl, username, password);
                    // The server state may be up to 120 × 1024 × 1024 = 125,829,120 bytes.
                    JSONObject serverState = new JSONObject(getJson(
                        serverUrl + "/api/admin/local-app/state",
                        cookie, 120 * 1024 * 1024));
                    JSONObject localState = store.replaceWithServerState(
                        serverState, confirmation);
                    // The server address is saved only after the local data was replaced.
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString("serverUrl", serverUrl)
                        .commit();
                    String message = "Sync fertig: "
                        + length(localState, "comrades") + " Kameraden, "
                        + length(localState, "beverages") + " Artikel, "
                        + length(localState, "entries") + " Buchungen.";
                    notifyJavascript("onServerSyncResult", true, message);
                } catch (Exception exception) {
                    notifyJavascript("onServerSyncResult", false, exception.getMessage());
                }
            }).start();
        }

        /**
         * Ends the session first, and the activity finishes on the UI thread because the bridge
         * call runs off it.
         */
        @JavascriptInterface
        public void close() {
            clearAdminSession();
            runOnUiThread(LocalAdminActivity.this::finish);
        }
    }
}
