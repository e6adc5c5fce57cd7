package ru.talvovan.app_288000042592.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.adapters.MessageItem;

/**
 * A message's text with its postfix after the last word: the time in a smaller, paler type and
 * the status picture (or the sending clock). applyPostfix puts the postfix behind the text set
 * last; resetPostfix forgets the one applied before.
 */
public class TextViewWithPostfix extends AppCompatTextView {
    private CharSequence postfix;
    private int postfixTextSize = -1;
    private int postfixColor = Color.GRAY;
    private Drawable statusImage;
    private boolean applied = false;
    private CharSequence ownText = "";
    private int maxAvailableWidth = -1;
    private int moreBtnSize = 0;
    private MessageItem item;

    public TextViewWithPostfix(Context context) {
        super(context);
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        ownText = text == null ? "" : text;
        applied = false;
        super.setText(text, type);
    }

    /** Shows the text without a postfix again. */
    public void resetPostfix() {
        if (applied) {
            applied = false;
            setText(ownText);
        }
    }

    /** No postfix (the time goes under the attachments). */
    public void clearPostfix() {
        postfix = null;
        statusImage = null;
    }

    public void setPostfixText(SpannableStringBuilder text) {
        postfix = text;
    }

    public void setPostfixTextSize(int px) {
        postfixTextSize = px;
    }

    public void setPostfixTextColor(String color) {
        postfixColor = Color.parseColor(color);
    }

    /** The status picture at w x h; while animate, the clock stands for it (the message is on its way). */
    public void setStatusImages(Drawable status, int w, int h, Drawable clock, boolean animate) {
        Drawable image = animate ? clock : status;
        if (image != null) image.setBounds(0, 0, Math.max(w, 1), Math.max(h, 1));
        statusImage = image;
    }

    /** Puts the postfix behind the text. */
    public void applyPostfix() {
        if (postfix == null || applied) return;
        SpannableStringBuilder text = new SpannableStringBuilder(ownText);
        int start = text.length();
        text.append(postfix);
        text.setSpan(new ForegroundColorSpan(postfixColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (postfixTextSize > 0) {
            text.setSpan(new android.text.style.AbsoluteSizeSpan(postfixTextSize), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (statusImage != null) {
            int at = text.length();
            text.append(" ");
            text.setSpan(new ImageSpan(statusImage, ImageSpan.ALIGN_BASELINE), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        CharSequence own = ownText;
        applied = true;
        super.setText(text, BufferType.SPANNABLE);
        ownText = own;
    }

    /** The widest the text may be; longer lines wrap. */
    public void setMaxAvailableWidth(int width) {
        maxAvailableWidth = width;
        if (width > 0) setMaxWidth(width);
    }

    /** Room the "more" button takes under a collapsed text. */
    public void setMoreBtnSize(int size) {
        moreBtnSize = size;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), size);
    }

    public void setCorrespondingMsgItem(MessageItem item) {
        this.item = item;
    }
}
