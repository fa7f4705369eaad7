/*
 * Runs CancelRootJob under a 3000 ms timeout, returning null instead of Unit if cancel and join
 * together take longer.
 */
package app.camera

import E.j_2
import kotlinx.coroutines.withTimeoutOrNull

class DelayedCancel(
    private val pipe: j_2
) {
    suspend fun run(): Unit? {
        return withTimeoutOrNull(3000L) { CancelRootJob(pipe).run() }
    }
}
