package app.jalrotix;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Comparator;

import app.adapters.Mark;
import app.animation.BundleUtils;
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
    private static final String PACKAGE = "ru.talvovan.app_288000042592";
    private static final String[] COLOR_NAMES = {"Все", "Красный", "Оранжевый", "Желтый", "Зеленый", "Синий"};

    /** Newest change first; equal times by the larger (newer) id. */
    public static class MarkComparator implements Comparator<Mark> {
        @Override
        public int compare(Mark a, Mark b) {
            if (a.changeDate != b.changeDate) {
                return a.changeDate > b.changeDate ? -1 : 1;
            }
            return Integer.compare(b.id, a.id);
        }
    }

    /** Drawable name of the flag of a mark colour. */
    public static String flagName(int flag, boolean large) {
        int color = flag >= 0 && flag < COLOR_NAMES.length ? flag : 0;
        return (large ? "vmg_mark_flag_large_" : "vmg_mark_flag_") + color;
    }

    /** Title of an entry of the colour filter. */
    public static String getPeriodTitle(int color) {
        return COLOR_NAMES[color];
    }

    /** Icon spec of an entry of the colour filter. */
    public static String getPeriodDescription(int color, boolean large) {
        return "@drawable;" + flagName(color, large);
    }

    /** Icon spec of a reminder status: none, set, or come (the alarm). */
    public static String getStatusDescription(boolean set, boolean active) {
        if (!set) {
            return "@drawable;vmg_clock_empty";
        }
        return active ? "@drawable;vmg_alarm" : "@drawable;vmg_clock_color";
    }

    /** Details of the colour filter's first entry: how many folders the marks are kept in. */
    public static String joinFolderIds(ArrayList<Integer> folderIds) {
        int folders = 0;
        for (Integer id : folderIds) {
            if (id != null && id > 0) {
                folders++;
            }
        }
        return "папок: " + folders;
    }

    /** Details of the status filter's first entry: reminders set and reminders come. */
    public static String joinStatusCodes(ArrayList<Integer> statusCodes) {
        int set = 0;
        int active = 0;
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

    private static Intent editorIntent(BaseActivity activity, Mark mark, int elementId, int elementType, String searchText) {
        Intent intent = new Intent(activity, ru.talvovan.app_288000042592.MarkEditActivity.class);
        BundleUtils.putExtra(intent, "mark_increment_id", mark.id);
        BundleUtils.putExtra(intent, "mark_ser_id", mark.serId);
        BundleUtils.putExtra(intent, "mark_num_id", mark.numId);
        BundleUtils.putExtra(intent, "bundle_param_element", Element.formatId(elementType, elementId));
        BundleUtils.putExtra(intent, "mark_flag", mark.flag);
        BundleUtils.putExtra(intent, "mark_reminder", mark.reminderTime);
        BundleUtils.putExtra(intent, "mark_date_modify", mark.changeDate);
        BundleUtils.putExtra(intent, "mark_text", mark.text);
        BundleUtils.putExtra(intent, "mark_folder_id", mark.folderId);
        if (searchText != null) {
            BundleUtils.putExtra(intent, "mark_search_text", searchText);
        }
        return intent;
    }

    /** Opens the mark in the mark editor, with the search text to find in it. */
    public static void openMark(BaseActivity activity, Mark mark, int elementId, int elementType, String tag, String searchText) {
        BaseActivity.startActivityForResultFromActivity(activity,
                editorIntent(activity, mark, elementId, elementType, searchText), EDIT_MARK_REQUEST, tag);
    }

    /** Opens the mark of this element in the mark editor to change it. */
    public static void editMark(BaseActivity activity, Mark mark, Element element, String tag) {
        BaseActivity.startActivityForResultFromActivity(activity,
                editorIntent(activity, mark, element.getId(), element.getTabType(), null), EDIT_MARK_REQUEST, tag);
    }

    /**
     * Opens the marks tab of the mark's element (a user's screen or an element's screen) at the
     * mark's folder, scrolled to the mark.
     */
    public static void openMarkFolder(BaseActivity activity, Mark mark) {
        Element element = mark.element;
        boolean user = element.getType() == ContactInfoFactory.USER_TYPE;
        Intent intent = new Intent().setClassName(activity, PACKAGE + (user ? ".OtherUserActivity" : ".OneElementActivity"));
        BundleUtils.putExtra(intent, "bundle_param_element", Element.formatId(element.getType(), element.getId()));
        BundleUtils.putExtra(intent, user ? "user_activity" : "one_element_start_fragment",
                activity.getString(user ? ru.talvovan.app_288000042592.R.string.action_marks_with_user
                        : ru.talvovan.app_288000042592.R.string.action_element_marks));
        BundleUtils.putExtra(intent, "marks_folder_id", mark.folderId);
        BundleUtils.putExtra(intent, "start_mark_increment_id", mark.id);
        BundleUtils.putExtra(intent, "start_mark_ser_id", mark.serId);
        BundleUtils.putExtra(intent, "start_mark_num_id", mark.numId);
        BaseActivity.startActivitySafe(activity, intent, "marks:go_to_folder");
    }

    /** Name of a mark colour in the editor; colour 0 is a mark without a colour. */
    public static String getColorName(int color) {
        return color > 0 && color < COLOR_NAMES.length ? COLOR_NAMES[color] : "Без цвета";
    }
}
