/*
 * Asks what to do with an element being removed from contacts: delete it (action 0), or move it
 * (action 1) to a group picked from a spinner or to a new group whose name is typed. loadGroups
 * builds a static list in which index 0 is a null placeholder whenever real groups exist, so
 * spinner positions, the groups list and the groupsNames list all share indices, and position 0
 * serves as the hint. The find methods search that list, so they depend on loadGroups having run.
 * Each show rebuilds the list, resets the static flags and replaces the previous dialog. A
 * one-element reported flag, shared by OK, cancel and the dismiss listener, makes the listener
 * hear -1 whenever the dialog closes without OK or cancel having reported first.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import app.jalrotix.DeviceScale;
import model.ContactInfoFactory;
import model.ContactList;
import model.Element;
import text.StringUtils;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

@SuppressWarnings({"unused"})
public class MoveFromContactsDialog {

    // The dialog now on screen, or null; the OK, cancel and dismiss paths all clear it.
    private static Dialog dialog = null;
    // Eligible groups sorted by Element's comparator, with null at index 0 when the list is not
    // empty; these indices match spinner positions.
    private static ArrayList<Element.ContactGroupItem> groups = new ArrayList<>();
    // Set to true when the arrow image or the surrounding layout opens the spinner, and reset on
    // every show.
    private static boolean spinnerClicked = false;
    // Lets the item-selected listener swallow the first selection callback the spinner delivers
    // after each show.
    private static boolean firstSelectionSeen = false;
    private static float captionTextSize = 0f;

    public interface OnGroupChosenListener {
        /**
         * @param action 0 — удалить агрегат, 1 — переместить (существующая группа или новая), -1 — отмена диалога или та же группа
         * @param contactGroup выбранная существующая группа (при необходимости)
         * @param modifiedName название новой группы (если создаётся)
         */
        void onGroupChosen(int action, Element.ContactGroupItem contactGroup,
                           String modifiedName);
    }

    // Rebuilds groups from ContactInfoFactory.getList(-1), keeping only entries that are non-null,
    // not stubs and not protected.
    public static void loadGroups() {
        groups.clear();
        ContactList list = ContactInfoFactory.getList(-1);
        ArrayList<Element> listElements = new ArrayList<>();
        list.fillElements(listElements);
        int count = 0;
        if (listElements != null) {
            for (Element element: listElements) {
                if ((element != null) && !element.isStub()) {
                    if (!element.isProtected()) {
                        // группа типа 1 получает общее название
                        if (element.getType() == 1) {
                            // This changes the element's own name, not just its label in the list.
                            element.setName("Прочие контакты");
                        }
                        // Any element that passes the filters must be a ContactGroupItem, or this
                        // cast throws ClassCastException.
                        groups.add((Element.ContactGroupItem) element);
                        count++;
                    }
                }
            }
        }
        // Sorting happens before the null placeholder is added, so the comparator never sees null.
        Collections.sort(groups, Element.getComparator());
        if (count > 0) {
            // For example, three eligible groups give [null, A, B, C]; with no eligible groups the
            // list stays empty and no placeholder is added.
            groups.add(0, null);
        }
    }

    /**
     * Поиск порядкового номера группы (группы).
     *
     * @param group элемент-группа
     * @return порядковый номер группы.
     */
    public static int findGroupIndex(Element group) {
        // A null group or an empty list both give 0, the hint position.
        if (group == null) {
            return 0;
        }
        if (groups.size() == 0) {
            return 0;
        }
        int result = -1;
        // Index 0 is skipped because it holds null; the result is the first group whose parent
        // equals the argument or whose name matches it, or -1 if none does.
        for (int i = 0; i< groups.size(); i++) {
            Element candidate = groups.get(i);
            if ((candidate != null) && (candidate instanceof Element.ContactGroupItem)) {
                Element parent = ((Element.ContactGroupItem) candidate).parent;
                if ((parent != null) && parent.equals(group)) {
                    result = i;
                    break;
                }
                else if (((Element.ContactGroupItem) candidate).getName().equals(group.getName())) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Поиск порядкового номера группы (группы) по ее имени.
     *
     * @param groupName имя группы
     * @return порядковый номер группы.
     */
    public static int findGroupIndexByName(String groupName) {
        // Same conventions as findGroupIndex: null or an empty list give 0, and no match gives -1.
        if (groupName == null) {
            return 0;
        }
        if (groups.size() == 0) {
            return 0;
        }
        int result = -1;
        for (int i = 0; i< groups.size(); i++) {
            Element candidate = groups.get(i);
            if ((candidate != null) && (candidate instanceof Element.ContactGroupItem)) {
                if (((Element.ContactGroupItem) candidate).getName().equals(groupName)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    // Measures spinnerLo with unspecified specs to get its natural height, then gives that height
    // to both radio buttons and the edit field so the rows line up; any null argument makes it do
    // nothing.
    public static void matchViewHeights(LinearLayout spinnerLo, EditText groupEdit,
                                        RadioButton rb1, RadioButton rb2) {
        if ((spinnerLo == null) || (groupEdit == null) || (rb1 == null) || (rb2 == null)) {
            return;
        }
        spinnerLo.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int h = spinnerLo.getMeasuredHeight();
        rb2.setHeight(h);
        rb1.setHeight(h);
        groupEdit.setHeight(h);
    }

    // Toggles the cursor, focus and clickability together; the touch listener re-enables the field
    // later.
    public static void setEditTextActive(EditText edit, boolean active) {
        if (edit == null) {
            return;
        }
        edit.setCursorVisible(active);
        edit.setFocusable(active);
        edit.setFocusableInTouchMode(active);
        edit.setClickable(active);
    }

    // userId is passed to containsUser and, when it is 0 or more, permits falling back to the
    // element's own group for the initial selection.
    public static void showMoveFromContactsDialog(final BaseActivity activity, int userId, final Element element, Element currentGroup, final OnGroupChosenListener listener) {
        // Replaces any earlier dialog and resets both flags, so state from a previous show cannot
        // suppress or skew callbacks.
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        spinnerClicked = false;
        firstSelectionSeen = false;
        RelativeLayout view0 = (RelativeLayout) BaseActivity.getInflater(activity).inflate(R.layout.move_from_contacts_dialog_layout, null);
        dialog = DialogFactory.createDialog(activity, view0);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The caption uses the raw DeviceScale size, while the list items and the edit field use
        // the scaled textSize.
        captionTextSize = DeviceScale.getTextSize();
        int textSize = ViewUtils.scaleTextSize((int) captionTextSize);

        int padding = 0;
        float itemPaddingDp = 5;
        float middlePaddingDp = 10;

        LinearLayout loTop1 = (LinearLayout) view0.findViewById(R.id.moveFromContactsDialogTopPart);
        NinePatchDrawable partBackground = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top);
        DrawableHelper.setBackground(loTop1, partBackground);

        padding = ViewUtils.dpToPx(15, activity);
        LinearLayout loTop2 = (LinearLayout) view0.findViewById(R.id.moveFromContactsDialogCaptionLayout);
        partBackground = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top_content);
        DrawableHelper.setBackground(loTop2, partBackground);
        loTop2.setPadding(0, 0, 0, padding);

        padding = ViewUtils.dpToPx(middlePaddingDp, activity);
        LinearLayout loMiddle = (LinearLayout) view0.findViewById(R.id.moveFromContactsDialogMiddlePart);
        partBackground = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom_content);
        DrawableHelper.setBackground(loMiddle, partBackground);
        loMiddle.setPadding(padding, 0, padding, 0);

        LinearLayout loBottom = (LinearLayout) view0.findViewById(R.id.moveFromContactsDialogBottomPart);
        partBackground = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom);
        DrawableHelper.setBackground(loBottom, partBackground);

        TextView captionTv;
        captionTv = (TextView) view0.findViewById(R.id.moveFromContactsDialogCaptionText);
        ViewUtils.applyFont(captionTv, activity);
        ViewUtils.setTextSize(captionTv, captionTextSize);

        loadGroups();
        ArrayList<String> groupsNames = new ArrayList<>();
        for (int i=0; i< groups.size(); i++) {
            Element group = groups.get(i);
            // The null placeholder at index 0 becomes an empty name, which keeps groupsNames
            // parallel to groups.
            String groupName = (group != null) ? group.getName() : "";
            groupsNames.add(groupName);
        }
        boolean noGroups = groups.size() == 0;  // нет групп
        if (noGroups) {
            // With no groups, the adapter gets a single hint row at position 0 so the spinner is
            // never empty.
            groupsNames.add("Выберите группу");
        }

        final int itemPadding = ViewUtils.dpToPx(itemPaddingDp, activity);

        // Position 0 shows the hint text in translucent black when the spinner is closed, and it
        // is hidden in the open drop-down list.
        ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, groupsNames) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view == null) {
                    return convertView;
                }
                TextView itemTv = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                ViewUtils.applyFont(itemTv, activity);
                itemTv.setPadding(itemPadding, itemPadding, itemTv.getPaddingRight(), itemPadding);
                ViewUtils.setTextSize(itemTv, textSize);
                boolean isHint = position == 0;
                String colorString = isHint ? "#60000000" : "#000000";
                if (isHint) {
                    itemTv.setText("Выберите группу");
                }
                itemTv.setTextColor(Color.parseColor(colorString));
                return itemTv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = null;
                boolean isHint = position == 0;
                if (isHint) {
                    // A zero-height, GONE TextView keeps the hint row out of the drop-down list.
                    TextView hintTv = new TextView(getContext());
                    view = hintTv;
                    view.setVisibility(View.GONE);
                    hintTv.setHeight(0);
                    view.setVisibility(View.GONE);
                }
                else {
                    // Passing null instead of convertView makes each real row come from a freshly
                    // built view, so a recycled hidden hint view is never reused for it.
                    view = super.getDropDownView(position, null, parent);
                    TextView itemTv = (TextView) view;
                    view.setBackgroundColor(Color.WHITE);
                    ViewUtils.applyFont(itemTv, activity);
                    itemTv.setPadding(itemPadding, itemPadding, itemTv.getPaddingRight(), itemPadding);
                    ViewUtils.setTextSize(itemTv, textSize);
                }
                return view;
            }
        };

        LinearLayout spinnerLo = (LinearLayout) view0.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);
        // Starts hidden because "delete" is checked by default.
        spinnerLo.setVisibility(View.GONE);

        RadioButton rbFromList = (RadioButton) view0.findViewById(R.id.moveFromContactsDialogRbFromList);

        RadioButton rbOther = (RadioButton) view0.findViewById(R.id.moveFromContactsDialogRbOther);
        String s = StringUtils.getString(activity, R.string.add_to_contacts_dialog_new_group_chooser_caption);
        rbOther.setText(s);

        RadioButton rbDelete = (RadioButton) view0.findViewById(R.id.moveFromContactsDialogActionDeleteRb);
        rbDelete.setChecked(true);  // по умолчанию

        RadioButton rbToOtherGroup = (RadioButton) view0.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);

        // Used by both action radio buttons: the group-choice section shows only while "delete" is
        // not checked.
        View.OnClickListener rbListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean showSpinner = true;
                if (rbDelete != null) {
                    if (rbDelete.isChecked()) {
                        showSpinner = false;
                    }
                }
                spinnerLo.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
            }
        };

        rbDelete.setOnClickListener(rbListener);
        rbToOtherGroup.setOnClickListener(rbListener);

        final EditText groupNameEdit = (EditText) view0.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
        ViewUtils.applyFont(groupNameEdit, activity);
        ViewUtils.setTextSize(groupNameEdit, textSize);
        // Touching the field selects the new-group option and makes the field editable; returning
        // false lets normal touch handling place focus and the cursor.
        groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rbOther != null) {
                    if (!rbOther.isChecked()) {
                        rbOther.setChecked(true);
                    }
                }
                setEditTextActive(groupNameEdit, true);
                return false;
            }
        });
        groupNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditTextActive(groupNameEdit, true);
            }
        });
        // A one-element array, so the anonymous listeners can set the flag; it stops onDismiss
        // from sending a second report after OK or cancel.
        final boolean[] reported = {false};
        // Reports -1 first, then dismisses; the onDismiss that follows sees reported set and does
        // not report again.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reported[0] = true;
                if (listener != null) {
                    listener.onGroupChosen(-1, null, null);
                }
                if (groupNameEdit != null) {
                    BaseActivity.hideKeyboard(activity, groupNameEdit);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };

        ImageButton btnCancel = (ImageButton) view0.findViewById(R.id.moveFromContactsDialogBtnCancel);
        btnCancel.setOnClickListener(cancelListener);

        ImageButton btnClose = (ImageButton) view0.findViewById(R.id.moveFromContactsDialogCaptionBtnClose);
        btnClose.setOnClickListener(cancelListener);

        LinearLayout spinnerLayout = (LinearLayout) view0.findViewById(R.id.moveFromContactsDialogSpinnerLayout);

        final Spinner spinner = (Spinner) view0.findViewById(R.id.moveFromContactsDialogGroupSpinner);
        spinner.setAdapter(groupAdapter);

        // Lets the arrow image and the surrounding layout open the spinner popup as well.
        View.OnClickListener cliListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinner != null) {
                    spinner.performClick();
                    spinnerClicked = true;
                }
            }
        };
        View dropDown0 = (ImageView) view0.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage);
        if (dropDown0 != null) {
            dropDown0.setOnClickListener(cliListener);
        }
        if (spinnerLayout != null) {
            spinnerLayout.setOnClickListener(cliListener);
        }

        // Initial choice, in order: the current group, then the element's own group, then the
        // group named "Мои контакты". suggestedGroupName holds a name used later to prefill the new-group
        // field.
        int selection = -1;
        String suggestedGroupName = null;
        if (currentGroup != null) {
            int index = findGroupIndex(currentGroup);
            if (index >= 0) {
                selection = index;
            }
        }
        // Example: currentGroup is null, userId is 5 and the element is named "Work" with no
        // match; selection stays -1 and suggestedGroupName becomes "Work", so the lookup by the
        // default name below is skipped.
        if ((selection < 0) && (userId >= 0) && (element != null)) {
            suggestedGroupName = element.getName();
            selection = findGroupIndex(element);
        }

        if ((selection < 0) && (suggestedGroupName == null)) {
            selection = findGroupIndexByName("Мои контакты");
            suggestedGroupName = "Мои контакты";
        }
        // With groups present, the spinner is set to selection and then to position 1; with none,
        // it stays at the hint row 0.
        int initialSelection = 0;
        if (!noGroups) {
            spinner.setSelection(selection);
            initialSelection = 1;
        }
        spinner.setSelection(initialSelection);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // игнорируем первый автоматический вызов при создании
                if (!firstSelectionSeen) {
                    firstSelectionSeen = true;
                    return;
                }
                // Any later user selection switches to the "from list" option and locks the name
                // field, hiding the keyboard.
                if (position >= 0) {
                    if ((rbFromList != null) && !rbFromList.isChecked()) {
                        rbFromList.setChecked(true);
                    }
                    if (groupNameEdit != null) {
                        BaseActivity.hideKeyboard(activity, groupNameEdit);
                        setEditTextActive(groupNameEdit, false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }

        });
        // A positive selection means a real group matched, so "from list" is checked; the posted
        // Runnable runs later on the UI thread, after this method returns.
        if (selection > 0) {
            rbFromList.post(new Runnable() {
                @Override
                public void run() {
                    if (rbFromList != null) {
                        rbFromList.setChecked(true);
                    }
                    if (spinner != null) {
                        spinner.requestFocus();
                    }
                }
            });
        }
        else {
            // Otherwise the field is prefilled with suggestedGroupName, unless that name already appears
            // in the list, in which case "Мои контакты" is used. The cursor is placed at the end.
            if ((suggestedGroupName != null) && !groupsNames.contains(suggestedGroupName)) {
                groupNameEdit.setText(suggestedGroupName);
            }
            else
            {
                groupNameEdit.setText("Мои контакты");
            }
            groupNameEdit.setSelection(groupNameEdit.getText().length());
            rbOther.post(new Runnable() {
                @Override
                public void run() {
                    rbOther.setChecked(true);
                }
            });
        }
        final ImageButton btnOk = (ImageButton) view0.findViewById(R.id.moveFromContactsDialogBtnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete reports action 0; if neither action button is checked, nothing is
                // reported here, and onDismiss then sends -1.
                if (rbDelete.isChecked()) {
                    // удаляем агрегат
                    if (listener != null) {
                        listener.onGroupChosen(0, null, null);
                    }
                    reported[0] = true;
                }
                else if (rbToOtherGroup.isChecked()) {
                    // перемещаем в другую группу
                    String modifiedName = null;
                    Element.ContactGroupItem newGroup = null;
                    if ((rbFromList != null) && rbFromList.isChecked()) {
                        int index = spinner.getSelectedItemPosition();
                        // Position 0 is the hint, so it leaves newGroup null; the toast is shown
                        // and the return keeps the dialog open.
                        if (index > 0) {
                            newGroup = groups.get(index);
                        }
                        if (newGroup == null) {
                            String warnString = "Необходимо выбрать группу";
                            Toast.makeText(activity, warnString, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    else if ((rbOther != null) && rbOther.isChecked()) {
                        modifiedName = (groupNameEdit != null) ? groupNameEdit.getText().toString() : null;
                        // An empty typed name is rejected in the same way, and the dialog stays
                        // open.
                        boolean isNameCorrect = !StringUtils.isEmpty(modifiedName);
                        if (!isNameCorrect) {
                            String warnString = "Необходимо ввести название группы";
                            Toast.makeText(activity, warnString, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // groupsNames also holds the empty placeholder name, or the hint entry when
                    // there are no groups, so the typed name is compared with those too.
                    if ((modifiedName != null) && groupsNames.contains(modifiedName)) {
                        String warnString = "Это название уже занято";
                        Toast.makeText(activity, warnString, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Picking an existing group that already contains userId is rejected, and the
                    // dialog stays open.
                    if ((newGroup != null) && newGroup.containsUser(userId)) {
                        // такой пользователь уже есть в группе
                        String warnString = "Пользователь уже в группе";
                        Toast.makeText(activity, warnString, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Example: currentGroup is "Work" and the user picks "Work" from the list or
                    // types "Work"; sameGroup is true, so the action is -1 rather than 1.
                    boolean sameGroup = (currentGroup != null) &&
                            ((currentGroup.equals(newGroup) || currentGroup.getName().equals(modifiedName)));
                    int action = sameGroup ? -1 : 1;
                    if (listener != null) {
                        listener.onGroupChosen(action, newGroup, modifiedName);
                    }
                    reported[0] = true;
                }
                if (groupNameEdit != null) {
                    BaseActivity.hideKeyboard(activity, groupNameEdit);
                }
                // Dismissing here fires onDismiss, which finds reported already set when OK sent a
                // report.
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        // Runs on every way the dialog can close. It reports -1 unless OK or cancel already
        // reported, and clears the static reference if it still points to this dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if ((listener != null) && !reported[0]) {
                    listener.onGroupChosen(-1, null, null);
                }
                if (groupNameEdit != null) {
                    BaseActivity.hideKeyboard(activity, groupNameEdit);
                }
                // A later show may already have replaced the static dialog, so the reference is
                // cleared only when it is still this dialog.
                if (dialog == dialogInterface) {
                    dialog = null;
                }
            }
        });

        // Runs while the views are built but not yet shown; it measures spinnerLayout, the row
        // that holds the spinner.
        matchViewHeights(spinnerLayout, groupNameEdit, rbFromList, rbOther);
        if (!noGroups) {
            // The final selection is set just before show; its callback is the one the
            // item-selected listener swallows, so it does not check "from list" or lock the name
            // field.
            spinner.setSelection(selection);
        }
        dialog.show();
    }

}
