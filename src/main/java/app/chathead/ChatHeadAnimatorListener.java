/*
 * Completes a chat-head slide: when the animation ends, the window's y is set to the target and
 * the service re-applies the params to the layout.
 */
package app.chathead;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obvivia.obvivia_app.ChatHeadService;

public final class ChatHeadAnimatorListener extends AnimatorListenerAdapter {

    public final WindowManager.LayoutParams params;
    public final LinearLayout layout;
    public final int targetY;
    public final ChatHeadService service;

    public ChatHeadAnimatorListener(
            int targetY, WindowManager.LayoutParams params, LinearLayout layout, ChatHeadService service) {
        this.params = params;
        this.targetY = targetY;
        this.service = service;
        this.layout = layout;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Setting the target directly makes the window rest exactly at targetY, whatever value the
        // last animated frame left.
        params.y = targetY;
        service.updateLayout(layout, params);
    }
}
