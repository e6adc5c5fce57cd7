package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import items.ListItems;
import system.Database;

/** What the tests share: driving the screens, seeding the database and reading it back. */
public final class TestUi {
    public static final int NOW_SECONDS = (int) (System.currentTimeMillis() / 1000);

    private TestUi() {
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work finish and its results reach the screen. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            idle();
            Thread.sleep(15);
        }
    }

    /** The text view under `view` showing exactly `text`, or else the first one starting with it; null if none. */
    public static View find(View view, String text) {
        View exact = find(view, text, true);
        return exact != null ? exact : find(view, text, false);
    }

    private static View find(View view, String text, boolean exact) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.startsWith(text)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the shown text views under `view`, in layout order. */
    public static ArrayList<String> texts(View view) {
        ArrayList<String> out = new ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Taps the entry with this title in the topmost window offering it: a row of the app's popup dialog or an item of a list popup. */
    public static void tapMenu(String title) {
        List<View> windows = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                android.view.WindowManagerGlobal.getInstance(), "getWindowViews");
        for (int w = windows.size() - 1; w >= 0; w--) {
            View entry = find(windows.get(w), title);
            if (entry != null) {
                ((View) entry.getParent()).performClick();
                idle();
                return;
            }
            AdapterView<?> list = listIn(windows.get(w));
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private static AdapterView<?> listIn(View view) {
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The message of the app's latest dialog. */
    public static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)).getText().toString();
    }

    /** Presses the confirming button (id 2) of the app's latest dialog. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        idle();
    }

    /** The integer in the first column of the query's first row. */
    public static int count(String sql, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) params[i] = String.valueOf(args[i]);
        try (Cursor c = Database.get().rawQuery(sql, params)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** A mark of user 7 (element type 2); state below 0 is deleted. */
    public static void insertMark(int id, String text, int color, int remindTime, int state) {
        Database.get().execSQL("INSERT INTO Marks (MRK_SER, MRK_NUM, MRK_ID, MRK_ELEMENT_ID, MRK_ELEMENT_TYPE, MRK_CREATED,"
                        + " MRK_UPDATED, MRK_STATE, MRK_COLOR, MRK_REMIND_TIME, MRK_TEXT, MRK_USER_ID) VALUES (0, 0, ?, 7, 2, ?, ?, ?, ?, ?, ?, 1)",
                new Object[]{id, NOW_SECONDS - 100 + id, NOW_SECONDS - 100 + id, state, color, remindTime, text});
    }

    /** Group 5 "Коллеги" (of department 77 "Отдел продаж") with user 10 "Анна", online. */
    public static void seedColleagues() {
        Database.get().execSQL("INSERT INTO ContactGroups (CG_ID, CG_NAME, CG_POS, CG_PARENT_TYPE, CG_PARENT_ID, CG_PARENT_NAME) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{5, "Коллеги", 1, 4, 77, "Отдел продаж"});
        Database.get().execSQL("INSERT INTO ContactUsers (USR_ID, USR_NAME, USR_ONLINE) VALUES (?, ?, ?)", new Object[]{10, "Анна", 1});
        Database.get().execSQL("INSERT INTO ContactMembers (CM_GROUP_ID, CM_USER_ID) VALUES (?, ?)", new Object[]{5, 10});
    }

    /** The contacts tab's list. */
    public static View contactsList(Activity main) {
        return main.findViewById(R.id.contactsListView);
    }

    /** Opens the menu of this group on the contacts tab. */
    public static void openGroupMenu(Activity main, String group) {
        View row = (View) find(contactsList(main), group).getParent();
        row.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        idle();
    }

    /** Opens the menu of this contact on the contacts tab. */
    public static void openContactMenu(Activity main, String name) {
        View row = find(contactsList(main), name);
        while (row.findViewById(R.id.ContactsUserMenuImgBtnLayout) == null) row = (View) row.getParent();
        row.findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
        idle();
    }

    /** Starts the screen of this type that `from` asked for last. */
    public static <T extends Activity> T startedFrom(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started).setup().get();
        idle();
        return activity;
    }

    /** Starts the app and opens the main screen's tab with this key. */
    public static ContactsMainMenuActivity openMainTab(String tab) throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppStartRunner.launch();
        main.selectTab(tab);
        idle();
        return main;
    }

    public static ContactsMainMenuActivity openServicesTab() throws Exception {
        return openMainTab("main:services");
    }

    public static ListView servicesList(ContactsMainMenuActivity main) {
        return main.findViewById(R.id.servicesView);
    }

    /** The view the list's adapter makes for this position. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The title a spinner of the marks screens shows for its selected item (one line when its words fit). */
    public static TextView shownTitle(android.widget.Spinner spinner) {
        return spinner.getSelectedView().findViewById(R.id.spinnerItemTitle);
    }

    /** A service of the user's own list, saved. */
    public static ListItems.AppItem addService(String name, String url, int priority, int order) {
        ListItems.AppItem item = new ListItems.AppItem(-3, ListItems.nextOwnItemId(), name, url);
        ListItems.addItem(item);
        item.priority = priority;
        item.sortOrder = order;
        ArrayList<Object> one = new ArrayList<>();
        one.add(item);
        ListItems.saveAll(one);
        return item;
    }

    /** FileProvider keeps its roots in a static cache, but each test has new app folders: forget the earlier test's. */
    public static void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /** What a web page does: loads the address, or posts its form there when form is given; returns the reply. */
    public static String load(String url, String form) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (java.io.OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }
}
