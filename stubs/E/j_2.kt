// Stand-in for camerax's CameraPipe: only its root Job, which CancelRootJob cancels.
package E

import kotlinx.coroutines.Job

class j_2(val a: Job)
