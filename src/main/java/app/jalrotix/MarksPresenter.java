/*
 * Runs the all-marks tab. A background LoadTask reads the marks for the current colour and
 * reminder filter positions, sorts them and swaps them into the list the adapter shows. While the
 * search bar is open, a SearchQuery delivers batches through handleMessage instead, and refresh
 * leaves the list alone so the results are not overwritten. bindViews must run before refresh,
 * resume or handleMessage, since these use the views it stores. Spinner changes, the drop-filters
 * button and a tap on the empty caption all end in refresh; pause cancels a running search and
 * stops mark-change messages from reloading until resume.
 */
package app.jalrotix;

import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import app.adapters.Mark;
import app.adapters.MarkListAdapter;
import app.adapters.SpinnerItem;
import app.adapters.SpinnerItemAdapter;
import app.animation.AsyncBaseTask;
import app.animation.BundleUtils;
import app.animation.CursorMapper;
import app.animation.PreferenceStore;
import app.animation.SearchQuery;
import app.data.AlarmScheduler;
import app.marks.BaseFragment;
import model.ContactInfoFactory;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import system.Database;
import system.DbSchema;

/**
 * The all-marks tab: every live mark, filtered by colour and reminder status, with a text
 * search ("i из n"), and the strip of reminders that came due.
 * View mode 1 lists all marks in one list (the only mode the tab offers).
 */
public class MarksPresenter {
    private final BaseActivity activity;
    private final BaseFragment fragment;
    /**
     * Only kept so that getViewMode can return it.
     */
    private final int viewMode;
    /**
     * When true, bindViews opens on the "Активен" reminder position if any reminders have come
     * due.
     */
    private final boolean activeReminder;
    /**
     * Spinner positions, where 0 means no filter. The same numbers are passed to the marks query
     * and returned by the getters.
     */
    private int colorFilterValue;
    private int reminderFilterValue;

    private LinearLayout alarmsLayout;
    private TextView alarmCaption;
    private TextView alarmCountText;
    private LinearLayout searchLayout;
    private EditText searchText;
    private ImageView progressSearch;
    private LinearLayout searchNavigationLayout;
    private TextView searchNavigationText;
    private LinearLayout dropFiltersLayout;
    private LinearLayout filterLayout;
    private Spinner colorFilter;
    private Spinner reminderFilter;
    private LinearLayout totalListLayout;
    private ListView totalListView;
    private LinearLayout lastListLayout;
    private LinearLayout noMarksLayout;
    private LinearLayout noMarksReminderLayout;
    private TextView noMarksCaption;
    private LinearLayout preloaderLayout;

    /**
     * The list the adapter shows. LoadTask and search batches both replace its contents, and each
     * change is followed by notifyDataSetChanged.
     */
    private final ArrayList<Mark> marks = new ArrayList<>();
    private MarkListAdapter adapter;
    private SearchQuery searchQuery;
    /**
     * Id returned by searchQuery.start(), or -1 when no search runs. Batches carrying any other id
     * are ignored, so results of a cancelled or older search never reach the list.
     */
    private int searchRequestId = -1;
    /**
     * Index of the hit shown in the "i из n" navigation; -1 hides the navigation.
     */
    private int selectedPosition = -1;
    /**
     * Set by resume and cleared by pause; mark-change messages only reload while it is true.
     */
    private boolean resumed = false;

    public MarksPresenter(BaseActivity activity, BaseFragment fragment, int viewMode, boolean activeReminder,
                          int colorFilterIndex, int reminderIndex) {
        this.activity = activity;
        this.fragment = fragment;
        this.viewMode = viewMode;
        this.activeReminder = activeReminder;
        this.colorFilterValue = colorFilterIndex;
        this.reminderFilterValue = reminderIndex;
    }

    public int getViewMode() {
        return viewMode;
    }

    public int getColorFilter() {
        return colorFilterValue;
    }

    public int getReminderFilter() {
        return reminderFilterValue;
    }

    public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption,
                          RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText,
                          LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout, EditText searchText,
                          LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault, ImageView progressSearch,
                          LinearLayout searchNavigationLayout, TextView searchNavigationText,
                          ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
                          LinearLayout searchCloseLayout, ImageView searchCloseImg,
                          LinearLayout dropFiltersImgLayout, ImageView dropFiltersImg,
                          LinearLayout filterLayout, LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImg,
                          LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImg,
                          LinearLayout searchBtnLayout, ImageView searchBtnImg,
                          LinearLayout totalMarksListViewLayout, ListView totalMarksListView,
                          LinearLayout lastMarksListViewLayout, ExpandableListView lastMarksListView,
                          LinearLayout noMarksTotalLayout, LinearLayout noMarksReminderLayout,
                          TextView noMarksReminderMessageText, TextView noMarksReminderButtonHideText, TextView noMarksCaptionText,
                          LinearLayout preloaderLayout, ImageView preloaderImageView,
                          LinearLayout favoriteLayout, ImageView favoriteImage) {
        this.alarmsLayout = alarmsLayout;
        this.alarmCaption = alarmCaption;
        this.alarmCountText = alarmAnimationCountText;
        this.searchLayout = searchLayout;
        this.searchText = searchText;
        this.progressSearch = progressSearch;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchNavigationText = searchNavigationText;
        this.dropFiltersLayout = dropFiltersImgLayout;
        this.filterLayout = filterLayout;
        this.colorFilter = colorFilter;
        this.reminderFilter = reminderFilter;
        this.totalListLayout = totalMarksListViewLayout;
        this.totalListView = totalMarksListView;
        this.lastListLayout = lastMarksListViewLayout;
        this.noMarksLayout = noMarksTotalLayout;
        this.noMarksReminderLayout = noMarksReminderLayout;
        this.noMarksCaption = noMarksCaptionText;
        this.preloaderLayout = preloaderLayout;

        // The preloader animates from the start but stays hidden until LoadTask's onPreExecute
        // shows it.
        BaseActivity.startPreloaderAnimation(preloaderImageView);
        preloaderLayout.setVisibility(View.GONE);
        favoriteLayout.setVisibility(View.GONE);
        lastMarksListViewLayout.setVisibility(View.GONE);
        totalMarksListViewLayout.setVisibility(View.VISIBLE);

        alarmsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlarms();
            }
        });

        // A tap on the change view edits the mark stored in its tag. A tap on the mark opens it
        // and passes the search text, which is null when the search bar is hidden.
        adapter = new MarkListAdapter(activity, marks, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mark mark = (Mark) view.getTag();
                if (mark != null && mark.element != null) {
                    MarksRepresentationController.editMark(MarksPresenter.this.activity, mark, mark.element, "main:all_marks_menu:change");
                }
            }
        }, new MarkListAdapter.MarkCallback() {
            @Override
            public void onMark(Mark mark) {
                if (mark != null && mark.element != null) {
                    MarksRepresentationController.openMark(MarksPresenter.this.activity, mark, mark.element.getId(),
                            mark.element.getTabType(), "main:all_marks:click", getSearchText());
                }
            }
        }, null, null, null, null, activity, true);
        totalMarksListView.setDivider(null);
        totalMarksListView.setAdapter(adapter);

        ArrayList<SpinnerItem> colorItems = new ArrayList<>();
        // The position of each item is the colour filter value sent to the query, so these six
        // items must stay in the order colorAtFilterPosition gives them.
        for (int position = 0; position < 6; position++) {
            int color = AlarmScheduler.colorAtFilterPosition(position);
            String icon = MarksRepresentationController.flagIconSpec(color, true);
            colorItems.add(new SpinnerItem(MarksRepresentationController.colorFilterTitle(color), icon, false, icon, false));
        }
        colorFilter.setAdapter(new SpinnerItemAdapter(activity, colorItems, activity));
        ArrayList<SpinnerItem> reminderItems = new ArrayList<>();
        reminderItems.add(new SpinnerItem("Все", MarksRepresentationController.getStatusDescription(false, true), false,
                MarksRepresentationController.getStatusDescription(false, true), false));
        reminderItems.add(new SpinnerItem("Установлен", MarksRepresentationController.getStatusDescription(true, false), false,
                MarksRepresentationController.getStatusDescription(true, false), false));
        reminderItems.add(new SpinnerItem("Активен", MarksRepresentationController.getStatusDescription(true, true), true,
                MarksRepresentationController.getStatusDescription(true, true), true));
        reminderFilter.setAdapter(new SpinnerItemAdapter(activity, reminderItems, activity));
        if (activeReminder && Element.getAlarmsCount() > 0) {
            reminderFilterValue = 2;
        }
        // The positions are set before the listeners are attached. Any later selection callback
        // for the same position is ignored by FilterListener, so binding does not trigger an extra
        // load.
        colorFilter.setSelection(colorFilterValue, false);
        reminderFilter.setSelection(reminderFilterValue, false);
        colorFilter.setOnItemSelectedListener(new FilterListener(true));
        reminderFilter.setOnItemSelectedListener(new FilterListener(false));

        dropFiltersImgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilters();
            }
        });
        View.OnClickListener openSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchVisible(true);
            }
        };
        searchBtnLayout.setOnClickListener(openSearch);
        searchBtnImg.setOnClickListener(openSearch);
        searchBtn.setOnClickListener(openSearch);
        View.OnClickListener closeSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchVisible(false);
            }
        };
        searchCloseLayout.setOnClickListener(closeSearch);
        searchCloseImg.setOnClickListener(closeSearch);
        searchBtnDefaultLayout.setVisibility(View.GONE);
        searchNavigationNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelection(1);
            }
        });
        searchNavigationPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelection(-1);
            }
        });
        // Every edit, including the clearing done by setSearchVisible, reruns the search, and
        // runSearch first cancels the previous one.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                runSearch();
            }
        });
        searchLayout.setVisibility(View.GONE);
        progressSearch.setVisibility(View.GONE);
        searchNavigationLayout.setVisibility(View.GONE);

        noMarksReminderMessageText.setText("Здесь собраны все ваши пометки к пользователям, группам и сообщениям.");
        noMarksReminderButtonHideText.setText("Я понял, больше не показывать");
        // The choice is stored as "hide"; updateEmptyState shows the block only while the stored
        // value is "show", which is also the default.
        noMarksReminderButtonHideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarksPresenter.this.noMarksReminderLayout.setVisibility(View.GONE);
                PreferenceStore.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
            }
        });
        // Resets only when a filter is active, which is when the caption offers "(сбросить
        // фильтры)".
        noMarksCaptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasActiveFilter()) {
                    resetFilters();
                }
            }
        });
        // Shows the drop-filters button when the starting positions include a filter.
        updateFilterViews();
    }

    /**
     * One listener class serves both spinners; color chooses which field a selection updates.
     */
    private class FilterListener implements AdapterView.OnItemSelectedListener {
        private final boolean color;

        FilterListener(boolean color) {
            this.color = color;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int old = color ? colorFilterValue : reminderFilterValue;
            // Reselecting the current position does nothing, which also absorbs callbacks caused
            // by setSelection.
            if (old == position) {
                return;
            }
            if (color) {
                colorFilterValue = position;
            } else {
                reminderFilterValue = position;
            }
            refresh();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private boolean hasActiveFilter() {
        return colorFilterValue > 0 || reminderFilterValue > 0;
    }

    /**
     * The fields are reset before the spinners, so the selection callbacks that follow see equal
     * positions and return. The list reloads only once, through the refresh below.
     */
    private void resetFilters() {
        colorFilterValue = 0;
        reminderFilterValue = 0;
        colorFilter.setSelection(0, false);
        reminderFilter.setSelection(0, false);
        refresh();
    }

    private void updateFilterViews() {
        dropFiltersLayout.setVisibility(hasActiveFilter() ? View.VISIBLE : View.GONE);
    }

    /** Opens the screen of all marks on the reminders that came due. */
    private void openAlarms() {
        Intent intent = new Intent(activity, ru.talvovan.app_288000042592.AttentionOnActivity.class);
        BundleUtils.putExtra(intent, "marks_try_open_reminder", true);
        BaseActivity.startActivitySafe(activity, intent, "main:all_marks:alarms");
    }

    private void updateAlarms() {
        int count = Element.getAlarmsCount();
        alarmsLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        alarmCaption.setText("Сработавшие напоминания");
        alarmCountText.setText(String.valueOf(count));
    }

    private void updateEmptyState() {
        boolean empty = marks.isEmpty();
        // hidden means the filters, not an empty store, emptied the list. Example: a colour filter
        // is set, nothing matches, and the store holds 5 marks, so the caption shows "Нет
        // пометок\r\n(сбросить фильтры)" and the intro block stays hidden.
        boolean hidden = empty && hasActiveFilter() && DbSchema.Queries.countMarks() > 0;
        boolean searching = searchLayout.getVisibility() == View.VISIBLE;
        noMarksLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        totalListLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        noMarksCaption.setText(searching ? "Ничего не найдено" : hidden ? "Нет пометок\r\n(сбросить фильтры)" : "Нет пометок");
        boolean showReminder = "show".equals(PreferenceStore.getString("marks_list_settings", "show_no_marks_reminder_message", "show", true));
        // The intro block appears only with no marks stored at all, no search open and the
        // preference still "show".
        noMarksReminderLayout.setVisibility(empty && !hidden && !searching && showReminder
                && DbSchema.Queries.countMarks() == 0 ? View.VISIBLE : View.GONE);
    }

    /** Loads the marks again with the current filters (not while a search is shown). */
    public void refresh() {
        // The filter button and due-reminder strip are updated even while searching; only the list
        // load is skipped.
        updateFilterViews();
        updateAlarms();
        if (searchLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        new LoadTask(this, colorFilterValue, reminderFilterValue).execute();
    }

    /**
     * Cancelling the search also clears searchRequestId, so batches that arrive after a pause are
     * dropped.
     */
    public void pause() {
        resumed = false;
        cancelSearch();
    }

    public void resume() {
        resumed = true;
        refresh();
    }

    /** Messages 64, 65 and 67 (marks changed) reload the list; 15221/15222 bring search results. */
    public boolean handleMessage(Message msg) {
        // Mark-change messages are reported as handled even while paused, when they do not reload.
        switch (msg.what) {
            case AlarmScheduler.MSG_MARK_CHANGED:
            case AlarmScheduler.MSG_MARK_DATA_CHANGED:
            case AlarmScheduler.MSG_MARK_LINK_CHANGED:
                if (resumed) {
                    refresh();
                }
                return true;
            case SearchQuery.MSG_BATCH:
            case SearchQuery.MSG_LAST_BATCH:
                if (msg.arg1 != searchRequestId) {
                    return false;
                }
                if (msg.what == SearchQuery.MSG_LAST_BATCH) {
                    progressSearch.setVisibility(View.GONE);
                }
                // A batch with arg2 0 starts the result set afresh and selects the first hit, so
                // the navigation reads "1 из n".
                if (msg.arg2 == 0) {
                    marks.clear();
                    selectedPosition = 0;
                }
                for (Object item : (ArrayList<?>) msg.obj) {
                    marks.add((Mark) item);
                }
                // The whole list is sorted again after each batch so hits keep the same order
                // LoadTask uses.
                Collections.sort(marks, new MarksRepresentationController.MarkComparator());
                adapter.notifyDataSetChanged();
                updateEmptyState();
                updateNavigation();
                return true;
            default:
                return false;
        }
    }

    private String getSearchText() {
        return searchLayout.getVisibility() == View.VISIBLE ? searchText.getText().toString() : null;
    }

    /**
     * Visibility is set before the text is cleared, and the order matters. On opening, the cleared
     * text makes runSearch empty the list; on closing, the bar is already hidden, so the list is
     * left alone and refresh reloads the filtered marks.
     */
    private void setSearchVisible(boolean visible) {
        searchLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        filterLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        searchText.setText("");
        if (visible) {
            BaseActivity.showKeyboard(activity, searchText);
        } else {
            BaseActivity.hideKeyboard(activity, searchText);
            refresh();
        }
    }

    private void cancelSearch() {
        // The id is reset first so any late batch of the old query fails the arg1 check.
        searchRequestId = -1;
        selectedPosition = -1;
        if (searchQuery != null) {
            searchQuery.cancel();
        }
        progressSearch.setVisibility(View.GONE);
        searchNavigationLayout.setVisibility(View.GONE);
    }

    private void runSearch() {
        String text = searchText.getText().toString();
        cancelSearch();
        // Empty text ends the search; the list is cleared only while the bar is open.
        if (text.length() == 0) {
            if (searchLayout.getVisibility() == View.VISIBLE) {
                marks.clear();
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
            return;
        }
        // One SearchQuery is built, then reused with new text. It searches MRK_TEXT over all marks
        // with -1 for every filter, so the spinners do not narrow search results.
        if (searchQuery == null) {
            searchQuery = new SearchQuery(text, DbSchema.Queries.selectMarks(-1, -1, -1, -1, true), "MRK_TEXT",
                    activity.getHandler(), 10, -1, new CursorMapper() {
                @Override
                public Object map(Cursor cursor) {
                    return markOf(cursor);
                }
            });
        } else {
            searchQuery.update(text);
        }
        searchRequestId = searchQuery.start();
        progressSearch.setVisibility(View.VISIBLE);
    }

    /** Moves the selected hit by step (1 down the list, -1 up) and shows "i из n". */
    private void moveSelection(int step) {
        // Example with 3 hits: from index 0, next moves to 1 and shows "2 из 3"; from index 2,
        // next gives 3, which is not below the size, so nothing changes.
        int target = selectedPosition + step;
        if (selectedPosition < 0 || target < 0 || target >= marks.size()) {
            return;
        }
        selectedPosition = target;
        totalListView.setSelection(target);
        updateNavigation();
    }

    private void updateNavigation() {
        boolean show = selectedPosition >= 0 && !marks.isEmpty();
        searchNavigationLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            searchNavigationText.setText(String.format("%d из %d", selectedPosition + 1, marks.size()));
        }
    }

    /** A Mark of the current row of a Marks query (columns as DbSchema.Marks documents them). */
    public static Mark markOf(Cursor cursor) {
        Element element = ContactInfoFactory.getElement(cursor.getInt(4), cursor.getInt(5));
        return new Mark(element, cursor.getInt(2), cursor.getString(13), cursor.getInt(11), cursor.getInt(12),
                cursor.getInt(10), cursor.getInt(7), cursor.getInt(8), cursor.getInt(3), cursor.getInt(14),
                false, false, cursor.getInt(0), cursor.getInt(1));
    }

    /** Reads the filtered marks off the main thread and shows them. */
    private static class LoadTask extends AsyncBaseTask {
        private final MarksPresenter presenter;
        private final int colorFilter;
        private final int reminderFilter;
        private final ArrayList<Mark> loaded = new ArrayList<>();

        LoadTask(MarksPresenter presenter, int colorFilter, int reminderFilter) {
            this.presenter = presenter;
            this.colorFilter = colorFilter;
            this.reminderFilter = reminderFilter;
        }

        @Override
        public boolean isActive() {
            // The result is shown only while the activity is alive and the fragment is still
            // added.
            return BaseActivity.isActivityAlive(presenter.activity) && presenter.fragment.isAdded();
        }

        @Override
        protected void onPreExecute() {
            presenter.preloaderLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Rows are collected into loaded, not into the shared list, which is only touched in
            // onPostExecute.
            try (Cursor cursor = Database.query(DbSchema.Queries.selectMarks(-1, -1, colorFilter, reminderFilter, true))) {
                while (cursor.moveToNext()) {
                    loaded.add(markOf(cursor));
                }
            }
            Collections.sort(loaded, new MarksRepresentationController.MarkComparator());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The preloader is hidden even when the result is then dropped.
            presenter.preloaderLayout.setVisibility(View.GONE);
            // The result is dropped if the screen is gone or a search opened during the load, so
            // it cannot replace search hits.
            if (!isActive() || presenter.searchLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            presenter.marks.clear();
            presenter.marks.addAll(loaded);
            presenter.adapter.notifyDataSetChanged();
            presenter.updateEmptyState();
        }
    }
}
