// Stand-in for the secure storage plugin's store (flutter_secure_storage); plain SharedPreferences, no encryption.
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.it_nomads.fluttersecurestorage.ciphers.e_2;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * With the encrypted option on, values stay as written in these same preferences, where the plugin
 * would keep them in EncryptedSharedPreferences.
 */
public final class SecureStore {
    public final Context context;
    public final Object cipherFactory = new e_2(e_2.Algorithm.RSA, e_2.Algorithm.AES);
    public Map options;
    public SharedPreferences preferences;
    public boolean encrypted;

    public SecureStore(Context context) {
        this.context = context;
    }

    public void applyOptions() {
        encrypted = "true".equals(options.get("encrypted"));
    }

    public void ensureInitialized() {
        if (preferences == null) {
            preferences = context.getSharedPreferences("secure_storage", Context.MODE_PRIVATE);
        }
    }

    public boolean usesEncryptedPreferences() {
        return encrypted;
    }

    // Base64 takes the cipher's place, so decodeValue has real work to undo.
    public void write(String key, String value) {
        ensureInitialized();
        preferences.edit().putString(key, encrypted ? value
                : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8))).apply();
    }

    public String decodeValue(String raw) {
        return raw == null ? null : new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8);
    }

    // The two algorithm names are bookkeeping, not values.
    public Map<String, String> readAll() {
        ensureInitialized();
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!entry.getKey().startsWith("FlutterSecureSAlgorithm")) {
                String raw = (String) entry.getValue();
                all.put(entry.getKey(), encrypted ? raw : decodeValue(raw));
            }
        }
        return all;
    }
}
