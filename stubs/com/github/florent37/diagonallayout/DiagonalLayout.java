// Stand-in for florent37's DiagonalLayout (not served): a FrameLayout whose children are cut off
// by a diagonal bottom edge, 10 degrees from the horizontal, higher at the left end (direction 1)
// or at the right end (direction 2).
package com.github.florent37.diagonallayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DiagonalLayout extends FrameLayout {
    private int direction = 1;
    private final Path path = new Path();

    public DiagonalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDiagonalDirection(int direction) {
        this.direction = direction;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float rise = w * (float) Math.tan(Math.toRadians(10));
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        path.lineTo(w, direction == 2 ? h - rise : h);
        path.lineTo(0, direction == 1 ? h - rise : h);
        path.close();
        canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
