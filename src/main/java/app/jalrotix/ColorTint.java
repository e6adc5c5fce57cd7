package app.jalrotix;

import android.graphics.drawable.GradientDrawable;

/**
 * Badge backgrounds: a filled rounded shape, with a frame while it shows progress.
 */
public class ColorTint {
    public static class BadgeDrawable extends GradientDrawable {
        public BadgeDrawable(int color) {
            setColor(color);
            setCornerRadius(1000f);
        }
    }

    public static class ProgressDrawable extends BadgeDrawable {
        public ProgressDrawable(int color, int frameColor, int frameWidth) {
            super(color);
            setStroke(frameWidth, frameColor);
        }
    }

    // ---- The notifications pager of TalvovanNotificationsActivity ----

    /** The strip on the contacts tab calls every notification important: rows without a type are such. */
    public static final String IMPORTANT_TYPE = "Важные";
    /** App message: the Notifications table changed (the contacts tab redraws its strip on it). */
    public static final int MSG_NOTIFICATIONS_CHANGED = 78;
    /** Page 0 lists the notifications not yet viewed, page 1 all of them. */
    private static final String[] PAGE_CAPTIONS = {"Новые", "Все"};

    private ru.talvovan.app_288000042592.BaseActivity activity;
    private String notificationType;
    private java.util.Stack<Integer> pageHistory;
    private boolean steppingBack = false;
    private int containerId;
    private listeners.ElementSelectListener selectListener;
    private OneElementController.FragmentManagerProvider fragmentManagerProvider;
    private OneElementController.WidthProvider widthProvider;
    private android.view.View headerView, footerView, emptyView, progressView;
    private android.widget.TextView countView;
    private androidx.viewpager2.widget.ViewPager2 pager;
    private com.google.android.material.tabs.TabLayout tabLayout;
    private final java.util.List<java.util.List<Object[]>> pages = new java.util.ArrayList<>();
    private PageAdapter pageAdapter;

    /** Keeps what the screen hands over; nothing is shown before setup and start. */
    public ColorTint(ru.talvovan.app_288000042592.BaseActivity activity, String type, String pagerHistory, int containerId,
                     listeners.ElementSelectListener selectListener, OneElementController.FragmentManagerProvider fragmentManagerProvider,
                     OneElementController.WidthProvider widthProvider) {
        this.activity = activity;
        this.notificationType = type == null ? "" : type;
        this.pageHistory = text.StringUtils.parseIntStack(pagerHistory);
        this.containerId = containerId;
        this.selectListener = selectListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.widthProvider = widthProvider;
    }

    /** Takes the screen's views; the optional ones (null when the screen has none) follow the pages' state. */
    public void setup(android.view.View headerView, android.view.View footerView, android.view.View emptyView,
                      android.view.View progressView, android.widget.TextView countView,
                      androidx.viewpager2.widget.ViewPager2 pager, com.google.android.material.tabs.TabLayout tabLayout) {
        this.headerView = headerView;
        this.footerView = footerView;
        this.emptyView = emptyView;
        this.progressView = progressView;
        this.countView = countView;
        this.pager = pager;
        this.tabLayout = tabLayout;
    }

    /**
     * Loads the pages, joins the tabs to the pager and goes to the last page of the history. A
     * notification id in the screen's start extras opens that notification at once (not again
     * when the screen comes back with it still open).
     */
    public void start() {
        reload();
        pageAdapter = new PageAdapter();
        pager.setAdapter(pageAdapter);
        new com.google.android.material.tabs.TabLayoutMediator(tabLayout, pager, (tab, position) -> tab.setText(PAGE_CAPTIONS[position])).attach();
        applyTabMode();
        pager.registerOnPageChangeCallback(new androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (!steppingBack && (pageHistory.isEmpty() || pageHistory.peek() != position)) {
                    pageHistory.push(position);
                }
                steppingBack = false;
                selectListener.onElementSelected(null, position);
            }
        });
        if (!pageHistory.isEmpty() && pageHistory.peek() < PAGE_CAPTIONS.length) {
            pager.setCurrentItem(pageHistory.peek(), false);
        }
        androidx.fragment.app.FragmentManager fm = fragmentManagerProvider.getFragmentManager();
        fm.addOnBackStackChangedListener(this::showOpenedState);
        if (fm.findFragmentById(containerId) == null) {
            openNotification(activity.getIntent().getIntExtra("talvovan_notification_id", -1));
        }
        showOpenedState();
    }

    /** Opens one notification over the pages; an id not in the table opens nothing. */
    public boolean openNotification(int id) {
        if (id < 0 || NotificationFragment.read(id) == null) {
            return false;
        }
        NotificationFragment fragment = new NotificationFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("talvovan_notification_id", id);
        fragment.setArguments(args);
        fragmentManagerProvider.getFragmentManager().beginTransaction()
                .replace(containerId, fragment).addToBackStack("talvovan_notification").commit();
        return true;
    }

    /** The page was shown anew: its rows are read again. */
    public void notifyPageChanged() {
        reload();
        pageAdapter.notifyDataSetChanged();
    }

    /** Reads the pages again when the Notifications table changed. */
    public boolean handleMessage(android.os.Message msg) {
        if (msg.what == MSG_NOTIFICATIONS_CHANGED) {
            notifyPageChanged();
            return true;
        }
        return false;
    }

    /** Back closes the open notification first, then steps back through the pages shown. */
    public boolean handleBackPressed() {
        androidx.fragment.app.FragmentManager fm = fragmentManagerProvider.getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        if (pageHistory.size() > 1) {
            pageHistory.pop();
            steppingBack = true;
            pager.setCurrentItem(pageHistory.peek(), false);
            return true;
        }
        return false;
    }

    public void handleConfigurationChanged() {
        applyTabMode();
    }

    /** A new start of the screen may bring another type and a notification to open. */
    public void handleNewIntent(android.content.Intent intent) {
        String type = intent.getStringExtra("talvovan_notification_type");
        if (type != null && !type.equals(notificationType)) {
            notificationType = type;
            notifyPageChanged();
        }
        openNotification(intent.getIntExtra("talvovan_notification_id", -1));
    }

    public void saveState(android.os.Bundle out) {
        out.putString("talvovan_notification_type", notificationType);
        out.putString("TALVOVAN_NOTIFICATION_PAGER_HISTORY", text.StringUtils.stackToString(pageHistory));
    }

    public String describeState() {
        return String.format("type=%s page=%d history=%s", notificationType, pager == null ? -1 : pager.getCurrentItem(),
                text.StringUtils.stackToString(pageHistory));
    }

    /** Tabs share the width when it is wide enough for their captions, else they scroll. */
    private void applyTabMode() {
        int needed = app.animation.ViewUtils.dpToPx(120, activity) * PAGE_CAPTIONS.length;
        tabLayout.setTabMode(widthProvider.getWidth() >= needed ? com.google.android.material.tabs.TabLayout.MODE_FIXED
                : com.google.android.material.tabs.TabLayout.MODE_SCROLLABLE);
    }

    /** Rows {id, text, time, viewed} of the type (every type when none is given), newest first. */
    private void reload() {
        pages.clear();
        for (int page = 0; page < PAGE_CAPTIONS.length; page++) {
            java.util.List<Object[]> rows = new java.util.ArrayList<>();
            String sql = "SELECT NTF_ID, NTF_TEXT, NTF_TIME, NTF_VIEWED FROM Notifications"
                    + " WHERE (? = '' OR COALESCE(NULLIF(NTF_TYPE, ''), ?) = ?)" + (page == 0 ? " AND NTF_VIEWED = 0" : "")
                    + " ORDER BY NTF_TIME DESC, NTF_ID DESC";
            try (android.database.Cursor c = system.Database.get().rawQuery(sql, new String[]{notificationType, IMPORTANT_TYPE, notificationType})) {
                while (c.moveToNext()) {
                    rows.add(new Object[]{c.getInt(0), c.getString(1), c.getLong(2), c.getInt(3)});
                }
            }
            pages.add(rows);
        }
        int unviewed = pages.get(0).size();
        if (countView != null) countView.setText(text.StringUtils.formatCount(unviewed));
        show(emptyView, pages.get(1).isEmpty());
        show(progressView, false);
    }

    /** Header and footer give way to an open notification; the container shows only then. */
    private void showOpenedState() {
        boolean open = fragmentManagerProvider.getFragmentManager().getBackStackEntryCount() > 0;
        show(activity.findViewById(containerId), open);
        show(headerView, !open);
        show(footerView, !open);
    }

    private static void show(android.view.View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /** One page: the rows of its list, a tap opens the notification; "Нет уведомлений" when empty. */
    private class PageAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {
        @Override
        public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
            android.widget.ScrollView scroll = new android.widget.ScrollView(parent.getContext());
            scroll.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            android.widget.LinearLayout list = new android.widget.LinearLayout(parent.getContext());
            list.setOrientation(android.widget.LinearLayout.VERTICAL);
            scroll.addView(list);
            return new androidx.recyclerview.widget.RecyclerView.ViewHolder(scroll) {
            };
        }

        @Override
        public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
            android.widget.LinearLayout list = (android.widget.LinearLayout) ((android.view.ViewGroup) holder.itemView).getChildAt(0);
            list.removeAllViews();
            android.content.Context context = list.getContext();
            int pad = app.animation.ViewUtils.dpToPx(12, context);
            if (pages.get(position).isEmpty()) {
                android.widget.TextView none = new android.widget.TextView(context);
                none.setPadding(pad, pad, pad, pad);
                none.setText("Нет уведомлений");
                list.addView(none);
            }
            for (Object[] row : pages.get(position)) {
                final int id = (Integer) row[0];
                android.widget.TextView item = new android.widget.TextView(context);
                item.setPadding(pad, pad, pad, pad);
                String shown = text.TextFormatter.stripMarkup((String) row[1]);
                item.setText(shown.isEmpty() ? "<без текста>" : shown);
                item.setTypeface(null, (Integer) row[3] == 0 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
                item.setOnClickListener(v -> openNotification(id));
                list.addView(item);
                if ((Long) row[2] > 0) {
                    android.widget.TextView time = new android.widget.TextView(context);
                    time.setPadding(pad, 0, pad, pad);
                    time.setText(text.StringUtils.formatDate((Long) row[2], false, false));
                    list.addView(time);
                }
            }
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }

    /**
     * One notification opened over the pages: its text with markup and its time. Opening it marks
     * it viewed; "Удалить" deletes it and closes it. Either way every screen hears of the change.
     */
    public static class NotificationFragment extends androidx.fragment.app.Fragment {
        /** {text, time} of the notification, or null when it is not in the table. */
        static Object[] read(int id) {
            try (android.database.Cursor c = system.Database.get().rawQuery(
                    "SELECT NTF_TEXT, NTF_TIME FROM Notifications WHERE NTF_ID = ?", new String[]{String.valueOf(id)})) {
                return c.moveToFirst() ? new Object[]{c.getString(0), c.getLong(1)} : null;
            }
        }

        @Override
        public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle saved) {
            final int id = requireArguments().getInt("talvovan_notification_id");
            android.content.Context context = inflater.getContext();
            int pad = app.animation.ViewUtils.dpToPx(12, context);
            android.widget.LinearLayout layout = new android.widget.LinearLayout(context);
            layout.setOrientation(android.widget.LinearLayout.VERTICAL);
            layout.setPadding(pad, pad, pad, pad);
            Object[] row = read(id);
            android.widget.TextView textView = new android.widget.TextView(context);
            layout.addView(textView);
            if (row != null) {
                textView.setText(text.StringUtils.formatMarkup((String) row[0], textView.getTextSize(), null, 0, 0, null,
                        null, 0, textView.getPaint(), true));
                textView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
                if ((Long) row[1] > 0) {
                    android.widget.TextView time = new android.widget.TextView(context);
                    time.setText(text.StringUtils.formatDate((Long) row[1], false, false));
                    layout.addView(time);
                }
                system.Database.get().execSQL("UPDATE Notifications SET NTF_VIEWED = 1 WHERE NTF_ID = ?", new Object[]{id});
                app.animation.HandlerQueue.post(MSG_NOTIFICATIONS_CHANGED, 0, 0, null);
            }
            android.widget.Button delete = new android.widget.Button(context);
            delete.setText("Удалить");
            delete.setOnClickListener(v -> {
                system.Database.get().execSQL("DELETE FROM Notifications WHERE NTF_ID = ?", new Object[]{id});
                app.animation.HandlerQueue.post(MSG_NOTIFICATIONS_CHANGED, 0, 0, null);
                getParentFragmentManager().popBackStack();
            });
            layout.addView(delete);
            return layout;
        }
    }
}
