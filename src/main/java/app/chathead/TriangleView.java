/*
 * Draws a solid triangle pointing right, anti-aliased and in a fixed colour. Its left edge spans
 * the full height and its tip sits at the middle of the right edge.
 */
package app.chathead;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.obvivia.obvivia_app.ChatHeadService;

public final class TriangleView extends View {
    public final Paint paint;

    public TriangleView(ChatHeadService context) {
        super(context);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(-3890342);
        this.paint = paint;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The path is rebuilt on each draw, so it follows the view's current width and height.
        Path path = new Path();
        path.moveTo(0.0f, 0.0f);
        path.lineTo(0.0f, getHeight());
        path.lineTo(getWidth(), getHeight() / 2.0f);
        path.close();
        canvas.drawPath(path, this.paint);
    }
}
