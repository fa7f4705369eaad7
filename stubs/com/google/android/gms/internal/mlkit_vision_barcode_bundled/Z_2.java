// Stand-in for a bundled helper (here under ML Kit's name) that raises a Flutter-style error.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class Z_2 {
    public static void x(String code, String message, String details) {
        throw new IllegalStateException(code + ": " + message + details);
    }
}
