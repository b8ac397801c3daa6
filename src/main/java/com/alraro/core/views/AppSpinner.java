package com.alraro.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that draws its own drop-down indicator, a small downward triangle at the right edge,
 * in the colour given to setIndicatorColor. A background colour replaces the platform's
 * indicator, so this one is drawn over the children instead.
 */
public class AppSpinner extends Spinner {

    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path indicatorPath = new Path();
    private boolean hasIndicatorColor;

    public AppSpinner(Context context) {
        super(context);
    }

    public AppSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        hasIndicatorColor = true;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Nothing is drawn until a colour is set.
        if (hasIndicatorColor) {
            float width = getHeight() / 3f;
            float right = getWidth() - width / 2;
            float left = right - width;
            float top = (getHeight() - width / 2) / 2;

            indicatorPath.reset();
            indicatorPath.moveTo(left, top);
            indicatorPath.lineTo(right, top);
            indicatorPath.lineTo((left + right) / 2, top + width / 2);
            indicatorPath.close();
            canvas.drawPath(indicatorPath, indicatorPaint);
        }
    }
}
