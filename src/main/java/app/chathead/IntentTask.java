/*
 * Runnable that hands an intent to the service. Mode 0 passes it to handleIntent, and any other
 * mode starts it as an activity.
 */
package app.chathead;

import android.content.Intent;

import com.obvivia.obvivia_app.ChatHeadService;

public final class IntentTask implements Runnable {
    public final int mode;
    public final ChatHeadService service;
    public final Intent intent;

    public IntentTask(ChatHeadService chatHeadService, Intent intent, int mode) {
        this.mode = mode;
        this.service = chatHeadService;
        this.intent = intent;
    }

    @Override
    public final void run() {
        ChatHeadService chatHeadService = this.service;
        switch (mode) {
            case 0:
                chatHeadService.handleIntent(intent);
                break;
            default:
                // A failure to launch is caught and ignored, so the thread running this task does
                // not crash.
                try {
                    chatHeadService.startActivity(intent);
                    break;
                } catch (Exception ignored) {
                }
                break;
        }
    }
}
