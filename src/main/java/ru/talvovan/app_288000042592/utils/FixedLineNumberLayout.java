package ru.talvovan.app_288000042592.utils;

import android.content.Context;
import android.util.AttributeSet;

/** The files attached to a message, one under the other as they fit (a FlowLayout of attachment rows). */
public class FixedLineNumberLayout extends FlowLayout {
    public FixedLineNumberLayout(Context context) {
        super(context);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
