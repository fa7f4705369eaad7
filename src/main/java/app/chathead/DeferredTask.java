/*
 * Runs one of three actions on the boolean flag, chosen by kind. Kind 0 adds or clears the
 * keep-screen-on window flag of a MainActivity. Kind 1 copies the flag into a field of the object
 * reached through target and posts an event. Any other kind pushes the flag to an event sink. The
 * two-argument constructor builds the kind 0 form, which MethodChannelHandler runs on the UI
 * thread.
 */
package app.chathead;

import X0.C_2;
import X0.H_2;
import X0.s_2;

import android.app.Activity;
import android.view.WindowManager;

import com.obvivia.obvivia_app.MainActivity;

import io.flutter.plugin.common.EventChannel;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public DeferredTask(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        boolean enabled = this.flag;
        switch (kind) {
            case 0: {
                // Keeps the screen awake while enabled
                Activity activity = (MainActivity) target;
                if (enabled) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                }
            }
            case 1: {
                C_2 component = ((Z0.p_2) target).b;
                H_2 player = component.X;
                // Acts only when the value changes, so repeated runs with the same flag post no
                // event.
                if (player.a0 != enabled) {
                    player.a0 = enabled;
                    player.n.e(23, new s_2(2, enabled));
                }
                return;
            }
            default: {
                // Any kind other than 0 or 1 takes this path; a null sink drops the value.
                EventChannel.EventSink sink = ((w4.b_2) target).k0;
                if (sink != null) {
                    sink.success(enabled);
                }
                break;
            }
        }
    }

    /**
     * The argument order differs from the main constructor, and kind is fixed to 0.
     */
    public DeferredTask(boolean flag, MainActivity activity) {
        this(activity, flag, 0);
    }

}
