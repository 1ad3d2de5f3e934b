/*
 * Stores named strings encrypted under one Keystore AES-GCM key, each saved as Base64 of the IV
 * followed by ciphertext and tag. put encrypts with the entry name as associated data, get
 * reverses it and drops entries that fail, and clear wipes the preferences and then deletes the
 * key. of() builds a new instance on each call, so the synchronized methods only lock against
 * callers sharing that instance.
 */
package app.ralnonor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Secrets at rest, encrypted with an AES-GCM key kept in the Android
 * Keystore. Only the IV and ciphertext are written to SharedPreferences.
 */
public final class Vault {

    private static final String ALIAS = "ralnonor.vault";
    private static final String PREFS = "ralnonor.vault";
    /**
     * IV length in bytes. get assumes each blob starts with exactly this many IV bytes, so it must
     * match the length getIV() returns in put.
     */
    private static final int IV = 12;

    private final SharedPreferences prefs;

    private Vault(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Vault of(Context context) {
        return new Vault(context);
    }

    public synchronized String get(String name) {
        String blob = prefs.getString(name, null);
        if (blob == null) return null;
        try {
            byte[] raw = Base64.decode(blob, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit tag; the IV is read from the first IV bytes of raw. A blob shorter than that
            // throws and reaches the catch, which removes the entry.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, raw, 0, IV));
            // The entry name is bound as AAD: moving one entry's
            // ciphertext under another name fails the tag check.
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte value stored as 12 IV bytes + 5 ciphertext + 16 tag = 33 bytes
            // decrypts from offset 12, length 21.
            return new String(cipher.doFinal(raw, IV, raw.length - IV), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Undecryptable entry (key gone or blob foreign): forget it
            // rather than throw.
            prefs.edit().remove(name).apply();
            return null;
        }
    }

    /**
     * A null value deletes the entry rather than encrypting anything.
     */
    public synchronized void put(String name, String value) {
        if (value == null) {
            prefs.edit().remove(name).apply();
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so init generates a random one, read back with getIV().
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] raw = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, raw, 0, iv.length);
            System.arraycopy(sealed, 0, raw, iv.length, sealed.length);
            prefs.edit().putString(name, Base64.encodeToString(raw, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // Fail closed rather than store the secret in plaintext.
            throw new IllegalStateException("vault", e);
        }
    }

    public synchronized void remove(String... names) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String name : names) editor.remove(name);
        editor.apply();
    }

    public synchronized void clear() {
        // commit writes synchronously, so the entries are gone before the key is deleted.
        prefs.edit().clear().commit();
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }

    /**
     * Creates the key on first use. After clear() deletes it, the next call makes a fresh key, and
     * blobs sealed under the old key fail in get and are removed.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        KeyStore.Entry entry = store.getEntry(ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry secret) {
            return secret.getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }
}
