package app.chathead;

import C5.q_2;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvivia.obvivia_app.ChatHeadService;
import com.obvivia.obvivia_app.MainActivity;

/**
 * Drags the chat head. A press records its start, moves follow the finger, and a release opens the
 * app, closes the head, snaps it to the edge or flings it.
 */
public final class ChatHeadTouchListener implements View.OnTouchListener {
    public final ChatHeadService service;
    public final C5.n_2 moved;
    public final C5.o_2 downX;
    public final C5.o_2 downY;
    public final C5.p_2 startX;
    public final WindowManager.LayoutParams params;
    public final C5.p_2 startY;
    public final C5.o_2 lastRawX;
    public final C5.o_2 lastRawY;
    public final q_2 lastTime;
    public final C5.o_2 velocityX;
    public final C5.o_2 velocityY;

    public ChatHeadTouchListener(ChatHeadService service, C5.n_2 moved, C5.o_2 downX, C5.o_2 downY, C5.p_2 startX, WindowManager.LayoutParams layoutParams, C5.p_2 startY, C5.o_2 lastRawX, C5.o_2 lastRawY, q_2 lastTime, C5.o_2 velocityX, C5.o_2 velocityY) {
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
        C5.n_2 moved = this.moved;
        C5.o_2 downX = this.downX;
        C5.o_2 downY = this.downY;
        C5.p_2 startX = this.startX;
        WindowManager.LayoutParams layoutParams = this.params;
        C5.p_2 startY = this.startY;
        C5.o_2 lastRawX = this.lastRawX;
        C5.o_2 lastRawY = this.lastRawY;
        q_2 lastTime = this.lastTime;
        C5.o_2 velocityX = this.velocityX;
        C5.o_2 velocityY = this.velocityY;
        Object companion = ChatHeadService.Companion;
        int action = motionEvent.getAction();
        boolean overClose = true;
        if (action != 0) {
            if (action != 2) {
                if (action != 1) {
                    if (action != 3) {
                        return false;
                    }
                }
                // A tap (no drag) opens the app on the chat or the running call
                if (!moved.X) {
                    chatHeadService.removeCloseTarget();
                    int chatId = chatHeadService.chatId;
                    // The call id is used only while a call is active; otherwise 0 makes the tap
                    // open the chat.
                    int callId = chatHeadService.callActive ? (int) chatHeadService.callId : 0;
                    String callerName = chatHeadService.callerName;
                    boolean callVideo = chatHeadService.callVideo;
                    boolean callGroup = chatHeadService.callGroup;
                    int conversationId = chatHeadService.conversationId;
                    int initiatorUserId = chatHeadService.initiatorUserId;
                    // All values are read into locals before the head is removed.
                    chatHeadService.removeChatHead();
                    Intent intent = new Intent(chatHeadService, MainActivity.class);
                    intent.addFlags(805437440);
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
                // it; its chat id is recorded in closedChatId.
                if (chatHeadService.isOverCloseTarget(layoutParams) || chatHeadService.isFlingingToClose(layoutParams, velocityX.X, velocityY.X)) {
                    chatHeadService.cancelFling();
                    ChatHeadService.closedChatId = chatHeadService.chatId;
                    chatHeadService.removeChatHead();
                    return true;
                }
                // Release speeds up to 80dp per second snap the head to the edge; faster ones
                // carry on as a fling.
                if (((float) Math.hypot(velocityX.X, velocityY.X)) <= chatHeadService.dp(80)) {
                    chatHeadService.removeCloseTarget();
                    chatHeadService.snapToEdge(view, layoutParams);
                    return true;
                }
                float vx = velocityX.X;
                float vy = velocityY.X;
                // Any running fling is cancelled before the new start position and velocity are
                // stored for the fling task.
                chatHeadService.cancelFling();
                chatHeadService.flingStartX = layoutParams.x;
                chatHeadService.flingStartY = layoutParams.y;
                chatHeadService.flingVelocityX = vx;
                chatHeadService.flingVelocityY = vy;
                WorkRunnable flingTask = new WorkRunnable(chatHeadService, layoutParams, view, 0);
                chatHeadService.flingRunnable = flingTask;
                chatHeadService.handler.post(flingTask);
                return true;
            }
        } else {
            // A new press stops any snap animation and fling, so the head stays under the finger.
            ValueAnimator valueAnimator = chatHeadService.snapAnimator;
            if (valueAnimator != null) {
                valueAnimator.cancel();
            }
            chatHeadService.cancelFling();
            moved.X = false;
            downX.X = motionEvent.getRawX();
            downY.X = motionEvent.getRawY();
            startX.X = layoutParams.x;
            startY.X = layoutParams.y;
            lastRawX.X = motionEvent.getRawX();
            lastRawY.X = motionEvent.getRawY();
            lastTime.X = motionEvent.getEventTime();
            velocityX.X = 0.0f;
            velocityY.X = 0.0f;
            // Only one close target exists at a time; a later press reuses it.
            if (chatHeadService.closeTarget != null) {
                return true;
            }
            ViewManager windowManager = chatHeadService.windowManager;
            // Without a window manager no target is shown, but the touch is still consumed.
            if (windowManager == null) {
                return true;
            }
            // Round "×" drop target shown near the bottom of the screen while dragging
            TextView textView = new TextView(chatHeadService);
            textView.setText("×");
            textView.setGravity(17);
            textView.setTextColor(-1);
            textView.setTextSize(2, 26.0f);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(1);
            gradientDrawable.setColor(Color.parseColor("#CC111827"));
            textView.setBackground(gradientDrawable);
            int width = chatHeadService.dp(56);
            int height = chatHeadService.dp(56);
            // Apps may not use the older overlay window type from API 26.
            int windowType = Build.VERSION.SDK_INT >= 26 ? 2038 : 2002;
            WindowManager.LayoutParams targetParams = new WindowManager.LayoutParams(width, height, windowType, 19399432, -3);
            targetParams.gravity = 81;
            targetParams.y = chatHeadService.dp(72);
            windowManager.addView(textView, targetParams);
            chatHeadService.closeTarget = textView;
            return true;
        }
        // Drag: track velocity in pixels per second and follow the finger
        long eventTime = motionEvent.getEventTime() - lastTime.X;
        // Clamped to 1 ms so two events with the same timestamp don't divide by zero.
        if (eventTime < 1) {
            eventTime = 1;
        }
        // Velocity is in pixels per second, e.g. 12 px over 16 ms gives 750 px/s.
        velocityX.X = (motionEvent.getRawX() - lastRawX.X) * 1000.0f;
        velocityY.X = (motionEvent.getRawY() - lastRawY.X) * 1000.0f;
        velocityX.X /= (float) eventTime;
        velocityY.X /= eventTime;
        lastRawX.X = motionEvent.getRawX();
        lastRawY.X = motionEvent.getRawY();
        lastTime.X = motionEvent.getEventTime();
        int dx = (int) (motionEvent.getRawX() - downX.X);
        int dy = (int) (motionEvent.getRawY() - downY.X);
        // Once set, moved stays true until the next press, even if the finger returns.
        if (Math.abs(dx) > chatHeadService.dp(6) || Math.abs(dy) > chatHeadService.dp(6)) {
            moved.X = true;
        }
        // Position comes from the total offset since the press, not per-event steps, so int
        // truncation doesn't build up.
        layoutParams.x = startX.X + dx;
        layoutParams.y = startY.X + dy;
        chatHeadService.moveChatHead(view, layoutParams);
        if (!chatHeadService.isOverCloseTarget(layoutParams) && !chatHeadService.isFlingingToClose(layoutParams, velocityX.X, velocityY.X)) {
            overClose = false;
        }
        // Updated on every move, so the target highlight tracks the current position and speed.
        chatHeadService.setCloseTargetActive(overClose);
        return true;
    }
}
