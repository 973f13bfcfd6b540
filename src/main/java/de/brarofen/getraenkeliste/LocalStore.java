/*
 * Holds the admins, comrades, beverages and entries in one JSONObject that the constructor loads
 * from an AtomicFile and that commit rewrites whole. Each change is made on a deep copy from
 * copy() and becomes the current document only after commit has written it, so a validation error
 * or a failed write leaves memory and disk as they were. Admin password hashes and backup keys
 * both come from hash, which runs PBKDF2 over a random salt. A portable backup is the AES-GCM
 * encrypted document behind a header of magic, salt and IV. Every non-private method except the
 * constructor is synchronized on the store.
 */
package de.brarofen.getraenkeliste;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local data: admins, comrades, beverages and entries, kept as one JSON document in the
 * app's files folder. Every change writes the whole document atomically.
 */
final class LocalStore {

    /**
     * Fixed prefix of every portable backup; restorePortableBackup rejects input that lacks it
     * before any key is derived.
     */
    private static final byte[] BACKUP_MAGIC = "FFGL1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Salt length for admin hashes and for backups; restorePortableBackup reads the salt at a
     * fixed offset, so backups written with another length no longer open.
     */
    private static final int SALT_BYTES = 16;

    /**
     * GCM IV length; portableBackup draws a fresh IV for every backup and stores it right after
     * the salt.
     */
    private static final int IV_BYTES = 12;

    /**
     * Neither the stored hashes nor the backups record this count, so changing it makes existing
     * passwords fail authenticate and existing backups fail to decrypt.
     */
    private static final int PBKDF2_ITERATIONS = 100000;

    /**
     * Arrays exchanged with the server; admins are left out, so serverState never hands out
     * password hashes and replaceWithServerState keeps the local admins.
     */
    private static final String[] DATA = {"comrades", "beverages", "entries"};

    private final AtomicFile file;
    private final SecureRandom random = new SecureRandom();
    /**
     * Last committed document; only commit reassigns it after construction, and complete
     * guarantees that all four arrays are present.
     */
    private JSONObject document;

    LocalStore(Context context) throws Exception {
        file = new AtomicFile(new File(context.getFilesDir(), "local_store.json"));
        // complete also calls getJSONArray on each key, so a key holding a non-array ends in the
        // same IllegalStateException as text that cannot be parsed.
        try {
            document = complete(new JSONObject(
                new String(file.readFully(), StandardCharsets.UTF_8)));
        } catch (FileNotFoundException missing) {
            // With no file yet, the empty document lives only in memory until the first commit
            // creates the file.
            document = complete(new JSONObject());
        } catch (Exception exception) {
            // A file that cannot be read or parsed stops the screen.
            throw new IllegalStateException("Lokale Daten konnten nicht gelesen werden.");
        }
    }

    synchronized boolean isAdminConfigured() {
        return document.optJSONArray("admins").length() > 0;
    }

    synchronized boolean canAdminLogin(String username) {
        return findAdmin(username) != null;
    }

    synchronized void setupAdmin(String username, String displayName, String password)
            throws Exception {
        // Setup works only while the admins array is empty, so it cannot add a second admin.
        if (isAdminConfigured()) {
            throw new IllegalStateException("Es ist bereits ein Admin eingerichtet.");
        }
        // Stored trimmed and lower-cased, matching findAdmin's lookup, so " Wart " is saved as
        // "wart" and "WART" still finds it.
        String name = normalizeUsername(username);
        if (name.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalStateException("Bitte Benutzername und Passwort eintragen.");
        }
        // Each admin has its own salt, stored in Base64 beside the hash so that authenticate can
        // rerun hash with it.
        byte[] salt = randomBytes(SALT_BYTES);
        // A null or blank display name falls back to the normalized username.
        JSONObject admin = new JSONObject()
            .put("username", name)
            .put("displayName", displayName == null || displayName.trim().isEmpty()
                ? name : displayName.trim())
            .put("salt", Base64.getEncoder().encodeToString(salt))
            .put("passwordHash", Base64.getEncoder().encodeToString(hash(password, salt)));
        JSONObject next = copy();
        next.getJSONArray("admins").put(admin);
        commit(next);
    }

    synchronized boolean authenticate(String username, String password) throws Exception {
        JSONObject admin = findAdmin(username);
        // An unknown user or a null password gives false instead of an exception.
        if (admin == null || password == null) return false;
        byte[] expected = Base64.getDecoder().decode(admin.getString("passwordHash"));
        byte[] actual = hash(password, Base64.getDecoder().decode(admin.getString("salt")));
        return MessageDigest.isEqual(expected, actual);
    }

    /**
     * Builds the page's view: comrades and beverages are rebuilt from listed fields only, so other
     * stored fields stay out, while entries go out as a deep copy made by toString and reparse.
     */
    synchronized JSONObject adminState(String username) throws Exception {
        JSONObject admin = findAdmin(username);
        if (admin == null) throw new IllegalStateException("Admin nicht gefunden.");
        JSONArray comrades = new JSONArray();
        JSONArray stored = document.getJSONArray("comrades");
        for (int index = 0; index < stored.length(); index++) {
            JSONObject comrade = stored.getJSONObject(index);
            // PIN hashes stay in the store; the page only learns whether a PIN is set.
            comrades.put(new JSONObject()
                .put("id", comrade.opt("id"))
                .put("name", comrade.optString("name"))
                .put("hasPin", !comrade.optString("pinHash").isEmpty()));
        }
        JSONArray beverages = new JSONArray();
        stored = document.getJSONArray("beverages");
        for (int index = 0; index < stored.length(); index++) {
            JSONObject beverage = stored.getJSONObject(index);
            beverages.put(new JSONObject()
                .put("id", beverage.opt("id"))
                .put("name", beverage.optString("name"))
                .put("price", beverage.optInt("price"))
                .put("ean", beverage.optString("ean")));
        }
        return new JSONObject()
            .put("admin", new JSONObject()
                .put("username", admin.getString("username"))
                .put("displayName", admin.optString("displayName")))
            .put("comrades", comrades)
            .put("beverages", beverages)
            .put("entries", new JSONArray(document.getJSONArray("entries").toString()));
    }

    synchronized JSONObject execute(String action, JSONObject payload, String adminUsername)
            throws Exception {
        // An unknown action, an unknown id or a blank name throws before commit, so the stored
        // document is untouched.
        JSONObject next = copy();
        if ("saveComrade".equals(action)) {
            // save appends a new item before requireName runs; if the name is blank, the half-made
            // item is dropped together with the copy.
            save(next.getJSONArray("comrades"), payload, "Kamerad nicht gefunden.")
                .put("name", requireName(payload));
        } else if ("resetComradePin".equals(action)) {
            // Without a PIN the comrade chooses a new one at the next booking.
            find(next.getJSONArray("comrades"), payload.optString("id"),
                "Kamerad nicht gefunden.").remove("pinHash");
        } else if ("saveBeverage".equals(action)) {
            save(next.getJSONArray("beverages"), payload, "Artikel nicht gefunden.")
                .put("name", requireName(payload))
                .put("price", payload.optInt("price"))
                .put("ean", payload.optString("ean").trim());
        } else {
            throw new IllegalStateException("Unbekannte Aktion: " + action);
        }
        commit(next);
        return adminState(adminUsername);
    }

    /**
     * Output is magic, salt, IV, then ciphertext plus a 16-byte tag; a 1000-byte document gives 5
     * + 16 + 12 + 1000 + 16 = 1049 bytes.
     */
    synchronized byte[] portableBackup(String password) throws Exception {
        requireBackupPassword(password);
        byte[] salt = randomBytes(SALT_BYTES);
        byte[] iv = randomBytes(IV_BYTES);
        byte[] encrypted = backupCipher(Cipher.ENCRYPT_MODE, password, salt, iv)
            .doFinal(document.toString().getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(BACKUP_MAGIC.length + SALT_BYTES + IV_BYTES + encrypted.length)
            .put(BACKUP_MAGIC).put(salt).put(iv).put(encrypted).array();
    }

    synchronized void restorePortableBackup(byte[] backup, String password) throws Exception {
        requireBackupPassword(password);
        int header = BACKUP_MAGIC.length + SALT_BYTES + IV_BYTES;
        JSONObject restored;
        try {
            // The header is 5 + 16 + 12 = 33 bytes, and at least one byte must follow it, so a
            // bare header is refused here rather than by the cipher.
            if (backup.length <= header
                    || !Arrays.equals(Arrays.copyOf(backup, BACKUP_MAGIC.length), BACKUP_MAGIC)) {
                throw new IllegalStateException();
            }
            int saltEnd = BACKUP_MAGIC.length + SALT_BYTES;
            // GCM checks its tag over the whole ciphertext, so a wrong password or any changed
            // byte throws before any text is parsed.
            byte[] plain = backupCipher(Cipher.DECRYPT_MODE, password,
                Arrays.copyOfRange(backup, BACKUP_MAGIC.length, saltEnd),
                Arrays.copyOfRange(backup, saltEnd, header))
                .doFinal(backup, header, backup.length - header);
            // The restored document replaces everything, admins included, once complete has
            // checked its four arrays.
            restored = complete(new JSONObject(new String(plain, StandardCharsets.UTF_8)));
        } catch (Exception exception) {
            // Every failure, from a short file to broken JSON, is reported with one message, and
            // nothing is committed.
            throw new IllegalStateException(
                "Backup-Passwort ist falsch oder die Datei ist beschädigt.");
        }
        // Outside the try, so a failed write keeps its own exception instead of the password
        // message.
        commit(restored);
    }

    synchronized JSONObject serverState() throws Exception {
        JSONObject state = new JSONObject();
        for (String name : DATA) {
            // The string round trip gives the caller copies that cannot change the stored arrays.
            state.put(name, new JSONArray(document.getJSONArray(name).toString()));
        }
        return state;
    }

    synchronized JSONObject replaceWithServerState(JSONObject serverState, String confirmation)
            throws Exception {
        // Trimmed and compared without case, so " synchronisieren " is accepted.
        if (confirmation == null || !"SYNCHRONISIEREN".equalsIgnoreCase(confirmation.trim())) {
            throw new IllegalStateException("Zur Bestätigung bitte SYNCHRONISIEREN eingeben.");
        }
        JSONObject next = copy();
        // All three arrays must be present; if one is missing, the method throws before commit and
        // all data stays as it was.
        for (String name : DATA) {
            JSONArray items = serverState.optJSONArray(name);
            if (items == null) {
                throw new IllegalStateException("Serverdaten sind unvollständig (" + name + ").");
            }
            next.put(name, items);
        }
        commit(next);
        return serverState();
    }

    private static String normalizeUsername(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }

    private JSONObject findAdmin(String username) {
        String name = normalizeUsername(username);
        JSONArray admins = document.optJSONArray("admins");
        for (int index = 0; index < admins.length(); index++) {
            JSONObject admin = admins.optJSONObject(index);
            if (admin != null && name.equals(admin.optString("username"))) return admin;
        }
        return null;
    }

    /** Adds a new item when the payload has no id, otherwise returns the item with that id. */
    private static JSONObject save(JSONArray items, JSONObject payload, String notFound)
            throws Exception {
        // A blank or whitespace-only id counts as no id, so a new item with a random UUID is
        // created.
        String id = payload.optString("id").trim();
        if (!id.isEmpty()) return find(items, id, notFound);
        JSONObject item = new JSONObject().put("id", UUID.randomUUID().toString());
        items.put(item);
        return item;
    }

    private static JSONObject find(JSONArray items, String id, String notFound) {
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Ids are compared as strings through optString, so a numeric server id 7 matches the
            // payload id "7"; an empty id never matches.
            if (item != null && !id.isEmpty() && id.equals(item.optString("id"))) return item;
        }
        throw new IllegalStateException(notFound);
    }

    private static String requireName(JSONObject payload) {
        String name = payload.optString("name").trim();
        if (name.isEmpty()) throw new IllegalStateException("Bitte einen Namen eintragen.");
        return name;
    }

    private static JSONObject complete(JSONObject document) throws Exception {
        for (String name : new String[] {"admins", "comrades", "beverages", "entries"}) {
            // Missing arrays are added; getJSONArray then throws when a key holds something other
            // than an array.
            if (!document.has(name)) document.put(name, new JSONArray());
            document.getJSONArray(name);
        }
        return document;
    }

    private JSONObject copy() throws Exception {
        // Serializing and reparsing yields a deep copy, so edits to it never reach document.
        return new JSONObject(document.toString());
    }

    /** Writes the next document whole; only once it is on disk does it replace the current one. */
    private void commit(JSONObject next) throws Exception {
        FileOutputStream output = file.startWrite();
        try {
            output.write(next.toString().getBytes(StandardCharsets.UTF_8));
            // finishWrite replaces the file in one step, so a later read sees either the old or
            // the new content, never a partial write.
            file.finishWrite(output);
        } catch (Exception exception) {
            file.failWrite(output);
            throw exception;
        }
        document = next;
    }

    private static void requireBackupPassword(String password) {
        if (password == null || password.isEmpty()) {
            throw new IllegalStateException("Bitte ein Backup-Passwort eintragen.");
        }
    }

    private Cipher backupCipher(int mode, String password, byte[] salt, byte[] iv)
            throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 32-byte PBKDF2 output is used directly as an AES-256 key, with a 128-bit GCM tag.
        cipher.init(mode, new SecretKeySpec(hash(password, salt), "AES"),
            new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] hash(String password, byte[] salt) throws Exception {
        // The 256-bit output serves both as the stored password hash and as the backup key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
