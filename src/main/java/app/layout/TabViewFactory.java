package app.layout;

import android.view.View;

/** Builds the view of one tab of a tab strip from its tag; a disabled tab is drawn dimmed. */
public interface TabViewFactory {
    View createTabView(String tag, boolean enabled);
}
