package app.jalrotix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import common.ConfirmDialogs;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.TechInfoActivity;
import system.AppSettings;
import util.Logger;

/**
 * The tech info screen: the server the app talks to and the app's version; sends the app's log
 * or a screenshot of the screen to the server's "logs" address; clears the app's settings (its
 * INI); the font test row asks the listener, which guards it.
 */
public class TechInfoController {
    public interface Listener {
        void onTriggered();
    }

    private final BaseActivity activity;
    private final Listener listener;
    private TextView serverText;

    public TechInfoController(BaseActivity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void bindViews(TextView serverText, TextView sendLogButton, TextView sendScreenshotButton,
                          TextView clearIniButton, TextView openFontTestButton) {
        this.serverText = serverText;
        showServer();
        sendLogButton.setOnClickListener(v -> ConfirmDialogs.showConfirm(activity,
                activity.getScreenName() + ">log:\n" + Logger.getRecentLog(), "лога", "лог", true, () -> sendLogButton.setEnabled(false),
                () -> sendLogButton.setEnabled(true)));
        sendScreenshotButton.setOnClickListener(v -> sendScreenshot(sendScreenshotButton));
        clearIniButton.setOnClickListener(v -> {
            AppSettings.clear();
            showServer();
            Toast.makeText(activity, "Настройки очищены", Toast.LENGTH_SHORT).show();
        });
        openFontTestButton.setOnClickListener(v -> listener.onTriggered());
    }

    private void showServer() {
        String server = AppSettings.getBaseUrl();
        serverText.setText(String.format("Сервер: %s\nВерсия: %s", server.isEmpty() ? "не задан" : server,
                TechInfoActivity.getFullVersion()));
    }

    /** The screen drawn into a PNG, posted to the server's "logs" address. */
    private void sendScreenshot(final TextView button) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] data = png.toByteArray();
        button.setEnabled(false);
        new Thread(() -> {
            final boolean result = ConfirmDialogs.post(data, "image/png");
            BaseActivity.postToActivityUi(activity, () -> {
                button.setEnabled(true);
                Toast.makeText(activity, result ? "Снимок экрана отправлен" : "Не удалось отправить снимок экрана", Toast.LENGTH_LONG).show();
            });
        }).start();
    }
}
