/*
 * Animates only the y coordinate of a LinearLayout overlay between startY and endY, updating the
 * layout each frame.
 */
package app.chathead

import android.animation.ValueAnimator
import android.view.WindowManager
import android.widget.LinearLayout
import com.obvivia.obvivia_app.ChatHeadService

class YPositionAnimator(
    private val params: WindowManager.LayoutParams,
    private val startY: Int,
    private val endY: Int,
    private val service: ChatHeadService,
    private val view: LinearLayout
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val fraction = animator.animatedValue as Float
        // No clamping is applied, so a negative fraction places the view beyond startY.
        val newY = ((endY - startY) * fraction + startY).toInt()
        params.y = newY
        service.updateLayout(view, params)
    }
}
