package app.camera

import kotlinx.coroutines.sync.Mutex

class SuspendGate {
    val gate = Mutex()

    /** Suspends until the lock is obtained, returns a handle wrapping it. */
    suspend fun acquire(): C.h_2 {
        // If cancelled while waiting, the lock is not taken and no handle is returned.
        gate.lock()                // suspends; cancellable
        return C.h_2(gate)
    }
}
