package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.jalrotix.DeviceScale;
import model.ContactList;
import model.ContactInfoFactory;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;
import text.StringUtils;

public class AddToGroupDialog
{
    // диалог добавления в группу
    private static Dialog dialog;
    // группы пользователя
    private static ArrayList<Element.ContactGroupItem> groups = new ArrayList<>();

    // признак открытия спиннера
    private static boolean spinnerOpened;

    // признак того, что первый вызов onItemSelected(...) после установки адаптера уже пропущен
    private static boolean selectionPrimed;

    // размер текста в диалоге
    private static float dialogTextSize;

    // обратный вызов с результатом выбора группы
    public interface AddToGroupCallback
    {
        /**
         * This class sends choice 0 for a completed add or move. It sends 1 for cancel, dismissal,
         * or a move into ownGrp. On cancel both group and groupName are null.
         */
        void onGroupChosen(int choice, Element.ContactGroupItem group, String groupName);
    }

    // перечитать группы пользователя
    public static void reloadGroups()
    {
        groups.clear();

        ContactList groupList = ContactInfoFactory.getList(-1);

        ArrayList<Element> elements = new ArrayList<>();
        groupList.fillElements(elements);

        Iterator<Element> iter = elements.iterator();
        if (iter != null)
        {
            while (iter.hasNext())
            {
                Element elem = iter.next();

                // добавить группу, но только не защищенную и не заглушку
                if (elem != null && !elem.isProtected() && !elem.isStub())
                {
                    Element.ContactGroupItem g = null;

                    // группе с типом 1 задать название "Прочие контакты"
                    if (elem.getType() == 1)
                    {
                        // The name is set on the element itself before sorting, so it sorts and
                        // displays under "Прочие контакты".
                        elem.setName("Прочие контакты");
                        // Both branches use the same cast, so every element that passes the filter
                        // must be a ContactGroupItem; otherwise a ClassCastException is thrown
                        // here.
                        g=(Element.ContactGroupItem)elem;
                    }
                    else g=(Element.ContactGroupItem)elem;

                    groups.add(g);
                }
            }
        }
        Collections.sort(groups, Element.getComparator());

        // добавить пустой элемент вначале
        groups.add(0, null);
    }

    // возвращает индекс группы по контакту; при пустом контакте или списке возвращает 0, если не найдена - -1
    public static int indexOfContact(Element contact)
    {
        if (contact == null) return 0;
        int contactIndex = -1;

        if (groups.size() == 0) return 0;
        for (int i = 0; i < groups.size(); i++)
        {
            Element elem = groups.get(i);
            if (elem != null && elem instanceof Element.ContactGroupItem)
            {
                Element.ContactGroupItem grp = (Element.ContactGroupItem)elem;
                // A group matches by its linked element or by an equal name. The first match in
                // sorted order wins when several groups share a name.
                if ((grp.parent != null && grp.parent.equals(contact)) || (grp.getName().equals(contact.getName())))
                {
                    contactIndex = i;
                    break;
                }
            }
        }

        return contactIndex;
    }

    // возвращает индекс группы по названию; при пустом названии или списке возвращает 0, если не найдена - -1
    public static int indexOfGroupName(String groupName)
    {
        if (groupName == null) return 0;
        int groupIndex = -1;

        if (groups.size() == 0) return 0;
        for (int i = 0; i < groups.size(); i++)
        {
            Element elem = groups.get(i);
            if (elem != null && elem instanceof Element.ContactGroupItem )
            {
                Element.ContactGroupItem grp = (Element.ContactGroupItem)elem;
                if (grp.getName().equals(groupName))
                {
                    groupIndex = i;
                    break;
                }
            }
        }

        return groupIndex;
    }

    /**
     * Устанавливает одинаковые высоты виджетов по высоте radioButtonLayout.
     * @param radioButtonLayout Лейаут, по высоте которого выравниваются виджеты
     * @param groupName Поле редактирования названия группы
     * @param rbFromList Радио-кнопка для выбора группы из списка
     * @param rbNewGroup Радио-кнопка для создания новой группы
     */
    public static void equalizeHeights(LinearLayout radioButtonLayout, EditText groupName,
                                       RadioButton rbFromList, RadioButton rbNewGroup)
    {
        if (groupName == null || rbFromList == null ||
                rbNewGroup == null || radioButtonLayout == null) return;

        // измерить объект radioButtonLayout, чтобы получить его высоту
        radioButtonLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int layoutHeight = radioButtonLayout.getMeasuredHeight();

        rbNewGroup.setHeight(layoutHeight);
        rbFromList.setHeight(layoutHeight);
        groupName.setHeight(layoutHeight);
    }

    // устанавливает для поля режим редактирования и курсора
    public static void setEditable(EditText edit, boolean editable)
    {
        if (edit == null) return;

        edit.setCursorVisible(editable);
        edit.setFocusable(editable);
        edit.setFocusableInTouchMode(editable);
        edit.setClickable(editable);
    }

    // показать диалог добавления в группу
    public static void showAddToGroupDialog(final BaseActivity activity, final int clientId,
                          final Element el, final Element ownGrp, final AddToGroupCallback callback, int type)
    {
        // если диалог уже есть, закрыть его
        BaseActivity.dismissDialog(dialog);
        // Only one dialog is kept in this static field. Clearing it after each dismissal stops a
        // later show from dismissing a stale dialog.
        dialog = null;

        // Both flags are per dialog and must be reset before the new spinner and listener are
        // created.
        spinnerOpened = false;
        selectionPrimed = false;

        // получить инфлейтер
        LayoutInflater inflater = BaseActivity.getInflater(activity);

        // инфлейтить разметку диалога
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.add_to_contacts_dialog_layout, null);

        // сам диалог из диалогфабрики с кастомным лейаутом
        dialog = DialogFactory.createDialog(activity, layout);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window dialogWindow = dialog.getWindow();
        // A fully transparent window background leaves only the nine-patch parts visible as the
        // dialog shape.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // взять базовый размер шрифта в диалоге...
        dialogTextSize = DeviceScale.getTextSize();
        // ... и его скорректированное целое значение
        int textSize = ViewUtils.scaleTextSize((int)dialogTextSize);

        // верхняя часть
        LinearLayout topPart = (LinearLayout) layout.findViewById(R.id.addToContactsDialogTopPart);
        // получить nine patch drawable
        NinePatchDrawable drawable = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top);
        // установить фон разметки диалога
        DrawableHelper.setBackground(topPart, drawable);

        // отступ 15 dp снизу
        int topPartVIndent = ViewUtils.dpToPx(15.0F, activity);

        // часть с заголовком
        LinearLayout captionLayout = (LinearLayout) layout.findViewById(R.id.addToContactsDialogCaptionLayout);
        drawable = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top_content);
        DrawableHelper.setBackground(captionLayout, drawable);
        captionLayout.setPadding(0, 0, 0, topPartVIndent);

        // 10 dp отступ
        int indent10 = ViewUtils.dpToPx(10.0F, activity);

        // средняя часть
        LinearLayout middlePart = (LinearLayout) layout.findViewById(R.id.addToContactsDialogMiddlePart);

        // получить nine patch drawable
        drawable = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom_content);

        // установить фон разметки диалога
        DrawableHelper.setBackground(middlePart, drawable);

        // установить отступы
        middlePart.setPadding(indent10, 0, indent10, 0);

        // нижняя часть
        LinearLayout bottomPart = (LinearLayout) layout.findViewById(R.id.addToContactsDialogBottomPart);
        drawable = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom);
        DrawableHelper.setBackground(bottomPart, drawable);

        // TextView с заголовком диалога
        TextView dialogCaption = (TextView) layout.findViewById(R.id.addToContactsDialogCaptionText);

        ViewUtils.applyFont(dialogCaption, activity);
        ViewUtils.setTextSize(dialogCaption, dialogTextSize);

        // взять текст заголовка диалога, установить в зависимости от команды
        String cptn;

        switch (type)
        {
            case 0: // добавить в группу

                cptn = "Добавить в группу контактов";
                break;

            default: // переместить в группу

                cptn = "Переместить в группу контактов";
                break;
        }

        // установить заголовок в текстовое поле
        dialogCaption.setText(cptn);

        // перечитать группы
        reloadGroups();

        // список названий групп для спиннера
        final ArrayList<String> groupNames = new ArrayList<>();

        // заполнить название групп
        for (int i = 0; i < groups.size(); i++)
        {
            Element g = groups.get(i);
            // The placeholder becomes an empty string so that groupNames stays aligned with groups
            // and with spinner positions.
            groupNames.add(g != null ? g.getName() : "");
        }

        boolean needClearZero = false;

        // если групп нет, добавить заголовок спиннера
        if (groups.size() == 0)
        {
            needClearZero = true;

            groupNames.add("Выберите группу");
        }

        // пиксельный формат для вертикального отступа в 5 dp
        final int vPadding = ViewUtils.dpToPx(5.0F, activity);

        // создать кастомный адаптер спиннера, в размере текста в списке и в заголовке нет различий
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, groupNames)
        {
            @Override
            public View getDropDownView(int position, View cnvtView, ViewGroup prnt)
            {
                // заголовок спиннера - нулевой элемент в списке?
                boolean captionItem = (position == 0);

                View result;

                // Position 0 is collapsed to a GONE view of height 0, so the caption cannot be
                // picked from the open list. Only real groups, positions 1 and up, are shown.
                if (captionItem)
                {
                    // скрыть его
                    TextView dummyView = new TextView(getContext());
                    dummyView.setVisibility(View.GONE);
                    dummyView.setHeight(0);
                    result = dummyView;
                    result.setVisibility(View.GONE);
                }
                else
                {
                    // A null convertView is passed so that a recycled row never reuses the hidden
                    // zero-height caption view. Position 0 always gets its own hidden view.
                    result = super.getDropDownView(position, null, prnt);

                    // установить параметры
                    TextView tv = ((TextView)result);

                    // цвет фона
                    result.setBackgroundColor(Color.WHITE);

                    // стиль текста
                    ViewUtils.applyTextStyle(tv, activity);

                    // отступы
                    tv.setPadding(vPadding, vPadding, tv.getPaddingRight(), vPadding);

                    // размер текста
                    ViewUtils.setTextSize(tv, textSize);
                }

                return result;
            }

            // The caption row shows the hint in black with alpha 0x60, which is 96 of 255 or about
            // 38% opacity. Other rows use opaque black. The colour is set on every call because
            // rows are recycled between caption and group positions.
            @Override
            public View getView(int position, View cnvtView, ViewGroup prnt)
            {
                // заголовок спиннера - нулевой элемент в списке?
                final boolean captionItem = (position == 0);

                View mv = super.getView(position, cnvtView, prnt);

                if (mv == null) return cnvtView;
                TextView tv = (TextView)mv;

                // цвет фона
                mv.setBackgroundColor(Color.WHITE);

                // стиль текста
                ViewUtils.applyTextStyle(tv, activity);

                // отступы
                tv.setPadding(vPadding, vPadding, tv.getPaddingRight(), vPadding);

                // размер текста
                ViewUtils.setTextSize(tv, textSize);

                // если надо, поставить вместо текста заголовок спиннера
                String capColor = captionItem ? "#60000000" : "#000000";

                if (captionItem)
                {
                    tv.setText("Выберите группу");
                }

                tv.setTextColor(Color.parseColor(capColor));

                return tv;
            }
        };

        // радио-кнопки выбора группы из списка и создания новой группы
        final RadioButton rbFromList = (RadioButton) layout.findViewById(R.id.addToContactsDialogRbFromList);
        final RadioButton rbNewGroup = (RadioButton) layout.findViewById(R.id.addToContactsDialogRbOther);

        // лейаут и TextView с текстом ошибки
        final LinearLayout errorLayout = (LinearLayout) layout.findViewById(R.id.addToContactsDialogErrorLayout);
        final TextView errorCaption = (TextView) layout.findViewById(R.id.addToContactsDialogErrorCaption);

        ViewUtils.applyTextStyle(errorCaption, activity);
        ViewUtils.setTextSize(errorCaption, (float)textSize);

        // вначале спрятать лейаут с сообщением об ошибке
        errorLayout.setVisibility(View.GONE);

        // поле редактирования названия новой группы
        final EditText groupNameEdit = (EditText) layout.findViewById(R.id.addToContactsDialogGroupNameEdit);

        ViewUtils.applyTextStyle(groupNameEdit, activity);
        ViewUtils.setTextSize(groupNameEdit, (float)textSize);

        // тач над полем редактирования названия группы
        groupNameEdit.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // сместить выделение на радио-кнопку создания новой группы, если она не выбрана
                if(rbNewGroup != null && !rbNewGroup.isChecked())
                {
                    // погасить сообщение об ошибке
                    setErrorMessage(false, errorLayout, errorCaption, "");
                    
                    rbNewGroup.setChecked(true);
                }

                setEditable(groupNameEdit, true);

                // событие не поглощается
                return false;
            }
        });

        // клик над названием группы
        groupNameEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // сместить выделение на радио-кнопку создания новой группы, если она не выбрана
                if(rbNewGroup != null && !rbNewGroup.isChecked())
                {
                    // погасить сообщение об ошибке
                    setErrorMessage(false, errorLayout, errorCaption, "");

                    rbNewGroup.setChecked(true);
                }

                setEditable(groupNameEdit, true);
            }
        });

        groupNameEdit.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // погасить сообщение об ошибке
                setErrorMessage(false, errorLayout, errorCaption, "");
            }
        });

        final LinearLayout spinnerLayout = (LinearLayout) layout.findViewById(R.id.addToContactsDialogSpinnerLayout);
        final Spinner  groupSpinner = (Spinner) layout.findViewById(R.id.addToContactsDialogGroupSpinner);

        groupSpinner.setAdapter(spinnerArrayAdapter);
        
        final View.OnClickListener openSpinner = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // запустить спиннер
                if (groupSpinner != null)
                {
                    groupSpinner.performClick();

                    spinnerOpened = true;
                }
            }
        };

        // изображение раскрытия списка
        ImageView spinnerImg = (ImageView) layout.findViewById(R.id.addToContactsDialogGroupSpinnerDropdownImage);

        // навесить на нее событие открытия списка
        if (spinnerImg != null) spinnerImg.setOnClickListener(openSpinner);

        // навесить открытие спиннера на общий лейаут спиннера
        if (spinnerLayout != null) spinnerLayout.setOnClickListener(openSpinner);

        // признак того, что результат диалога уже передан в callback
        final boolean[] resultSent = new boolean[1];

        // кнопка ОК
        final ImageButton ok = (ImageButton) layout.findViewById(R.id.addToContactsDialogBtnOk);

        // набить ее событием
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // название группы, для которой назначить контакт
                String gName = null;

                // группа, для которой назначить контакт
                Element.ContactGroupItem groupElement = null;

                // выбрана радио-кнопка выбора группы из списка?
                if (rbFromList != null && rbFromList.isChecked())
                {
                    // взять выбранную группу
                    int selPos = groupSpinner.getSelectedItemPosition();
                    
                    // Position 0 is the caption or placeholder slot and maps to the null entry in
                    // groups. Only positions 1 and up yield a group; anything else falls through
                    // to the "choose a group" error.
                    groupElement = (selPos > 0) ? groups.get(selPos) : null;

                    // если группа не выбрана, ругнуться в лейбл
                    if (groupElement == null)
                    {
                        setErrorMessage(true, errorLayout, errorCaption, "Необходимо выбрать группу");
                        return;
                    }
                }
                else
                {
                    // выбрана радио-кнопка создания новой группы?
                    if (rbNewGroup != null && rbNewGroup.isChecked())
                    {
                        // получить имя группы для создания
                        gName = (groupNameEdit != null) ? groupNameEdit.getText().toString() : null;

                        // проверить, что имя группы не пустое
                        if (StringUtils.isEmpty(gName))
                        {
                            setErrorMessage(true, errorLayout, errorCaption, "Необходимо ввести название группы");
                            return;
                        }
                    }
                }

                // если это добавление в группу и введено имя новой группы...
                if ((type == 0) && (gName != null) && (gName.length() > 0))
                {
                    // ...а имя уже существует, выдать ошибку
                    if (groupNames.contains(gName))
                    {
                        setErrorMessage(true, errorLayout, errorCaption, "Это название уже занято");
                        return;
                    }
                }

                // контакт уже в выбранной группе?
                if (groupElement != null && groupElement.containsUser(clientId))
                {
                    setErrorMessage(true, errorLayout, errorCaption, "Пользователь уже в группе");
                    return;
                }

                // выбранная группа и своя совпали?
                boolean prevSelected = ((ownGrp != null) && ((ownGrp.equals(groupElement)) || ownGrp.getName().equals(gName)));

                // сообщить о выборе группы
                if (callback != null)
                    callback.onGroupChosen((type == 1) && prevSelected ? 1 : 0, groupElement, gName);
                resultSent[0] = true;

                // закрыть экранную клавиатуру
                if (groupNameEdit != null) BaseActivity.hideKeyboard(activity, groupNameEdit);

                // закрыть диалог
                BaseActivity.dismissDialog(dialog);
                // The field is cleared so the next showAddToGroupDialog does not try to dismiss
                // this dialog again.
                dialog = null;
            }
        });

        // если групп нет, блокировать выбор из списка
        if (groups.size() <= 1)
        {
            rbFromList.setEnabled(false);
            groupSpinner.setEnabled(false);
        }
        
        // кнопка закрытия диалога
        final ImageButton cancelDialog = (ImageButton) layout.findViewById(R.id.addToContactsDialogBtnCancel);

        // событие ее клика
        cancelDialog.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // вызвать callback отмены диалога выбора группы с кодом 1, но без передачи группы и ее имени
                if (callback != null)
                    callback.onGroupChosen(1, null, null);
                resultSent[0] = true;

                // закрыть экранную клавиатуру
                if (groupNameEdit != null) BaseActivity.hideKeyboard(activity, groupNameEdit);

                // закрыть диалог
                BaseActivity.dismissDialog(dialog);
                // The field is cleared so the next showAddToGroupDialog does not try to dismiss
                // this dialog again.
                dialog = null;
            }
        });
        
        // кнопка закрытия в заголовке диалога
        final ImageButton capCancelDialog = (ImageButton) layout.findViewById(R.id.addToContactsDialogCaptionBtnClose);
        
        // событие ее клика - то же
        capCancelDialog.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // вызвать callback отмены диалога выбора группы с кодом 1, но без передачи группы и ее имени
                if (callback != null)
                    callback.onGroupChosen(1, null, null);
                resultSent[0] = true;

                // закрыть экранную клавиатуру
                if (groupNameEdit != null) BaseActivity.hideKeyboard(activity, groupNameEdit);

                // закрыть диалог
                BaseActivity.dismissDialog(dialog);
                // The field is cleared so the next showAddToGroupDialog does not try to dismiss
                // this dialog again.
                dialog = null;
            }
        });

        // найдена ли своя группа в списке групп?
        boolean groupFromListSelected = false;

        // позиция выбираемой группы в списке групп
        int addUserGroupPosition = -1;

        // если диалог добавления и передана своя группа
        if (type == 0 && ownGrp != null)
        {
            // проверить, есть ли в группах такая же
            if ((addUserGroupPosition = indexOfContact(ownGrp)) >= 0)
            {
                // если есть, выбрать ее в спиннере
                groupFromListSelected = true;
            }
        }

        // название группы по умолчанию
        String defGroupName = null;

        // если свою группу в списке не нашли, проверяем
        if (!groupFromListSelected)
        {
            // если передан контакт
            if ((clientId >= 0 && el != null))
            {
                // тогда взять его название и найти его в списке групп пользователя
                defGroupName = el.getName();
                // Otherwise the passed element's name becomes the suggested new name, and its
                // position is looked up in the same way.
                addUserGroupPosition = indexOfContact(el);
            }
        }

        // если имя такой новой группы не определили...
        if ((addUserGroupPosition < 0) && (defGroupName == null))
        {
            // ...взять по умолчанию имя "Мои контакты"
            addUserGroupPosition = indexOfGroupName("Мои контакты");

            // в edit подставить имя по дефолту
            defGroupName = "Мои контакты";
        }

        // если групп нет, выбрать заголовок спиннера
        if (needClearZero)
        {
            groupSpinner.setSelection(0);
        }
        else
        {
            // назначить на спиннер ранее найденную позицию
            groupSpinner.setSelection(addUserGroupPosition);

            // затем сбросить спиннер на первый элемент
            groupSpinner.setSelection(1);
        }

        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> av, View v, int position, long id)
            {
                // первый вызов пропускается
                if (!selectionPrimed)
                {
                    selectionPrimed = true;
                    return;
                }

                // погасить сообщение об ошибке, если оно есть
                setErrorMessage(false, errorLayout, errorCaption, "");

                // если на спиннере выбрана позиция, это выбор группы
                if (position >= 0)
                {
                    // Any real selection switches to list mode and locks the name field, so OK
                    // reads the spinner rather than the typed name.
                    if (rbFromList != null && !rbFromList.isChecked())
                    {
                        // погасить сообщение об ошибке, если оно есть
                        setErrorMessage(false, errorLayout, errorCaption, "");

                        rbFromList.setChecked(true);
                    }

                    // если поле ввода есть
                    if (groupNameEdit != null)
                    {
                        // скрыть экранную клавиатуру
                        BaseActivity.hideKeyboard(activity, groupNameEdit);

                        // погасить курсор в поле ввода и запретить его
                        setEditable(groupNameEdit, false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> av)
            {
                // погасить сообщение об ошибке, если оно есть
                setErrorMessage(false, errorLayout, errorCaption, "");
            }
        });

        // поставить радио-кнопку выбора группы в зависимости от того, найдена ли группа в списке
        if (addUserGroupPosition > 0)
        {
            // выбрать радио-кнопку "из списка" через очередь событий

            // View.post holds the runnable until the view is attached. The checked state and focus
            // are therefore applied once the dialog window exists, after the setSelection calls
            // below.
            rbFromList.post(new Runnable()
            {
                @Override public void run()
                {
                    if (rbFromList != null) rbFromList.setChecked(true);
                    if (groupSpinner != null) groupSpinner.requestFocus();
                }
            });

        }
        else
        {
            // если имя группы определено и оно не входит в список имен групп,
            // поставить его в поле редактирования
            if (defGroupName != null && !groupNames.contains(defGroupName))
                groupNameEdit.setText(defGroupName);
                else groupNameEdit.setText("Мои контакты");

            // курсор устанавливается в конец текста
            groupNameEdit.setSelection(groupNameEdit.getText().length());


            // выбрать радио-кнопку новой группы через очередь событий
            rbNewGroup.post(new Runnable()
            {
                @Override public void run()
                {
                    rbNewGroup.setChecked(true);
                }
            });
        }

        // Android calls this listener on every dismissal, not only on back or an outside touch.
        // Code 1 is sent here only if OK or the cancel buttons have not already reported.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (AddToGroupDialog.dialog == dialog) AddToGroupDialog.dialog = null;

                // вызвать callback отмены диалога выбора группы с кодом 1, но без передачи группы и ее имени
                if (callback != null && !resultSent[0]) callback.onGroupChosen(1, null, null);

                // закрыть экранную клавиатуру
                if (groupNameEdit != null) BaseActivity.hideKeyboard(activity, groupNameEdit);
            }
        });

        // выровнять высоты радио-кнопок и поля ввода по лейауту спиннера
        equalizeHeights(spinnerLayout, groupNameEdit, rbFromList, rbNewGroup);

        // выбрать нужную группу
        if (!needClearZero) groupSpinner.setSelection(addUserGroupPosition);

        // показать диалог
        dialog.show();
    }

    /**
     * Nothing changes if any argument is null. Hiding passes "", which also clears the old text.
     */
    public static void setErrorMessage(boolean visible, LinearLayout lbl, TextView lblCaption, String txt)
    {
        if (lbl != null && lblCaption != null && txt != null)
        {
            lblCaption.setText(txt);
            lbl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
