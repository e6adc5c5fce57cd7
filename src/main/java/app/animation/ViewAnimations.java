/*
 * Runs one shared, endlessly repeating ValueAnimator per integer effect type (111, 222, 333, 444
 * or 555) and applies it on every frame to all objects registered for that type. updateTarget is
 * the entry point. It builds the animator on first use through createAnimator, then adds the
 * object to or removes it from the per-type set in targets. It starts the animator when that set
 * becomes non-empty and ends it when the set empties, then tells a BaseFragment or BaseActivity
 * client. Each frame listener fetches the set again, locks it, drops null entries and applies its
 * effect. For 333 the listener rebuilds icon and badge state from application counters, switching
 * between a normal and a highlight phase. removeTargets removes a batch under the same lock but
 * does not stop the animator.
 */
package app.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import app.adapters.BadgeHolder;
import app.adapters.IconHolder;
import elements.ElementCounter;
import app.jalrotix.ColorTint;
import app.jalrotix.DeviceScale;
import app.marks.BaseFragment;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import config.AppFlags;
import text.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 *<pre>    Управление анимацией View.
 * Использование для View:</pre><code>
 * public void onViewAttachedToWindow(View v)
 * {
 *     int rotation_effect_id = 222; //значение может быть любое, варианты ниже
 *     if (isAnimationNeeded)
 *         ViewAnimations.updateTarget(rotation_effect_id, v, true, null, null); //добавление View в коллекцию View, цель которых анимировать
 * }
 *
 * public void onViewDetachedFromWindow(View v)
 * {
 *     int rotation_effect_id = 222; //должно быть по-прежнему как и выше
 *     ViewAnimations.updateTarget(rotation_effect_id, v, false, null, null); //исключение View из коллекции View, цель которых анимировали/анимируют
 * }
 * </code>
 *<pre>    Возможные значения переменной, указывающей на тип анимации:
 * 111 - дрожание объекта
 * 222 - смещение объекта влево-вправо
 * 333 - мигание иконок и бейджиков уведомлений и непрочитанных элементов
 * 444 - анимация - раскручивание по оси Z
 * 555 - анимация - вращение по оси Z
 *
 * Если для заданного значения типа анимации уже существует
 * аниматор, повторное создание для него аниматора не производится.</pre>
 *
 */
public class ViewAnimations
{
//1) Показ бейджиков с двумя значениями
                                                                                                        //true - бейджики с двумя значениями показывают их поочерёдно.
                                                                                                        //false - показывается только одно значение.
    public static boolean enabled = true;
    
//2) идентификаторы и цели анимации
                                                                                                        //ключи от HashSet, цели которых надо анимировать
    public static HashMap<Integer, Object> animators = new HashMap<Integer, Object>();
    /**
     * Maps an animation type to the set of objects it drives. The int type is autoboxed to Integer
     * on both put and get, so lookups match even though the key is declared as Object. For types
     * 111, 222, 444 and 555 only View entries are used. Type 333 uses TaggedView, BadgeHolder and
     * IconHolder entries. Each set also serves as the lock that listeners and the update methods
     * synchronize on.
     */
    public static HashMap<Object, HashSet<Object> > targets = new HashMap<Object, HashSet<Object> >();

    private static Runnable PendingTask = null;

//3) созданием аниматора
/**<pre>    Создание аниматора.
 * Если для заданного значения типа анимации уже существует
 * аниматор, повторное создание для него аниматора не производится.</pre>
 *
 * @param animType    тип анимации.
 */
    public static void createAnimator(final int animType)
    {
        // At most one animator exists per type, so repeated calls from updateTarget, such as one
        // per view attach, return here at no cost after the first.
        if (animators.get(animType) != null)
            return; //аниматор уже существует

        ValueAnimator valAnim = null;
        // For a type with no case below, valAnim stays null. The second switch then matches
        // nothing, no listener is attached and nothing is stored, so updateTarget returns -1 for
        // that type.
        switch (animType)
        {
            case 111: //дрожание
            {
                // The value is used as a rotation in degrees, from -10 to 10. With REVERSE it
                // swings back over the next 120 ms, so one full left-right swing takes 240 ms.
                valAnim = ValueAnimator.ofFloat(-10.0f, 10.0f);
                valAnim.setDuration(120);

                //Обратный цикл с первоначального значения - с бесконечным повторением.
                valAnim.setRepeatMode(ValueAnimator.REVERSE);
                valAnim.setRepeatCount(ValueAnimator.INFINITE);
                break;
            }
            case 222: //перемещение влево-вправо
            {
                // The value is used as translationX in pixels. No repeat mode is set, so the
                // default RESTART applies: the view slides 0 to 3 px over 620 ms, then jumps back
                // to 0.
                valAnim = ValueAnimator.ofFloat(0.0f, 3.0f);
                valAnim.setDuration(620);

                //Бесконечное повторение.
                valAnim.setRepeatCount(ValueAnimator.INFINITE);
                break;
            }
            case 333: //реагировать на новые сообщения / уведомлять
            {
                // Only the sign of this value matters to the listener. The default interpolator is
                // symmetric, so the value crosses 0 at 700 ms. Each 1400 ms cycle is therefore
                // about 700 ms of normal phase (value ≤ 0) and 700 ms of highlight phase (value >
                // 0).
                valAnim = ValueAnimator.ofFloat(-1.0f, 1.0f);
                valAnim.setDuration(1400);

                //Бесконечный цикл с первоначального значения.
                valAnim.setRepeatMode(ValueAnimator.RESTART);
                valAnim.setRepeatCount(ValueAnimator.INFINITE);
                break;
            }
            case 444: //раскручивание по оси Z
            {
                // IntEvaluator truncates, so the values 0 to 10 each last about 1080/11 ≈ 98 ms
                // and 11 appears only at the cycle end. The listener multiplies the value by 30,
                // which turns it into a ticking rotation in 30° steps.
                valAnim = ValueAnimator.ofInt(0, 11);
                valAnim.setDuration(1080);

                //Бесконечное повторение.
                valAnim.setRepeatMode(ValueAnimator.RESTART);
                valAnim.setRepeatCount(ValueAnimator.INFINITE);
                valAnim.setInterpolator(new LinearInterpolator());
                break;
            }
            case 555: //вращение по оси Z
            {
                // The listener for this type ignores the animated value and computes the angle
                // from the wall clock. The animator only keeps frame callbacks coming, so this
                // duration does not set the speed of the turn.
                valAnim = ValueAnimator.ofInt(0, 11);
                valAnim.setDuration(2000);              //2 секунды - 1 оборот

                //Бесконечное повторение.
                valAnim.setRepeatMode(ValueAnimator.RESTART);
                valAnim.setRepeatCount(ValueAnimator.INFINITE);
                valAnim.setInterpolator(new LinearInterpolator());
                break;
            }
        }

//4) обработчики обновления анимации
        switch (animType)
        {
            case 111: //дрожание
            {
                // Shake: rotates each registered View by the current value around a point below
                // its centre.
                valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    public void onAnimationUpdate(ValueAnimator va)
                    {
                        // The set is looked up on every frame rather than captured, so a set that
                        // updateTarget creates later is still picked up. When the type has no set
                        // yet, the frame does nothing.
                        HashSet<Object> objs = targets.get(animType);
                        if (objs != null)
                        synchronized(objs)
                        {
                            Iterator<Object> iterator = objs.iterator();
                            while (iterator.hasNext())
                            {
                                Object elem = iterator.next();
                                // updateTarget never adds null, so this only clears a null placed
                                // directly into the public set. The removal goes through the
                                // iterator, which is the only safe way to remove while iterating.
                                if (elem == null)
                                    iterator.remove();
                                else if (elem instanceof View)
                                {
                                    View v = ((View) elem);
                                //центрование анимации
                                    v.setPivotX(v.getWidth() * 0.5f);
                                    // The pivot sits at 70% of the height, so for a 100 px tall
                                    // view the shake turns around y = 70 rather than the centre.
                                    v.setPivotY(v.getHeight() * 0.7f);
                                //дрожание
                                    Object _val = va.getAnimatedValue();
                                    // The cast holds because ofFloat produces Float values; the
                                    // int animators of types 444 and 555 could not be read this
                                    // way.
                                    float value = (Float)_val;
                                    v.setRotation(value);
                                }
                            }
                        }
                    }
                });
                break;
            }
            case 222: //перемещение влево-вправо
            {
                // Left-right shift: sets translationX of each registered View; the pivot does not
                // matter here.
                valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    public void onAnimationUpdate(ValueAnimator va)
                    {
                        HashSet<Object> objs = targets.get(animType);
                        if (objs != null)
                        synchronized(objs)
                        {
                            Iterator<Object> iterator = objs.iterator();
                            while (iterator.hasNext())
                            {
                                Object elem = iterator.next();
                                if (elem == null)
                                    iterator.remove();
                                else if (elem instanceof View)
                                {
                                //смещение влево-вправо
                                    Object _val = va.getAnimatedValue();
                                    // Ranges from 0 to 3 px, then snaps back to 0 at each restart,
                                    // so every View in the set moves by the same offset.
                                    float value = (Float)_val;
                                    ((View) elem).setTranslationX(value);
                                }
                            }
                        }
                    }
                });
                break;
            }
            case 333: //реагировать на новые сообщения / уведомлять
            {
                // Notification effect: for each entry, chooses what to show for the current phase
                // and updates it. TaggedView entries swap an ImageView drawable. BadgeHolder
                // entries update a number badge. IconHolder entries update an icon with a coloured
                // dot.
                valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    public void onAnimationUpdate(ValueAnimator va)
                    {
                        HashSet<Object> objs = targets.get(animType);
                        if (objs != null)
                        synchronized(objs)
                        {
                            Iterator<Object> iterator = objs.iterator();
                            while (iterator.hasNext())
                            {
                                Object elem = iterator.next();
                                if (elem == null)
                                    iterator.remove();
                                else
                                {
                                    // The animated value is the same for every entry in this
                                    // frame; it is only read to choose the phase.
                                    Object _val = va.getAnimatedValue();
                                    float value = (Float)_val;
                                    // A value of exactly 0 counts as the normal phase; only
                                    // strictly positive values select the highlight look.
                                    boolean upScale = false;    //фаза подсветки
                                    if (value > 0.0f)
                                        upScale = true;

                            //реагировать на новые сообщения / уведомлять тегированные View
                                    if (elem instanceof TaggedView)
                                    {
                                        // The entry carries a view, a tag string and an optional
                                        // activity (act) that supplies the counts. Without an
                                        // activity, the counts below stay 0 and the icon ends up
                                        // hidden.
                                        TaggedView tagged = ((TaggedView)elem);
                                        View v = tagged.v;
                                        // Null views and views that are not ImageViews are skipped
                                        // and left untouched.
                                        if (v != null && v instanceof ImageView)
                                        {
                                            ImageView iv = (ImageView)v;
                                            Object old_src = null;
                                            // Both _cnt and old_src must be set for the icon to
                                            // show. A null tag or an unknown tag leaves them at 0
                                            // and null, which hides the icon at the end.
                                            int _cnt = 0;
                                            String tag = tagged.tag;
                                            if (tag != null)
                                            {
                                                // Message icon: visibility follows the new-message
                                                // count, and the drawable switches between two
                                                // sources on each phase change.
                                                if (tag.equals("BA.ACTION_BAR_NEW_MESSAGES_ICON_TAG"))
                                                {
                                            //новые (непрочитанные) сообщения, уведомлять
                                                    if (tagged.act != null)
                                                        _cnt = tagged.act.getNewMessagesCount();
                                                    // The highlight phase selects the first drawable and
                                                    // the normal phase the second, so the icon
                                                    // alternates every 700 ms while the count is
                                                    // positive.
                                                    if (upScale)
                                            old_src = "@drawable;vmg_menu_message_blue";
                                                    else
                                            old_src = "@drawable;vmg_menu_message_yellow";
                                                }
                                                else if (tag.equals("BA.ACTION_BAR_NEW_FORUM_MESSAGES_ICON_TAG"))
                                                {
                                            //новые (непрочитанные) сообщения на форуме, уведомлять
                                                    if (tagged.act != null)
                                                        _cnt = tagged.act.getNewForumMessagesCount();
                                                    if (upScale)
                                            old_src = "@drawable;vmg_forums_blue";
                                                    else
                                            old_src = "@drawable;vmg_forums_yellow";
                                                }
                                                else if (tag.equals("BA.ACTION_BAR_TALVOVAN_NOTIFICATIONS_ICON_TAG"))
                                                {
                                            //излучить
                                                    boolean Freshes = false;
                                                    // viewers is the total notification count from the
                                                    // activity. Freshes also needs the static
                                                    // new-notification count to be positive, and stays
                                                    // false without an activity.
                                                    int viewers = 0;
                                                    if (tagged.act != null)
                                                    {
                                        //количество уведомлений
                                                        viewers = tagged.act.getNotificationsCount();
                                        //наличие новых уведомлений
                                                        if (viewers > 0 && BaseActivity.getNewNotificationsCount() > 0)
                                                            Freshes = true;
                                                    }

                                                    String new_src = null;
                                                    // Without fresh notifications, both phases get the
                                                    // same source, so the icon stays steady. With fresh
                                                    // ones, the highlight phase swaps in the alert
                                                    // drawable.
                                                    if (!Freshes)
                                                        new_src = "@drawable;vmg_menu_warning_yellow_scale=2f";
                                                    else if (upScale)
                                        new_src = "@drawable;vmg_main_menu_item_alert_scale=2f";
                                                    else
                                        new_src = "@drawable;vmg_menu_warning_yellow_scale=2f";

                                                    // Visibility follows the total count, so with zero
                                                    // notifications this icon is hidden whatever source
                                                    // was chosen.
                                                    _cnt = viewers;
                                                    old_src = new_src;
                                                }
                                                else if (tag.equals("BA.CONTEXT_MENU_TALVOVAN_NOTIFICATIONS_ICON_TAG")
                                        || tag.equals("talvovan_notifications"))
                                                {
                                            //излучить
                                                    boolean Freshes = false;
                                                    // Same counts as the action-bar branch above; only
                                                    // the choice of drawables and the zero case differ.
                                                    int viewers = 0;
                                                    if (tagged.act != null)
                                                    {
                                        //количество уведомлений
                                                        viewers = tagged.act.getNotificationsCount();
                                        //наличие новых уведомлений
                                                        if (viewers > 0 && BaseActivity.getNewNotificationsCount() > 0)
                                            Freshes = true;
                                                    }

                                                    String new_src = null;
                                                    // Four cases in order: no notifications at all,
                                                    // notifications but none new, then the two phases
                                                    // when new ones exist. Only the last two alternate.
                                                    if (viewers == 0)
                                        new_src = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white"; //without notifications
                                                    else if (!Freshes)
                                        new_src = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow"; //new not allowed
                                                    else if (upScale)
                                        new_src = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white";
                                                    else
                                        new_src = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow";
                                            
                                                    // Unlike the action-bar branch, zero notifications
                                                    // still show an icon. _cnt is forced to 1 so the
                                                    // check below does not hide it.
                                                    _cnt = viewers;
                                                    if (viewers == 0)
                                                        _cnt = 1; //иконка без уведомлений тоже показывается
                                                    old_src = new_src;
                                                }
                                            }

                                    //всё должно быть задано, если что-то отсутствует, то иконку убрать
                                            if (_cnt == 0 || old_src == null)
                                            {
                                //кол-во равно нулю, убрать иконку
                                                iv.setVisibility(View.GONE);
                                            }
                                            else
                                            {
                                //показать иконку 
                                                iv.setImageDrawable(ResourceUtils.getDrawable((String)old_src));
                                                // The drawable is fetched and set again on every
                                                // frame, in both phases, for as long as the entry
                                                // stays registered.
                                                iv.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                            //синхронизация отображения сообщений, уведомлений, непрочитанных элементов
                                    else if (elem instanceof BadgeHolder)
                                    {
                                        // A badge entry: counter is the number text, badge is its
                                        // container, icon is an optional image next to it, owner
                                        // supplies counts and tag selects the branch below.
                                        BadgeHolder h = (BadgeHolder)elem;
                                        String tag = h.tag;
                                        // An incomplete entry is skipped on every frame and its
                                        // views stay as they were.
                                        if (h.counter == null || h.badge == null || tag == null)
                                            continue;

                                        // Each tag branch sets only the flags it needs. With the
                                        // defaults the badge shows the number on a standard
                                        // background, has no second number, does not blink and
                                        // keeps its font size.
                                        int count = 0;               //число на бейджике
                                        // A value of -1 means there is no second number. Any value
                                        // ≥ 0 turns on the fixed sizing further down, which stops
                                        // the badge from resizing when two numbers alternate.
                                        int associates = -1;         //второе число бейджика
                                        boolean empty = false;       //бейджик без числа
                                        boolean stork = true;        //фон бейджика стандартных цветов
                                        boolean accent = false;      //стандартные цвета без подсветки
                                        boolean growing_up = false;  //рост бейджика
                                        boolean blink = false;       //скрывать бейджик в фазе подсветки
                                        boolean withText = true;     //задавать число бейджика
                                        boolean bigDigits = false;   //крупный шрифт числа
                                        boolean smallDigits = false; //мелкий шрифт числа
                                        boolean withParent = false;  //показывать/скрывать и родителя бейджика
                                        boolean withIcon = false;    //обновлять иконку рядом с бейджиком
                                        String icon_src = null;
                                        Integer custom_clr = null;   //цвет фона и текста, если фон не стандартный

                                        // Main menu badge: shown when new notifications exist,
                                        // without text. Blink hides it in each highlight phase, so
                                        // it flashes at the 1400 ms period.
                                        if (tag.equals("BA.ACTION_BAR_MAIN_MENU_ICON_TAG"))
                                        {
                                    //данные для главного меню
                                            count = BaseActivity.getNewNotificationsCount();
                                            blink = true;
                                            withText = false;
                                        }
                                        else if (tag.equals("CMMA.NEW_VERSION_ICON_TAG"))
                                        {
                                    //иконка обновления
                                            boolean rolebased = AppFlags.hasUpdate();
                                            // empty is false only when the update state is ≤ 0 and
                                            // hasUpdate() is false. count stays 0 for this tag, so
                                            // in that case the badge is removed further down.
                                            // Otherwise it is shown with blank text.
                                            empty = !(SettingsStore.getUpdateState() <= 0 && !rolebased);

                                            if (rolebased)
                                            {
                                                // When the update has not yet been shown, accent is
                                                // on and stork off, so the badge is filled steadily
                                                // with custom_clr (BADGE_COLOR when urgent,
                                                // BADGE_ALT_COLOR otherwise) and does not blink.
                                                // Once shown, it blinks on the standard background.
                                                boolean new_sys_version = AppFlags.isUpdateShown();
                                                accent = !new_sys_version;
                                                if (accent)
                                                {
                                                    boolean without = AppFlags.isUpdateUrgent();
                                                    custom_clr = (without? BaseActivity.BADGE_COLOR:BaseActivity.BADGE_ALT_COLOR);
                                                }
                                                blink = new_sys_version;
                                                stork = new_sys_version;
                                            }
                                            else
                                            {
                                                // Without the update flag, the badge blinks on the
                                                // standard background; it is visible here only
                                                // because empty is true.
                                                blink = true;
                                            }

                                            // This tag's badge uses the small font and also shows
                                            // the icon beside it.
                                            smallDigits = true;
                                            withIcon = true;
                                            icon_src = "@drawable;vmg_upgrade_white";
                                        }
                                        else if (tag.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM"))
                                        {
                                        //по факту наличию обновлений мобильного приложения в основном разделе
                                            empty = !(SettingsStore.getUpdateState() <= 0 && !AppFlags.hasUpdate());
                                        }
                                        else if (tag.equals("talvovan_notifications"))
                                        {
                                    //новые и все уведомления
                                            if (h.owner instanceof BaseActivity)
                                            {
                                                // Worked case with 3 new notifications out of 20. In
                                                // the normal phase the badge shows 3 with 20 as the
                                                // second number; in the highlight phase the numbers
                                                // swap to 20 and 3. With no new ones, it shows the
                                                // total on the alternative fill without alternating.
                                                count = BaseActivity.getNewNotificationsCount();
                                                int viewers = ((BaseActivity)h.owner).getNotificationsCount();
                                                stork = (count > 0);
                                                if (!stork)
                                                    count = viewers;
                                                else if (!upScale)
                                                    associates = viewers;
                                                else
                                                { associates = count; count = viewers; }
                                            }
                                        }
                                        else if (tag.equals("my_attention_on"))
                                        {
                                            // Counts come from static Element methods, so the
                                            // owner is not consulted for this tag.
                                            count = Element.getMyAttentionCount();
                                        }
                                        else if (tag.equals("attention_on"))
                                        {
                                            count = Element.getAttentionCount();
                                        }
                                        else if (tag.equals("CMMA.TAB_CONTACTS_TAG"))
                                        {
                                    //контакты
                                            count = BaseActivity.getContactsCount();
                                        }
                                        else if (tag.equals("CMMA.TAB_MESSAGES_HISTORY_TAG"))
                                        {
                                    //история сообщений
                                            if (h.owner instanceof BaseActivity)
                                            {
                                                // Unlike the tags around it, this one alternates
                                                // without checking enabled: new messages in the
                                                // highlight phase, history count in the normal
                                                // phase. The second number always holds the other
                                                // value.
                                                BaseActivity act = (BaseActivity)h.owner;
                                                if (upScale)
                                                {
                                                    count = act.getNewMessagesCount();
                                                    associates = act.getHistoryCount();
                                                }
                                                else
                                                {
                                                    count = act.getHistoryCount();
                                                    associates = act.getNewMessagesCount();
                                                }
                                            }
                                        }
                                        else if (tag.equals("CMMA.TAB_FORUMS_TAG"))
                                        {
                                    //форум
                                            if (h.owner instanceof BaseActivity)
                                            {
                                                BaseActivity act = (BaseActivity)h.owner;
                                                // With no forums, the reply count is shown on the
                                                // alternative fill. Otherwise, when enabled, the
                                                // forum and reply counts alternate; when disabled,
                                                // only the forum count is shown.
                                                count = act.getForumsCount();
                                                int replies = act.getForumRepliesCount();
                                                stork = (count > 0);
                                                if (!stork)
                                                    count = replies;
                                                else if (enabled)
                                                {
                                                    if (!upScale)
                                                        associates = replies;
                                                    else
                                                    { associates = count; count = replies; }
                                                }
                                            }
                                        }
                                        else if (tag.equals("CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG"))
                                        {
                                            // The count is static, but it is only read when the
                                            // owner is a BaseActivity; any other owner leaves 0
                                            // and the badge is hidden.
                                            if (h.owner instanceof BaseActivity)
                                                count = BaseActivity.getNewNotificationsCount();
                                        }
                                        else if (tag.startsWith("ALARMS_NOTIFICATIONS_ICON_TAG"))
                                        {
                                    //разобрать диапазон предупреждений после ">"
                                            StringUtils.LineReader reader = new StringUtils.LineReader(tag);
                                            reader.skipPast(">");
                                            String range = reader.rest();
                                            if (range.length() <= 0)
                                                count = Element.getAlarmsCount();
                                            else
                                            {
                                                // The count is taken only when a range is found and
                                                // both of its bounds are positive; in every other
                                                // case count stays 0 and the badge is hidden.
                                                // countAlarms receives end first and start second.
                                                Element.AlarmRange ar = Element.findAlarmRange(range);
                                                if (ar != null && ar.start > 0 && ar.end > 0)
                                                    count = Element.countAlarms(ar.end, ar.start);
                                            }
                                        }
                                        else if (tag.equals("MHELA.UNREAD_MSGS_ICON_TAG"))
                                        {
                                    //непрочитанные сообщения элемента
                                            Object _tag = h.badge.getTag();
                                            if (_tag instanceof Element)
                                                count = ((Element)_tag).getUnreadCount(1);
                                            bigDigits = (count > 0);
                                            withParent = true;
                                        }
                                        else if (tag.equals("FLA.UNREAD_FORUM_MSGS_ICON_TAG"))
                                        {
                                            Object _tag = h.badge.getTag();
                                            // count is assigned inside the condition. When the
                                            // unread count is ≤ 0, or the tag is not an Element,
                                            // the else branch resets count to 0 so a negative
                                            // value cannot remain.
                                            if (_tag instanceof Element && (count = ElementCounter.getUnreadCount((Element)_tag)) > 0)
                                            {
                                                int marked = ElementCounter.getMarkedCount((Element)_tag);
                                                // Marked messages turn on the alternation: unread in
                                                // the highlight phase, marked in the normal phase.
                                                // With enabled false, only the marked count is
                                                // shown. Without marked messages, the unread count
                                                // is shown on the alternative fill.
                                                stork = (marked > 0);
                                                if (enabled)
                                                {
                                                    if (stork)
                                                    {
                                                        if (upScale)
                                                            associates = marked;
                                                        else
                                                        { associates = count; count = marked; }
                                                    }
                                                }
                                                else if (stork)
                                                    count = marked;

                                                // Passed to resizeBadge or fitBadge below.
                                                growing_up = true;
                                            }
                                            else
                                                count = 0;
                                        }
                                        else if (tag.equals("CELA.CONTACTS_UNREAD_GROUP_MSGS_ICON_TAG")
                                        || tag.equals("CELA.CONTACTS_UNREAD_USER_MSGS_ICON_TAG"))
                                        {
                                    //непрочитанные сообщения контакта
                                            Object _tag = h.badge.getTag();
                                            // Same source as the element-message badge above, but
                                            // the parent's visibility is left alone.
                                            if (_tag instanceof Element)
                                                count = ((Element)_tag).getUnreadCount(1);
                                            bigDigits = (count > 0);
                                        }
                                        else if (tag.equals("OERC.ELEMENT_TAB_MESSAGES_TAG"))
                                        {
                                            // Here the element comes from owner rather than from
                                            // the badge's view tag.
                                            if (h.owner instanceof Element)
                                                count = ((Element)h.owner).getUnreadCount(1);
                                        }
                                        else if (tag.equals("OERC.ELEMENT_TAB_FORUM_TAG"))
                                        {
                                            if (h.owner instanceof Element)
                                            {
                                                // With no unread forum messages, count stays 0 and
                                                // the badge is removed below. Otherwise the marked
                                                // total alternates with the unread total, in the
                                                // same way as the forum-list badge.
                                                int cnt = ElementCounter.getUnreadTotal((Element) h.owner, true);
                                                if (cnt <= 0)
                                                    stork = false;
                                                else
                                                {
                                                    count = ElementCounter.getMarkedTotal((Element) h.owner, true);
                                                    stork = (count > 0);
                                                    if (!stork)
                                                        count = cnt;
                                                    else if (!upScale)
                                                        associates = cnt;
                                                    else
                                                    { associates = count; count = cnt; }
                                                }
                                            }
                                        }

                            //если показывать нечего, то бейджик убрать
                                        if (!empty && count <= 0 && associates <= 0)
                                        {
                                            // Reached when no blank badge is requested and neither
                                            // number is positive. Text is cleared only for tags
                                            // that write text, so a textless badge keeps its old
                                            // text while hidden.
                                            if (withText)
                                            { h.counter.setText(""); }

                                            h.badge.setVisibility(View.GONE);
                                            // The parent must be a View for this cast; it is only
                                            // reached for the element-message tag.
                                            if (withParent) ((View)h.badge.getParent()).setVisibility(View.GONE);
                                            // Skips all colouring for this frame. The counts are
                                            // checked again on the next frame, so the badge comes
                                            // back as soon as a number turns positive.
                                            continue;
                                        }


                                        // empty wins over the count, so a badge that must show
                                        // only a dot gets blank text even if count is positive.
                                        String new_text = StringUtils.formatCount(count);
                                        if (empty) new_text = "";

                                        // Standard colours are used in the normal phase and
                                        // whenever accent is set; the alternative colours are used
                                        // in the highlight phase.
                                        int bkgClr = (((accent || !upScale))? BaseActivity.BADGE_COLOR:BaseActivity.BADGE_ALT_COLOR);
                                        int txtClr = (((accent || !upScale))? BaseActivity.BADGE_TEXT_COLOR:BaseActivity.BADGE_ALT_TEXT_COLOR);

                                        // A standard background uses the framed drawable in the
                                        // normal phase or with accent, and the solid alternative
                                        // fill in the highlight phase. Other badges use a custom
                                        // solid fill, or else the alternative colour fill in both
                                        // phases.
                                        Drawable new_bkg = null;
                                        if (stork)
                                        {
                                            if (accent)
                                                new_bkg = new ColorTint.ProgressDrawable(bkgClr ,BaseActivity.BADGE_FRAME_COLOR, 1);
                                            else if (upScale)
                                                new_bkg = new ColorTint.BadgeDrawable(bkgClr);
                                            else
                                                new_bkg = new ColorTint.ProgressDrawable(bkgClr ,BaseActivity.BADGE_FRAME_COLOR, 1);
                                        }
                                        else if (custom_clr != null)
                                        {
                                    //заливка бейджа заданным цветом
                                            txtClr = custom_clr;
                                            // The text colour is set to the same value as the fill
                                            // colour.
                                            new_bkg = new ColorTint.BadgeDrawable(custom_clr);
                                        }
                                        else
                                        {
                                    //заливка бейджа для всех остальных числовых меток
                                            txtClr = BaseActivity.BADGE_ALT_TEXT_COLOR;
                                            // These badges do not change colour between phases;
                                            // only their numbers may alternate.
                                            new_bkg = new ColorTint.BadgeDrawable(BaseActivity.BADGE_ALT_COLOR);
                                        }

                                        // Badges without text skip both the font and the size
                                        // changes, so they keep their current size.
                                        if (withText)
                                        {
                                            h.counter.setText(new_text);
                                            h.counter.setTextColor(txtClr);

                                            if (bigDigits)
                                            {
                                    //позиция числа
                                                ViewUtils.applyFont(h.counter, (Context)h.owner);
                                                h.counter.setIncludeFontPadding(false);
                                                // 5/6 of the device text size; for example, 18
                                                // becomes 15. The small-digit case below uses 3.5/6,
                                                // so 18 becomes 10.5.
                                                ViewUtils.setTextSize(h.counter, DeviceScale.getTextSize() * 5.0f / 6.0f);
                                                ViewUtils.applyFont(h.counter, (Context)h.owner);
                                            }
                                            else if (smallDigits)
                                            {
                                    //позиция числа
                                                ViewUtils.applyFont(h.counter, (Context)h.owner);
                                                h.counter.setIncludeFontPadding(false);
                                                ViewUtils.setTextSize(h.counter, DeviceScale.getTextSize() * 3.5f / 6.0f);
                                                ViewUtils.applyFont(h.counter, (Context)h.owner);
                                            }

                                //переразметить бейджик 
                                            if (enabled && associates >= 0)
                                            {
                                    //размер бейджика по второму числу, чтобы он не менялся при чередовании
                                                int badgHeight;
                                                int badgWidth;

                                                // The badge is sized by the number shown in the
                                                // highlight phase. In that phase it is the displayed
                                                // count; in the normal phase it is the second
                                                // number, which every alternating branch above sets
                                                // to that same value. This keeps the size steady
                                                // across phases.
                                                if (upScale)
                                                {
                                                    h.counter.setText(new_text);
                                                    // An UNSPECIFIED spec in both directions measures
                                                    // the text at its natural size, with no limit from
                                                    // the parent.
                                                    h.counter.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                                    badgHeight = h.counter.getMeasuredHeight();
                                                    badgWidth = h.counter.getMeasuredWidth();
                                                }
                                                else
                                                {
                                                    // The second number is measured by setting it as the
                                                    // text for a moment; the displayed text is then put
                                                    // back, so only the size changes on screen.
                                                    String maxstr = StringUtils.formatNumber(associates, true);
                                                    h.counter.setText(maxstr);
                                                    h.counter.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                                    badgHeight = h.counter.getMeasuredHeight();
                                                    badgWidth = h.counter.getMeasuredWidth();
                                                    h.counter.setText(new_text);
                                                }

                                                // Applies the measured size to the badge container;
                                                // growing_up is forwarded unchanged.
                                                BaseActivity.resizeBadge(h.badge, badgHeight, badgWidth, growing_up);
                                            }
                                            else
                                            {
                                    //параметры метки для ее установки
                                                BaseActivity.fitBadge(h.badge, h.counter, growing_up);
                                            }
                                        }

                                        // A blinking badge is hidden in the highlight phase and
                                        // shown in the normal phase. Non-blinking badges are shown
                                        // in both phases with the background for that phase.
                                        if (!upScale || !blink)
                                        {
                                            // A new background drawable is created and set on
                                            // every frame while the badge is shown.
                                            DrawableHelper.setBackground(h.badge, new_bkg);

                                            h.badge.setVisibility(View.VISIBLE);
                                            // Re-layout is needed because the size and text may
                                            // have changed during this frame.
                                            h.badge.requestLayout();

                                            if (withIcon)
                                            {
                                                ImageView icon = h.icon;
                                                if (icon != null)
                                                {
                                                    // Only the update-icon tag sets withIcon, and it
                                                    // supplies a source; a null source hides the icon
                                                    // instead.
                                                    boolean iconShown = true;
                                                    if (icon_src != null)
                                                        icon.setImageDrawable(ResourceUtils.getDrawable(icon_src));
                                                    else
                                                        iconShown = false;
                                                    h.icon.setVisibility(iconShown ? View.VISIBLE : View.GONE);
                                                }
                                            }

                                            if (withParent)
                                        ((View)h.badge.getParent()).setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                    //мигание: в фазе подсветки бейджик скрыт
                                            h.badge.setVisibility(View.GONE);
                                        }
                                    }
                            //синхронизация отображения иконок уведомлений
                                    else if (elem instanceof IconHolder)
                                    {
                                        // An icon entry: container wraps a label and an icon.
                                        // Missing views cause the entry to be skipped, and a null
                                        // tag hides the container.
                                        IconHolder h = ((IconHolder)elem);
                                        String tag = h.tag;
                                        View container = h.container;
                                        if (container == null || h.label == null || h.icon == null)
                                            continue;
                                        else if (tag == null)
                                    container.setVisibility(View.GONE);
                                        else
                                        {
                                    //задание иконки на основании TAG
                                            String new_src = null;
                                            Integer clr_dot = null;
                                            // Default label text colour is white; only the update
                                            // branch below can change it.
                                            int dot_color = Color.parseColor("#ffffff");

                                            if (tag.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM"))
                                            {
                                //работа с уведомителем доступности обновления мобильного приложения
                                                boolean allows = AppFlags.hasUpdate();
                                                // Shown when the update flag is set or the update
                                                // state is ≥ 0. Note this test is ≥ 0, while the
                                                // badge branches above test ≤ 0.
                                                boolean ratio = (SettingsStore.getUpdateState() >= 0);
                                                boolean updated = ((allows || ratio)? true:false);
                                                boolean rolebased = false;
                                                // Without the update flag, a shown icon always
                                                // blinks. With the flag, it blinks only once the
                                                // update has been shown; otherwise urgency sets its
                                                // colour.
                                                boolean dotted = updated;

                                                if (allows)
                                        dotted = AppFlags.isUpdateShown();
                                                if (!dotted)
                                        rolebased = AppFlags.isUpdateUrgent();

                                                new_src = (!updated? null:"@drawable;vmg_empty_scale=2f;vmg_upgrade_white");
                                                if (new_src != null)
                                                {
                                    //показать иконку обновления, назначить ей фон
                                                    clr_dot = ((rolebased)? BaseActivity.BADGE_COLOR:BaseActivity.BADGE_ALT_COLOR);
                                                    // In blinking mode the fill alternates: alternative
                                                    // colour in the highlight phase, standard colour in
                                                    // the normal phase. The label also turns BADGE_COLOR
                                                    // in the normal phase and stays white in the
                                                    // highlight phase.
                                                    if (dotted)
                                                    {
                                    //мигающий фон
                                            clr_dot = ((upScale)? BaseActivity.BADGE_ALT_COLOR :BaseActivity.BADGE_COLOR);
                                            if (!upScale)
                                                dot_color = BaseActivity.BADGE_COLOR;
                                                    }
                                                    else if (rolebased)
                                                    {
                                    //обновление обязательно
                                            dot_color = BaseActivity.BADGE_COLOR;
                                                    }
                                                }
                                            }

                                            // Every other tag leaves new_src null, so only the
                                            // update item is ever shown; all others are hidden on
                                            // each frame.
                                            if (new_src == null)
                                            {
                                                h.container.setVisibility(View.GONE);
                                                continue;
                                            }

                                            h.container.setVisibility(View.VISIBLE);
                                            h.icon.setImageDrawable(ResourceUtils.getDrawable((String)new_src));

                                            if (clr_dot != null)
                                    DrawableHelper.setBackground(h.icon, new ColorTint.BadgeDrawable((Integer)clr_dot));
                                            else
                                    DrawableHelper.setBackground(h.icon, null);

                                            // The label colour is written on every frame so it
                                            // follows the phase chosen above.
                                            h.label.setTextColor(dot_color);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            }
            case 444: //раскручивание по оси Z
            {
                // Ticking spin: rotates each registered View around its centre by value × 30°.
                valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    public void onAnimationUpdate(ValueAnimator va)
                    {
                        HashSet<Object> objs = targets.get(animType);
                        if (objs != null)
                        synchronized(objs)
                        {
                            Iterator<Object> iterator = objs.iterator();
                            while (iterator.hasNext())
                            {
                                Object elem = iterator.next();
                                if (elem == null)
                                    iterator.remove();
                                else if (elem instanceof View)
                                {
                                    View v = (View)elem;
                            //центрование анимации
                                    v.setPivotX(v.getWidth() * 0.5f);
                                    v.setPivotY(v.getHeight() * 0.5f);
                            //вращение
                                    Object _val = va.getAnimatedValue();
                                    int value = (Integer)_val;
                                    // For example, a value of 4 gives 120°. Over one cycle the
                                    // angle steps 0°, 30° … 330° and then returns to 0.
                                    v.setRotation(value *30.0f);
                                }
                            }
                        }
                    }
                });
                break;
            }
            case 555: //вращение по оси Z
            {
                valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    // Smooth spin from the wall clock: all views show the same angle, whenever
                    // they were added.
                    public void onAnimationUpdate(ValueAnimator va)
                    {
                        HashSet<Object> objs = targets.get(animType);
                        if (objs != null)
                        synchronized(objs)
                        {
                            Iterator<Object> iterator = objs.iterator();
                            while (iterator.hasNext())
                            {
                                Object elem = iterator.next();
                                if (elem == null)
                                    iterator.remove();
                                else if (elem instanceof View)
                                {
                                    View v = ((View) elem);
                                    v.setPivotX(v.getWidth() * 0.5f);
                                    v.setPivotY(v.getHeight() * 0.5f);
                                    // One turn every 2000 ms. A clock whose milliseconds mod 2000
                                    // equal 500 gives (500 / 2000) × 360 = 90°.
                                    v.setRotation(((System.currentTimeMillis() % 2000) / 2000f) * 360);
                                }
                            }
                        }
                    }
                });
                break;
            }
        }

        if (valAnim != null)
        {
            animators.put(animType, valAnim);
        }
    }

    /**<pre>    Удаление View.</pre>
     *
     * @param animType    тип анимации.
     * @param updateSet   коллекция обновления, набор удаляемых объектов.
     * @param Source      достаточный уникальный идентификатор источника.
     */
    public static void removeTargets(final int animType, final Collection<Object> updateSet, final String Source)
    {
        // A null or empty batch changes nothing.
        if (updateSet == null || updateSet.size() == 0)
            return; //нет View для удаления

        // Without an animator, updateTarget can never have filled a set for this type.
        if (animators.get(animType) == null)
            return;

        HashSet<Object> objs = targets.get(animType);
        if (objs == null)
            return;

        synchronized(objs)
        {
            // The animator keeps running even if this empties the set. It is ended only by the
            // next updateTarget call for this type that leaves the set empty.
            objs.removeAll(updateSet);
        }
    }

    /**<pre>    Обновление цели анимации.</pre>
     *
     * @param animType    тип анимации.
     * @param target      объект.
     * @param toshow   значение, активировать анимацию?
     * @param Source      достаточный уникальный идентификатор источника.
     * @param Client      BaseActivity, BaseFragment или другое
     *
     * @return  1 если View добавлена в анимируемые, 0 если View удалена из анимируемых, -1 в прочих случаях
     */
    public static int updateTarget(final int animType, final Object target, final boolean toshow, final String Source, final Object Client)
    {
        // A null target is rejected before anything is created and before the client is notified.
        if (target == null)
            return -1;

//создание аниматора
        ViewAnimations.createAnimator(animType);
        Object found = null;
        // An unknown type creates no animator, so the call returns here without touching targets
        // or notifying the client.
        if ((found = animators.get(animType)) == null)
            return -1;

        HashSet<Object> objs = targets.get(animType);
        // A removal for a type with no set creates nothing. objs stays null, so there is no start
        // or stop, but the client below is still notified.
        if (objs == null && toshow)
            objs = new HashSet<Object>();

        int result = -1;
        if (objs != null)
        {
            synchronized(objs)
            {
                if (toshow)
                {
                    // HashSet.add returns false for a target that is already present, and remove
                    // returns false for an absent one. In both cases result stays -1.
                    if (objs.add(target)) //добавить в анимированные
                        result = 1;
                }
                else if (objs.remove(target)) //ушёл из анимированных
                    result = 0;

                // Stores the set back under its type. On the first add this registers the new set;
                // later it re-stores the same set.
                targets.put(animType, objs);
            }

            if (found instanceof ValueAnimator)
            {
//старт и стоп
                boolean btoshow = (objs.size() != 0);
                ValueAnimator vanim = ((ValueAnimator)found);
                if (vanim.isStarted())
                {
              if (!btoshow)
                vanim.end();
                }
                else if (btoshow)
              vanim.start();
            }
        }

//при добавлении в коллекцию анимированных фрагментов
        if (Client != null)
        if (Client instanceof BaseFragment)
        {
            ((BaseFragment)Client).onAnimationTargetChanged(animType, target, toshow);
        }
        else if (Client instanceof BaseActivity)
        {
            ((BaseActivity)Client).onAnimationTargetChanged(animType, target, toshow);
        }

        // For duplicate adds and absent removals, the client has already been notified with the
        // requested toshow flag, even though -1 is returned here.
        return result;
    }
}
