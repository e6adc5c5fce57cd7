/*
 * Places visible children in left-to-right rows, wrapping when the next child would pass the right
 * padding. onMeasure and onLayout repeat the same row-breaking rules (oneLineMode, maxLines,
 * padV), so measured size and placement agree. onMeasure also caches contentHeight, which
 * getMaxAvailableHeight reads, so that value is only current after a measure pass. Each setter
 * requests a new layout.
 */
package ru.talvovan.app_288000042592.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, left to right, starting a new row when one is full. After
 * each measure it tells its listener, which can then size the scroll view around it.
 */
public class FlowLayout extends ViewGroup {
    public interface MeasuredListener {
        void onMeasured(View view);
    }

    private MeasuredListener measuredListener;
    private int contentHeight = 0;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMeasuredListener(MeasuredListener listener) {
        measuredListener = listener;
    }

    /** The height all rows need (as last measured): at most two rows' worth is shown at once. */
    public int getMaxAvailableHeight() {
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            rowHeight = Math.max(rowHeight, getChildAt(i).getMeasuredHeight());
        }
        // Caps at two rows of the tallest child plus one row gap and the vertical padding; with
        // rowHeight 40, padV 8 and padding 4+4 the cap is 96, so content of 60 returns 60.
        return Math.min(contentHeight, rowHeight * 2 + padV + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An UNSPECIFIED width means no limit, so every child stays on the first row and the width
        // becomes the row's width plus padding.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int maxX = 0;
        int rows = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // A child already at the row start never wraps, so one wider than the box sits alone
            // on its row.
            if (!oneLineMode && bounded && x > getPaddingLeft() && x + child.getMeasuredWidth() > width - getPaddingRight()) {
                // With maxLines 2, the second wrap makes rows 2 and stops, so later children are
                // not measured; onLayout stops at the same child and leaves them unplaced.
                if (++rows >= maxLines) break;
                x = getPaddingLeft();
                y += rowHeight + padV;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            maxX = Math.max(maxX, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Stored for getMaxAvailableHeight; the listener runs after this, so it can read the new
        // value.
        contentHeight = y + rowHeight + getPaddingBottom();
        setMeasuredDimension(bounded ? width : maxX + getPaddingRight(), resolveSize(contentHeight, heightMeasureSpec));
        if (measuredListener != null) {
            measuredListener.onMeasured(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int rows = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Wraps against the laid-out width r - l, so rows match onMeasure only when the final
            // width equals the measured one.
            if (!oneLineMode && x > getPaddingLeft() && x + w > width - getPaddingRight()) {
                if (++rows >= maxLines) break;
                x = getPaddingLeft();
                y += rowHeight + padV;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    /** All children on one row; at most maxLines rows; padV pixels between the rows. */
    private boolean oneLineMode = false;
    private int maxLines = Integer.MAX_VALUE;
    private int padV = 0;

    public void setOneLineMode(boolean oneLine) {
        oneLineMode = oneLine;
        requestLayout();
    }

    public void setMaxLinesCount(int lines) {
        // Zero or negative means no row limit.
        maxLines = lines > 0 ? lines : Integer.MAX_VALUE;
        requestLayout();
    }

    public void setPAD_V(int pixels) {
        padV = pixels;
        requestLayout();
    }
}
