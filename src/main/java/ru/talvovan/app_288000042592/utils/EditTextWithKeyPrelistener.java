package ru.talvovan.app_288000042592.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * An edit box that lets a listener see keys before the IME handles them (back closes the
 * keyboard) and highlights the matches of a search in its text.
 */
public class EditTextWithKeyPrelistener extends EditText {
    /** Sees a key before the edit box; true consumes it. */
    public interface KeyPreListener {
        boolean onKeyPre(EditText edit, int keyCode, KeyEvent event);
    }

    private KeyPreListener keyPreListener;
    private ArrayList<Integer> searchPositions;
    private String searchStr;
    private boolean showSelection;

    public EditTextWithKeyPrelistener(Context context) {
        super(context);
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyPreListener(KeyPreListener listener) {
        keyPreListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyPreListener != null && keyPreListener.onKeyPre(this, keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /** The match offsets; the list is kept (not copied), so its owner's changes show. */
    public void setSearchPositions(ArrayList<Integer> positions) {
        searchPositions = positions;
    }

    public void setSearchStr(String str) {
        searchStr = str;
        refreshHighlight();
    }

    public void setShowSelection(boolean show) {
        showSelection = show;
        refreshHighlight();
    }

    /** Marks each match with a yellow background while the selection is shown. */
    public void refreshHighlight() {
        Editable text = getText();
        if (text == null) {
            return;
        }
        for (HighlightSpan span : text.getSpans(0, text.length(), HighlightSpan.class)) {
            text.removeSpan(span);
        }
        if (!showSelection || searchStr == null || searchStr.length() == 0 || searchPositions == null) {
            return;
        }
        synchronized (searchPositions) {
            for (Integer position : searchPositions) {
                int end = position + searchStr.length();
                if (position >= 0 && end <= text.length()) {
                    text.setSpan(new HighlightSpan(), position, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /** The top of the line holding the offset, in pixels from the box's top; -1 before layout. */
    public int getPositionY(int offset) {
        Layout layout = getLayout();
        if (layout == null || offset < 0 || offset > length()) {
            return -1;
        }
        return layout.getLineTop(layout.getLineForOffset(offset)) + getTotalPaddingTop();
    }

    private static class HighlightSpan extends BackgroundColorSpan {
        HighlightSpan() {
            super(Color.YELLOW);
        }
    }
}
