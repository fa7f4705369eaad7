/*
 * Frees a MediaPlayer when playback finishes. It clears the service's mediaPlayer field only when
 * that field still points at this player, so a newer player started meanwhile is kept.
 */
package app.chathead;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

import com.obvivia.obvivia_app.ChatHeadService;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ChatHeadService service;

    public MediaCompletionListener(ChatHeadService service) {
        this.service = service;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        player.release();
        if (Intrinsics.areEqual(this.service.mediaPlayer, player)) {
            this.service.mediaPlayer = null;
        }
    }
}
