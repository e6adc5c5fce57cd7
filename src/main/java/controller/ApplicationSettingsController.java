/*
 * Binds the settings screen's rows to the stored settings and keeps them in step. bindViews keeps
 * the views that show a value, sets the adapters and listeners, then calls refresh. refresh runs
 * again on resume, on an activity result, after a silent-mode time is picked and on message 153,
 * and writes every stored value into its row. While refresh runs, the filling flag stops the check
 * box and spinner listeners from writing those values back, so only the user's own changes reach
 * AppSettings or PreferenceStore. bindViews has to run before any other method, since refresh
 * reads the fields it sets.
 */
package controller;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import app.animation.AuthState;
import app.animation.PreferenceStore;
import ru.talvovan.app_288000042592.ApplicationSettingsActivity;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.BlacklistActivity;
import ru.talvovan.app_288000042592.ContactsMainMenuActivity;
import ru.talvovan.app_288000042592.FontAdjustmentActivity;
import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.utils.BlacklistUtils;
import model.ContactInfoFactory;
import system.AppSettings;
import util.AccountHelper;
import util.Logger;

/**
 * The settings screen: each row shows its setting's current value and changes it where the app
 * reads it (AppSettings; the home page in "auth_state", read by AuthState). The rows for about,
 * tech info and the start page go back to the screen through the listeners.
 */
public class ApplicationSettingsController {
    /**
     * Called when the about row is tapped, by its text or its image; the screen decides what
     * opens.
     */
    public interface AboutListener {
        void onOpen();
    }

    /**
     * Called when the tech info row is tapped.
     */
    public interface TechInfoListener {
        void onOpen();
    }

    /**
     * Called when the home page caption is tapped.
     */
    public interface StartPageListener {
        void onOpen();
    }

    /**
     * Row i of the start page spinner stands for ContactsMainMenuActivity.TAB_KEYS[i] both ways:
     * the listener stores that key, and refresh finds the row by the key's index, so this order
     * has to match TAB_KEYS.
     */
    private static final String[] START_PAGES = {"Контакты", "Сервисы", "Пометки", "Домашняя страница"};
    /**
     * Row 1 means start on the last open tab, row 0 on the start page.
     */
    private static final String[] START_MODES = {"Стартовую страницу", "Последнюю открытую вкладку"};
    /**
     * Row 0 stores the links mode of the home page, row 1 the web page.
     */
    private static final String[] HOME_PAGE_KINDS = {"Ссылки", "Веб-страница"};

    private final ApplicationSettingsActivity activity;
    private final AboutListener aboutListener;
    private final TechInfoListener techInfoListener;
    private final StartPageListener startPageListener;

    /**
     * Only the views that refresh or pickTime update are kept; the other views passed to bindViews
     * only get listeners there.
     */
    private Spinner startPageSpinner, startTimeSpinner, homePageSpinner;
    private CheckBox homePageCheckBox, silentModeCheckBox, showReportDialogCheckBox;
    private TextView silentModeStart, silentModeEnd, blackListText, myInformationCaption, appElementSettingsLinkCaption;
    /**
     * Kept so that onPause can dismiss a time picker that is still open.
     */
    private TimePickerDialog timeDialog;
    /** While the rows are filled from the settings, their listeners store nothing. */
    private boolean filling;

    public ApplicationSettingsController(ApplicationSettingsActivity activity, AboutListener aboutListener,
                                         TechInfoListener techInfoListener, StartPageListener startPageListener) {
        this.activity = activity;
        this.aboutListener = aboutListener;
        this.techInfoListener = techInfoListener;
        this.startPageListener = startPageListener;
    }

    /**
     * Wires every row: spinners and check boxes store their value, caption and image taps open
     * other screens or call the listeners, and each spinner's arrow image opens that spinner's
     * list.
     */
    public void bindViews(LinearLayout totalLayout, TextView myInformationCaption, TextView appElementSettingsLinkCaption,
                          Spinner startPageSpinner, TextView startPageCaption, LinearLayout homePageTotalLayout,
                          CheckBox homePageCheckBox, TextView homePageCaption, CheckBox silentModeCheckBox,
                          TextView silentModeCaption, TextView silentModeTextAbout, TextView silentModeTextBefore,
                          TextView silentModeStart, TextView silentModeTextBetween, TextView silentModeEnd,
                          TextView startTimeText, Spinner startTimeSpinner, ImageView startTimeSpinnerImg,
                          LinearLayout accountLayout, LinearLayout techLayout, ImageView accountImg, ImageView techImg,
                          ImageView aboutImg, TextView accountText, TextView techText, TextView aboutText,
                          ImageView startPageSpinnerImg, LinearLayout startPageSpinnerLayout,
                          CheckBox showReportDialogCheckBox, TextView showReportDialogText, ScrollView scrollView,
                          Spinner homePageSpinner, ImageView homePageSpinnerImg, LinearLayout homePageSpinnerLayout,
                          LinearLayout blackListLayout, ImageView blackListImg, TextView blackListText) {
        this.startPageSpinner = startPageSpinner;
        this.startTimeSpinner = startTimeSpinner;
        this.homePageSpinner = homePageSpinner;
        this.homePageCheckBox = homePageCheckBox;
        this.silentModeCheckBox = silentModeCheckBox;
        this.showReportDialogCheckBox = showReportDialogCheckBox;
        this.silentModeStart = silentModeStart;
        this.silentModeEnd = silentModeEnd;
        this.blackListText = blackListText;
        this.myInformationCaption = myInformationCaption;
        this.appElementSettingsLinkCaption = appElementSettingsLinkCaption;

        // The adapters have to be in place before refresh selects rows in them.
        startPageSpinner.setAdapter(spinnerAdapter(START_PAGES));
        startTimeSpinner.setAdapter(spinnerAdapter(START_MODES));
        homePageSpinner.setAdapter(spinnerAdapter(HOME_PAGE_KINDS));
        startPageSpinner.setOnItemSelectedListener(new Selection() {
            @Override
            void onSelected(int position) {
                // For example, position 2, the marks row, stores TAB_KEYS[2].
                AppSettings.setStartPage(ContactsMainMenuActivity.TAB_KEYS[position]);
            }
        });
        startTimeSpinner.setOnItemSelectedListener(new Selection() {
            @Override
            void onSelected(int position) {
                AppSettings.setStartWithLastTab(position == 1);
            }
        });
        homePageSpinner.setOnItemSelectedListener(new Selection() {
            @Override
            void onSelected(int position) {
                PreferenceStore.putBoolean("auth_state", "homepage_links_mode", position == 0, true);
            }
        });
        // Tapping the arrow image opens the spinner's list, as a tap on the spinner itself would.
        startPageSpinnerImg.setOnClickListener(v -> startPageSpinner.performClick());
        startTimeSpinnerImg.setOnClickListener(v -> startTimeSpinner.performClick());
        homePageSpinnerImg.setOnClickListener(v -> homePageSpinner.performClick());

        // The spinner row follows the check box even while refresh fills it, so the visibility is
        // set before the filling check and only the store is skipped.
        homePageCheckBox.setOnCheckedChangeListener((button, checked) -> {
            homePageSpinnerLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (filling) return;
            PreferenceStore.putBoolean("auth_state", "homepage_active", checked, true);
        });
        homePageCaption.setOnClickListener(v -> startPageListener.onOpen());
        silentModeCheckBox.setOnCheckedChangeListener((button, checked) -> {
            if (!filling) AppSettings.setSilentMode(checked);
        });
        silentModeStart.setOnClickListener(v -> pickTime(true));
        silentModeEnd.setOnClickListener(v -> pickTime(false));
        showReportDialogCheckBox.setOnCheckedChangeListener((button, checked) -> {
            if (!filling) AppSettings.setReportDialogShown(checked);
        });
        // Tapping the text toggles the check box, which runs its listener and so stores the new
        // value.
        showReportDialogText.setOnClickListener(v -> showReportDialogCheckBox.toggle());

        accountLayout.setOnClickListener(v -> activity.openAccount());
        techLayout.setOnClickListener(v -> techInfoListener.onOpen());
        aboutText.setOnClickListener(v -> aboutListener.onOpen());
        aboutImg.setOnClickListener(v -> aboutListener.onOpen());
        // The blacklist screen can change the count shown here; refresh on resume or on message
        // 153 shows the new count.
        blackListLayout.setOnClickListener(v -> BaseActivity.startActivitySafe(activity,
                new Intent(activity, BlacklistActivity.class), "asc:blacklist"));
        // Opens the signed-in user's own page; the caption shows only when signed in, as refresh
        // sets.
        appElementSettingsLinkCaption.setOnClickListener(v ->
                BaseActivity.openOtherUser(activity, AccountHelper.getCurrentUserId(), ContactInfoFactory.USER_TYPE));
        // Needed because setChecked in refresh fires the check box listener only when the value
        // changes, so an unchanged box would leave this visibility unset.
        homePageSpinnerLayout.setVisibility(AuthState.isActive() ? View.VISIBLE : View.GONE);
        // The font sizes of the contact list, the messages and the marks, one row each.
        int[] fontRows = {R.id.appSettingsFontContacts, R.id.appSettingsFontMessages, R.id.appSettingsFontMarks};
        // type is the row's index, 0 to 2, sent as "font_adjustment_type"; each pass builds its
        // own Intent, so each row's lambda opens its own type.
        for (int type = 0; type < fontRows.length; type++) {
            Intent fonts = new Intent(activity, FontAdjustmentActivity.class).putExtra("font_adjustment_type", type);
            activity.findViewById(fontRows[type]).setOnClickListener(v ->
                    BaseActivity.startActivitySafe(activity, fonts, "asc:font_adjustment"));
        }
        refresh();
    }

    /**
     * Builds a spinner adapter with the platform's plain item and drop-down layouts.
     */
    private ArrayAdapter<String> spinnerAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** Shows every row's current value. */
    private void refresh() {
        // Set first and cleared last, so listeners fired by the setters below store nothing.
        filling = true;
        // indexOf gives -1 for a stored key that is not in TAB_KEYS, and Math.max turns that into
        // row 0; false selects without animation.
        startPageSpinner.setSelection(Math.max(0, Arrays.asList(ContactsMainMenuActivity.TAB_KEYS).indexOf(AppSettings.getStartPage())), false);
        startTimeSpinner.setSelection(AppSettings.isStartWithLastTab() ? 1 : 0, false);
        homePageCheckBox.setChecked(AuthState.isActive());
        // Links mode selects row 0, otherwise row 1, matching the spinner listener, which stores
        // links mode for row 0.
        homePageSpinner.setSelection(AuthState.isLinksMode() ? 0 : 1, false);
        silentModeCheckBox.setChecked(AppSettings.isSilentMode());
        silentModeStart.setText(formatTime(AppSettings.getSilentStart()));
        silentModeEnd.setText(formatTime(AppSettings.getSilentEnd()));
        showReportDialogCheckBox.setChecked(AppSettings.isReportDialogShown());
        // The blacklist is loaded again before counting, so the row shows changes made on the
        // blacklist screen; with three ids it reads "Черный список (3)", with none just "Черный
        // список".
        BlacklistUtils.load();
        int blacklisted = BlacklistUtils.blacklistIds.size();
        blackListText.setText(blacklisted > 0 ? "Черный список (" + blacklisted + ")" : "Черный список");
        // The own-information rows show only when signed in.
        boolean signedIn = AccountHelper.isLoggedIn();
        myInformationCaption.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        appElementSettingsLinkCaption.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        filling = false;
    }

    /**
     * Times are kept as minutes since midnight: 1350 gives "22:30", 90 gives "01:30".
     */
    private static String formatTime(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /** Asks for the start or the end of silent mode and keeps it. */
    private void pickTime(final boolean start) {
        // The picker opens on the stored time, in 24-hour form.
        int current = start ? AppSettings.getSilentStart() : AppSettings.getSilentEnd();
        timeDialog = new TimePickerDialog(activity, (picker, hour, minute) -> {
            // Only the picked end changes and the other is read back as stored; picking 07:00 for
            // the end stores (stored start, 420).
            int chosen = hour * 60 + minute;
            AppSettings.setSilentTimes(start ? chosen : AppSettings.getSilentStart(), start ? AppSettings.getSilentEnd() : chosen);
            // refresh writes the new time into its row.
            refresh();
        }, current / 60, current % 60, true);
        timeDialog.show();
    }

    /** A spinner listener that stores only the user's choices, not the ones refresh makes. */
    private abstract class Selection implements AdapterView.OnItemSelectedListener {
        abstract void onSelected(int position);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position reaches onSelected only outside refresh.
            if (!filling) onSelected(position);
        }

        /**
         * Nothing is stored when the selection is cleared.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /** An open time dialog goes with the screen. */
    public void onPause() {
        BaseActivity.dismissDialog(timeDialog);
        // The reference is cleared too, so the dismissed dialog is not held.
        timeDialog = null;
    }

    /** The values may have changed on the screens the rows open. */
    public void onResume() {
        refresh();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever screen returned, the rows are read again; the codes are only logged.
        Logger.debug("SETTINGS", "result " + requestCode + " " + resultCode);
        refresh();
    }

    /** A change of the black list (message 153) shows in its row. */
    public boolean handleMessage(Message msg) {
        if (msg.what == 153) {
            refresh();
            return true;
        }
        // Any other message returns false and is left to other handlers.
        return false;
    }
}
