// Stand-in for the secure storage plugin (flutter_secure_storage): its store and the call's key.
package securestorage;

import io.flutter.plugin.common.MethodCall;
import storage.SecureStore;

public final class SecureStoragePlugin {
    public final SecureStore storage;

    public SecureStoragePlugin(SecureStore storage) {
        this.storage = storage;
    }

    public static String getKeyFromCall(SecureStoragePlugin plugin, MethodCall call) {
        return call.argument("key");
    }
}
