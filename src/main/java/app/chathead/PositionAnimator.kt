/*
 * Moves a window-manager view linearly from (startX, startY) to (endX, endY) as a float
 * ValueAnimator advances. Each frame it writes x and y into the shared LayoutParams and asks the
 * service to relayout the view.
 */
package app.chathead

import android.animation.ValueAnimator
import android.view.View
import android.view.WindowManager
import com.obvivia.obvivia_app.ChatHeadService

class PositionAnimator(
    private val params: WindowManager.LayoutParams,
    private val startX: Int,
    private val endX: Int,
    private val startY: Int,
    private val endY: Int,
    private val service: ChatHeadService,
    private val view: View
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        var fraction = animator.animatedValue as Float
        // Only negative fractions are clamped. A fraction of 0.5 with startX 0 and endX 100 gives
        // x 50, and overshoot above 1 passes the end.
        if (fraction < 0f) fraction = 0f
        val newX = ((endX - startX) * fraction + startX).toInt()
        params.x = newX
        val newY = ((endY - startY) * fraction + startY).toInt()
        params.y = newY
        service.updateLayout(view, params)
    }
}
