/*
 * Shows and opens marks in two ways. Static helpers turn a mark colour or reminder state into
 * drawable names, icon specs and titles, sort marks, and build the intents that open the mark
 * editor or a mark's folder. An instance runs one element's marks tab. The constructor stores the
 * element, the folder and the starting filters. setViews wires the spinners, the search bar, the
 * up-folder row, the add button and the list adapter, then calls reload. Every later change to
 * colorFilter, statusFilter, searchString or folderId ends in reload, which queries the Marks
 * table again and switches between the list and the empty view.
 */
package app.jalrotix;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Comparator;

import app.adapters.Mark;
import app.animation.BundleUtils;
import app.data.AlarmScheduler;
import model.ContactInfoFactory;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;

/**
 * How marks are shown and opened: flag and status icons, filter titles, the list order and the
 * screens a mark opens.
 */
public class MarksRepresentationController {
    /** Request code of the mark editor; its result carries "mark_edit_increment_id_param". */
    public static final int EDIT_MARK_REQUEST = 3113;
    /**
     * Prefix for class names built as strings: the user screen, the element screen, and the editor
     * opened by the add button.
     */
    private static final String PACKAGE = "ru.talvovan.app_288000042592";
    /**
     * Index 0 is the all-colours entry of the filter and indexes 1 to 5 are colours, so this array
     * gives both the spinner titles and the valid range for flagName and getColorName.
     */
    private static final String[] COLOR_NAMES = {"Все", "Красный", "Оранжевый", "Желтый", "Зеленый", "Синий"};

    /** Newest change first; equal times by the larger (newer) id. */
    public static class MarkComparator implements Comparator<Mark> {
        @Override
        public int compare(Mark a, Mark b) {
            // Compares instead of subtracting, so large time values cannot overflow; a at 200 and
            // b at 100 gives -1, which puts a first.
            if (a.changeDate != b.changeDate) {
                return a.changeDate > b.changeDate ? -1 : 1;
            }
            // Ties put the larger id first, so id 7 sorts before id 5.
            return Integer.compare(b.id, a.id);
        }
    }

    /** Drawable name of the flag of a mark colour. */
    public static String flagName(int flag, boolean large) {
        // A flag outside 0..5 falls back to 0: flag 9 with large set gives
        // "vmg_mark_flag_large_0".
        int color = flag >= 0 && flag < COLOR_NAMES.length ? flag : 0;
        return (large ? "vmg_mark_flag_large_" : "vmg_mark_flag_") + color;
    }

    /** Title of an entry of the colour filter. */
    public static String colorFilterTitle(int color) {
        // color is used directly as an array index, so it must be a filter position from 0 to 5.
        return COLOR_NAMES[color];
    }

    /** Icon spec of an entry of the colour filter. */
    public static String flagIconSpec(int color, boolean large) {
        // The "@drawable;" prefix makes a spec that ResourceUtils.getDrawable resolves, as the
        // note editor does with it.
        return "@drawable;" + flagName(color, large);
    }

    /** Icon spec of a reminder status: none, set, or come (the alarm). */
    public static String getStatusDescription(boolean set, boolean active) {
        // A reminder that is not set always gets the empty clock, whatever active is.
        if (!set) {
            return "@drawable;vmg_clock_empty";
        }
        // Set and come gives the alarm; set but still ahead gives the coloured clock.
        return active ? "@drawable;vmg_alarm" : "@drawable;vmg_clock_color";
    }

    /** Details of the colour filter's first entry: how many folders the marks are kept in. */
    public static String describeFolderCount(ArrayList<Integer> folderIds) {
        // Only non-null positive ids are counted, and a repeated id counts each time: [3, 0, null,
        // 3] gives "папок: 2".
        int folders = 0;
        for (Integer id : folderIds) {
            if (id != null && id > 0) {
                folders++;
            }
        }
        return "папок: " + folders;
    }

    /** Details of the status filter's first entry: reminders set and reminders come. */
    public static String describeStatusCounts(ArrayList<Integer> statusCodes) {
        int set = 0;
        int active = 0;
        // Code 1 counts as set and code 2 as come; null and any other code are skipped: [1, 2, 2,
        // 0] gives set 1 and active 2.
        for (Integer code : statusCodes) {
            if (code == null) {
                continue;
            }
            if (code == 1) {
                set++;
            } else if (code == 2) {
                active++;
            }
        }
        return String.format("установлено: %d, активно: %d", set, active);
    }

    /**
     * Packs every field the editor needs under its own key; the element goes in as one key built
     * by Element.toKey from type and id.
     */
    private static Intent editorIntent(BaseActivity activity, Mark mark, int elementId, int elementType, String searchText) {
        Intent intent = new Intent(activity, ru.talvovan.app_288000042592.MarkEditActivity.class);
        BundleUtils.putExtra(intent, "mark_increment_id", mark.id);
        BundleUtils.putExtra(intent, "mark_ser_id", mark.serId);
        BundleUtils.putExtra(intent, "mark_num_id", mark.numId);
        BundleUtils.putExtra(intent, "bundle_param_element", Element.toKey(elementType, elementId));
        BundleUtils.putExtra(intent, "mark_flag", mark.flag);
        BundleUtils.putExtra(intent, "mark_reminder", mark.reminderTime);
        BundleUtils.putExtra(intent, "mark_date_modify", mark.changeDate);
        BundleUtils.putExtra(intent, "mark_text", mark.text);
        BundleUtils.putExtra(intent, "mark_folder_id", mark.folderId);
        // With no search text the key is left out entirely rather than stored as null.
        if (searchText != null) {
            BundleUtils.putExtra(intent, "mark_search_text", searchText);
        }
        return intent;
    }

    /** Opens the mark in the mark editor, with the search text to find in it. */
    public static void openMark(BaseActivity activity, Mark mark, int elementId, int elementType, String tag, String searchText) {
        // EDIT_MARK_REQUEST lets onActivityResult recognise the editor's reply.
        BaseActivity.startActivityForResultFromActivity(activity,
                editorIntent(activity, mark, elementId, elementType, searchText), EDIT_MARK_REQUEST, tag);
    }

    /** Opens the mark of this element in the mark editor to change it. */
    public static void editMark(BaseActivity activity, Mark mark, Element element, String tag) {
        // Takes the type from the element's tab type and passes no search text.
        BaseActivity.startActivityForResultFromActivity(activity,
                editorIntent(activity, mark, element.getId(), element.getTabType(), null), EDIT_MARK_REQUEST, tag);
    }

    /**
     * Opens the marks tab of the mark's element (a user's screen or an element's screen) at the
     * mark's folder, scrolled to the mark.
     */
    public static void openMarkFolder(BaseActivity activity, Mark mark) {
        Element element = mark.element;
        // A user element opens the other-user screen and anything else opens the one-element
        // screen.
        boolean user = element.getType() == ContactInfoFactory.USER_TYPE;
        Intent intent = new Intent().setClassName(activity, PACKAGE + (user ? ".OtherUserActivity" : ".OneElementActivity"));
        BundleUtils.putExtra(intent, "bundle_param_element", Element.toKey(element.getType(), element.getId()));
        // The extra's key and its value depend on the kind of screen: "user_activity" or
        // "one_element_start_fragment", with the string of the matching marks action as the value.
        BundleUtils.putExtra(intent, user ? "user_activity" : "one_element_start_fragment",
                activity.getString(user ? ru.talvovan.app_288000042592.R.string.action_marks_with_user
                        : ru.talvovan.app_288000042592.R.string.action_element_marks));
        // The folder and the three start-mark ids let the target screen open the folder and scroll
        // to this mark.
        BundleUtils.putExtra(intent, "marks_folder_id", mark.folderId);
        BundleUtils.putExtra(intent, "start_mark_increment_id", mark.id);
        BundleUtils.putExtra(intent, "start_mark_ser_id", mark.serId);
        BundleUtils.putExtra(intent, "start_mark_num_id", mark.numId);
        BaseActivity.startActivitySafe(activity, intent, "marks:go_to_folder");
    }

    /** Name of a mark colour in the editor; colour 0 is a mark without a colour. */
    public static String getColorName(int color) {
        // Colour 0 and any value outside 1..5 give "Без цвета". flagName, by contrast, maps such
        // values to flag 0.
        return color > 0 && color < COLOR_NAMES.length ? COLOR_NAMES[color] : "Без цвета";
    }

    // ---- The marks of one element (the marks tab of an element's page) ----

    public interface PermissionRequester {
        void requestPermission();
    }

    public interface FolderDialogListener {
        void onCreateFolder();
    }

    public interface PointProvider {
        android.graphics.Point getPoint();
    }

    public interface MarkActionListener {
        void onMarkAction(int ser, int num);
    }

    /**
     * Positions match the statusFilter values that reload tests: 0 for all, 1 for a reminder still
     * ahead, 2 for one that has come.
     */
    private static final String[] STATUS_NAMES = {"Все", "Установлен", "Активен"};
    private BaseActivity activity;
    private app.marks.BaseFragment fragment;
    /** The element: its type (ser) and id (num); the folder shown (-1: the top). */
    public int elementNum = -1;
    public int elementSer = -1;
    public int folderId = -1;
    /**
     * 0 means no colour filter; 1 to 5 keep only marks of that colour.
     */
    private int colorFilter = 0;
    private int statusFilter = 0;
    /**
     * Never null: the constructor, setSearchString and closeSearch all store "" instead of null.
     */
    private String searchString = "";
    /**
     * The adapter gets this same list instance, so reload must clear and refill it rather than
     * replace it.
     */
    private final ArrayList<Mark> elementMarks = new ArrayList<>();
    private app.adapters.MarkListAdapter marksAdapter;
    private android.widget.LinearLayout searchLayout;
    private android.widget.EditText searchText;
    private android.widget.Spinner colorSpinner;
    private android.widget.Spinner statusSpinner;
    private android.view.View noMarksView;
    private android.widget.TextView noMarksCaption;
    private android.widget.ListView listView;
    private android.view.View upFolderLayout;
    private android.view.View preloaderLayout;

    /**
     * Stores only the element, the folder and the starting filters. A reminder request starts on
     * the "Активен" filter (2). No views exist yet, so nothing is read until setViews.
     */
    public MarksRepresentationController(BaseActivity activity, app.marks.BaseFragment fragment, int elementNum, int elementSer,
                                         int folderId, util.Logger.ElementId startMark, int startIncrementId, boolean tryOpenReminder,
                                         String searchString, int permissionRequest, listeners.ElementSelectListener selectListener,
                                         PermissionRequester permissionRequester, FolderDialogListener folderDialogListener,
                                         PointProvider pointProvider, MarkActionListener markActionListener) {
        this.activity = activity;
        this.fragment = fragment;
        this.elementNum = elementNum;
        this.elementSer = elementSer;
        this.folderId = folderId;
        this.statusFilter = tryOpenReminder ? 2 : 0;
        this.searchString = searchString == null ? "" : searchString;
    }

    /** Takes the views of the marks tab (those it uses; the others may be null) and shows the list. */
    public void setViews(android.widget.LinearLayout alarmsLayout, android.widget.ImageView alarmImage, android.widget.TextView alarmCaption,
                         android.widget.RelativeLayout alarmAnimationLayout, android.widget.TextView alarmAnimationCountText,
                         android.widget.LinearLayout baseLayout, android.widget.LinearLayout filterLayout,
                         android.widget.LinearLayout dropFiltersImgLayout, android.widget.ImageView dropFiltersImg,
                         android.widget.LinearLayout colorFilterLayout, android.widget.Spinner colorFilter, android.widget.ImageView colorFilterImage,
                         android.widget.LinearLayout reminderFilterLayout, android.widget.Spinner reminderFilter, android.widget.ImageView reminderFilterImage,
                         android.widget.LinearLayout searchBtnLay, android.widget.ImageView searchBtnFromFilters,
                         android.widget.LinearLayout searchLayout, android.widget.ImageView searchBtn, android.widget.LinearLayout searchEditLayout,
                         android.widget.EditText searchText, android.widget.ImageView searchProgress,
                         android.widget.LinearLayout searchBtnDefaultLayout, android.widget.ImageView searchBtnDefault,
                         android.widget.LinearLayout searchNavigationLayout, android.widget.TextView searchNavigationText,
                         android.widget.ImageView searchNavigationNextBtn, android.widget.ImageView searchNavigationPrevBtn,
                         android.widget.LinearLayout searchCloseLay, android.widget.ImageView searchClose,
                         android.widget.ScrollView noMarksScrollView, android.widget.LinearLayout noMarksTotalLayout,
                         android.widget.LinearLayout noMarksCaptionTopLayout, android.widget.LinearLayout noMarksReminderLayout,
                         android.widget.TextView noMarksReminderMessage, android.widget.TextView noMarksReminderButtonHide,
                         android.widget.TextView noMarksCaptionText, android.widget.LinearLayout noMarksAddMarkLayout,
                         android.widget.TextView noMarksAddMarkAddText, android.widget.LinearLayout noMarksDummyBottomLayout,
                         android.widget.TextView noMarksCaptionTextInvisible, android.widget.LinearLayout listViewLayout,
                         android.widget.LinearLayout listViewUpFolderLayout, android.widget.LinearLayout listViewCopyCutLayout,
                         android.widget.ListView listView, android.widget.LinearLayout sendMarkPanel, android.widget.Spinner dummySpinner,
                         android.widget.ImageButton btnFlag, android.widget.ImageButton btnReminder, android.widget.LinearLayout markTextLayout,
                         android.widget.EditText markText, android.widget.ImageView menuImg, android.widget.LinearLayout btnSendLayout,
                         android.widget.ImageView btnSend, android.widget.TextView sendMarkPanelReminderText,
                         android.widget.ScrollView sendAttachmentsScrollView, android.view.ViewGroup sendAttachmentsPanel, Object unused,
                         android.widget.ImageView addMarkImg, android.widget.LinearLayout preloaderLayout, android.widget.ImageView preloaderImageView,
                         android.widget.LinearLayout favoriteLayout, android.widget.ImageView favoriteImg) {
        // Keeps only the views that later methods update; each use is null-checked.
        this.searchLayout = searchLayout;
        this.searchText = searchText;
        this.colorSpinner = colorFilter;
        this.statusSpinner = reminderFilter;
        this.noMarksView = noMarksScrollView;
        this.noMarksCaption = noMarksCaptionText;
        this.listView = listView;
        this.upFolderLayout = listViewUpFolderLayout;
        this.preloaderLayout = preloaderLayout;
        // The preloader stays hidden until onBusyChanged shows it.
        if (preloaderLayout != null) preloaderLayout.setVisibility(android.view.View.GONE);
        if (colorFilter != null) {
            // The selection is set before the listener is attached. The spinner's later report of
            // that same position equals the stored filter, so the listener skips it.
            colorFilter.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, COLOR_NAMES));
            colorFilter.setSelection(this.colorFilter);
            colorFilter.setOnItemSelectedListener(filterListener(true));
        }
        if (reminderFilter != null) {
            reminderFilter.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, STATUS_NAMES));
            reminderFilter.setSelection(this.statusFilter);
            reminderFilter.setOnItemSelectedListener(filterListener(false));
        }
        // The search bar starts open only when a search string was given.
        if (searchLayout != null) searchLayout.setVisibility(searchString.length() > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        if (searchText != null) {
            searchText.setText(searchString);
            // The watcher is added after the first setText, so the starting text triggers no
            // reload; each later edit stores the text and reloads.
            searchText.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(android.text.Editable s) {
                    MarksRepresentationController.this.searchString = s.toString();
                    reload();
                }
            });
        }
        // Only shows the search bar; the filter changes only once text is typed.
        if (searchBtnFromFilters != null) searchBtnFromFilters.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if (MarksRepresentationController.this.searchLayout != null) {
                    MarksRepresentationController.this.searchLayout.setVisibility(android.view.View.VISIBLE);
                }
            }
        });
        if (searchClose != null) searchClose.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                closeSearch();
            }
        });
        if (listViewUpFolderLayout != null) listViewUpFolderLayout.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                goUpFolder();
            }
        });
        // A new mark is created in the shown folder, with the folder id passed as it stands.
        if (addMarkImg != null) addMarkImg.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                Intent intent = new Intent().setClassName(MarksRepresentationController.this.activity, PACKAGE + ".MarkEditActivity");
                BundleUtils.putExtra(intent, "bundle_param_element", Element.toKey(elementSer, elementNum));
                BundleUtils.putExtra(intent, "mark_folder_id", MarksRepresentationController.this.folderId);
                BaseActivity.startActivityForResultFromActivity(MarksRepresentationController.this.activity, intent, EDIT_MARK_REQUEST, "element_marks:add");
            }
        });
        // Tapping a folder row shows its contents by making its own id the shown folder. Tapping
        // any other row opens the editor with the current search text, or with none when the
        // search is empty.
        marksAdapter = new app.adapters.MarkListAdapter(activity, elementMarks, null, new app.adapters.MarkListAdapter.MarkCallback() {
            @Override
            public void onMark(Mark mark) {
                if (mark == null) return;
                if (mark.folder) {
                    MarksRepresentationController.this.folderId = mark.id;
                    reload();
                } else {
                    openMark(MarksRepresentationController.this.activity, mark, elementNum, elementSer, "element_marks:click",
                            MarksRepresentationController.this.searchString.length() > 0 ? MarksRepresentationController.this.searchString : null);
                }
            }
        }, null, null, null, null, null, false);
        // reload comes last, after the adapter and all views are in place.
        if (listView != null) listView.setAdapter(marksAdapter);
        reload();
    }

    private android.widget.AdapterView.OnItemSelectedListener filterListener(final boolean color) {
        return new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // Picking the position already in effect does nothing. For example, after
                // tryOpenReminder sets statusFilter to 2, the spinner's report of position 2
                // causes no second reload.
                int old = color ? colorFilter : statusFilter;
                if (old == position) return;
                if (color) colorFilter = position;
                else statusFilter = position;
                reload();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        };
    }

    /** Reads the element's marks of the shown folder that pass the filters and the search. */
    public void reload() {
        // The shared list is emptied first, so it holds only this query's rows.
        elementMarks.clear();
        // Rows with a negative MRK_STATE are never listed.
        StringBuilder sql = new StringBuilder("SELECT * FROM Marks WHERE MRK_STATE >= 0 AND MRK_ELEMENT_ID = ? AND MRK_ELEMENT_TYPE = ? AND MRK_FOLDER = ?");
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(elementNum));
        args.add(String.valueOf(elementSer));
        // The top level is stored as folder 0, so folderId -1 becomes 0 here.
        args.add(String.valueOf(Math.max(folderId, 0)));
        // The current time in seconds, matching the reminder times compared below.
        String now = String.valueOf(System.currentTimeMillis() / 1000L);
        if (colorFilter > 0) {
            sql.append(" AND MRK_COLOR = ?");
            args.add(String.valueOf(colorFilter));
        }
        // Status 1 keeps reminders still ahead and status 2 keeps those set and already due. With
        // now at 1000, a reminder at 1500 is status 1, one at 900 is status 2, and 0 matches
        // neither.
        if (statusFilter == 1) {
            sql.append(" AND MRK_REMIND_TIME > ?");
            args.add(now);
        } else if (statusFilter == 2) {
            sql.append(" AND MRK_REMIND_TIME > 0 AND MRK_REMIND_TIME <= ?");
            args.add(now);
        }
        if (searchString.length() > 0) {
            sql.append(" AND MRK_TEXT LIKE ?");
            // The text is wrapped in % for a substring match, so % or _ typed in the search also
            // act as LIKE wildcards.
            args.add("%" + searchString + "%");
        }
        // Newest update first, and on equal times the higher id first.
        sql.append(" ORDER BY MRK_UPDATED DESC, MRK_ID DESC");
        // The element is looked up once and shared by every Mark built below.
        Element element = ContactInfoFactory.getElement(elementNum, elementSer);
        try (android.database.Cursor c = system.Database.get().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                // A row whose column 6 holds "folder" becomes a folder mark, which the adapter
                // callback opens as a folder.
                boolean folder = "folder".equals(c.getString(6));
                elementMarks.add(new Mark(element, c.getInt(2), c.getString(13), c.getInt(11), c.getInt(12), c.getInt(10),
                        c.getInt(7), c.getInt(8), c.getInt(3), c.getInt(14), folder, false, c.getInt(0), c.getInt(1)));
            }
        }
        // The adapter is told only after the list is refilled.
        if (marksAdapter != null) marksAdapter.notifyDataSetChanged();
        boolean empty = elementMarks.isEmpty();
        // With any filter or search active, the empty caption offers a reset that works on tap.
        boolean filtered = colorFilter > 0 || statusFilter > 0 || searchString.length() > 0;
        if (noMarksCaption != null) noMarksCaption.setText(filtered ? "Нет пометок\r\n(сбросить фильтры)" : "Нет пометок");
        if (noMarksCaption != null && filtered) noMarksCaption.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                resetFilters();
            }
        });
        // The list and the empty view swap, and the up row shows only inside a folder (folderId >
        // 0).
        if (noMarksView != null) noMarksView.setVisibility(empty ? android.view.View.VISIBLE : android.view.View.GONE);
        if (listView != null) listView.setVisibility(empty ? android.view.View.GONE : android.view.View.VISIBLE);
        if (upFolderLayout != null) upFolderLayout.setVisibility(folderId > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    private void resetFilters() {
        // The fields are cleared before the spinners, so the spinner callbacks see unchanged
        // positions and skip reloading; closeSearch then does the single reload.
        colorFilter = 0;
        statusFilter = 0;
        if (colorSpinner != null) colorSpinner.setSelection(0);
        if (statusSpinner != null) statusSpinner.setSelection(0);
        closeSearch();
    }

    private void closeSearch() {
        if (searchLayout != null) searchLayout.setVisibility(android.view.View.GONE);
        if (searchText != null) searchText.setText("");
        searchString = "";
        reload();
    }

    private void goUpFolder() {
        // Reads the shown folder's own MRK_FOLDER, which is its parent. If no row is found or the
        // parent is 0, the view returns to the top (-1). A folder inside folder 5 goes to 5;
        // folder 5 at the top goes to -1.
        int parent = 0;
        try (android.database.Cursor c = system.Database.query(system.DbSchema.Marks.selectById("MRK_FOLDER", folderId))) {
            if (c.moveToFirst()) parent = c.getInt(0);
        }
        folderId = parent > 0 ? parent : -1;
        reload();
    }

    /** Back closes the search first, then leaves the folder; false when there was nothing to close. */
    public boolean handleBackPressed() {
        // An open search bar is closed before any folder is left, so Back takes two presses to get
        // out of a searched subfolder.
        if (searchLayout != null && searchLayout.getVisibility() == android.view.View.VISIBLE) {
            closeSearch();
            return true;
        }
        if (folderId > 0) {
            goUpFolder();
            return true;
        }
        return false;
    }

    /** Shows the reminders that came (the "Активен" filter) when asked to. */
    public void tryOpenReminder(boolean open) {
        if (open) {
            // The field is set before the spinner, so the spinner's callback sees position 2 as no
            // change and only the reload below runs.
            statusFilter = 2;
            if (statusSpinner != null) statusSpinner.setSelection(2);
            reload();
        }
    }

    public void setSearchString(String text) {
        searchString = text == null ? "" : text;
        if (searchLayout != null) searchLayout.setVisibility(searchString.length() > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        // The EditText is set only when its text differs, because setText fires the watcher, which
        // would reload again.
        if (searchText != null && !searchString.equals(searchText.getText().toString())) searchText.setText(searchString);
        reload();
    }

    public int getFolderId() {
        return folderId;
    }

    /**
     * A mark changed in the editor: filters that would hide it (its colour, its reminder state)
     * are cleared, and the list is read again.
     */
    public void changeFilters(int markId) {
        try (android.database.Cursor c = system.Database.query(system.DbSchema.Queries.selectMarkById(markId, -1, -1))) {
            if (c.moveToFirst()) {
                // Works out the mark's status the same way reload filters: remind 0 gives 0, a
                // time ahead gives 1, a past time gives 2. A colour filter of 2 on a mark of
                // colour 4 is cleared, so the changed mark stays visible.
                int color = c.getInt(11);
                int remind = c.getInt(12);
                int now = (int) (System.currentTimeMillis() / 1000L);
                int status = remind <= 0 ? 0 : (remind > now ? 1 : 2);
                if (colorFilter > 0 && colorFilter != color) colorFilter = 0;
                if (statusFilter > 0 && statusFilter != status) statusFilter = 0;
                // The spinners follow the fields already updated, so their callbacks see no
                // change.
                if (colorSpinner != null) colorSpinner.setSelection(colorFilter);
                if (statusSpinner != null) statusSpinner.setSelection(statusFilter);
            }
        }
        // Reloads even when the mark is not found.
        reload();
    }

    /** Asks the name of a new folder and makes it in the shown folder. */
    public void showFolderDialog() {
        final android.widget.EditText name = new android.widget.EditText(activity);
        new android.app.AlertDialog.Builder(activity).setTitle("Создать папку пометок").setView(name)
                .setPositiveButton("Создать", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        String text = name.getText().toString().trim();
                        // A blank or whitespace-only name makes nothing; the dialog still closes.
                        if (text.length() == 0) return;
                        android.content.ContentValues values = new android.content.ContentValues();
                        int now = (int) (System.currentTimeMillis() / 1000L);
                        // The new folder sits in the shown folder, with the top level as 0, the
                        // same value reload queries.
                        values.put("MRK_FOLDER", Math.max(folderId, 0));
                        values.put("MRK_ELEMENT_ID", elementNum);
                        values.put("MRK_ELEMENT_TYPE", elementSer);
                        // The same "folder" value that reload tests to treat a row as a folder.
                        values.put("MRK_ITEM_TYPE", "folder");
                        values.put("MRK_CREATED", now);
                        values.put("MRK_UPDATED", now);
                        values.put("MRK_TEXT", text);
                        system.Database.get().insert("Marks", null, values);
                        reload();
                    }
                }).setNegativeButton("Отмена", null).show();
    }

    /** Mark changes (messages 64, 65, 67) reload the list. */
    public boolean handleMessage(android.os.Message msg) {
        if (msg.what == AlarmScheduler.MSG_MARK_CHANGED || msg.what == AlarmScheduler.MSG_MARK_DATA_CHANGED || msg.what == AlarmScheduler.MSG_MARK_LINK_CHANGED) {
            reload();
        }
        // Always returns false, even after reloading.
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_MARK_REQUEST && resultCode == android.app.Activity.RESULT_OK) {
            // Only a positive id from an accepted edit adjusts the filters; a missing id (default
            // -1) changes nothing.
            int markId = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
            if (markId > 0) changeFilters(markId);
        }
    }

    public void onBusyChanged(boolean busy) {
        if (preloaderLayout != null) preloaderLayout.setVisibility(busy ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    public void onResume() {
        // Reads the list again on return, since marks may have changed while the screen was away.
        reload();
    }

    public void onPause() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
