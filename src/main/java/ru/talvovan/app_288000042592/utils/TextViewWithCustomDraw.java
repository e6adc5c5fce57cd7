package ru.talvovan.app_288000042592.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A text view of the about screen, laid out from its layout like any text view. */
public class TextViewWithCustomDraw extends AppCompatTextView {
    public TextViewWithCustomDraw(Context context) {
        super(context);
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
