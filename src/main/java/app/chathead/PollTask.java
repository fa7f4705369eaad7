/*
 * Self-rescheduling heartbeat on the service's handler. Each run may start background work on a
 * new thread, then re-posts itself, so one instance keeps repeating. The actual work runs in
 * ServiceTask, off the handler's thread.
 */
package app.chathead;

import com.obvivia.obvivia_app.ChatHeadService;

/**
 * Repeating task: mode 0 polls messages every 4 seconds, any other mode runs the
 * pulse check every 15 seconds.
 */
public final class PollTask implements Runnable {
    public final int mode;

    public final ChatHeadService service;

    public PollTask(ChatHeadService chatHeadService, int mode) {
        this.mode = mode;
        this.service = chatHeadService;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ChatHeadService chatHeadService = this.service;
                // Polling starts only while the app is in the background. In the foreground, a run
                // only refreshes the call state when a call id is set.
                if (!chatHeadService.appInForeground) {
                    new Thread(new ServiceTask(chatHeadService, 3)).start();
                } else if (chatHeadService.callId != 0) {
                    chatHeadService.updateCallState();
                }
                this.service.handler.postDelayed(this, 4000L);
                break;
            default:
                ChatHeadService pulseService = this.service;
                if (!pulseService.appInForeground) {
                    new Thread(new ServiceTask(pulseService, 4)).start();
                }
                this.service.handler.postDelayed(this, 15000L);
                break;
        }
    }
}
