package app.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.jalrotix.GlobalSearchTabs;
import app.marks.ElementsSearchFragment;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

/**
 * The pages of the global search: one ElementsSearchFragment per tag (elements_search,
 * messages_search, forums_search, marks_search), each started with the values of its SearchTab.
 */
public class SearchPagerAdapter extends FragmentStateAdapter {
    /** The start values of one page: search text, checkbox string, default element "type:id", tag. */
    public static class SearchTab {
        public final String search;
        public final String checkbox;
        public final String defaultElement;
        public final String tag;

        public SearchTab(String search, String checkbox, String defaultElement, String tag) {
            this.search = search;
            this.checkbox = checkbox;
            this.defaultElement = defaultElement;
            this.tag = tag;
        }
    }

    private final FragmentManager fragmentManager;
    private final ArrayList<String> tags;
    private final ArrayList<SearchTab> tabs;
    /** Fragments made for a page and not yet shown by the pager. */
    private final HashMap<Integer, Fragment> created = new HashMap<>();

    public SearchPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity,
                              ArrayList<String> tags, ArrayList<SearchTab> tabs) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.tags = tags;
        this.tabs = tabs;
    }

    /**
     * The fragment of the page: the one the pager shows, else the one made earlier and not shown
     * yet, else a new one with the page's start values.
     */
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = findFragment(position);
        if (fragment != null) return fragment;
        fragment = created.get(position);
        if (fragment != null && !fragment.isAdded()) return fragment;
        SearchTab tab = tabs.get(position);
        Bundle args = new Bundle();
        args.putInt("search_fragment_type", GlobalSearchTabs.searchTypeId(tags.get(position)));
        args.putString("search_fragment_search_string", tab.search);
        args.putString("search_fragment_checkbox_string", tab.checkbox);
        args.putString("SEARCH_FRAGMENT_DEFAULT_ELEMENT", tab.defaultElement);
        fragment = new ElementsSearchFragment();
        fragment.setArguments(args);
        created.put(position, fragment);
        return fragment;
    }

    /** The fragment the pager shows for the page, or null while it has none. */
    public Fragment findFragment(int position) {
        if (position < 0 || position >= tags.size()) return null;
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    /** The drawable of the page's tab. */
    public int getTabIcon(int position) {
        switch (GlobalSearchTabs.searchTypeId(tags.get(position))) {
            case 1:
                return R.drawable.vmg_search_messages;
            case 2:
                return R.drawable.vmg_search_forums;
            case 3:
                return R.drawable.vmg_search_marks;
            default:
                return R.drawable.vmg_search_contacts;
        }
    }
}
