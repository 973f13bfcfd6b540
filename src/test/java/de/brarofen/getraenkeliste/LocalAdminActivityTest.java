/*
 * Drives LocalAdminActivity under Robolectric through the object it registers as the page's
 * "LocalAdmin" JavaScript interface. call invokes that object's methods by reflection, and
 * lastScript and awaitCallback read the JavaScript the activity evaluates back into the WebView.
 * The preferences file and local_store.json persist across start calls within a test, which is how
 * sessions, migration, seeding and backups are checked. The upload and sync tests launch a Python
 * stub server process through startServer, and stopServer destroys it after each test.
 */
package de.brarofen.getraenkeliste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalAdminActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same preference file name the app uses, so tests can seed and inspect its settings.
     */
    private final SharedPreferences preferences =
        context.getSharedPreferences("getraenkeliste", Context.MODE_PRIVATE);
    private LocalAdminActivity activity;
    private WebView webView;
    /**
     * Held as Object; its methods are reached only by reflection in call.
     */
    private Object bridge;
    /**
     * Set only by startServer and null otherwise, which stopServer checks.
     */
    private Process server;

    @After
    public void stopServer() {
        if (server != null) server.destroy();
    }

    /** Starts the screen the way the launcher does and picks up the page's bridge. */
    private void start() {
        // Launches with the launcher's intent, so the activity gets the same intent as a start
        // from the home screen.
        Intent launch = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(LocalAdminActivity.class, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is taken as the first child of the content view.
        webView = (WebView) content.getChildAt(0);
        bridge = shadowOf(webView).getJavascriptInterface("LocalAdmin");
    }

    /** Calls a bridge method as the page's JavaScript does; older page callbacks are forgotten. */
    private String call(String name, String... arguments) throws Exception {
        // Idling first flushes callbacks from earlier calls; the empty script then becomes the
        // last one, so a later lastScript shows only what this call caused.
        lastScript();
        webView.evaluateJavascript("", null);
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            // Matched by name and parameter count only; every argument is passed as a String.
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                method.setAccessible(true);
                Object result = method.invoke(bridge, (Object[]) arguments);
                // void bridge methods come back as null.
                return result == null ? null : result.toString();
            }
        }
        throw new NoSuchMethodException(name);
    }

    private JSONObject json(String name, String... arguments) throws Exception {
        return new JSONObject(call(name, arguments));
    }

    private void startWithAdmin() throws Exception {
        start();
        // The padded, mixed-case username exercises normalization; later tests log in as "wart".
        assertTrue(json("setup", "{\"username\":\" Wart \",\"displayName\":\"Gerätewart\","
            + "\"password\":\"geheim1\"}").getBoolean("ok"));
        // A successful setup also signs in, and the page learns of it through this callback.
        assertTrue(lastScript().contains("onNativeAdminAuthenticated"));
    }

    private String lastScript() {
        // Idles the main looper so that work posted by bridge calls runs before the script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits, idling the main looper, until the page gets the named callback. */
    private String awaitCallback(String function) throws Exception {
        // Up to 300 polls at 50 ms each, about 15 seconds, for answers that arrive asynchronously.
        for (int attempt = 0; attempt < 300; attempt++) {
            String script = lastScript();
            // Matches on the start of the script, so if a different callback was evaluated last,
            // the loop keeps waiting.
            if (script != null && script.startsWith("window." + function)) return script;
            Thread.sleep(50);
        }
        throw new AssertionError("Keine Antwort: " + function);
    }

    private String startServer(String state) throws Exception {
        File stateFile = File.createTempFile("server-state", ".json");
        Files.write(stateFile.toPath(), state.getBytes(StandardCharsets.UTF_8));
        // redirectErrorStream merges the script's error output, so the first line read below could
        // be an error instead of the address.
        server = new ProcessBuilder("python3", "stubs/drinks_server.py", "chef", "server-pw",
            "0", stateFile.getPath()).redirectErrorStream(true).start();
        // The stub's first output line is used as the server address.
        return new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @Test
    public void launcherOpensPageAfterMigratingServerAddress() throws Exception {
        // Padded and without a scheme, so the migration has something to rewrite.
        preferences.edit().putString("serverUrl", " drinks.example ").commit();
        start();
        assertEquals("file:///android_asset/local_admin.html",
            shadowOf(webView).getLastLoadedUrl());
        // Throws if local_admin.html is not packaged as an asset.
        activity.getAssets().open("local_admin.html").close();
        assertEquals("https://drinks.example", preferences.getString("serverUrl", ""));
        JSONObject status = json("status");
        assertFalse(status.getBoolean("configured"));
        assertFalse(status.getBoolean("authenticated"));
        assertEquals("server", status.getString("mode"));
    }

    @Test
    public void unreadableStoreShowsMessageAndCloses() throws Exception {
        // Text that is not JSON makes LocalStore's constructor throw; the activity shows that
        // message and finishes.
        Files.write(new File(context.getFilesDir(), "local_store.json").toPath(),
            "kaputt".getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(LocalAdminActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("Lokale Daten konnten nicht gelesen werden.",
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupSignsInAndSessionLastsUntilClose() throws Exception {
        startWithAdmin();
        JSONObject admin = json("state").getJSONObject("data").getJSONObject("admin");
        assertEquals("wart", admin.getString("username"));
        assertEquals("Gerätewart", admin.getString("displayName"));
        // 7,100,000 ms is about 118 minutes, so the stored session end must lie more than that far
        // ahead.
        assertTrue(preferences.getLong("localAdminSessionUntil", 0)
            > System.currentTimeMillis() + 7_100_000L);

        // A new activity in the same test reads the session from preferences and stays signed in
        // until close.
        start();
        assertTrue(json("status").getBoolean("authenticated"));
        call("close");
        assertTrue(activity.isFinishing());

        start();
        assertFalse(json("status").getBoolean("authenticated"));
        assertEquals("Admin-Anmeldung erforderlich.", json("state").getString("message"));
        // Without a session, actions are refused.
        assertFalse(json("action", "saveComrade", "{\"name\":\"Anna\"}").getBoolean("ok"));
    }

    @Test
    public void loginChecksPassword() throws Exception {
        startWithAdmin();
        call("close");
        start();
        JSONObject wrong = json("login", "{\"username\":\"wart\",\"password\":\"falsch\"}");
        assertEquals("Benutzername oder Passwort ist nicht korrekt.", wrong.getString("message"));
        // An upper-case username still matches the stored lower-case one.
        assertTrue(json("login", "{\"username\":\"WART\",\"password\":\"geheim1\"}")
            .getBoolean("ok"));
        assertTrue(json("status").getBoolean("authenticated"));
    }

    @Test
    public void actionsEditDataAndMarkUpload() throws Exception {
        // Seeds the store file directly before the activity exists; the activity's store then
        // reads the same file.
        LocalStore seeded = new LocalStore(context);
        seeded.setupAdmin("wart", "Wart", "geheim1");
        // The seeded comrade has a pinHash and there is one entry, so later asserts can check the
        // PIN reset and the untouched entries.
        seeded.replaceWithServerState(new JSONObject("{\"comrades\":[{\"id\":\"k1\","
            + "\"name\":\"Anna\",\"pinHash\":\"x\"}],\"beverages\":[],\"entries\":[{\"id\":\"e1\","
            + "\"comradeId\":\"k1\",\"beverageId\":\"b1\",\"quantity\":2,"
            + "\"createdAt\":\"2026-12-01\"}]}"), "SYNCHRONISIEREN");
        // Present only so the test can see resetComradePin remove it.
        preferences.edit().putString("cachedComradePins", "{}").commit();
        start();
        json("login", "{\"username\":\"wart\",\"password\":\"geheim1\"}");

        JSONObject data = json("action", "saveComrade", "{\"name\":\"Bernd\"}")
            .getJSONObject("data");
        // Index 1, because Anna is at 0 and new items are appended.
        assertEquals("Bernd", data.getJSONArray("comrades").getJSONObject(1).getString("name"));
        // A saved change sets the upload-pending flag.
        assertTrue(preferences.getBoolean("autoUploadDirty", false));
        // The existing id edits Anna in place, renaming her to Anne.
        json("action", "saveComrade", "{\"id\":\"k1\",\"name\":\"Anne\"}");
        data = json("action", "saveBeverage", "{\"name\":\"Wasser\",\"price\":120,"
            + "\"ean\":\"4006381333931\"}").getJSONObject("data");
        assertEquals(120, data.getJSONArray("beverages").getJSONObject(0).getInt("price"));
        // The reset drops the hash, so hasPin turns false and no pinHash reaches the page.
        data = json("action", "resetComradePin", "{\"id\":\"k1\"}").getJSONObject("data");
        JSONObject anne = data.getJSONArray("comrades").getJSONObject(0);
        assertEquals("Anne", anne.getString("name"));
        assertFalse(anne.getBoolean("hasPin"));
        assertFalse(anne.has("pinHash"));
        assertFalse(preferences.contains("cachedComradePins"));

        data = json("state").getJSONObject("data");
        // Entries come through every action unchanged.
        assertEquals(2, data.getJSONArray("entries").getJSONObject(0).getInt("quantity"));
        assertEquals("Unbekannte Aktion: löschen",
            json("action", "löschen", "{}").getString("message"));
        // The unknown id k9 fails in find, and nothing is saved.
        assertEquals("Kamerad nicht gefunden.",
            json("action", "saveComrade", "{\"id\":\"k9\",\"name\":\"X\"}").getString("message"));
        assertEquals("Bitte einen Namen eintragen.",
            json("action", "saveBeverage", "{\"name\":\" \"}").getString("message"));
    }

    @Test
    public void modeAndAutoUploadSettingsAreStored() throws Exception {
        startWithAdmin();
        // setMode stores the mode and shows a toast.
        call("setMode", "local");
        assertEquals("local", preferences.getString("operationMode", ""));
        assertEquals("Lokalbetrieb ist jetzt aktiv.", ShadowToast.getTextOfLatestToast());

        // "kurz" has 4 characters, below the 12 required.
        assertEquals("Der Sync-Schlüssel muss mindestens 12 Zeichen lang sein.",
            json("saveAutoUploadSettings", "{\"enabled\":true,\"syncKey\":\"kurz\"}")
                .getString("message"));
        // A plain http address is refused.
        assertEquals("Bitte eine https:// Serveradresse verwenden.", json("saveAutoUploadSettings",
            "{\"serverUrl\":\"http://drinks.example\"}").getString("message"));
        // Valid settings: the key has 14 characters and the address has no scheme.
        json("saveAutoUploadSettings", "{\"enabled\":true,\"serverUrl\":\"drinks.example/\","
            + "\"syncKey\":\"schluessel-123\"}");
        // An empty syncKey keeps the stored key, as keyConfigured and autoUploadKey show.
        JSONObject saved = json("saveAutoUploadSettings",
            "{\"enabled\":true,\"serverUrl\":\"drinks.example\",\"syncKey\":\"\"}")
            .getJSONObject("data");
        assertTrue(saved.getBoolean("keyConfigured"));
        assertEquals("schluessel-123", preferences.getString("autoUploadKey", ""));
        JSONObject status = json("status");
        assertEquals("https://drinks.example", status.getString("serverUrl"));
        assertTrue(status.getBoolean("autoUploadEnabled"));
    }

    @Test
    public void scannedEanReachesPage() throws Exception {
        startWithAdmin();
        // scanEan starts ScannerActivity for a result; that intent is handed to a real
        // ScannerActivity instance.
        call("scanEan");
        ShadowActivity admin = shadowOf((Activity) activity);
        Intent scan = admin.getNextStartedActivityForResult().intent;
        ScannerActivity scanner =
            Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        // The scanner in turn asks for the system camera.
        Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // Renders a valid EAN-13 and draws it at a 10-pixel offset into a white 320 by 140 bitmap,
        // leaving a 10-pixel white margin on every side.
        BitMatrix matrix =
            new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 300, 120);
        Bitmap photo = Bitmap.createBitmap(320, 140, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 120; y++) {
                if (matrix.get(x, y)) photo.setPixel(x + 10, y + 10, Color.BLACK);
            }
        }
        // Plays back the camera app's reply, with the bitmap in the data extra that
        // ScannerActivity reads.
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK,
            new Intent().putExtra("data", photo));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner's result goes back to the admin screen, which forwards the code to the page.
        admin.receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("window.onLocalEanScanned(\"4006381333931\")", lastScript());
    }

    @Test
    public void printHandsPageToPrintManager() throws Exception {
        startWithAdmin();
        // Checks only that handing the page to printing neither throws nor closes the screen.
        call("printPage");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backupRestoresIntoFreshStore() throws Exception {
        startWithAdmin();
        json("action", "saveComrade", "{\"name\":\"Anna\"}");
        // An empty temporary file whose Uri answers the create-document request below, so the
        // backup is written into it.
        File file = File.createTempFile("backup", ".ffgl");
        call("exportBackup", "backup-pw");
        Intent export = shadowOf((Activity) activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.getAction());
        shadowOf((Activity) activity).receiveResult(export, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(file)));
        assertEquals("window.onBackupResult(true,\"Backup wurde gespeichert.\")", lastScript());

        // Deleting the store file and starting again gives an empty store with a new admin, neu.
        assertTrue(new File(context.getFilesDir(), "local_store.json").delete());
        start();
        json("setup", "{\"username\":\"neu\",\"password\":\"neu-pw\"}");
        // Wrong password first: its error is reported and the store stays as it is; the right
        // password then restores the backup.
        for (String password : new String[] {"falsch", "backup-pw"}) {
            call("importBackup", password);
            Intent open = shadowOf((Activity) activity).getNextStartedActivityForResult().intent;
            shadowOf((Activity) activity).receiveResult(open, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
            assertEquals(password.equals("falsch"),
                lastScript().contains("Backup-Passwort ist falsch"));
        }
        // The restored document brings back admin wart in place of neu, and the session is no
        // longer authenticated.
        assertFalse(json("status").getBoolean("authenticated"));
        assertTrue(json("login", "{\"username\":\"wart\",\"password\":\"geheim1\"}")
            .getBoolean("ok"));
        assertEquals("Anna", json("state").getJSONObject("data").getJSONArray("comrades")
            .getJSONObject(0).getString("name"));
    }

    @Test
    public void storeRulesRefuseBadInput() throws Exception {
        LocalStore store = new LocalStore(context);
        store.setupAdmin("wart", "Wart", "geheim1");
        try {
            // A second setup is refused once an admin exists.
            store.setupAdmin("zweiter", "Zweiter", "pw");
            throw new AssertionError("zweiter Admin angelegt");
        } catch (IllegalStateException expected) {
            assertEquals("Es ist bereits ein Admin eingerichtet.", expected.getMessage());
        }
        // The backup is made before Anna is added, so a wrongful restore would show in
        // serverState.
        byte[] backup = store.portableBackup("backup-pw");
        store.execute("saveComrade", new JSONObject("{\"name\":\"Anna\"}"), "wart");
        String before = store.serverState().toString();
        // Flips one bit in the last byte, which lies in the GCM tag, so decryption fails whatever
        // the password.
        backup[backup.length - 1] ^= 1;
        for (String password : new String[] {"backup-pw", "falsch"}) {
            try {
                store.restorePortableBackup(backup, password);
                throw new AssertionError("beschädigtes Backup eingespielt");
            } catch (IllegalStateException expected) {
                assertEquals("Backup-Passwort ist falsch oder die Datei ist beschädigt.",
                    expected.getMessage());
            }
        }
        assertEquals(before, store.serverState().toString());
        // A new store reading the file shows that the disk matches memory.
        assertEquals(before, new LocalStore(context).serverState().toString());
        // Admins also survive the failed restores.
        assertTrue(store.authenticate("wart", "geheim1"));
    }

    @Test
    public void uploadSendsLocalDataToServer() throws Exception {
        // The server starts with an empty state.
        String url = startServer("{}");
        startWithAdmin();
        json("action", "saveComrade", "{\"name\":\"Anna\"}");
        json("action", "saveBeverage", "{\"name\":\"Wasser\",\"price\":120}");
        String request = "{\"serverUrl\":\"" + url + "\",\"username\":\"chef\",\"password\":\"%s\","
            + "\"confirmation\":\"%s\"}";
        call("uploadToServer", String.format(request, "falsch", "hochladen"));
        // The JDK's client, which Robolectric runs, drops the body of a 401 to a streamed POST,
        // so the page gets the status text here; a device's client passes the server's message.
        assertEquals("window.onServerUploadResult(false,\"Serverfehler 401\")",
            awaitCallback("onServerUploadResult"));
        // The wrong confirmation text is refused, and the data stays marked for upload.
        call("uploadToServer", String.format(request, "server-pw", "LADEN"));
        assertTrue(awaitCallback("onServerUploadResult").contains("bitte HOCHLADEN eingeben"));
        assertTrue(preferences.getBoolean("autoUploadDirty", false));

        call("uploadToServer", String.format(request, "server-pw", "HOCHLADEN"));
        // The counts match the one comrade and one beverage saved above; no entries were made.
        assertEquals("window.onServerUploadResult(true,\"Upload fertig: 1 Kameraden, 1 Artikel, "
            + "0 Buchungen.\")", awaitCallback("onServerUploadResult"));
        // A successful upload clears the pending flag.
        assertFalse(preferences.getBoolean("autoUploadDirty", true));
    }

    @Test
    public void syncReplacesLocalDataWithServerData() throws Exception {
        // Server data uses numeric ids and differs from the local data.
        String url = startServer("{\"comrades\":[{\"id\":7,\"name\":\"Carla\"},{\"id\":8,"
            + "\"name\":\"Dirk\"}],\"beverages\":[{\"id\":3,\"name\":\"Cola\",\"price\":150,"
            + "\"ean\":\"\"}],\"entries\":[{\"id\":1,\"comradeId\":7,\"beverageId\":3,"
            + "\"quantity\":1,\"createdAt\":\"2026-12-01\"}]}");
        startWithAdmin();
        // Local-only Anna, whom the sync must replace.
        json("action", "saveComrade", "{\"name\":\"Anna\"}");
        call("syncFromServer", "{\"serverUrl\":\"" + url + "\",\"username\":\"chef\","
            + "\"password\":\"server-pw\",\"confirmation\":\"SYNCHRONISIEREN\"}");
        assertEquals("window.onServerSyncResult(true,\"Sync fertig: 2 Kameraden, 1 Artikel, "
            + "1 Buchungen.\")", awaitCallback("onServerSyncResult"));
        JSONObject data = json("state").getJSONObject("data");
        // Local Anna is gone; the server's first comrade is now at index 0.
        assertEquals("Carla", data.getJSONArray("comrades").getJSONObject(0).getString("name"));
        assertEquals("Cola", data.getJSONArray("beverages").getJSONObject(0).getString("name"));
        assertEquals(1, data.getJSONArray("entries").length());
    }
}
