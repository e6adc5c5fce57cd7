package common;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import system.AppSettings;
import util.Logger;

/**
 * Asks the user to confirm sending a report to the app's server, then sends it.
 */
public class ConfirmDialogs {
    /**
     * Shows "Отправить <object>?" under "Отправка <what>" (unless the settings turned that dialog off); on yes runs before (on the UI thread), posts text to the
     * server's "logs" address, then runs after and tells the outcome in a toast.
     */
    public static void showConfirm(final AppCompatActivity activity, final String text, final String what, final String object,
                                   boolean cancelable, final Runnable before, final Runnable after) {
        // The settings' "report dialog" switched off sends at once.
        if (!AppSettings.isReportDialogShown()) {
            send(activity, text, before, after);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Отправка " + what)
                .setMessage("Отправить " + object + "?")
                .setCancelable(cancelable)
                .setPositiveButton("Да", (dialog, which) -> send(activity, text, before, after))
                .setNegativeButton("Нет", null)
                .show();
    }

    private static void send(final AppCompatActivity activity, final String text, final Runnable before, final Runnable after) {
        before.run();
        new Thread(() -> {
            final boolean result = post(text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
            activity.runOnUiThread(() -> {
                after.run();
                Toast.makeText(activity, result ? "Отчет отправлен" : "Не удалось отправить отчет", Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    /** Posts the body to the server's "logs" address; whether it answered 200. Runs off the UI thread. */
    public static boolean post(byte[] body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AppSettings.getBaseUrl() + "logs").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.error("REPORT", "send failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
