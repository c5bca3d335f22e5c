/*
 * Stores string values in a private SharedPreferences file after encrypting them with AES-GCM
 * under a 256-bit key held in the Android Keystore at a fixed alias. putString encrypts the value
 * and saves the IV and ciphertext as "iv:ciphertext" in Base64. getString splits that text,
 * rebuilds the GCM parameters and decrypts. Both call key(), which creates the key the first time
 * it is missing. Failures remove the entry on write and give null on read.
 */
package com.mirotix.elearning.data;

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

/** SharedPreferences string values protected by a non-exportable Keystore AES key. */
public final class SecurePrefs {
    private static final String PREFS = "secure_session";
    private static final String KEY_ALIAS = "app_session_key";
    private final SharedPreferences prefs;

    public SecurePrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reuses the existing keystore entry; otherwise it generates a key limited to GCM with no
     * padding, so both ciphers below must ask for AES/GCM/NoPadding.
     */
    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return kg.generateKey();
    }

    public void putString(String name, String value) {
        // A null value deletes the entry instead of encrypting anything.
        if (value == null) { prefs.edit().remove(name).apply(); return; }
        // If encryption fails, the old value is removed, so a later read returns null rather than
        // a stale value.
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            // The keystore chooses the IV when the cipher is initialised, so it is read back and
            // stored next to the ciphertext, which carries the GCM tag.
            byte[] iv = c.getIV(), data = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            String stored = Base64.encodeToString(iv, Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(data, Base64.NO_WRAP);
            prefs.edit().putString(name, stored).apply();
        } catch (Exception e) { prefs.edit().remove(name).apply(); }
    }

    public String getString(String name) {
        String stored = prefs.getString(name, null);
        if (stored == null || !stored.contains(":")) return null;
        try {
            // Base64 output never contains ':', so the first colon cleanly separates the IV from
            // the ciphertext.
            String[] parts = stored.split(":", 2);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // If the stored value was altered or the key was regenerated, doFinal throws and the
            // method returns null.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    /**
     * Removes every stored entry but leaves the Keystore key in place.
     */
    public void clear() { prefs.edit().clear().apply(); }
}
