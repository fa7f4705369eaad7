/*
 * Handles touches on the floating chat head. A press records where it started and shows a round
 * drop target near the bottom of the screen. Each move drags the head and measures its speed. On
 * release the head opens the app, is dismissed, snaps to an edge or starts a fling. All drag state
 * lives in the Kotlin Ref holders passed to the constructor, so it lasts across onTouch calls and
 * is shared with whoever created them. The service does the window work, and a DOWN must come
 * first because the later branches read the start point and timestamps it sets.
 */
package app.chathead;

import kotlin.jvm.internal.Ref;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvivia.obvivia_app.ChatHeadService;
import com.obvivia.obvivia_app.MainActivity;

public final class ChatHeadTouchListener implements View.OnTouchListener {
    public final ChatHeadService service;
    /**
     * Becomes true once the finger moves more than dp(6) from the press point on either axis. It
     * stays false for a tap, and each DOWN resets it.
     */
    public final Ref.BooleanRef moved;
    /**
     * Raw screen coordinates of the press. Every move's offset is measured from these, not from
     * the previous move.
     */
    public final Ref.FloatRef downX;
    public final Ref.FloatRef downY;
    /**
     * Window position at the press. The head is placed at this position plus the finger's offset.
     */
    public final Ref.IntRef startX;
    public final WindowManager.LayoutParams params;
    public final Ref.IntRef startY;
    /**
     * Raw position and time of the previous event, used only to compute velocity between
     * consecutive events.
     */
    public final Ref.FloatRef lastRawX;
    public final Ref.FloatRef lastRawY;
    public final Ref.LongRef lastTime;
    /**
     * Latest velocity in pixels per second, taken from the last two events. It is reset to zero on
     * DOWN and read on release.
     */
    public final Ref.FloatRef velocityX;
    public final Ref.FloatRef velocityY;

    public ChatHeadTouchListener(ChatHeadService service, Ref.BooleanRef moved, Ref.FloatRef downX, Ref.FloatRef downY, Ref.IntRef startX, WindowManager.LayoutParams layoutParams, Ref.IntRef startY, Ref.FloatRef lastRawX, Ref.FloatRef lastRawY, Ref.LongRef lastTime, Ref.FloatRef velocityX, Ref.FloatRef velocityY) {
        this.service = service;
        this.moved = moved;
        this.downX = downX;
        this.downY = downY;
        this.startX = startX;
        this.params = layoutParams;
        this.startY = startY;
        this.lastRawX = lastRawX;
        this.lastRawY = lastRawY;
        this.lastTime = lastTime;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ChatHeadService chatHeadService = this.service;
        Ref.BooleanRef moved = this.moved;
        Ref.FloatRef downX = this.downX;
        Ref.FloatRef downY = this.downY;
        Ref.IntRef startX = this.startX;
        WindowManager.LayoutParams layoutParams = this.params;
        Ref.IntRef startY = this.startY;
        Ref.FloatRef lastRawX = this.lastRawX;
        Ref.FloatRef lastRawY = this.lastRawY;
        Ref.LongRef lastTime = this.lastTime;
        Ref.FloatRef velocityX = this.velocityX;
        Ref.FloatRef velocityY = this.velocityY;
        // Any other action, such as a second finger's pointer events, matches none of the four
        // cases and returns false unhandled.
        int action = motionEvent.getAction();
        // Starts true. The move branch clears it unless the head is over the close target or
        // flinging toward it, and the result sets the target's active state.
        boolean overClose = true;
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_MOVE) {
                if (action != MotionEvent.ACTION_UP) {
                    // CANCEL falls through into the UP handling, so an interrupted gesture also
                    // ends as a tap, dismiss, snap or fling.
                    if (action != MotionEvent.ACTION_CANCEL) {
                        return false;
                    }
                }
                // A tap (no drag) opens the app on the chat or the running call
                if (!moved.element) {
                    // The drop target is created on a press, so a tap must remove it before
                    // leaving.
                    chatHeadService.removeCloseTarget();
                    int chatId = chatHeadService.chatId;
                    // A call id is used only while callActive is set. Otherwise it is 0, which
                    // sends the intent to the chat branch below.
                    int callId = chatHeadService.callActive ? (int) chatHeadService.callId : 0;
                    String callerName = chatHeadService.callerName;
                    boolean callVideo = chatHeadService.callVideo;
                    boolean callGroup = chatHeadService.callGroup;
                    int conversationId = chatHeadService.conversationId;
                    int initiatorUserId = chatHeadService.initiatorUserId;
                    chatHeadService.removeChatHead();
                    Intent intent = new Intent(chatHeadService, MainActivity.class);
                    // NEW_TASK lets a service context start an activity. SINGLE_TOP and
                    // REORDER_TO_FRONT bring an existing MainActivity forward instead of stacking
                    // a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    if (callId > 0) {
                        intent.putExtra("openCall", callId);
                        intent.putExtra("name", callerName);
                        intent.putExtra("callVideo", callVideo);
                        intent.putExtra("callGroup", callGroup);
                        intent.putExtra("conversationId", conversationId);
                        intent.putExtra("initiatorUserId", initiatorUserId);
                    } else {
                        intent.putExtra("openChat", chatId);
                    }
                    chatHeadService.startActivity(intent);
                    return true;
                }
                // The head closes when released over the close target or while moving fast toward
                // it; its chat id is recorded in pendingDismissId for consumeDismiss.
                if (chatHeadService.isOverCloseTarget(layoutParams) || chatHeadService.isFlingingToClose(layoutParams, velocityX.element, velocityY.element)) {
                    // Any running fling is stopped so it cannot move the head after removal.
                    chatHeadService.cancelFling();
                    ChatHeadService.pendingDismissId = chatHeadService.chatId;
                    chatHeadService.removeChatHead();
                    return true;
                }
                // Release speed is the length of the velocity vector. For example, vx = 300 and vy
                // = 400 give 500 px/s, and the head snaps to an edge instead of flinging if that
                // is at most dp(80).
                if (((float) Math.hypot(velocityX.element, velocityY.element)) <= chatHeadService.dp(80)) {
                    chatHeadService.removeCloseTarget();
                    chatHeadService.snapToEdge(view, layoutParams);
                    return true;
                }
                float vx = velocityX.element;
                float vy = velocityY.element;
                // Any earlier fling is cancelled before its shared position and velocity fields
                // are overwritten.
                chatHeadService.cancelFling();
                // Seeds the service's fling state from the current window position and release
                // velocity. The WorkRunnable then runs from the service handler.
                chatHeadService.positionX = layoutParams.x;
                chatHeadService.positionY = layoutParams.y;
                chatHeadService.velocityX = vx;
                chatHeadService.velocityY = vy;
                WorkRunnable flingTask = new WorkRunnable(chatHeadService, layoutParams, view, 0);
                chatHeadService.flingRunnable = flingTask;
                chatHeadService.handler.post(flingTask);
                return true;
            }
        } else {
            // A press stops any snap animation and fling so the head stays under the finger.
            ValueAnimator valueAnimator = chatHeadService.snapAnimator;
            if (valueAnimator != null) {
                valueAnimator.cancel();
            }
            chatHeadService.cancelFling();
            moved.element = false;
            downX.element = motionEvent.getRawX();
            downY.element = motionEvent.getRawY();
            startX.element = layoutParams.x;
            startY.element = layoutParams.y;
            lastRawX.element = motionEvent.getRawX();
            lastRawY.element = motionEvent.getRawY();
            lastTime.element = motionEvent.getEventTime();
            velocityX.element = 0.0f;
            velocityY.element = 0.0f;
            // The drop target is built only once. A press while closeTarget is still set reuses
            // it, and the view is stored there after it is added.
            if (chatHeadService.closeTarget != null) {
                return true;
            }
            ViewManager windowManager = chatHeadService.windowManager;
            if (windowManager == null) {
                return true;
            }
            // Round "×" drop target shown near the bottom of the screen while dragging
            TextView textView = new TextView(chatHeadService);
            textView.setText("×");
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.OVAL);
            gradientDrawable.setColor(Color.parseColor("#CC111827"));
            textView.setBackground(gradientDrawable);
            int width = chatHeadService.dp(56);
            int height = chatHeadService.dp(56);
            // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26 on; older releases use
            // TYPE_PHONE.
            int windowType = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams targetParams = new WindowManager.LayoutParams(width, height, windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
            // With BOTTOM gravity, y is measured up from the bottom edge, so the target sits
            // dp(72) above it, centred horizontally.
            targetParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            targetParams.y = chatHeadService.dp(72);
            windowManager.addView(textView, targetParams);
            chatHeadService.closeTarget = textView;
            return true;
        }
        // Drag: track velocity in pixels per second and follow the finger
        long eventTime = motionEvent.getEventTime() - lastTime.element;
        // Two events can share a timestamp, and clamping to 1 ms avoids dividing by zero.
        if (eventTime < 1) {
            eventTime = 1;
        }
        // Velocity is pixels moved times 1000 over elapsed milliseconds. For example, 30 px in 15
        // ms gives 30 × 1000 / 15 = 2000 px/s.
        velocityX.element = (motionEvent.getRawX() - lastRawX.element) * 1000.0f;
        velocityY.element = (motionEvent.getRawY() - lastRawY.element) * 1000.0f;
        velocityX.element /= (float) eventTime;
        velocityY.element /= eventTime;
        lastRawX.element = motionEvent.getRawX();
        lastRawY.element = motionEvent.getRawY();
        lastTime.element = motionEvent.getEventTime();
        // Offsets are taken from the press point rather than summed per move, so integer
        // truncation does not build up over a drag.
        int dx = (int) (motionEvent.getRawX() - downX.element);
        int dy = (int) (motionEvent.getRawY() - downY.element);
        // Example: with dp(6) at 18, dx = 12 and dy = -20 sets moved because |dy| > 18. Once set,
        // it stays set until the next press.
        if (Math.abs(dx) > chatHeadService.dp(6) || Math.abs(dy) > chatHeadService.dp(6)) {
            moved.element = true;
        }
        layoutParams.x = startX.element + dx;
        layoutParams.y = startY.element + dy;
        chatHeadService.updateLayout(view, layoutParams);
        if (!chatHeadService.isOverCloseTarget(layoutParams) && !chatHeadService.isFlingingToClose(layoutParams, velocityX.element, velocityY.element)) {
            overClose = false;
        }
        chatHeadService.setCloseTargetActive(overClose);
        return true;
    }
}
