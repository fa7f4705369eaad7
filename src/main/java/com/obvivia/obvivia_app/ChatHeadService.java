package com.obvivia.obvivia_app;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chathead.ChatHeadAnimatorListener;
import app.chathead.ChatHeadTask;
import app.chathead.ChatHeadTouchListener;
import app.chathead.IntentTask;
import app.chathead.NotificationPoster;
import app.chathead.PollTask;
import app.chathead.PositionAnimator;
import app.chathead.ServiceTask;
import app.chathead.TriangleView;
import app.chathead.WorkRunnable;
import app.chathead.YPositionAnimator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat head overlay, and the watch for messages and calls while the app is in the background.
 * Every intent reaches handleIntent on the main thread; requests to the server run on their own
 * threads.
 */
public final class ChatHeadService extends Service {
    /** The chat whose head was dismissed, until consumeDismiss takes it; -1 when none. */
    public static int pendingDismissId = -1;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicInteger pollLock = new AtomicInteger();
    public final AtomicInteger pulseLock = new AtomicInteger();
    public WindowManager windowManager;
    public LinearLayout chatHeadView;
    public View closeTarget;
    public ValueAnimator snapAnimator;
    public WorkRunnable flingRunnable;
    // The fling's position and velocity, in pixels and pixels per second.
    public float positionX;
    public float positionY;
    public float velocityX;
    public float velocityY;
    public int chatId;
    public int imageIndex;
    public boolean appInForeground;
    public boolean polling;
    public boolean callActive;
    public long callId;
    public String callerName = "";
    public boolean callVideo;
    public boolean callGroup;
    public int conversationId;
    public int initiatorUserId;
    public Ringtone ringtone;
    public MediaPlayer mediaPlayer;
    public int unreadCount;
    public String lastSignature;
    /** The newest message seen; -1 until the first poll after arm, which only marks the start. */
    public long lastMessageId = -1;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        windowManager = getSystemService(WindowManager.class);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Most intents come through startForegroundService, which must be answered at once.
        startForeground(73, builder("obvivia.chathead", "Chat heads", NotificationManager.IMPORTANCE_MIN)
                .setContentTitle("Obvivia").setContentText("Watching for messages").setSmallIcon(2131165300)
                .setOngoing(true).build());
        handler.post(new IntentTask(this, intent, 0));
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        removeChatHead();
        new ServiceTask(this, 0).run();
        super.onDestroy();
    }

    /** The action is the Dart method's name; an intent with none (start) only resumes the polls. */
    public final void handleIntent(Intent intent) {
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "start";
        switch (action) {
            case "arm": {
                String access = intent.getStringExtra("access");
                String refresh = intent.getStringExtra("refresh");
                SharedPreferences.Editor editor = prefs().edit().putString("base", intent.getStringExtra("base"));
                // As with storeTokens, a blank token leaves the stored pair as it was.
                if (access != null && refresh != null && !StringsKt.isBlank(access) && !StringsKt.isBlank(refresh)) {
                    editor.putString("access", access).putString("refresh", refresh);
                }
                editor.apply();
                appInForeground = intent.getBooleanExtra("foreground", false);
                lastMessageId = -1;
                startPolls();
                return;
            }
            case "show":
                showChatHead(intent.getIntExtra("id", 0), intent.getStringExtra("name"), intent.getStringExtra("url"),
                        intent.getStringExtra("preview"));
                return;
            case "hide":
                removeChatHead();
                return;
            case "stop":
                stopForeground(true);
                stopSelf();
                return;
            case "foreground":
                appInForeground = intent.getBooleanExtra("foreground", false);
                // The app shows the messages itself once it is open.
                if (appInForeground) {
                    unreadCount = 0;
                    new ServiceTask(this, 2).run();
                }
                return;
            default:
                startPolls();
        }
    }

    /** Starts the two repeating checks once, when arm has given a server. */
    private void startPolls() {
        if (polling || StringsKt.isBlank(prefs().getString("base", ""))) {
            return;
        }
        polling = true;
        handler.post(new PollTask(this, 0));
        handler.post(new PollTask(this, 1));
    }

    /** Puts the head of a chat on screen, in place of any head already there. */
    private void showChatHead(int id, String name, String url, String preview) {
        removeChatHead();
        chatId = id;
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        if (preview != null && !StringsKt.isBlank(preview)) {
            TextView bubble = new TextView(this);
            bubble.setText(preview);
            bubble.setMaxLines(2);
            bubble.setMaxWidth(dp(200));
            bubble.setTextColor(Color.parseColor("#111827"));
            bubble.setPadding(dp(10), dp(6), dp(10), dp(6));
            GradientDrawable bubbleShape = new GradientDrawable();
            bubbleShape.setColor(-3890342);
            bubbleShape.setCornerRadius(dp(12));
            bubble.setBackground(bubbleShape);
            head.addView(bubble);
            head.addView(new TriangleView(this), new LinearLayout.LayoutParams(dp(8), dp(12)));
        }
        // The round avatar shows the chat's initial until the image has been downloaded.
        FrameLayout avatar = new FrameLayout(this);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#2563EB"));
        avatar.setBackground(circle);
        avatar.setClipToOutline(true);
        TextView initial = new TextView(this);
        initial.setText(name == null || StringsKt.isBlank(name) ? "?" : name.trim().substring(0, 1).toUpperCase());
        initial.setTextColor(Color.WHITE);
        initial.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
        initial.setGravity(Gravity.CENTER);
        avatar.addView(initial, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(this);
        image.setId(462850);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setVisibility(View.GONE);
        avatar.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        head.addView(avatar, new LinearLayout.LayoutParams(dp(56), dp(56)));
        // The window takes the head's measured size, which the fling's bounds rely on.
        head.measure(0, 0);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(head.getMeasuredWidth(), head.getMeasuredHeight(),
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = Math.max(0, getScreenSize().first - params.width);
        params.y = -params.height;
        head.setOnTouchListener(new ChatHeadTouchListener(this, new Ref.BooleanRef(), new Ref.FloatRef(), new Ref.FloatRef(),
                new Ref.IntRef(), params, new Ref.IntRef(), new Ref.FloatRef(), new Ref.FloatRef(), new Ref.LongRef(),
                new Ref.FloatRef(), new Ref.FloatRef()));
        windowManager.addView(head, params);
        chatHeadView = head;
        // The head slides down from the top edge.
        ValueAnimator slide = ValueAnimator.ofFloat(0f, 1f).setDuration(250);
        slide.addUpdateListener(new YPositionAnimator(params, -params.height, dp(120), this, head));
        slide.addListener(new ChatHeadAnimatorListener(dp(120), params, head, this));
        slide.start();
        imageIndex++;
        if (url != null && !StringsKt.isBlank(url)) {
            new Thread(new ChatHeadTask(this, url, imageIndex)).start();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LinearLayout head = chatHeadView;
        if (head != null) {
            // Keeps the head on the turned screen; posted, as the head may be gone by then.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) head.getLayoutParams();
            int maxY = Math.max(0, dp(newConfig.screenHeightDp) - params.height);
            handler.post(new NotificationPoster(Math.min(params.y, maxY), params, head, this));
        }
    }

    public final void removeChatHead() {
        cancelFling();
        if (snapAnimator != null) {
            snapAnimator.cancel();
        }
        removeCloseTarget();
        View head = chatHeadView;
        chatHeadView = null;
        removeView(head);
    }

    public final void removeCloseTarget() {
        View target = closeTarget;
        closeTarget = null;
        removeView(target);
    }

    private void removeView(View view) {
        if (view != null) {
            try {
                windowManager.removeView(view);
            } catch (Exception ignored) {
                // Already gone.
            }
        }
    }

    public final void cancelFling() {
        if (flingRunnable != null) {
            handler.removeCallbacks(flingRunnable);
            flingRunnable = null;
        }
    }

    public final void updateLayout(View view, WindowManager.LayoutParams params) {
        try {
            windowManager.updateViewLayout(view, params);
        } catch (Exception ignored) {
            // An animation frame that arrives after the head was removed.
        }
    }

    /** Animates the head to the nearer side edge, within the screen's height. */
    public final void snapToEdge(View view, WindowManager.LayoutParams params) {
        Pair<Integer, Integer> screen = getScreenSize();
        int endX = params.x + params.width / 2 < screen.first / 2 ? 0 : Math.max(0, screen.first - params.width);
        int endY = Math.min(Math.max(params.y, 0), Math.max(0, screen.second - params.height));
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(250);
        animator.setInterpolator(new OvershootInterpolator());
        animator.addUpdateListener(new PositionAnimator(params, params.x, endX, params.y, endY, this, view));
        snapAnimator = animator;
        animator.start();
    }

    public final boolean isOverCloseTarget(WindowManager.LayoutParams params) {
        return distanceToCloseTarget(params, 0f, 0f) < dp(64);
    }

    /** Whether the head moves down fast enough to land on the close target within 0.3 s. */
    public final boolean isFlingingToClose(WindowManager.LayoutParams params, float vx, float vy) {
        return vy > dp(1000) && distanceToCloseTarget(params, vx * 0.3f, vy * 0.3f) < dp(64);
    }

    /** From the head's centre, moved by dx and dy, to the close target's, near the bottom centre. */
    private double distanceToCloseTarget(WindowManager.LayoutParams params, float dx, float dy) {
        Pair<Integer, Integer> screen = getScreenSize();
        return Math.hypot(params.x + params.width / 2f + dx - screen.first / 2f,
                params.y + params.height / 2f + dy - (screen.second - dp(100)));
    }

    public final void setCloseTargetActive(boolean active) {
        if (closeTarget != null) {
            ((GradientDrawable) closeTarget.getBackground()).setColor(Color.parseColor(active ? "#CCDC2626" : "#CC111827"));
        }
    }

    public final Pair<Integer, Integer> getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final SharedPreferences prefs() {
        return getSharedPreferences("obvivia_chat_head", Context.MODE_PRIVATE);
    }

    /** The message sound chosen in the app, if any; null means the default sound. */
    public final Uri customSoundUri() {
        String uri = prefs().getString("customSound", "");
        return uri == null || StringsKt.isBlank(uri) ? null : Uri.parse(uri);
    }

    public final void pollMessages() {
        fetchMessages(Math.max(lastMessageId, 0));
        updateCallState();
    }

    /** Reads all messages again, as when the server's data changed under the polls. */
    public final void reloadMessages() {
        fetchMessages(0);
    }

    /** Each message newer than the last one seen is notified; the newest then counts as seen. */
    private synchronized void fetchMessages(long after) {
        String body = request(this, "/api/messages?after=" + after, null);
        if (body == null) {
            return;
        }
        try {
            JSONArray messages = new JSONArray(body);
            long newest = after;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                long id = message.getLong("id");
                if (lastMessageId >= 0 && id > lastMessageId) {
                    unreadCount++;
                    new NotificationPoster(this, message.getInt("chatId"), message.optString("sender"), message.optString("text")).run();
                }
                newest = Math.max(newest, id);
            }
            lastMessageId = newest;
        } catch (JSONException ignored) {
        }
    }

    /** The server's signature of its data, or null on any failure. */
    public final String fetchSignature() {
        String body = request(this, "/api/signature", null);
        try {
            return body == null ? null : new JSONObject(body).getString("signature");
        } catch (JSONException e) {
            return null;
        }
    }

    /** Rings and posts a notification for a new incoming call, and ends both when it is over. */
    public final void updateCallState() {
        // PollTask calls this on the main thread, where no request may run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(this::updateCallState).start();
            return;
        }
        String body = request(this, "/api/call", null);
        synchronized (this) {
            try {
                JSONObject call = new JSONObject(body);
                boolean active = call.getBoolean("active");
                if (active && call.getLong("callId") != callId) {
                    callActive = true;
                    callId = call.getLong("callId");
                    callerName = call.optString("name");
                    callVideo = call.optBoolean("video");
                    callGroup = call.optBoolean("group");
                    conversationId = call.optInt("conversationId");
                    initiatorUserId = call.optInt("initiatorUserId");
                    new ServiceTask(this, 1).run();
                    postCallNotification();
                } else if (!active && callActive) {
                    callActive = false;
                    callId = 0;
                    new ServiceTask(this, 0).run();
                }
            } catch (Exception ignored) {
                // No answer, or not one that can be read: the known state stays.
            }
        }
    }

    private void postCallNotification() {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("openCall", (int) callId)
                .putExtra("name", callerName).putExtra("callVideo", callVideo).putExtra("callGroup", callGroup)
                .putExtra("conversationId", conversationId).putExtra("initiatorUserId", initiatorUserId);
        Notification notification = builder("obvivia.calls", "Calls", NotificationManager.IMPORTANCE_HIGH)
                .setSmallIcon(2131165300).setContentTitle(callerName)
                .setContentText(callVideo ? "Incoming video call" : "Incoming call").setCategory("call").setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 74, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
        getSystemService(NotificationManager.class).notify(74, notification);
    }

    /** A builder on the given channel, which is made first where channels exist (API 26). */
    private Notification.Builder builder(String channelId, String name, int importance) {
        if (Build.VERSION.SDK_INT < 26) {
            return new Notification.Builder(this);
        }
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(channelId, name, importance));
        return new Notification.Builder(this, channelId);
    }

    /**
     * One request to the chat server that arm named, with the stored access token: a POST of form
     * when one is given, else a GET. A GET refused with 401 is tried once more after the session
     * is refreshed. Null on any failure.
     */
    public static String request(Context context, String path, String form) {
        SharedPreferences prefs = context.getSharedPreferences("obvivia_chat_head", Context.MODE_PRIVATE);
        for (int attempt = 0; ; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(prefs.getString("base", "") + path).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Authorization", "Bearer " + prefs.getString("access", ""));
                if (form != null) {
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                if (code == 401 && attempt == 0 && form == null && refreshSession(context) != null) {
                    continue;
                }
                if (code != 200) {
                    return null;
                }
                try (InputStream input = connection.getInputStream()) {
                    return new String(ByteStreamsKt.readBytes(input), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Trades the stored refresh token for a new pair, stores it and broadcasts it to MainActivity.
     * Null when the server refuses.
     */
    public static synchronized Map<String, String> refreshSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("obvivia_chat_head", Context.MODE_PRIVATE);
        String body = request(context, "/api/refresh", "refresh=" + Uri.encode(prefs.getString("refresh", "")));
        try {
            JSONObject tokens = new JSONObject(body);
            String access = tokens.getString("access");
            String refresh = tokens.getString("refresh");
            prefs.edit().putString("access", access).putString("refresh", refresh).apply();
            context.sendBroadcast(new Intent("obvivia.TOKENS").setPackage(context.getPackageName())
                    .putExtra("access", access).putExtra("refresh", refresh));
            return MapsKt.mapOf(new kotlin.Pair<>("access", access), new kotlin.Pair<>("refresh", refresh));
        } catch (Exception e) {
            return null;
        }
    }
}
