// Stand-in for media3's audio capabilities: here only whether an HDMI audio sink is plugged in.
package Z0;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import Q0.d_2;

public final class b_2 {
    public final boolean plugged;

    public b_2(boolean plugged) {
        this.plugged = plugged;
    }

    public static b_2 c(Context context, Intent intent, d_2 attributes, AudioDeviceInfo device) {
        return new b_2(intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1);
    }
}
