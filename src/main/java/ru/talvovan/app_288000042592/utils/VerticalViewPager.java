package ru.talvovan.app_288000042592.utils;

import androidx.viewpager2.widget.ViewPager2;

/** Sets up the page pager of an element page: horizontal pages, all kept once created. */
public class VerticalViewPager {
    public static void setup(ViewPager2 pager) {
        if (pager == null) return;
        pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        pager.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);
    }
}
