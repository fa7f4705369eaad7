// Stand-in for the secure storage plugin's cipher choice (flutter_secure_storage): the key and storage algorithms.
package com.it_nomads.fluttersecurestorage.ciphers;

public final class e_2 {
    public enum Algorithm { RSA, AES }

    public final Algorithm c;
    public final Algorithm d;

    public e_2(Algorithm c, Algorithm d) {
        this.c = c;
        this.d = d;
    }
}
