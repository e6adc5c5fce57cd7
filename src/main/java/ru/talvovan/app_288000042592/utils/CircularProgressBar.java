/*
 * Draws a ring-shaped progress indicator in three layers. First a background disc, then a pie
 * wedge in circleColor sweeping percentRatio × 360° clockwise from the 3 o'clock position, then an
 * inner disc in the background colour that hollows the wedge into a ring. onMeasure forces a
 * square of the smaller side and derives both radii. onLayout sets the centre, and the setters
 * clamp or recompute values before invalidating.
 */
package ru.talvovan.app_288000042592.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressBar extends View {
    private int measuredWidth=0;
    private int measuredHeight=0;

    /**
     * Starts at 0, so no wedge is drawn until setPercentRatio is called.
     */
    private float percentRatio; // уровень заполнения (от 0 до 1)
    /**
     * With the default of 0, innerRadius equals outerRadius and the inner disc covers the whole
     * wedge. For example, outer 50 and ratio 0.2 give inner (int)(0.8 × 50) = 40, which leaves a
     * 10 px ring.
     */
    private float circleThicknessRatio=0; // толщина кольца относительно внешнего радиуса (от 0 до 1)

    private int bgColor = Color.parseColor("#1c1c1e"); // цвет фона
    private int circleColor = Color.parseColor("#ffffff");
    private int outerRadius,innerRadius,centerX,centerY;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint p = new Paint();

        p.setColor(bgColor);
        canvas.drawCircle(centerX, centerY, outerRadius, p);

        //внешний круг
        p.setColor(circleColor);
        RectF rect = new RectF();
        rect.left = centerX - outerRadius;
        rect.top = centerY - outerRadius;
        rect.right = centerX + outerRadius;
        rect.bottom = centerY + outerRadius;

        float corner = 360.0f;
        float angle = corner * percentRatio;
        // useCenter=true fills a wedge back to the centre. For example, percentRatio 0.25 gives a
        // 90° quarter.
        canvas.drawArc(rect, 0.0f, angle, true, p);

        // внутренний круг
        p.setColor(bgColor);
        // This disc must be drawn after the arc, or it would not cut the hole in the wedge.
        canvas.drawCircle(centerX, centerY, innerRadius, p);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The centre is half the view's own size and is recomputed only when the bounds change.
        if(changed) {
            centerX = (right - left) / 2;
            centerY = (bottom - top) / 2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        measuredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        // For example, a 200×120 measurement gives diameter 120, so the view is 120×120 with
        // outerRadius 60.
        int diameter = Math.min(measuredWidth, measuredHeight); // circle has same width and height

        measuredWidth = diameter;
        measuredHeight = diameter;

        outerRadius = measuredWidth / 2;
        innerRadius = (int)(1.0f * (1.0f - circleThicknessRatio) * 1.0f * outerRadius);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setBgColor(int newColor) {
        // invalidate is called only when the colour really changes, so repeated calls do not force
        // redraws.
        if(this.bgColor != newColor) {
            this.bgColor = newColor;
            invalidate();
        }
    }

    public void setCircleColor(int newColor) {
        if(this.circleColor != newColor) {
            this.circleColor = newColor;
            invalidate();
        }
    }

    public void setCircleThicknessRatio(float circleThicknessRatio) {
        this.circleThicknessRatio = circleThicknessRatio;
        // This uses the current outerRadius, which is 0 before the first measure, so innerRadius
        // is 0 until onMeasure recomputes it.
        this.innerRadius = (int)(1.0f * (1.0f - circleThicknessRatio) * 1.0f * outerRadius);
        invalidate();
    }

    public void setPercentRatio(float percentRatio) {
        this.percentRatio = percentRatio;
        // The value is clamped to the 0–1 range. For example, 1.3 becomes 1.0 (a full circle) and
        // -0.2 becomes 0.0 (no wedge).
        if(this.percentRatio > 1.0f) {
            this.percentRatio = 1.0f;
        } else if(this.percentRatio < 0.0f) {
            this.percentRatio = 0.0f;
        }
        invalidate();
    }
}
