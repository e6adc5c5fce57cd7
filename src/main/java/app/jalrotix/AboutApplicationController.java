package app.jalrotix;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import listeners.ElementSelectListener;
import ru.talvovan.app_288000042592.AboutApplicationActivity;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.utils.TextViewWithCustomDraw;
import system.AppSettings;
import util.Logger;

/**
 * The about screen: the app's name, icon, description and version from the app's own values,
 * and two upgrade rows: from the app's server (its "download" address) and from Play Market.
 */
public class AboutApplicationController {
    /** Told of an upgrade the user asked for; the controller opens the address unless it returns true. */
    public interface AboutApplicationListener {
        default boolean onUpgrade(String url) {
            return false;
        }
    }

    /** An upgrade opened from this screen returns with this request code. */
    public static final int REQUEST_UPGRADE = 77;

    private final AboutApplicationActivity activity;
    private final ElementSelectListener selectListener;
    private final AboutApplicationListener listener;
    private TextViewWithCustomDraw nameText, descText, versionText;
    private ImageView icon;
    private LinearLayout upgradeLayout, upgradeFromPlayMarketLayout;
    private ScrollView scrollView;

    public AboutApplicationController(AboutApplicationActivity activity, ElementSelectListener selectListener,
                                      AboutApplicationListener listener) {
        this.activity = activity;
        this.selectListener = selectListener;
        this.listener = listener;
    }

    public void bindViews(TextViewWithCustomDraw nameText, ImageView icon, TextViewWithCustomDraw descText,
                          TextViewWithCustomDraw versionText, ImageView upgradeImg, TextView upgradeText,
                          LinearLayout upgradeLayout, ScrollView scrollView, ImageView techImg, TextView techText,
                          ImageView playMarketIconImg, ImageView upgradeFromPlayMarketImg,
                          TextView upgradeFromPlayMarketText, LinearLayout upgradeFromPlayMarketLayout) {
        this.nameText = nameText;
        this.icon = icon;
        this.descText = descText;
        this.versionText = versionText;
        this.upgradeLayout = upgradeLayout;
        this.upgradeFromPlayMarketLayout = upgradeFromPlayMarketLayout;
        this.scrollView = scrollView;
        upgradeText.setText("Обновить приложение");
        upgradeFromPlayMarketText.setText("Обновить из Play Market");
    }

    /** Fills the app's name, icon, description and version. */
    public void init() {
        nameText.setText(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        icon.setImageDrawable(activity.getApplicationInfo().loadIcon(activity.getPackageManager()));
        descText.setText(R.string.app_description);
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionText.setText(String.format("Версия %s (%d)", info.versionName, info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("ABOUT", "no package info " + e.getMessage());
            versionText.setText("");
        }
        // The server's upgrade is offered only when the app knows its server.
        upgradeLayout.setVisibility(AppSettings.getBaseUrl().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The upgrade rows start listening; the screen shows from its top. */
    public void start() {
        upgradeLayout.setOnClickListener(v -> upgrade(AppSettings.getBaseUrl() + "download"));
        upgradeFromPlayMarketLayout.setOnClickListener(v -> upgrade("market://details?id=" + activity.getPackageName()));
        scrollView.scrollTo(0, 0);
    }

    private void upgrade(String url) {
        if (listener.onUpgrade(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(activity.getPackageManager()) == null && url.startsWith("market:")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        }
        BaseActivity.startActivityForResultFromActivity(activity, intent, REQUEST_UPGRADE, "about:upgrade");
    }

    /** The about screen takes no app message. */
    public boolean handleMessage(Message msg) {
        return false;
    }

    /** Back from an upgrade the version may have changed. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_UPGRADE) init();
    }

    public void onResume() {
        init();
    }
}
