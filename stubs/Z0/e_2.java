// Stand-in for media3's audio capabilities receiver: keeps the latest capabilities it was given.
package Z0;

import android.media.AudioDeviceInfo;

import Q0.d_2;

public final class e_2 {
    public final d_2 j;
    public final AudioDeviceInfo i_2;
    public b_2 capabilities;

    public e_2(d_2 j, AudioDeviceInfo i_2) {
        this.j = j;
        this.i_2 = i_2;
    }

    public void a(b_2 capabilities) {
        this.capabilities = capabilities;
    }
}
