package app.animation;

import android.view.View;

import ru.talvovan.app_288000042592.BaseActivity;

/**
 * An action-bar icon that ViewAnimations blinks while its screen has something new of the kind
 * its tag names.
 */
public class TaggedView {
    public View v;
    public String tag;
    public BaseActivity act;
}
