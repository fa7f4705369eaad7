/*
 * Cancels pipe.a, then suspends in join so the caller resumes only once it has fully finished.
 */
package app.camera

import E.j_2
import android.util.Log

class CancelRootJob(private val pipe: j_2) {
    suspend fun run() {
        Log.d("CXCP", "Cancelling CameraPipe root Job...")
        pipe.a.cancel()
        pipe.a.join()
    }
}
