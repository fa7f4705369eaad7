/*
 * Checks three coroutine helpers under Robolectric: a cancel that waits for its job to end, a
 * cancel that stops waiting early, and a gate that admits one holder at a time.
 */
package app.camera

import E.j_2
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    // The job ends only after its cleanup finishes, so isCompleted shows the join waited.
    private fun CoroutineScope.slowToEnd(hold: Deferred<Unit>) =
        launch(start = CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } finally { withContext(NonCancellable) { hold.await() } }
        }

    @Test
    fun cancelRootJobCancelsAndJoins() = runBlocking {
        val job = slowToEnd(async { delay(50) })
        CancelRootJob(j_2(job)).run()
        assertTrue(job.isCancelled && job.isCompleted)
    }

    @Test
    fun delayedCancelGivesNullPast3000ms(): Unit = runBlocking {
        // A job with no cleanup ends at once, giving Unit; a job whose cleanup waits on an open
        // hold gives null.
        assertEquals(Unit, DelayedCancel(j_2(Job())).run())
        val hold = CompletableDeferred<Unit>()
        val job = slowToEnd(hold)
        assertNull(DelayedCancel(j_2(job)).run())
        assertTrue(job.isCancelled && !job.isCompleted)
        // Completing hold lets the cancelled job's cleanup finish, so runBlocking can end.
        hold.complete(Unit)
    }

    @Test
    fun suspendGateSecondAcquireWaits() = runBlocking {
        val gate = SuspendGate()
        gate.acquire()
        val second = async { gate.acquire() }
        // Gives the async a turn to start and suspend on the held gate.
        yield()
        assertFalse(second.isCompleted)
        gate.gate.unlock()
        second.await()
        assertTrue(gate.gate.isLocked)
    }
}
