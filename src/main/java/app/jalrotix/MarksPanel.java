/*
 * Shows all marks in one list that a colour spinner and a status spinner can narrow, or that
 * in-list text search results can replace. bindViews must run first: it stores the views, and
 * setupViews then builds the adapters and listeners on them. A filter change starts a SearchTask,
 * which rereads every matching row. Mark events arriving through handleMessage start a
 * FullReloadTask, which merges changed rows into a copy of the shown list. Both tasks refill the
 * shared marks list and update the first item of each spinner. Search batches also come through
 * handleMessage, and selectedPosition drives the match counter and the arrow icons.
 */
package app.jalrotix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.data.AlarmScheduler;

import app.adapters.Mark;
import app.adapters.MarkListAdapter;
import app.adapters.SpinnerItem;
import app.adapters.SpinnerItemAdapter;

import app.animation.AsyncBaseTask;
import app.animation.BundleUtils;
import app.animation.CursorMapper;
import app.animation.DrawableHelper;
import app.animation.ListStyler;
import util.Logger;
import app.animation.PreferenceStore;
import app.animation.ProgressUtils;
import app.animation.ResourceUtils;
import app.animation.SearchQuery;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;

import model.ContactInfoFactory;
import model.Element;

import listeners.ElementSelectListener;

import system.Database;
import system.DbSchema;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.DialogActivity;
import ru.talvovan.app_288000042592.GlobalSearchActivity;
import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.utils.DialogConfig;

/**
 * Drives the all-marks list with its colour and status filters and in-list text search. maxMarkId
 * and maxUpdateTime are the watermarks that FullReloadTask uses to load only changed rows.
 */
public class MarksPanel implements View.OnClickListener {
    private LinearLayout rootLayout;
    private LinearLayout emptyContainer = null;
    private ListView listView;
    private ScrollView emptyScroll;
    private LinearLayout reminderLayout;
    private TextView emptyTitle;
    private LinearLayout leftPanel;
    private LinearLayout rightPanel;
    private LinearLayout buttonRow;
    private TextView dismissButton;
    private ImageView emptyIcon;
    private TextView emptyText;
    private TextView emptyTextAlt;
    private RelativeLayout headerLayout;
    private LinearLayout noResultsLayout;
    private LinearLayout searchBar;
    private LinearLayout searchSpacer;
    private LinearLayout navCounterLayout;
    private LinearLayout closeSearchButton;
    private LinearLayout loadingContainer;
    private ImageView loadingIcon;
    /**
     * The list the adapter shows. It is created once in setupViews before MarkListAdapter receives
     * it. Every later update clears and refills this same instance rather than assigning a new
     * list.
     */
    private ArrayList<Mark> marks;
    private SpinnerItemAdapter colorAdapter;
    private SpinnerItemAdapter statusAdapter;
    private ArrayList<SpinnerItem> colorItems;
    private ArrayList<SpinnerItem> statusItems;
    /**
     * Starts at -1 before any load. FullReloadTask treats a row whose id is above this value as a
     * new mark and any other row as a change to a mark already in the list.
     */
    private int maxMarkId = -1;
    /**
     * Starts at -1. FullReloadTask passes it as the first argument of selectMarks and raises it to
     * the latest update time seen. SearchTask recomputes it from scratch from every row it reads.
     */
    private int maxUpdateTime = -1;
    /**
     * folderId and accountId are never changed in this class, so selectMarkById in onMarkChanged
     * always receives -1 for both.
     */
    private int folderId = -1;
    private int accountId = -1;
    private int pendingColorId = -1;
    private int pendingStatusId = -1;
    private boolean hasPendingChange = false;
    /**
     * Holds the colour spinner position that is currently applied, 0 for none. onMarkChanged
     * compares the same number directly against a mark's colour column, and both tasks pass it to
     * selectMarks.
     */
    private int colorFilter = 0;
    /**
     * Holds the status spinner position: 0 for all, 1 for set and 2 for active. onMarkChanged and
     * queryStatusCodes derive a mark's status on the same 0/1/2 scale from its remind time.
     */
    private int statusFilter = 0;
    /**
     * Raised around code-driven setSelection calls on the colour spinner. If the selection
     * listener runs while it is set, the listener lowers it and skips applyFilter, so the
     * programmatic move does not start a second reload.
     */
    private boolean ignoreColorSelection = false;
    private boolean ignoreStatusSelection = false;
    /**
     * True while the search bar is open. handleMessage then ignores mark events, so an incremental
     * reload does not overwrite the search results that occupy marks.
     */
    private boolean searchMode = false;
    /**
     * Holds the id returned by SearchQuery.start, or -1 when no search runs. handleMessage drops
     * any batch whose arg1 differs, so results from an earlier start cannot land after a newer
     * query or after a cancel.
     */
    private int searchRequestId = -1;
    /**
     * Index in marks of the selected search match, or -1 when none is selected. The counter shows
     * it as position + 1. setSearchVisible and cancelSearch reset it.
     */
    private int selectedPosition = -1;
    private ImageView closeSearchButtonAlt;
    private LinearLayout searchContainer;
    private EditText searchInput;
    private ImageView globalSearchButton;
    private ImageView progressIcon;
    private ImageView unusedIcon;
    private ImageView nextMatchButton;
    private ImageView prevMatchButton;
    private TextView matchCounter;
    private LinearLayout colorFilterButton;
    private Spinner colorSpinner;
    private ImageView colorArrow;
    private LinearLayout openSearchButton;
    private ImageView unusedIconAlt;
    private LinearLayout statusFilterButton;
    private Spinner statusSpinner;
    private ImageView statusArrow;
    private MarkListAdapter marksAdapter;
    /**
     * Created by the first non-empty runSearch and reused after that through update with the new
     * text, so the cursor mapper is built only once.
     */
    private SearchQuery searchQuery = null;
    /**
     * Set after the first successful measure, so the spacer height is copied from the search bar
     * only once.
     */
    private boolean spacerMeasured = false;
    private BaseActivity activity;
    private ElementSelectListener stateListener;
    /**
     * When true and at least one alarm exists, setupViews starts the status spinner on position 2
     * and stores statusFilter 2 before any load.
     */
    private boolean openWithFilter;


    /**
     * Only stores the collaborators. No view or list exists until bindViews runs, and most methods
     * read fields that bindViews and setupViews fill.
     */
    public MarksPanel(BaseActivity activity, ElementSelectListener listener, boolean openWithFilter) {
        this.activity = activity;
        this.stateListener = listener;
        this.openWithFilter = openWithFilter;
    }


    /**
     * Position 0 of either spinner means no filter, so only a positive value counts as active.
     */
    private boolean hasActiveFilter() {
        return colorFilter > 0 || statusFilter > 0;
    }

    /**
     * Reloads with scrolling only when setFilterValue reports a real change. Example: colourFilter
     * is 3 and position 3 arrives again, so nothing happens. Position 4 stores 4 and starts one
     * SearchTask.
     */
    private void applyFilter(int index, boolean isColor) {
        if (this.setFilterValue(index, isColor)) {
            this.reload(true);
        }
    }

    /**
     * Writes index into the colour or the status filter and returns true only if the stored value
     * differed. The caller decides whether to reload and whether to move a spinner.
     */
    private boolean setFilterValue(int index, boolean isColor) {
        if (isColor) {
            if (this.colorFilter != index) {
                this.colorFilter = index;
                return true;
            }
        } else if (this.statusFilter != index) {
            this.statusFilter = index;
            return true;
        }

        return false;
    }

    /**
     * Runs after the editor returns an edited mark id. If no filter is active, no edit can hide
     * the mark, so the method returns at once. A negative id also returns at once.
     */
    private void onMarkChanged(int markId) {
        if (this.statusFilter == 0 && this.colorFilter == 0) {
            return;
        }
        if (markId < 0) {
            return;
        }
        Cursor cursor = null;
        int markColor = -1;
        int markStatus = -1;
        boolean found = false;
        try {
            // Columns 11 and 12 of this row are read as colour and remind time, the same positions
            // the tasks and the search mapper use.
            cursor = Database.query(DbSchema.Queries.selectMarkById(markId, this.accountId, this.folderId));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                markColor = cursor.getInt(11);
                int remindTime = cursor.getInt(12);

                // Remind time is in seconds and compared with the current epoch second. Example:
                // with now at 1,000,000, remindTime 999,000 gives status 2 and 1,001,000 gives
                // status 1. A remind time of 0 or less gives status 0.
                if (remindTime > 0) {
                    long now = System.currentTimeMillis() / 1000L;
                    markStatus = (remindTime <= now) ? 2 : 1;
                } else {
                    markStatus = 0;
                }
                found = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A mark that the query no longer returns, for example a deleted one, leaves the filters
        // and the list unchanged.
        if (!found) {
            return;
        }
        // Columns 11 and 12 give the edited mark's colour and its derived status. If either
        // no longer equals the active filter, the mark would vanish from the filtered list. Both
        // filters are cleared and the list reloads scrolled to that mark, so it stays visible.
        boolean colorChanged = this.colorFilter > 0 && markColor != this.colorFilter;
        boolean statusChanged = this.statusFilter > 0 && markStatus != this.statusFilter;
        // Example: colourFilter 3, statusFilter 0, edited colour 5. colorChanged is true, and
        // statusChanged is false because a 0 filter never counts as changed, so both filters are
        // cleared.
        if (colorChanged || statusChanged) {
            this.colorFilter = 0;
            this.statusFilter = 0;
            this.ignoreColorSelection = true;

            try {
                this.colorSpinner.setSelection(0);
            } finally {
                this.ignoreColorSelection = false;
            }

            this.ignoreStatusSelection = true;

            try {
                // statusFilter is already 0 at this point, so this moves the status spinner to its
                // first item, matching the colour spinner.
                this.statusSpinner.setSelection(this.statusFilter);
            } finally {
                this.ignoreStatusSelection = false;
            }

            // Unlike reload, this passes the mark id, so SearchTask scrolls the refreshed list to
            // the edited mark.
            this.loadMarks(true, markId);
        }
    }

    /**
     * Clears both filters, but moves back to position 0 only the spinners whose stored value
     * changed, each with its ignore flag raised. It then starts a single reload for both instead
     * of one per spinner. If neither value changed, nothing runs.
     */
    private void resetFilters() {
        boolean changedColor = this.setFilterValue(0, true);
        boolean changedStatus = this.setFilterValue(0, false);
        boolean changed = changedColor || changedStatus;
        if (changed) {
            if (changedColor) {
                this.ignoreColorSelection = true;

                try {
                    this.colorSpinner.setSelection(0);
                } finally {
                    this.ignoreColorSelection = false;
                }
            }

            if (changedStatus) {
                this.ignoreStatusSelection = true;

                try {
                    this.statusSpinner.setSelection(0);
                } finally {
                    this.ignoreStatusSelection = false;
                }
            }

            this.reload(true);
        }
    }

    /**
     * Returns the typed text only while the search bar is visible, and null otherwise. The row
     * click passes it to openMark along with the mark.
     */
    private String getSearchText() {
        if (this.searchBar == null) {
            return null;
        }
        if (this.searchBar.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (this.searchInput != null) {
            Editable editable = this.searchInput.getEditableText();
            if (editable != null) {
                return editable.toString();
            }
        }

        return null;
    }

    /**
     * Runs once from bindViews. It styles the bound views, creates marks and the adapter, fills
     * both spinners and attaches every listener. Except for loadingContainer and rootLayout, it
     * uses the bound views without null checks.
     */
    private void setupViews() {
        if (this.loadingContainer != null) {
            this.loadingContainer.setVisibility(View.GONE);
        }

        BaseActivity.startPreloaderAnimation(this.loadingIcon);
        if (this.rootLayout != null) {
            this.rootLayout.setBackgroundColor(Color.parseColor("#F3F4F8"));
        }

        this.tintIcon(this.colorFilterButton, R.drawable.mark_filter);
        this.tintIcon(this.colorArrow, R.drawable.vmg_contact_group_down);
        this.tintIcon(this.statusFilterButton, R.drawable.mark_filter);
        this.tintIcon(this.statusArrow, R.drawable.vmg_contact_group_down);
        this.searchBar.setBackgroundColor(ResourceUtils.getColor(this.activity, R.color.colorSearchPanel));
        this.tintIcon(this.prevMatchButton, R.drawable.vmg_search_round_down);
        this.tintIcon(this.nextMatchButton, R.drawable.vmg_search_round_up);
        ViewUtils.applyFont(this.emptyTitle, this.activity);
        ViewUtils.applyFont(this.dismissButton, this.activity);
        ViewUtils.applyFont(this.emptyText, this.activity);
        ViewUtils.applyFont(this.emptyTextAlt, this.activity);
        ViewUtils.applyFont(this.searchInput, this.activity);
        this.searchInput.setSingleLine(true);
        // The list must exist before MarkListAdapter is built below, because the adapter receives
        // this instance.
        this.marks = new ArrayList<Mark>();
        this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        this.listView.setDivider(null);
        this.listView.setScrollbarFadingEnabled(false);

        ListStyler.style(this.listView, this.activity, true);

        // setupViews calls notifyListener here, once, as soon as the list is configured.
        this.notifyListener();

        // This single listener serves both the row menu button and the long click below. It reads
        // the Mark from the clicked view's tag, so a view without a Mark tag opens no menu.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    final Mark mark = (Mark) view.getTag();
                    if (mark != null) {
                        PopupMenu popupMenu = new PopupMenu(MarksPanel.this.activity, view, Gravity.LEFT);
                        popupMenu.getMenuInflater().inflate(R.menu.one_mark_menu, popupMenu.getMenu());
                        ViewUtils.styleMenu(popupMenu.getMenu(), MarksPanel.this.activity);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (menuItem != null) {
                                    int actionId = menuItem.getItemId();
                                    // Dispatch by menu id. Change opens the editor with a source
                                    // tag, delete asks for confirmation first, and go-to-folder
                                    // opens the mark's folder. Any other id does nothing, and the
                                    // click still reports true.
                                    if (actionId != R.id.action_mark_change) {
                                        if (actionId != R.id.action_mark_delete) {
                                            if (actionId == R.id.action_mark_go_to_folder) {
                                                MarksRepresentationController.openMarkFolder(MarksPanel.this.activity, mark);
                                            }
                                        } else {
                                            DialogConfig dialog = new DialogConfig("Пометка", "Удалить пометку?", 2, -1);
                                            DialogActivity.showDialog(MarksPanel.this.activity, dialog, new DialogConfig.ConfirmListener() {
                                                @Override
                                                public void onResult(DialogConfig dialog, int which) {
                                                    // Only a dialog result of 2 removes the mark. Any
                                                    // other result leaves it in place. The shown list is
                                                    // not touched here.
                                                    if (which == 2) {
                                                        if (mark == null) {
                                                            Logger.error("AORC", "MarksSubscriber.uiRemoveMark no markItem");
                                                        } else {
                                                            // Removal is passed to AlarmScheduler with the
                                                            // mark's element and id.
                                                            AlarmScheduler.removeMark(mark.element, mark.id);
                                                        }
                                                    }
                                                }
                                            }, false);
                                        }
                                    } else {
                                        MarksRepresentationController.editMark(MarksPanel.this.activity, mark, mark.element, "all_marks_popup:change");
                                    }
                                }

                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                }
            }
        };

        // The adapter gets the shared marks list, the menu listener, a row-click callback and a
        // long-click handler. The null arguments leave those callbacks unset.
        this.marksAdapter = new MarkListAdapter(
                this.activity,
                this.marks,
                listener,
                new MarkListAdapter.MarkCallback() {
                    @Override
                    public void onMark(Mark mark) {
                        // Opens a mark only when it has an element with a non-negative id and tab
                        // type. A mark without an element keeps -1 for both and is ignored.
                        if (mark != null) {
                            Element element = mark.element;
                            int elementId = -1;
                            int tabType = -1;
                            if (element != null) {
                                elementId = element.getId();
                                tabType = mark.element.getTabType();
                            }
                            if (elementId >= 0 && tabType >= 0) {
                                MarksRepresentationController.openMark(MarksPanel.this.activity, mark, elementId, tabType, "all_marks:click", MarksPanel.this.getSearchText());
                            }
                        }
                    }
                },
                null,
                null,
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Finds the row's menu button and runs the same popup as a tap on it,
                        // anchored to that button. A lookup that throws or finds nothing just
                        // skips the menu. A non-null view always consumes the long click.
                        if (view != null) {
                            ImageView imgView = null;

                            try {
                                imgView = view.findViewById(R.id.oneMarkMenuBtn);
                            } catch (Exception ignored) {
                            }

                            if (imgView != null) {
                                listener.onClick(imgView);
                            }

                            return true;
                        } else {
                            return false;
                        }
                    }
                },
                null,
                this.activity,
                true
        );

        this.listView.setAdapter(this.marksAdapter);
        // The empty-state scroll starts hidden. updateEmptyState decides its visibility after each
        // load.
        this.emptyScroll.setVisibility(View.GONE);
        ViewUtils.styleButton(this.dismissButton, this.activity, true);
        this.emptyTitle.setText(StringUtils.getString(this.activity, R.string.no_marks_description_text));
        this.dismissButton.setText("Я понял, больше не показывать");
        this.emptyText.setText("Нет пометок");
        this.leftPanel.setVisibility(View.GONE);
        this.rightPanel.setVisibility(View.GONE);
        this.buttonRow.setWeightSum(2.0F);
        // The same text scale factor is applied to the empty title and the dismiss button.
        float scale = DeviceScale.getTextScale();
        ViewUtils.applyTextScale(this.emptyTitle, scale);
        ViewUtils.applyTextScale(this.dismissButton, scale);
        ViewUtils.applyTextStyle(this.emptyTitle, this.activity);
        ViewUtils.applyTextStyle(this.emptyText, this.activity);
        ViewUtils.applyFont(this.emptyText, this.activity);
        ViewUtils.applyTextStyle(this.emptyTextAlt, this.activity);
        ViewUtils.applyFont(this.emptyTextAlt, this.activity);
        ViewUtils.applyTextStyle(this.dismissButton, this.activity);
        this.dismissButton.setTypeface(this.dismissButton.getTypeface(), Typeface.BOLD);
        this.dismissButton.setTextColor(Color.parseColor("#FFFFFF"));
        this.emptyText.setTextColor(Color.parseColor("#000000"));
        this.emptyTitle.setTextColor(Color.parseColor("#000000"));
        // Hides the reminder at once and stores "hide". updateEmptyState shows the reminder only
        // while that setting still reads "show".
        this.dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksPanel.this.reminderLayout.setVisibility(View.GONE);
                PreferenceStore.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
            }
        });
        this.emptyIcon.setVisibility(View.GONE);
        this.noResultsLayout.setBackgroundColor(0);
        this.noResultsLayout.setVisibility(View.GONE);
        this.colorItems = new ArrayList<SpinnerItem>();

        // The colour spinner has exactly 6 entries, and a spinner position is stored directly as
        // colorFilter. Position 0 means no colour filter, as hasActiveFilter treats only values above
        // 0 as active.
        for (int index = 0; index < 6; ++index) {
            // Each of the six positions maps to a colour through AlarmScheduler. The same icon
            // spec is used for both icon slots of the item.
            int color = AlarmScheduler.colorAtFilterPosition(index);
            String icon = MarksRepresentationController.flagIconSpec(color, true);
            SpinnerItem item = new SpinnerItem(MarksRepresentationController.colorFilterTitle(color), icon, false, icon, false);
            this.colorItems.add(item);
        }

        // Tapping the arrow opens the spinner's dropdown, just like tapping the spinner itself.
        this.colorArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksPanel.this.colorSpinner.performClick();
            }
        });
        this.colorAdapter = new SpinnerItemAdapter(this.activity, this.colorItems, this.activity);
        this.colorSpinner.setAdapter(this.colorAdapter);
        // If a selection callback arrives at the stored position, applyFilter ignores it, so an
        // initial callback at position 0 starts no load.
        this.colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (MarksPanel.this.ignoreColorSelection) {
                    MarksPanel.this.ignoreColorSelection = false;
                } else {
                    MarksPanel.this.applyFilter(position, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The position in this list is stored directly as statusFilter, so the order must stay 0,
        // 1, 2 to match the status values derived in onMarkChanged and queryStatusCodes. Only the
        // third item has its highlight flags set.
        this.statusItems = new ArrayList();
        SpinnerItem all = new SpinnerItem("Все", MarksRepresentationController.getStatusDescription(false, true), false, MarksRepresentationController.getStatusDescription(false, true), false);
        this.statusItems.add(all);
        SpinnerItem set = new SpinnerItem("Установлен", MarksRepresentationController.getStatusDescription(true, true), false, MarksRepresentationController.getStatusDescription(true, true), false);
        this.statusItems.add(set);
        SpinnerItem active = new SpinnerItem("Активен", MarksRepresentationController.getStatusDescription(true, true), true, MarksRepresentationController.getStatusDescription(true, true), true);
        this.statusItems.add(active);

        this.statusArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksPanel.this.statusSpinner.performClick();
            }
        });

        this.statusAdapter = new SpinnerItemAdapter(this.activity, this.statusItems, this.activity);
        this.statusSpinner.setAdapter(this.statusAdapter);
        // The filter value is set by hand before the listener is attached. If a later callback
        // reports position 2, applyFilter finds no change and does not reload twice.
        if (this.openWithFilter && Element.getAlarmsCount() > 0) {
            this.statusSpinner.setSelection(2, false);
            this.statusFilter = 2;
        }

        this.statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (MarksPanel.this.ignoreStatusSelection) {
                    MarksPanel.this.ignoreStatusSelection = false;
                } else {
                    MarksPanel.this.applyFilter(position, false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Opens the global search screen with type 3 and the current input text. A null text is
        // replaced by an empty string, and the text is also added to the tag passed to
        // startActivitySafe.
        this.globalSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MarksPanel.this.activity, GlobalSearchActivity.class);
                String searchText = StringUtils.orDefault(MarksPanel.this.searchInput.getText().toString(), "");
                BundleUtils.putExtra(intent, "global_search_type", 3);
                BundleUtils.putExtra(intent, "global_search_string", searchText);
                BaseActivity.startActivitySafe(MarksPanel.this.activity, intent, "aorc:global_search marks text=" + searchText);
            }
        });
        // The search bar and its progress icon start hidden. openSearch shows the bar through
        // setSearchVisible.
        this.searchBar.setVisibility(View.GONE);
        this.progressIcon.setVisibility(View.GONE);
        this.openSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksPanel.this.openSearch();
            }
        });
        // Every text change reruns runSearch, so each keystroke cancels the running query and
        // starts it again with the new text. The IME search action below does the same thing
        // explicitly.
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                MarksPanel.this.runSearch();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });
        this.searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.showKeyboard(MarksPanel.this.activity, MarksPanel.this.searchInput);
            }
        });
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    MarksPanel.this.runSearch();
                    return true;
                }
                return false;
            }
        });
        // Both close controls share one listener that hides the search bar.
        View.OnClickListener closeSearchListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksPanel.this.closeSearch();
            }
        };
        this.closeSearchButton.setOnClickListener(closeSearchListener);
        this.closeSearchButtonAlt.setOnClickListener(closeSearchListener);
        // The next button passes backward = true, which moves the selection toward index 0. The
        // previous button moves toward the end. updateNavigation picks each button's enabled icon
        // by the same direction.
        this.nextMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksPanel.this.moveSelection(true);
            }
        });
        this.prevMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksPanel.this.moveSelection(false);
            }
        });
    }

    /**
     * Writes the computed detail strings into item 0 of each spinner and clears that item's
     * highlight, then refreshes that spinner's adapter.
     */
    private void updateCounts(String colorDetails, String statusDetails) {
        // Only the first item of each spinner receives the details text, and its highlight is
        // cleared. A null string leaves that spinner unchanged.
        if (this.colorItems != null && this.colorItems.size() > 0 && colorDetails != null) {
            SpinnerItem colorItem = this.colorItems.get(0);
            colorItem.highlighted = false;
            colorItem.details = colorDetails;
            if (this.colorAdapter != null) {
                this.colorAdapter.notifyDataSetChanged();
            }
        }

        if (this.statusItems != null && this.statusItems.size() > 0 && statusDetails != null) {
            SpinnerItem statusItem = this.statusItems.get(0);
            statusItem.details = statusDetails;
            statusItem.highlighted = false;
            if (this.statusAdapter != null) {
                this.statusAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * hasItems is true only when the shown list is empty while the database still counts marks,
     * which means the filters hid them. Example: colour filter 2, nothing shown, countMarks 5. The
     * label gets the reset hint and becomes clickable, and the spacer and reminder are hidden.
     */
    private void updateEmptyState() {
        boolean isEmpty = this.marks == null || this.marks.size() == 0;
        boolean hasItems = isEmpty && DbSchema.Queries.countMarks() > 0;
        String emptyLabel = "Нет пометок";
        boolean showResetHint = false;

        if (isEmpty && hasItems && this.hasActiveFilter()) {
            emptyLabel = "Нет пометок\r\n(сбросить фильтры)";
            showResetHint = true;
        }

        if (this.emptyText != null) {
            this.emptyText.setText(emptyLabel);
            // The click listener checks the filters again when it fires, so a label tapped after
            // the filters were already cleared does nothing.
            this.emptyText.setOnClickListener(showResetHint ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MarksPanel.this.hasActiveFilter()) {
                        MarksPanel.this.resetFilters();
                    }
                }
            } : null);
        }

        if (this.emptyTextAlt != null) {
            this.emptyTextAlt.setText(emptyLabel);
        }


        // The container is hidden when the list is empty and shown otherwise. The empty-state
        // scroll below uses the opposite rule.
        if (this.emptyContainer != null) {
            this.emptyContainer.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }

        // Search mode always hides the spacer, because the bar takes its place. Otherwise the
        // spacer shows, except on the filtered-empty case where the reset hint is shown.
        if (this.searchSpacer != null) {
            if (this.searchMode) {
                this.searchSpacer.setVisibility(View.GONE);
            } else if (!isEmpty) {
                this.searchSpacer.setVisibility(View.VISIBLE);
            } else {
                this.searchSpacer.setVisibility(showResetHint ? View.GONE : View.VISIBLE);
            }
        }

        if (this.emptyScroll != null) {
            this.emptyScroll.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            // The reminder appears only for a database with no marks at all and while the stored
            // setting reads "show". An empty result caused by filters never shows it.
            if (isEmpty && this.reminderLayout != null) {
                String reminderSetting = PreferenceStore.getString("marks_list_settings", "show_no_marks_reminder_message", "show", true);
                boolean showReminder = reminderSetting.equals("show");
                this.reminderLayout.setVisibility((showReminder && !hasItems) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Reports to the listener with a null element and code 3. Within this class only setupViews
     * calls it.
     */
    public void notifyListener() {
        if (this.stateListener != null) {
            this.stateListener.onElementSelected(null, 3);
        }
    }

    /**
     * The Runnable runs at once on the calling thread, so this just starts a FullReloadTask that
     * copies the current watermarks, filters and list.
     */
    private void reloadMarks() {
        new Runnable() {
            @Override
            public void run() {
                new FullReloadTask(MarksPanel.this).execute(new Void[0]);
            }
        }.run();
    }

    /**
     * Reloads with the current filters and no scroll target. Passing -1 makes scrollToMark return
     * without moving.
     */
    private void reload(boolean scroll) {
        this.loadMarks(scroll, -1);
    }

    /**
     * Starts a full filtered SearchTask on the calling thread. When scroll is true, the list is
     * refreshed and then scrolled to markId after the task ends.
     */
    private void loadMarks(boolean scroll, int markId) {
        new Runnable() {
            @Override
            public void run() {
                new SearchTask(MarksPanel.this, scroll, markId).execute(new Void[0]);
            }
        }.run();
    }

    /**
     * Searches marks linearly for the id. An id of 0 or less, an empty list, or an id not in the
     * list leaves the scroll position unchanged.
     */
    private void scrollToMark(int markId) {
        if (markId <= 0) {
            return;
        }
        if (this.marks.size() == 0) {
            return;
        }

        int targetIndex = -1;
        for (int i = 0; i < this.marks.size(); ++i) {
            Mark mark = this.marks.get(i);
            if (mark != null && mark.id == markId) {
                targetIndex = i;
                break;
            }
        }

        if (targetIndex < 0) {
            return;
        }

        if (this.listView != null) {
            this.listView.setSelection(targetIndex);
        }

    }

    /**
     * Sets the drawable as the view's background. newDrawable().mutate() gives this view its own
     * instance, so a later change to one view's drawable does not reach others loaded from the
     * same resource.
     */
    private void tintIcon(View view, int iconResId) {
        if (view != null) {
            Drawable icon = ResourceUtils.loadDrawable(this.activity, iconResId);
            if (icon != null) {
                Drawable mutable = icon.getConstantState().newDrawable().mutate();
                DrawableHelper.setBackground(view, mutable);
            }
        }
    }

    /**
     * Handles mark events and SearchQuery batches. Mark events start an incremental reload unless
     * search is open, and they return false. A batch of the current request updates the list and
     * the counter and returns true. Any other message returns false.
     */
    public boolean handleMessage(Message message) {
        int what = message.what;
        boolean result = false;
        switch (what) {
            case AlarmScheduler.MSG_MARK_CHANGED:
            case AlarmScheduler.MSG_MARK_DATA_CHANGED:
            case AlarmScheduler.MSG_MARK_LINK_CHANGED:
                if (!this.searchMode) {
                    this.reloadMarks();
                }
                break;
            default:
                if (what != SearchQuery.MSG_BATCH && what != SearchQuery.MSG_LAST_BATCH) {
                    break;
                }

                // A batch from a cancelled or earlier request is rejected here, before it can
                // touch marks or the progress icon.
                if (message.arg1 != this.searchRequestId) {
                    return false;
                }

                // Only MSG_LAST_BATCH hides the progress icon. Batches under MSG_BATCH leave it
                // running.
                if (what == SearchQuery.MSG_LAST_BATCH) {
                    this.setProgressVisible(false);
                }

                // A positive arg2 marks a follow-up batch that is merged with the shown list.
                // Otherwise the batch replaces the list, and the first result becomes selected.
                boolean appendMode = message.arg2 > 0;
                if (message.obj != null && message.obj instanceof ArrayList) {
                    ArrayList newMarks = new ArrayList();
                    boolean shouldSetSelection = !appendMode;
                    int count = 0;
                    ArrayList items = (ArrayList) message.obj;
                    Iterator iterator = items.iterator();

                    // Only Mark objects are kept. count counts them, so a batch with no Marks
                    // leaves the list as it was.
                    while (iterator.hasNext()) {
                        Object item = iterator.next();
                        if (item instanceof Mark) {
                            newMarks.add((Mark) item);
                            ++count;
                        }
                    }

                    // при дозагрузке сохраняем уже показанные пометки, которых нет в новой порции
                    if (appendMode && this.marks != null && this.marks.size() > 0) {
                        ArrayList missing = new ArrayList();
                        missing.addAll(this.marks);
                        for (int i = 0; i < newMarks.size(); ++i) {
                            Mark mark = (Mark) newMarks.get(i);
                            if (missing.contains(mark)) {
                                missing.remove(mark);
                            }
                        }

                        // Example: shown A, B, C and batch B, D give missing A, C. The combined
                        // list is A, C, B, D and is then sorted.
                        newMarks.addAll(0, missing);
                    }

                    // An empty batch changes nothing in the list. updateNavigation below still
                    // runs, so the counter reflects the current state.
                    if (count > 0) {
                        if (shouldSetSelection) {
                            this.selectedPosition = 0;
                        }

                        // The list is sorted before posting, so the UI runnable only swaps the
                        // contents of marks and refreshes the adapter.
                        Collections.sort(newMarks, new MarksRepresentationController.MarkComparator());
                        BaseActivity.postToActivityUi(this.activity, new Runnable() {
                            @Override
                            public void run() {
                                MarksPanel.this.marks.clear();
                                MarksPanel.this.marks.addAll(newMarks);
                                if (MarksPanel.this.marksAdapter != null) {
                                    MarksPanel.this.marksAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }

                // This runs before the posted runnable refills marks, so the counter may still use
                // the previous size until the next batch or move.
                this.updateNavigation();
                return true;
        }

        return result;
    }

    /**
     * Returns whether the result was consumed. A null data Intent counts as handled for any
     * request code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (data != null) {
            String reminderChoice;
            // The chosen item only counts as handled when it is "attention_on"
            // after removing the "base_activity_" prefix.
            if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
                reminderChoice = BundleUtils.getString(data, "chosen_item_fragment", "");
                if (reminderChoice.startsWith("base_activity_")) {
                    reminderChoice = reminderChoice.replace("base_activity_", "");
                    if (reminderChoice.equals("attention_on")) {
                        handled = true;
                    }
                }
            } else if (requestCode == MarksRepresentationController.EDIT_MARK_REQUEST && resultCode == Activity.RESULT_OK) {
                // Only a positive mark id goes to onMarkChanged, which may clear the filters and
                // reload scrolled to that mark.
                int markId = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
                if (markId > 0) {
                    this.onMarkChanged(markId);
                    handled = true;
                }
            }
        } else {
            handled = true;
        }

        return handled;
    }

    /**
     * With the flag set and at least one alarm, this moves the status spinner to position 2
     * without raising the ignore flag, so its listener applies the filter and reloads. Every
     * non-null intent also refreshes the spinner counts through FilterCountTask.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            if (BundleUtils.getBoolean(intent, "marks_try_open_reminder", false)) {
                if (this.statusSpinner != null && Element.getAlarmsCount() > 0) {
                    this.statusSpinner.setSelection(2);
                }
            }

            new Runnable() {
                @Override
                public void run() {
                    new MarksPanel.FilterCountTask(MarksPanel.this).execute(new Void[0]);
                }
            }.run();
        }
    }

    /**
     * Clears searchMode before closing the bar. setSearchVisible(false) then cancels any query and
     * reloads if one was running.
     */
    public void onBack() {
        this.searchMode = false;
        this.closeSearch();
    }

    /**
     * Measures the spacer first if needed. Outside search it reloads with the current filters.
     * Inside search it reopens the bar, which also clears the typed text and the selection.
     */
    public void onRefresh() {
        this.measureSearchBar();
        if (!this.searchMode) {
            this.reload(true);
        } else {
            this.setSearchVisible(this.searchMode);
        }
    }

    /**
     * Does nothing unless both the loading container and its icon are bound. Otherwise it animates
     * the icon and shows or hides the container with it.
     */
    public void setLoading(boolean loading) {
        if (this.loadingContainer != null) {
            if (this.loadingIcon != null) {
                int visibility = View.VISIBLE;
                if (loading) {
                    ViewAnimations.updateTarget(444, this.loadingIcon, true, "aorc.load->show", this.activity);
                    visibility = View.VISIBLE;
                } else {
                    ViewAnimations.updateTarget(444, this.loadingIcon, false, "aorc.load->hide", this.activity);
                    visibility = View.GONE;
                }

                this.loadingContainer.setVisibility(visibility);
            }
        }
    }

    public void onHide() {
    }

    /**
     * Only lowers the flag. The search bar and any running query are left as they are.
     */
    public void clearSearchMode() {
        this.searchMode = false;
    }

    /**
     * Reports whether a search was running, judged by a live request id or an existing
     * SearchQuery, then drops the request id and selection so later batches are rejected.
     * searchQuery is not cleared here, so once one exists this returns true.
     */
    public boolean cancelSearch(boolean clearMarks) {
        boolean wasActive = this.searchRequestId >= 0 || this.searchQuery != null;
        this.searchRequestId = -1;
        this.selectedPosition = -1;
        this.setProgressVisible(false);
        if (this.searchQuery != null) {
            this.searchQuery.cancel();
        }

        // The list is cleared through a posted runnable, so the old results disappear before new
        // batches arrive.
        if (clearMarks && this.marksAdapter != null) {
            BaseActivity.postToActivityUi(this.activity, new Runnable() {
                @Override
                public void run() {
                    MarksPanel.this.marks.clear();
                    if (MarksPanel.this.marksAdapter != null) {
                        MarksPanel.this.marksAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        return wasActive;
    }

    public void closeSearch() {
        this.setSearchVisible(false);
    }

    /**
     * Must run once before the panel is used. It stores every view and then calls setupViews,
     * which wires them and creates marks and the adapter.
     */
    public void bindViews(LinearLayout rootLayout,
                          LinearLayout emptyContainer,
                          ListView listView,
                          ScrollView emptyScroll,
                          LinearLayout reminderLayout,
                          TextView emptyTitle,
                          TextView dismissButton,
                          TextView emptyText,
                          TextView emptyTextAlt,
                          LinearLayout leftPanel,
                          LinearLayout buttonRow,
                          LinearLayout rightPanel,
                          LinearLayout searchSpacer,
                          ImageView emptyIcon,
                          RelativeLayout headerLayout,
                          LinearLayout noResultsLayout,
                          LinearLayout searchBar,
                          LinearLayout navCounterLayout,
                          LinearLayout closeSearchButton,
                          ImageView closeSearchButtonAlt,
                          LinearLayout searchContainer,
                          EditText searchInput,
                          ImageView globalSearchButton,
                          ImageView progressIcon,
                          ImageView unusedIcon,
                          ImageView nextMatchButton,
                          ImageView prevMatchButton,
                          TextView matchCounter,
                          LinearLayout colorFilterButton,
                          Spinner colorSpinner,
                          ImageView colorArrow,
                          LinearLayout openSearchButton,
                          ImageView unusedIconAlt,
                          LinearLayout statusFilterButton,
                          Spinner statusSpinner,
                          ImageView statusArrow,
                          LinearLayout loadingContainer,
                          ImageView loadingIcon) {
        this.rootLayout = rootLayout;
        this.emptyContainer = emptyContainer;
        this.listView = listView;
        this.emptyScroll = emptyScroll;
        this.reminderLayout = reminderLayout;
        this.emptyTitle = emptyTitle;
        this.dismissButton = dismissButton;
        this.emptyText = emptyText;
        this.emptyTextAlt = emptyTextAlt;
        this.leftPanel = leftPanel;
        this.buttonRow = buttonRow;
        this.rightPanel = rightPanel;
        this.searchSpacer = searchSpacer;
        this.emptyIcon = emptyIcon;
        this.headerLayout = headerLayout;
        this.noResultsLayout = noResultsLayout;
        this.searchBar = searchBar;
        this.navCounterLayout = navCounterLayout;
        this.closeSearchButton = closeSearchButton;
        this.closeSearchButtonAlt = closeSearchButtonAlt;
        this.searchContainer = searchContainer;
        this.searchInput = searchInput;
        this.globalSearchButton = globalSearchButton;
        this.progressIcon = progressIcon;
        this.unusedIcon = unusedIcon;
        this.nextMatchButton = nextMatchButton;
        this.prevMatchButton = prevMatchButton;
        this.matchCounter = matchCounter;
        this.colorFilterButton = colorFilterButton;
        this.colorSpinner = colorSpinner;
        this.colorArrow = colorArrow;
        this.openSearchButton = openSearchButton;
        this.unusedIconAlt = unusedIconAlt;
        this.statusFilterButton = statusFilterButton;
        this.statusSpinner = statusSpinner;
        this.statusArrow = statusArrow;
        this.loadingContainer = loadingContainer;
        this.loadingIcon = loadingIcon;
        this.setupViews();
    }

    /**
     * Measures the hidden bar with unspecified size and gives the spacer the same height and full
     * width, so the spacer reserves exactly the bar's space. It returns early until both views are
     * bound, and does nothing after the first success.
     */
    public void measureSearchBar() {
        if (this.searchBar == null || this.searchSpacer == null) {
            return;
        }
        if (this.spacerMeasured) {
            return;
        }
        this.searchBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = this.searchBar.getMeasuredHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        this.searchSpacer.setLayoutParams(params);
        this.spacerMeasured = true;
    }

    /**
     * Shows the counter only when marks is non-empty and a match is selected. Example: position 0
     * of 3 reads "1 из 3". The down arrow is enabled because 3 - 0 > 1, and the up arrow is dark
     * because position 0 has nothing above it.
     */
    public void updateNavigation() {
        if (this.searchBar == null) {
            return;
        }

        boolean hasSelection = this.selectedPosition >= 0;
        if (this.marks.size() > 0 && hasSelection) {
            String shownPosition = String.valueOf(this.selectedPosition + 1);
            String markCount = String.valueOf(this.marks.size());
            this.matchCounter.setText(String.format("%s из %s", shownPosition, markCount));
            ViewUtils.applyBoldFont(this.matchCounter);
            this.navCounterLayout.setVisibility(View.VISIBLE);
            boolean enableDown = this.selectedPosition >= 0 && this.marks.size() - this.selectedPosition > 1;
            boolean enableUp = this.selectedPosition > 0;
            if (this.prevMatchButton != null) {
                int resId = enableDown ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
                Drawable icon = ResourceUtils.loadDrawable(this.activity, resId);
                if (icon != null) {
                    Drawable mutable = icon.getConstantState().newDrawable().mutate();
                    DrawableHelper.setBackground(this.prevMatchButton, mutable);
                }
            }

            if (this.nextMatchButton != null) {
                int resId = enableUp ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
                Drawable drawable = ResourceUtils.loadDrawable(this.activity, resId);
                if (drawable != null) {
                    Drawable iconInstance = drawable.getConstantState().newDrawable().mutate();
                    DrawableHelper.setBackground(this.nextMatchButton, iconInstance);
                }
            }
        } else {
            this.navCounterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Moves backward toward index 0 or forward toward the end. The change is posted to the list
     * view, and selectedPosition changes only inside that post, so true means the move was queued.
     * Example: size 4, position 3, forward gives 4, which is out of range, so it returns false.
     */
    public boolean moveSelection(boolean backward) {
        int size = this.marks.size();
        if (this.selectedPosition < 0) {
            return false;
        }
        if (size == 0) {
            return false;
        } else {
            int targetIndex = this.selectedPosition;
            if (backward) {
                --targetIndex;
            } else {
                ++targetIndex;
            }

            if (targetIndex >= 0 && targetIndex < size) {
                if (this.listView != null) {
                    final int indexToUse = targetIndex;
                    this.listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (MarksPanel.this.listView != null) {
                                MarksPanel.this.listView.setSelection(indexToUse);
                                MarksPanel.this.selectedPosition = indexToUse;
                                MarksPanel.this.updateNavigation();
                            }
                        }
                    });
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Both opening and closing clear the text, the request id, the selection and the progress
     * icon. Opening hides the spacer, requests the keyboard after 100 ms and refreshes the
     * counter.
     */
    public void setSearchVisible(boolean visible) {
        if (this.searchBar == null) {
            return;
        }

        this.measureSearchBar();
        this.searchMode = visible;
        this.searchRequestId = -1;
        this.selectedPosition = -1;
        this.setProgressVisible(false);
        if (this.searchInput != null) {
            this.searchInput.setText("");
        }

        this.searchBar.setVisibility(this.searchMode ? View.VISIBLE : View.GONE);
        if (this.searchMode) {
            if (this.searchSpacer != null) {
                this.searchSpacer.setVisibility(View.GONE);
            }
            this.searchBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MarksPanel.this.searchInput != null) {
                        BaseActivity.showKeyboard(MarksPanel.this.activity, MarksPanel.this.searchInput);
                    }
                }
            }, 100L);

            this.updateNavigation();
        } else {
            // Closing reloads the filtered list only if a search had been active, since its
            // results replaced marks. Otherwise it just recomputes the empty state.
            boolean hadSearch = this.cancelSearch(false);
            if (hadSearch) {
                this.reload(true);
            } else {
                this.updateEmptyState();
            }

            BaseActivity.hideKeyboard(this.activity, this.searchInput);
        }
    }

    /**
     * Showing the icon attaches a new rotation each time. Hiding it clears the animation before
     * setting the icon to GONE.
     */
    public void setProgressVisible(boolean visible) {
        if (this.progressIcon == null) {
            return;
        }
        if (visible) {
            // Rotates around the icon's center, one turn every 2 seconds, repeating indefinitely.
            RotateAnimation animation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            animation.setDuration(2000L);
            animation.setRepeatCount(Animation.INFINITE);
            this.progressIcon.setAnimation(animation);
            this.progressIcon.setVisibility(View.VISIBLE);
        } else {
            this.progressIcon.clearAnimation();
            this.progressIcon.setVisibility(View.GONE);
        }
    }

    public void openSearch() {
        this.setSearchVisible(true);
    }

    /**
     * A non-empty text cancels the running request and clears the list, then starts the query
     * again with the new text and shows the spinner. An empty text cancels and reloads the
     * filtered list if a search had been active.
     */
    public void runSearch() {
        String queryText = null;
        if (this.searchInput != null) {
            Editable editable = this.searchInput.getEditableText();
            if (editable != null) {
                queryText = editable.toString();
            }
        }

        if (queryText != null && queryText.length() != 0) {
            this.cancelSearch(true);
            if (this.searchQuery == null) {
                // The template is built with -1 for every leading argument, so it does not carry
                // the current colour or status filter that the tasks pass.
                String queryTemplate = DbSchema.Queries.selectMarks(-1, -1, -1, -1, true);
                this.searchQuery = new SearchQuery(
                        queryText,
                        queryTemplate,
                        "MRK_TEXT",
                        this.activity.getHandler(),
                        10,
                        -1,
                        new CursorMapper() {
                            @Override
                            public Object map(Cursor cursor) {
                                // Reads the same column positions as the load tasks, so search
                                // results and loaded rows build identical Mark objects.
                                if (cursor != null) {
                                    int markSer = cursor.getInt(0);
                                    int markNum = cursor.getInt(1);
                                    int markId = cursor.getInt(2);
                                    int markDateTime = cursor.getInt(7);
                                    int elementId = cursor.getInt(4);
                                    int elementTypeId = cursor.getInt(5);
                                    int markUpdateTime = cursor.getInt(8);
                                    int markState = cursor.getInt(10);
                                    int markColor = cursor.getInt(11);
                                    int remindTime = cursor.getInt(12);
                                    String markText = cursor.getString(13);
                                    int markUserId = cursor.getInt(14);
                                    Element element = ContactInfoFactory.getElement(elementId, elementTypeId);
                                    return new Mark(element, markId, markText, markColor, remindTime, markState, markDateTime, markUpdateTime, -1, markUserId, false, false, markSer, markNum);
                                } else {
                                    return null;
                                }
                            }
                        }
                );
            } else {
                this.searchQuery.update(queryText);
            }

            this.searchRequestId = this.searchQuery.start();
            this.setProgressVisible(true);
        } else {
            boolean hadSearch = this.cancelSearch(false);
            if (hadSearch) {
                this.reload(true);
            }
            this.updateNavigation();
        }
    }

    @Override
    public void onClick(View view) {
    }


    /**
     * Recomputes the folder and status detail strings in doInBackground and writes them into the
     * first spinner items in onPostExecute, but only while the activity is still alive.
     */
    public static class FilterCountTask extends AsyncBaseTask {
        private String folderIds;
        private String statusCodes;
        private MarksPanel screen;

        public FilterCountTask(MarksPanel screen) {
            this.screen = screen;
        }

        /**
         * Example: folders with ids 0, 4 and 7 give the list 0, 4, 7. The row with id 0 is skipped
         * because 0 is already the first entry.
         */
        private String queryFolderIds() {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            // The list always starts with 0, so the details text is built even when there are no
            // folders. Only positive folder ids are added.
            ids.add(0);
            Cursor cursor = null;

            try {
                String query = DbSchema.Queries.selectFolders();
                cursor = Database.query(query);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(0);
                        if (id > 0) {
                            ids.add(id);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return MarksRepresentationController.describeFolderCount(ids);
        }

        private String queryStatusCodes() {
            ArrayList<Integer> statusIds = new ArrayList<Integer>();
            // As with folders, 0 always comes first, so every reminder row adds one or two
            // statuses after it.
            statusIds.add(0);
            Cursor cursor = null;

            try {
                String query = DbSchema.Queries.selectReminders();
                cursor = Database.query(query);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int snoozeTime = cursor.getInt(0);
                        int remindTime = cursor.getInt(1);
                        // Example: with now at 1,000, remindTime 900 adds 2. remindTime 1,200 with
                        // snooze 950 adds 1 and then 2. remindTime 0 adds nothing.
                        if (remindTime > 0) {
                            int nowSecond = (int) (System.currentTimeMillis() / 1000L);
                            if (remindTime <= nowSecond) {
                                // время напоминания наступило - сразу "активный" статус
                                statusIds.add(2);
                            } else {
                                // напоминание ещё впереди - статус "Установлен"
                                statusIds.add(1);
                                if (snoozeTime > 0 && snoozeTime <= nowSecond) {
                                    statusIds.add(2);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return MarksRepresentationController.describeStatusCounts(statusIds);
        }

        @Override
        public boolean isActive() {
            // The task works and applies its results only while the panel exists and its activity
            // is alive.
            return this.screen != null && BaseActivity.isActivityAlive(this.screen.activity);
        }

        @Override
        protected Void doInBackground(Void... Params) {
            if (!this.isActive()) {
                return null;
            }
            this.folderIds = this.queryFolderIds();
            this.statusCodes = this.queryStatusCodes();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (this.isActive()) {
                    this.screen.updateCounts(this.folderIds, this.statusCodes);
                }

            } finally {
                // The finally block pairs this call with onTaskStarted in onPreExecute, even when
                // updateCounts throws.
                ProgressUtils.onTaskFinished(this);
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressUtils.onTaskStarted(this);
        }
    }


    /**
     * Incremental reload that starts from a copy of the shown list and the stored watermarks. It
     * merges new, changed and deleted rows, sorts the list, recomputes the spinner texts, then
     * writes the list and the watermarks back.
     */
    public static class FullReloadTask extends AsyncBaseTask {
        private String folderIds;
        private String statusCodes;
        private MarksPanel screen;
        private int colorFilter;
        private int statusFilter;
        private int maxMarkId = -1;
        private int maxUpdateTime = -1;
        private ArrayList<Mark> marks = new ArrayList<Mark>();
        // > 0 - задача отменена
        private int cancelled = 0;
        private String trackingKey = null;

        public FullReloadTask(MarksPanel screen) {
            this.screen = screen;
            // инициализируем переменные для начала отработки инкрементного апдейта
            this.maxMarkId = screen.maxMarkId;
            this.maxUpdateTime = screen.maxUpdateTime;
            this.colorFilter = screen.colorFilter;
            this.statusFilter = screen.statusFilter;
            // The task edits its own copy in the background, so the shown list changes only when
            // onPostExecute refills it.
            this.marks.addAll(screen.marks);
            if (screen != null && screen.activity != null) {
                this.trackingKey = screen.activity.getTrackingKey();
            }
        }

        /**
         * Clears the watermarks and the list copy. onPostExecute calls it for a cancelled run, so
         * it then writes -1 watermarks and an empty list back.
         */
        private void resetState() {
            this.maxMarkId = -1;
            this.maxUpdateTime = -1;
            this.marks.clear();
        }

        /**
         * Собрать id папок в строку
         */
        private String queryFolderIds() {
            ArrayList<Integer> folderIds = new ArrayList<Integer>();
            folderIds.add(0);
            Cursor folderCursor = null;

            try {
                String queryText = DbSchema.Queries.selectFolders();
                folderCursor = Database.query(queryText);
                if (folderCursor != null && folderCursor.getCount() > 0 && folderCursor.moveToFirst()) {
                    do {
                        // A positive cancelled stops reading and returns the ids gathered so far.
                        if (this.cancelled > 0) {
                            break;
                        }

                        int currentFolderId = folderCursor.getInt(0);
                        if (currentFolderId > 0) {
                            folderIds.add(currentFolderId);
                        }

                    } while (folderCursor.moveToNext());
                }
            } finally {
                if (folderCursor != null) {
                    folderCursor.close();
                }
            }

            return MarksRepresentationController.describeFolderCount(folderIds);
        }

        /**
         * Посчитать статусы и собрать их id в строку
         */
        private String queryStatusCodes() {
            ArrayList<Integer> statusIds = new ArrayList<Integer>();
            statusIds.add(0);
            Cursor cursor = null;

            try {
                String queryText = DbSchema.Queries.selectReminders();
                cursor = Database.query(queryText);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (this.cancelled > 0) {
                            break;
                        }

                        int snoozeTime = cursor.getInt(0);
                        int remindTime = cursor.getInt(1);
                        if (remindTime > 0) {
                            int now = (int) (System.currentTimeMillis() / 1000L);
                            if (remindTime <= now) {
                                // время напоминания наступило - сразу "активный" статус
                                statusIds.add(2);
                            } else {
                                // напоминание ещё впереди - статус "Установлен"
                                statusIds.add(1);
                                if (snoozeTime > 0 && snoozeTime <= now) {
                                    statusIds.add(2);
                                }
                            }
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return MarksRepresentationController.describeStatusCounts(statusIds);
        }

        /**
         * Найти пометку в списке по её id
         */
        public Mark findMarkById(int id) {
            // Searches the task's copy linearly and returns null for a negative id, a missing id
            // or a cancelled task.
            if (this.cancelled > 0) {
                return null;
            }
            if (id < 0) {
                return null;
            }
            for (int i = 0; i < this.marks.size(); ++i) {
                if (this.cancelled > 0) {
                    break;
                }
                Mark mark = this.marks.get(i);
                if (mark != null && mark.id == id) {
                    return mark;
                }
            }
            return null;
        }

        /**
         * Сохранить посчитанные параметры в переменные контроллера
         */
        private void saveScreenState() {
            // Copies only the two watermarks. The list is copied separately by onPostExecute.
            if (this.screen == null) {
                return;
            }
            this.screen.maxMarkId = this.maxMarkId;
            this.screen.maxUpdateTime = this.maxUpdateTime;
        }


        @Override
        public boolean isActive() {
            return this.screen != null && BaseActivity.isActivityAlive(this.screen.activity);
        }

        /**
         * Выбрать все изменения в таблице пометок и обработать их
         */
        @Override
        protected Void doInBackground(Void... Params) {
            if (!this.isActive()) {
                return null;
            }
            if (this.cancelled > 0) {
                return null;
            }

            Cursor cursor = null;
            // These local maxima start at -1 and raise the stored watermarks only when a row
            // exceeds them, so a query with no rows keeps the previous values.
            int currentMaxMarkId = -1;
            int currentMaxUpdateTime = -1;

            try {
                String query = DbSchema.Queries.selectMarks(this.maxUpdateTime, this.maxMarkId, this.colorFilter, this.statusFilter, false);
                cursor = Database.query(query);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (this.cancelled > 0) {
                            return null;
                        }
                        int markSer = cursor.getInt(0);
                        int markNum = cursor.getInt(1);
                        int elementTypeId = cursor.getInt(5);
                        int elementId = cursor.getInt(4);
                        int markId = cursor.getInt(2);
                        int markCreationTime = cursor.getInt(7);
                        int markUpdateTime = cursor.getInt(8);
                        int markState = cursor.getInt(10);
                        int markColor = cursor.getInt(11);
                        int remindTime = cursor.getInt(12);
                        String markText = cursor.getString(13);
                        int markUserId = cursor.getInt(14);

                        // обновляем максимальную дату изменений
                        if (markUpdateTime > currentMaxUpdateTime) {
                            currentMaxUpdateTime = markUpdateTime;
                        }
                        // обновляем максимальный id пометки
                        if (markId > currentMaxMarkId) {
                            currentMaxMarkId = markId;
                        }
                        // пометки с id больше известного максимума - новые
                        boolean isNew = markId > this.maxMarkId;
                        if (this.cancelled > 0) {
                            return null;
                        }
                        // Example: with maxMarkId 40, a row with id 41 is added as new. A row with
                        // id 12 updates or removes the existing mark 12.
                        if (isNew) {
                            Element element = ContactInfoFactory.getElement(elementId, elementTypeId);
                            Mark mark = new Mark(
                                    element,
                                    markId,
                                    markText,
                                    markColor,
                                    remindTime,
                                    markState,
                                    markCreationTime,
                                    markUpdateTime,
                                    -1,
                                    markUserId,
                                    false,
                                    false,
                                    markSer,
                                    markNum
                            );
                            this.marks.add(mark);
                        } else {
                            Mark currentMark = this.findMarkById(markId);
                            if (this.cancelled > 0) {
                                return null;
                            }
                            if (currentMark != null) {
                                // A state of -1 or less deletes the mark from the list. Other
                                // states replace the entry with a fresh Mark that keeps the old
                                // element.
                                if (markState <= -1) {
                                    this.marks.remove(currentMark);
                                } else {
                                    // The shown Mark is replaced by a new object rather than
                                    // changed in place; the sort after the loop restores order.
                                    Mark updatedMark = new Mark(currentMark.element, markId, markText, markColor, remindTime, markState, markCreationTime, markUpdateTime, -1, markUserId, false, false, markSer, markNum);
                                    this.marks.remove(currentMark);
                                    this.marks.add(updatedMark);
                                }
                            } else {
                                // A changed row whose mark is not in the copy is only logged and
                                // is not added.
                                Logger.warn("ALLMARKS", "!!! not found changed mark with id=" + String.valueOf(markId));
                            }
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (this.cancelled > 0) {
                return null;
            }
            // закидываем обновления
            if (currentMaxUpdateTime > this.maxUpdateTime) {
                this.maxUpdateTime = currentMaxUpdateTime;
            }
            if (this.cancelled > 0) {
                return null;
            }
            // Example: stored 40 and rows with ids up to 45 give 45. If only older marks changed,
            // the value stays at 40.
            if (currentMaxMarkId > this.maxMarkId) {
                this.maxMarkId = currentMaxMarkId;
            }
            if (this.cancelled > 0) {
                return null;
            }
            // сортируем пометки
            Collections.sort(this.marks, new MarksRepresentationController.MarkComparator());
            if (this.cancelled > 0) {
                return null;
            }
            // вычисляем папки и статусы
            this.folderIds = this.queryFolderIds();
            this.statusCodes = this.queryStatusCodes();

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            try {

                // A cancelled run first wipes its state, so a live screen would then show an empty
                // list with reset watermarks.
                if (cancelled > 0) {
                    this.resetState();
                }

                // If the activity is gone, nothing is written, and only the finally block below
                // runs.
                if (!this.isActive()) {
                    return;
                }
                // записываем ИД максимальной пометки и макс. время изменений
                saveScreenState();
                // Refills the shared list in place, then refreshes the adapter, the empty state
                // and the spinner texts from this run.
                this.screen.marks.clear();
                this.screen.marks.addAll(this.marks);
                if (this.screen.marksAdapter != null) {
                    this.screen.marksAdapter.notifyDataSetChanged();
                }
                this.screen.updateEmptyState();

                // актуализируем данные по папкам и статусам
                this.screen.updateCounts(this.folderIds, this.statusCodes);

            } finally {
                // Runs even on an early return, pairing with ProgressUtils.start in onPreExecute
                // under the same tracking key.
                ProgressUtils.finish(trackingKey);
            }
        }

        @Override
        protected void onPreExecute() {
            // Clears any cancellation before a run starts, then registers progress under the
            // activity's tracking key.
            this.cancelled = 0;
            ProgressUtils.start(trackingKey);
            Logger.debug("AORC", this.toString() + " onPreExecute");
        }

    }

    /**
     * Full reload with the current filters. It discards the watermarks, rebuilds the list from
     * every matching row, recomputes both watermarks and the spinner texts, then applies them and
     * may scroll to a mark.
     */
    public static class SearchTask extends AsyncBaseTask {
        private String folderIds;
        private String statusCodes;
        private int scrollTargetId;
        private MarksPanel screen;
        private boolean scrollAfterLoad;
        private int colorFilter;
        private int statusFilter;
        private int maxMarkId = -1;
        private int maxUpdateTime = -1;
        private ArrayList<Mark> marks = new ArrayList<Mark>();
        // > 0 - задача отменена
        private int cancelled = 0;
        private String trackingKey = null;

        public SearchTask(MarksPanel screen, boolean scroll, int markId) {
            this.screen = screen;
            // These copies are overwritten in doInBackground before any row is read, so their
            // starting values are not used for the query.
            this.maxMarkId = screen.maxMarkId;
            this.maxUpdateTime = screen.maxUpdateTime;
            this.colorFilter = screen.colorFilter;
            this.statusFilter = screen.statusFilter;
            this.scrollAfterLoad = scroll;
            this.scrollTargetId = markId;
            if (screen != null && screen.activity != null) {
                this.trackingKey = screen.activity.getTrackingKey();
            }
        }

        private void resetState() {
            this.maxMarkId = -1;
            this.maxUpdateTime = -1;
            this.marks.clear();
        }

        /**
         * Собрать id папок в строку
         */
        private String queryFolderIds() {
            ArrayList<Integer> folderIds = new ArrayList<Integer>();
            folderIds.add(0);
            Cursor folderCursor = null;

            try {
                String queryText = DbSchema.Queries.selectFolders();
                folderCursor = Database.query(queryText);
                if (folderCursor != null && folderCursor.getCount() > 0 && folderCursor.moveToFirst()) {
                    do {
                        if (this.cancelled > 0) {
                            break;
                        }

                        int currentFolderId = folderCursor.getInt(0);
                        if (currentFolderId > 0) {
                            folderIds.add(currentFolderId);
                        }

                    } while (folderCursor.moveToNext());
                }
            } finally {
                if (folderCursor != null) {
                    folderCursor.close();
                }
            }

            return MarksRepresentationController.describeFolderCount(folderIds);
        }

        /**
         * Посчитать статусы и собрать их id в строку
         */
        private String queryStatusCodes() {
            ArrayList<Integer> statusIds = new ArrayList<Integer>();
            statusIds.add(0);
            Cursor cursor = null;

            try {
                String queryText = DbSchema.Queries.selectReminders();
                cursor = Database.query(queryText);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (this.cancelled > 0) {
                            break;
                        }

                        int snoozeTime = cursor.getInt(0);
                        int remindTime = cursor.getInt(1);
                        if (remindTime > 0) {
                            int now = (int) (System.currentTimeMillis() / 1000L);
                            if (remindTime <= now) {
                                // время напоминания наступило - сразу "активный" статус
                                statusIds.add(2);
                            } else {
                                // напоминание ещё впереди - статус "Установлен"
                                statusIds.add(1);
                                if (snoozeTime > 0 && snoozeTime <= now) {
                                    statusIds.add(2);
                                }
                            }
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return MarksRepresentationController.describeStatusCounts(statusIds);
        }

        /**
         * Сохранить посчитанные параметры в переменные контроллера
         */
        private void saveScreenState() {
            if (this.screen == null) {
                return;
            }
            this.screen.maxMarkId = this.maxMarkId;
            this.screen.maxUpdateTime = this.maxUpdateTime;
        }


        @Override
        public boolean isActive() {
            return this.screen != null && BaseActivity.isActivityAlive(this.screen.activity);
        }

        /**
         * Загрузить все пометки с учётом фильтров
         */
        @Override
        protected Void doInBackground(Void... Params) {
            if (!this.isActive()) {
                return null;
            }
            if (this.cancelled > 0) {
                return null;
            }

            Cursor cursor = null;
            // Starts from empty, so the result holds exactly the rows this query returns and
            // nothing from the shown list.
            this.marks.clear();
            this.maxUpdateTime = -1;
            this.maxMarkId = -1;

            try {
                // -1 for both watermark arguments asks for all marks, filtered only by colour and
                // status.
                String query = DbSchema.Queries.selectMarks(-1, -1, this.colorFilter, this.statusFilter, true);
                cursor = Database.query(query);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (this.cancelled > 0) {
                            return null;
                        }
                        int markSer = cursor.getInt(0);
                        int markNum = cursor.getInt(1);
                        int elementId = cursor.getInt(4);
                        int markId = cursor.getInt(2);
                        int markCreationTime = cursor.getInt(7);
                        int markUpdateTime = cursor.getInt(8);
                        int markState = cursor.getInt(10);
                        int markColor = cursor.getInt(11);
                        int remindTime = cursor.getInt(12);
                        String markText = cursor.getString(13);
                        int markUserId = cursor.getInt(14);

                        // обновляем максимальную дату изменений
                        if (markUpdateTime > this.maxUpdateTime) {
                            this.maxUpdateTime = markUpdateTime;
                        }
                        // обновляем максимальный id пометки
                        if (markId > this.maxMarkId) {
                            this.maxMarkId = markId;
                        }
                        int elementTypeId = cursor.getInt(5);
                        Element element = ContactInfoFactory.getElement(elementId, elementTypeId);
                        Mark mark = new Mark(
                                element,
                                markId,
                                markText,
                                markColor,
                                remindTime,
                                markState,
                                markCreationTime,
                                markUpdateTime,
                                -1,
                                markUserId,
                                false,
                                false,
                                markSer,
                                markNum
                        );
                        this.marks.add(mark);

                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (this.cancelled > 0) {
                return null;
            }
            // сортируем пометки
            Collections.sort(this.marks, new MarksRepresentationController.MarkComparator());
            if (this.cancelled > 0) {
                return null;
            }
            // вычисляем папки и статусы
            this.folderIds = this.queryFolderIds();
            this.statusCodes = this.queryStatusCodes();

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            try {
                if (cancelled > 0) {
                    this.resetState();
                }
                if (!this.isActive()) {
                    return;
                }
                // записываем ИД максимальной пометки и макс. время изменений
                saveScreenState();

                // With scrolling requested, the adapter is refreshed and the list scrolls to
                // scrollTargetId. An id of -1 leaves the position unchanged.
                if (this.scrollAfterLoad) {
                    this.screen.marks.clear();
                    this.screen.marks.addAll(this.marks);
                    if (this.screen.marksAdapter != null) {
                        this.screen.marksAdapter.notifyDataSetChanged();
                    }
                    this.screen.updateEmptyState();
                    this.screen.updateCounts(this.folderIds, this.statusCodes);
                    this.screen.scrollToMark(this.scrollTargetId);
                } else {
                    // Without scrolling, marks is refilled and the counts are updated, but the
                    // adapter is not notified here.
                    this.screen.marks.clear();
                    this.screen.marks.addAll(this.marks);
                    this.screen.updateEmptyState();
                    this.screen.updateCounts(this.folderIds, this.statusCodes);
                }
            } finally {
                ProgressUtils.finish(trackingKey);
            }
        }

        @Override
        protected void onPreExecute() {
            // Same start rule as FullReloadTask: clear cancellation, then register progress, which
            // the finally block in onPostExecute releases.
            this.cancelled = 0;
            ProgressUtils.start(trackingKey);
            Logger.debug("AORC", this.toString() + " onPreExecute");
        }
    }

}
