package ru.talvovan.app_288000042592.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/** A text field that lets a listener see the keys before the field handles them. */
public class EditTextWithKeyPrelistener extends androidx.appcompat.widget.AppCompatEditText {
    public interface KeyPreListener {
        boolean onKeyPre(android.widget.EditText view, int keyCode, KeyEvent event);
    }

    private KeyPreListener keyPreListener;

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyPreListener(KeyPreListener listener) {
        this.keyPreListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyPreListener != null && keyPreListener.onKeyPre(this, keyCode, event)) return true;
        return super.onKeyPreIme(keyCode, event);
    }
}
