/*
 * A BroadcastReceiver whose onReceive does one of three things, chosen by kind. Kind 0 forwards
 * access and refresh token extras to Flutter as a "tokens" call on MainActivity's eventChannel.
 * Kind 1 hands the work to an executor held by the owner. Other kinds pass a value built from the
 * intent to the owner, but not for the sticky broadcast replayed at registration.
 */
package app.chathead;

import T0.q_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvivia.obvivia_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class EventReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public EventReceiver(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                // Passes refreshed session tokens on to the Flutter side
                String access = intent != null ? intent.getStringExtra("access") : null;
                if (access == null) {
                    access = "";
                }
                String refresh = intent != null ? intent.getStringExtra("refresh") : null;
                if (refresh == null) {
                    refresh = "";
                }
                // Missing extras become empty strings, so one missing or blank token drops the
                // whole broadcast.
                if (StringsKt.isBlank(access) || StringsKt.isBlank(refresh)) {
                    return;
                }
                MethodChannel channel = ((MainActivity) owner).eventChannel;
                // If the channel is not set yet, the tokens are dropped and nothing queues them.
                if (channel != null) {
                    channel.invokeMethod("tokens", MapsKt.mapOf(new Pair<>("access", access), new Pair<>("refresh", refresh)), null);
                    return;
                }
                break;
            }
            case 1:
                ((q_2) owner).a.execute(new B.j_2(this, context, 26));
                break;
            default:
                // The sticky broadcast delivered when the receiver is registered is skipped, so
                // only broadcasts sent afterwards reach the owner.
                if (!this.isInitialStickyBroadcast()) {
                    Z0.e_2 receiver = (Z0.e_2) owner;
                    receiver.a(Z0.b_2.c(context, intent, receiver.j, receiver.i_2));
                }
        }
    }
}
