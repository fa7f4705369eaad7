// Stand-in for camerax's lock handle: wraps the Mutex that SuspendGate acquired.
package C

import kotlinx.coroutines.sync.Mutex

class h_2(val a: Mutex)
