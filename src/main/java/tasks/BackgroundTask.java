package tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvivia.obvivia_app.ChatHeadService;
import com.obvivia.obvivia_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/** Work kept off the main thread; kind 1 renews the session for refreshSession and answers it. */
public final class BackgroundTask implements Runnable {
    public final MainActivity activity;
    public final String failedAccess;
    public final MethodChannel.Result result;
    public final int kind;

    public BackgroundTask(MainActivity activity, String failedAccess, MethodChannel.Result result, int kind) {
        this.activity = activity;
        this.failedAccess = failedAccess;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SharedPreferences prefs = activity.getSharedPreferences("obvivia_chat_head", Context.MODE_PRIVATE);
        String access = prefs.getString("access", "");
        // A pair renewed since the call that failed is answered as it is, not renewed again.
        Map<String, String> tokens = access != null && !StringsKt.isBlank(access) && !access.equals(failedAccess)
                ? MapsKt.mapOf(new Pair<>("access", access), new Pair<>("refresh", prefs.getString("refresh", "")))
                : ChatHeadService.refreshSession(activity);
        // Flutter takes replies on the main thread only.
        activity.runOnUiThread(() -> {
            if (tokens != null) {
                result.success(tokens);
            } else {
                result.error("refresh_failed", "The session could not be renewed", null);
            }
        });
    }
}
