/*
 * Tests DialogActivity.showDialog: which id each button reports, and what the send-report link
 * does. show opens a dialog over the main screen and returns the latest one, while its callback
 * appends each reported id to results, so results keeps click order. The second test points the
 * app at a local server, sends the report, and polls until the server has received it.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000042592.utils.DialogConfig;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
    /**
     * Button ids in the order the callback received them; shared by both dialogs of the first
     * test.
     */
    private final ArrayList<Integer> results = new ArrayList<>();

    private Dialog show(ContactsMainMenuActivity activity, boolean sendLogs) {
        // The config carries 2 and -1; the first test expects confirm to report 2 and the close
        // button to report -1.
        DialogActivity.showDialog(activity, new DialogConfig("Пометка", "Удалить пометку?", 2, -1),
                (config, button) -> results.add(button), sendLogs);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void buttonReportsItsIdAndCloseReportsCancel() throws Exception {
        ContactsMainMenuActivity activity = (ContactsMainMenuActivity) AppStartRunner.launch();
        Dialog dialog = show(activity, false);
        assertEquals("Удалить пометку?", TestUi.dialogText());
        TestUi.confirm();
        assertEquals(2, (int) results.get(0));
        // The dialog closes after its button reports.
        assertTrue(!dialog.isShowing());

        dialog = show(activity, false);
        dialog.findViewById(R.id.globalDialogCaptionBtnClose).performClick();
        assertEquals(-1, (int) results.get(1));
    }

    @Test
    public void sendReportLinkSendsTheDialogTextToTheServer() throws Exception {
        StandInServer server = new StandInServer();
        try {
            // base_url is set before launch so the report goes to this server.
            RuntimeEnvironment.getApplication().getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE)
                    .edit().putString("base_url", server.baseUrl()).commit();
            ContactsMainMenuActivity activity = (ContactsMainMenuActivity) AppStartRunner.launch();
            Dialog dialog = show(activity, true);
            dialog.findViewById(R.id.globalDialogSendLogs).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            // The report link first asks for confirmation in an AlertDialog; its positive button
            // sends the report.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The report arrives later, so this waits up to 200 × 50 ms, 10 seconds, running the
            // main looper on each pass until the server has one.
            for (int i = 0; i < 200 && server.reports.isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }

            ShadowLooper.idleMainLooper();
            // The report is the activity's simple name, then error_dlg: and the quoted title and
            // text joined by an arrow.
            assertEquals("ContactsMainMenuActivity>error_dlg:\"Пометка\" -> \"Удалить пометку?\"", server.reports.get(0));
        } finally {
            // Stops the server even when an assertion above fails.
            server.stop();
        }
    }
}
