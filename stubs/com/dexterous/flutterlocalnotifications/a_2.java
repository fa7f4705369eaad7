// Stand-in for a helper of the local notifications plugin that the services call before they
// create a notification channel. Nothing needs preparing here, so it does nothing.
package com.dexterous.flutterlocalnotifications;

public final class a_2 {
    public static void A() {
    }
}
