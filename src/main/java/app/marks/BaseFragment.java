/*
 * Supplies shared lifecycle plumbing for the app's fragments, most of it reported to a host
 * BaseActivity. Start and stop switch the stored view and timed subscriptions on and off. Resume
 * and pause register and unregister queued runnables, report visibility to the activity, and add
 * or remove a global layout listener that detects the soft keyboard from height changes. Pause
 * also releases objects registered per type, hides the keyboard and clears busy state for the
 * fragment's message target. Subclasses hook in by overriding saveState, restoreState,
 * applyRestoredState, getTabName, onBusyChanged and the keyboard callbacks, and they may keep
 * their inflated view in a weakly held cache.
 */
package app.marks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.animation.AppState;
import app.animation.HandlerQueue;
import util.Logger;
import app.animation.ProgressUtils;
import app.animation.ScreenUtils;
import app.animation.SubscriptionManager;
import app.animation.ViewUtils;

import model.Element;

import ru.talvovan.app_288000042592.ApplicationCustom;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.NotificationResponseActivity;

/**
 * Базовый класс фрагментов
 */
public class BaseFragment extends Fragment implements Handler.Callback {
    /**
     * When true, onPause and onStop skip reporting the fragment as invisible to the activity.
     */
    protected boolean keepVisible = false;
    /**
     * Holds the last keyboard state seen by the layout listener, so each show or hide callback
     * fires once per transition; pause and stop reset it to false.
     */
    public boolean keyboardVisible = false;
    /**
     * Set in onViewCreated and cleared in onDestroy; the layout listener measures this view and
     * returns early while it is null.
     */
    private View rootView = null;
    // Для индикации использования механизма уведомлений
    public boolean notificationsEnabled = true;
    // Передаётся в NotificationResponseActivity вместе с именем вкладки
    public boolean notificationsForced = true;
    /**
     * Created once and reused, because removing a listener from the ViewTreeObserver needs the
     * same instance that was added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Pairs of delay and runnable that setRunnablesRegistered hands to HandlerQueue on resume and
     * takes back on pause.
     */
    private ArrayList<Pair<Integer, Runnable>> pendingRunnables = null;
    /**
     * Objects registered per integer type through setObjectRegistered. onPause hands the whole map
     * to BaseActivity.unregisterObjects and drops it, so registration starts over with a new map.
     */
    private HashMap<Integer, HashSet<Object>> registeredObjects = null;
    /**
     * Предпочтительнее использовать getCachedView
     */
    private WeakReference<View> viewRef = null;
    private StringListener stringListener = null;
    private VoidListener voidListener = null;
    // Признак паузы или остановки фрагмента
    private boolean paused = false;
    // Клавиатура уже скрыта в onPause, поэтому onStop не скрывает её повторно
    private boolean skipKeyboardHide = false;
    /**
     * Bundle passed through setSavedState; it is applied once in the next onResume and then
     * cleared.
     */
    private Bundle savedState = null;
    // Для контроля того, что состояние было восстановлено
    private boolean stateRestored = false;

    /**
     * Сбрасывает состояние после его применения в onResume
     */
    private void clearSavedState() {
        savedState = null;
    }

    /**
     * Для упрощения вывода идентификатора фрагмента
     * @param fragment фрагмент
     * @return идентификатор фрагмента
     */
    public static String describeFragment(Fragment fragment) {
        // A null fragment gives a fixed marker, a BaseFragment gives its getLogName, and any other
        // fragment gives its toString.
        if (fragment == null) {
            return "fragment_is_null";
        }

        if (fragment instanceof BaseFragment) {
            return ((BaseFragment)fragment).getLogName();
        }

        return fragment.toString();
    }

    private void updateLayoutListener(boolean needSubscription) {
        if (layoutListener == null) {
            // The listener is built on the first call, whether that call subscribes or
            // unsubscribes, so a later remove always has the matching instance.
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (rootView == null) {
                        return;
                    }

                    // Height of the whole window minus the height of the fragment's root; this
                    // difference grows when the soft keyboard shrinks the fragment.
                    int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                    // The 200 dp threshold is converted to pixels for the current density. At
                    // density 3 it is 600 px, so with a 2400 px window and a 1500 px fragment the
                    // difference of 900 counts as a keyboard, while a difference of 150 does not.
                    if (heightDiff > ViewUtils.dpToPx(200.0f, ApplicationCustom.getAppContext())) { // if more than 200 dp, it's probably a keyboard...
                        // When the keyboard is already marked as shown, further layouts with a
                        // large difference do not repeat the callback.
                        if (keyboardVisible) {
                            return;
                        }
                        onKeyboardShown(heightDiff);
                        keyboardVisible = true;
                    }
                    else {
                        if (!keyboardVisible) {
                            return;
                        }

                        // The hidden callback receives the difference measured after the drop, not
                        // the height the keyboard had.
                        onKeyboardHidden(heightDiff);
                        keyboardVisible = false;
                    }
                }
            };
        }

        if (rootView == null) {
            return;
        }

        if (layoutListener == null) {
            return;
        }

        // onViewCreated and onResume subscribe; onPause and onStop unsubscribe.
        if (needSubscription) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        else {
            // removeOnGlobalLayoutListener exists from JELLY_BEAN on; older releases offer only
            // the deprecated removeGlobalOnLayoutListener.
            if (helpers.Utils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            else {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    /**
     * Empty hooks for subclasses; the argument is the height difference in pixels measured by the
     * layout listener.
     */
    public void onKeyboardShown(int keyboardHeight) {
    }

    public void onKeyboardHidden(int keyboardHeight) {
    }


    /**
     * Для упрощения получения идентификатора фрагмента
     * @return  идентификатор фрагмента
     */
    public String getLogName() {
        return toString();
    }

    public Handler getHandler() {
        // Returns null when the fragment is detached or hosted by an activity that is not a
        // BaseActivity.
        if (!(getActivity() instanceof BaseActivity)) {
            return null;
        }
        Handler result = ((BaseActivity) getActivity()).getHandler();
        return result;
    }

    /**
     * Идентификатор, по которому фрагменту адресуются сообщения о занятости
     */
    @NonNull
    public String getMessageTarget() {
        // Compared with msg.obj in handleMessage and cleared through ProgressUtils.clearTarget in
        // onPause, so an override must return the same value for the fragment's whole life.
        return toString();
    }

    @Override
    public void onPause() {
        paused = true;
        Logger.logEvent("EVENT", "onPause:" + this);

        resumed = false;

        if (!keepVisible) {
            setFragmentVisibility(false);
        }
        // Runnables queued for the resumed state are taken off HandlerQueue; onResume puts them
        // back.
        setRunnablesRegistered(false);

        // Objects registered while visible are released, and the map is dropped so that a new one
        // is built on the next registration.
        BaseActivity.unregisterObjects(registeredObjects, "bf.onpause");
        registeredObjects = null;

        hideKeyboard();
        // The keyboard was hidden just above, and this flag tells the following onStop not to hide
        // it again.
        skipKeyboardHide = true;
        // Busy indication for this fragment's target is cleared and subclasses are told they are
        // no longer busy, so a paused screen does not keep a progress state.
        ProgressUtils.clearTarget(getMessageTarget());
        onBusyChanged(false);
        keyboardVisible = false;
        // The keyboard listener is removed while paused and added back in onResume.
        updateLayoutListener(false);
        super.onPause();
    }

    @Override
    public void onStart() {
        paused = false;
        Logger.logEvent("EVENT", "onStart:" + this);
        super.onStart();
        // The tab reported to NotificationResponseActivity comes from getTabName, which subclasses
        // may override, and notificationsForced is passed along with it.
        if (notificationsEnabled) {
            NotificationResponseActivity.setActiveTab(getTabName(), notificationsForced);
        }
        AppState.update();

        // Every stored view and timed subscription is activated again on each start; null entries
        // are skipped.
        if (viewSubscriptions != null) {
            for (SubscriptionManager.ViewSubscription currentSubscription : viewSubscriptions) {
                if (currentSubscription == null) {
                    continue;
                }

                SubscriptionManager.subscribeView(currentSubscription.element, currentSubscription.type);
            }
        }

        if (timedSubscriptions != null) {
            for (SubscriptionManager.TimedSubscription currentSubscription : timedSubscriptions) {
                if (currentSubscription == null) {
                    continue;
                }
                SubscriptionManager.subscribeTimed(currentSubscription.getTarget(), currentSubscription.type, currentSubscription.period);
            }
        }

        // Visibility is reported only after super.onStart and the subscriptions, and it is
        // reported again in onResume.
        setFragmentVisibility(true);
    }

    @Override
    public void onStop() {
        paused = true;
        Logger.logEvent("EVENT", "onStop:" + this);

        // Same rule as onPause: the fragment is reported hidden unless keepVisible is set.
        if (!keepVisible) {
            setFragmentVisibility(false);
        }

        // Mirrors onStart: each subscription activated there is deactivated here, so subscriptions
        // stay active only between start and stop.
        if (viewSubscriptions != null) {
            for (SubscriptionManager.ViewSubscription currentSubscription : viewSubscriptions) {
                if (currentSubscription == null) {
                    continue;
                }

                SubscriptionManager.unsubscribeView(currentSubscription.element, currentSubscription.type, -1);
            }
        }

        if (timedSubscriptions != null) {
            for (SubscriptionManager.TimedSubscription currentSubscription : timedSubscriptions) {
                if (currentSubscription == null) {
                    continue;
                }
                SubscriptionManager.unsubscribeTimed(currentSubscription.getTarget(), currentSubscription.type, currentSubscription.period);
            }
        }

        // The flag set by onPause is consumed here, so the keyboard is hidden once per pause and
        // stop pair, and the next cycle starts with the flag cleared.
        if (skipKeyboardHide) {
            skipKeyboardHide = false;
        } else {
            hideKeyboard();
        }

        keyboardVisible = false;
        updateLayoutListener(false);
        super.onStop();
    }

    public Point getScreenSize() {
        Point screenSize = null;
        try {
            screenSize = ScreenUtils.getScreenSize(getActivity());
        } catch (Exception x) {
            Logger.logException(x);
            screenSize = new Point(0, 0);
        }
        return screenSize;
    }

    /**
     * Доступ ко всем методам BaseActivity
     */
    @Nullable
    public BaseActivity getMainActivity() {
        FragmentActivity currentActivity = getActivity();
        if (currentActivity == null) {
            return null;
        }
        if (!(currentActivity instanceof BaseActivity)) {
            return null;
        }
        BaseActivity result = (BaseActivity)currentActivity;
        return result;
    }

    /**
     * Создание фрагмента выполняется через newInstance, который закладывает аргументы.
     * При восстановлении операционная среда не вызывает newInstance, но закладывает savedInstanceState. В данном случае гарантии, что и то, и то, отличны от нуля неизвестны
     * @param savedInstanceState при наличии это - то, что возвращается при воспроизведении состояния, а в противном случае - аргументы. Может отсутствовать
     */
    public Bundle resolveArguments(Bundle savedInstanceState) {
        // Saved state takes precedence over creation arguments; the result is null when neither
        // exists.
        Bundle result = savedInstanceState == null ? getArguments(): savedInstanceState;
        return result;
    }

    public View getCachedView() {
        // The weak reference yields null once the view has been garbage-collected, so callers must
        // be ready to inflate again even after setCachedView.
        Reference<View> reference = viewRef;
        if (reference == null) {
            return null;
        }

        View result = reference.get();
        return result;
    }

    public void removeCachedView() {
        try {
            View currentView = getCachedView();
            if (currentView == null) {
                return;
            }

            // Clears every child of the cached view's parent, not just this view, so the view can
            // be attached elsewhere. A parent that is not a ViewGroup, or any other failure, is
            // only logged.
            ViewGroup parent = (ViewGroup)currentView.getParent();
            if (parent == null) {
                return;
            }

            parent.removeAllViews();
        } catch (Exception x) {
            Logger.logException(x);
            Logger.warn("BFRAGM", String.format("%s invalidateTotalView e=%s", toString(), x.getMessage()));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // rootView must be set before subscribing, because updateLayoutListener returns without
        // subscribing while it is null.
        rootView = view;
        super.onViewCreated(view, savedInstanceState);
        updateLayoutListener(true);
    }

    @Override
    public void onResume() {
        paused = false;
        Logger.logEvent("EVENT", "onResume:" + this);
        super.onResume();
        util.Logger.notifyResume();

        // State from setSavedState is applied exactly once: it goes to applyRestoredState and is
        // then cleared, so a later resume passes null.
        applyRestoredState(savedState);
        clearSavedState();
        if (notificationsEnabled) {
            NotificationResponseActivity.setActiveTab(getTabName(), notificationsForced);
        }
        // Set only after the tab is reported, and before visibility and runnables are switched on;
        // onPause sets it back to false first thing.
        resumed = true;
        AppState.update();

        setFragmentVisibility(true);
        setRunnablesRegistered(true);

        // Adds back the keyboard listener that onPause removed.
        updateLayoutListener(true);
    }

    public String getTabName() {
        // The default is the class's simple name. Subclasses may override it, and the result is
        // what onStart and onResume report as the active tab.
        String simpleName = getClass().getSimpleName();
        return simpleName;
    }

    /**
     * Реакция на сообщение о занятости; по умолчанию ничего не делает
     * @param isBusy true, если процедура занята, false в противном случае
     */
    public void onBusyChanged(boolean isBusy) {
    }

    /**
     * Holds at most one listener; setting a new one replaces the previous, and firing with none
     * set does nothing. The string listener follows the same rule.
     */
    public void setVoidListener(VoidListener voidListener) {
        this.voidListener = voidListener;
    }

    public void fireVoidListener() {
        if (voidListener != null) {
            voidListener.onTriggered();
        }
    }

    public interface VoidListener {
        void onTriggered();
    }

    public interface  StringListener {
        void onStringEvent(String value);
    }

    /**
     * Called from onCreate only when a saved bundle exists, and the result is kept in
     * stateRestored. The default restores nothing and returns false.
     */
    public boolean restoreState(Bundle inputState) {
        return false;
    }
    /**
     * Вызывается в onResume с состоянием, переданным через setSavedState
     * @param loadedState ранее сохранённое состояние, может быть null
     */
    protected void applyRestoredState(Bundle loadedState) {
    }

    /**
     * Hook for subclasses; onSaveInstanceState calls it after the framework has written its own
     * state.
     */
    public void saveState(Bundle outputData) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on every creation, so stateRestored reflects only the bundle given to this
        // onCreate.
        stateRestored = false;
        if (savedInstanceState != null) {
            Logger.debug("BF", String.format("%s>load_state", toString()));
            stateRestored = restoreState(savedInstanceState);
        }
    }

    /**
     * По умолчанию false
     */
    public boolean isPersistent() {
        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Exceptions from a subclass saveState are logged and never reach the framework.
        try {
            Logger.debug("BF", String.format("%s>save_state", toString()));
            saveState(outState);
        } catch (Exception x) {
            Logger.logException(x);
        }

    }


    /**
     * The bundle waits until the next onResume, where it is applied once and then dropped.
     */
    public void setSavedState(Bundle value) {
        savedState = value;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Сообщение 20 переключает индикацию занятости
        if (msg.what == ProgressUtils.MSG_BUSY) {
            // A busy message without a target clears busy state for any fragment, yet it returns
            // false so that subclass handlers still see the message.
            if (msg.obj == null) {
                onBusyChanged(false);
                return false;
            }

            // Only a String equal to this fragment's message target counts; messages for other
            // targets are left unhandled.
            if (!(msg.obj instanceof String) || !msg.obj.equals(getMessageTarget())) {
                return false;
            }

            // An arg2 of 0 means busy and any other value means not busy. With the matching target
            // and arg2 0, onBusyChanged(true) runs and the message is consumed.
            onBusyChanged(msg.arg2 == 0);
            return true;
        }

        return false;
    }

    /**
     * Скрывает клавиатуру, если у активности есть элемент в фокусе
     */
    public void hideKeyboard() {
        View view;
        Activity currentActivity = getActivity();
        if (currentActivity == null) {
            return;
        }

        // Only a focused view provides the window token to pass; with no focused view nothing is
        // done.
        view = currentActivity.getCurrentFocus();

        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) currentActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow((null == view ? null : view
                    .getWindowToken()), 0);
        }
    }


    public void onReset() {
    }

    public void fireStringListener(String value) {
        if (stringListener != null) {
            stringListener.onStringEvent(value);
        }
    }

    public void setFragmentVisibility(boolean visible) {
        // Only a BaseActivity host is notified; otherwise the call does nothing.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).onFragmentVisibilityChanged(this, visible);
        }
    }

    public void setStringListener(StringListener stringListener) {
        this.stringListener = stringListener;
    }

    /**
     * Only a weak reference is kept, so the cache lasts as long as the view is still referenced
     * elsewhere, for example by an attached view hierarchy.
     */
    public void setCachedView(View aCurrentView) {
        viewRef = new WeakReference<View>(aCurrentView);
    }

    private Set<SubscriptionManager.ViewSubscription> viewSubscriptions;

    /**
     * Добавляет подписку, которая включается в onStart и снимается в onStop
     * @param e   элемент подписки, может быть null
     * @param arg параметр подписки
     */
    protected void addViewSubscription(Element e, int arg) {
        // The set is created on first use. Subscriptions added before onStart are activated there,
        // and every later start activates them all again.
        if (viewSubscriptions == null) {
            viewSubscriptions = new HashSet<>();
        }

        SubscriptionManager.ViewSubscription subscription = new SubscriptionManager.ViewSubscription(e, arg, 0L, -1);

        viewSubscriptions.add(subscription);
    }

    private Set<SubscriptionManager.TimedSubscription> timedSubscriptions;


    public void setObjectRegistered(int what, Object obj, boolean flag) {
        // Null objects are ignored. The set for the type is fetched or created, changed under a
        // lock on the map and put back, so a type whose last object is removed keeps an empty set
        // until onPause drops the map.
        if (obj == null) {
            return;
        }

        if (registeredObjects == null) {
            registeredObjects = new HashMap<>();
        }

        HashSet<Object> list = registeredObjects.get(what);
        if (list == null) {
            list = new HashSet<>();
        }

        if (registeredObjects != null) {
            synchronized (registeredObjects) {
                if (flag) {
                    list.add(obj);
                } else {
                    list.remove(obj);
                }

                registeredObjects.put(what, list);
            }
        }
    }

    /**
     * True between the end of onResume and the start of onPause.
     */
    public boolean resumed = false;

    public void setRunnablesRegistered(boolean active) {
        // Nothing happens while no runnables are stored, and null pairs are skipped. Each pair's
        // first value is the delay given to HandlerQueue together with the runnable, for both
        // register and unregister, so both calls see the same pairs.
        if (pendingRunnables == null) {
            return;
        }

        if (pendingRunnables.size() == 0) {
            return;
        }

        Iterator<Pair<Integer, Runnable>> iterator = pendingRunnables.iterator();
        if (iterator == null) {
            return;
        }

        while (iterator.hasNext()) {
            Pair<Integer, Runnable> next = iterator.next();
            if (next == null) {
                continue;
            }

            int delayTime = next.first;
            Runnable runnable = next.second;

            if (active) {
                HandlerQueue.register(delayTime, runnable);
            }
            else {
                HandlerQueue.unregister(delayTime, runnable);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Drops both view references, so getCachedView returns null and the keyboard listener
        // stops measuring.
        viewRef = null;
        rootView = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    /** Keeps the fragment's animation targets so that they stop when the fragment pauses. */
    public void onAnimationTargetChanged(int animType, Object target, boolean show) {
        // When show is true the target is added to the set for animType, otherwise it is removed;
        // either way the set is released on the next onPause.
        setObjectRegistered(animType, target, show);
    }
}
