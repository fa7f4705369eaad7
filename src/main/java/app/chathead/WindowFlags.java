/*
 * Static wrappers that let the main activity show over the lock screen and turn the screen on, and
 * that build a DelegateLastClassLoader over a dex path and parent loader.
 */
package app.chathead;

import com.obvivia.obvivia_app.MainActivity;

import dalvik.system.DelegateLastClassLoader;

public abstract class WindowFlags {

    // Intentionally empty.
    public static void noOp() {}

    public static void showWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static DelegateLastClassLoader createClassLoader(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }
}
