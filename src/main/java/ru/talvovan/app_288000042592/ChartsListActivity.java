/*
 * Shows an HTML chart list passed in the intent inside an OwnWebView. The page is loaded against
 * the app's base URL, with the token added to it automatically. onCreate reads the HTML and a
 * server date from the intent, and saveState writes both back under the same keys. The error text
 * view is set up with clickable links, a brand font and the scaled text size.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.jalrotix.DeviceScale;

import app.animation.BundleUtils;
import app.animation.LinkMovementHelper;
import app.animation.ViewUtils;

import ru.talvovan.app_288000042592.utils.OwnWebView;

public class ChartsListActivity extends BaseActivity implements View.OnClickListener
{

    private OwnWebView webView = null;
    private TextView errorTextView = null;
    private ScrollView errorScrollView = null;

    /**************************** Ключи из интента *********************************************/
    private String htmlContent = "";
    /**
     * Read from the intent and written in saveState; nothing else here reads it.
     */
    private int lastServerDate = 0;

    /******************************************************************************************/


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getInflater(this).inflate(R.layout.activity_charts_list, null);
        setContentView(view);

        Intent intent = getIntent();

        // Defaults apply when the intent is null or lacks the extras, so an empty page is loaded.
        htmlContent = "";
        lastServerDate = 0;
        if (intent != null) {
            htmlContent = BundleUtils.getString(intent, EXTRA_CHARTS_LIST_HTML, "");
            lastServerDate = BundleUtils.getInt(intent, EXTRA_CHARTS_LIST_LAST_SERVER_DATE, 0);
         }

        webView = (OwnWebView) findViewById(R.id.activityChartsListWebView);
        errorScrollView = (ScrollView)findViewById(R.id.activityChartsListErrorScrollView);
        errorTextView = (TextView) findViewById(R.id.activityChartsListErrorTextView);
        // Активация открытия ссылок в html тексте ошибки + настройка размера и цвета шрифта
        errorTextView.setMovementMethod(LinkMovementHelper.create(this));
        errorTextView.setLinkTextColor(Color.parseColor("#002880"));
        final float textSizeSp = 1.0f * DeviceScale.getTextSize();
        ViewUtils.applyFont(errorTextView, this);
        ViewUtils.setTextSize(errorTextView, textSizeSp);

        // ownerActivity is assigned before setup() is called on the web view.
        webView.ownerActivity = this;
        webView.setup();
        // Скролл бар не скрывается
        webView.setScrollbarFadingEnabled(false);

        // Вешаем обработчики событий
        webView.setOurUrlCheckerInterface(new OwnWebView.OurUrlCheckerInterface(){

        });
        webView.setUrlProcessedInterface(new OwnWebView.UrlProcessedInterface(){

            @Override
            public boolean processUrl(String url) {
                // Returns false for every URL, so this handler claims no link.
                return false;
            }

        });
        webView.setNeedToAutoAddToken(true);
        // HTML that is empty or missing still loads, and the page is then blank.
        webView.loadDataWithBaseURL(system.AppSettings.getBaseUrl(), htmlContent, "text/html", "utf-8", null);
    }


    @Override
    public void saveState(Bundle outState)
    {
        // A null bundle is ignored, and any exception while saving is swallowed, so a failed save
        // leaves the state incomplete.
        if(outState == null) { return; }
        try {
            BundleUtils.putString(outState, EXTRA_CHARTS_LIST_HTML, htmlContent);
            BundleUtils.putInt(outState, EXTRA_CHARTS_LIST_LAST_SERVER_DATE, lastServerDate);

        }
        catch(Exception ignored) {}
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
     }

    ///----------- Всё, что ниже - интенты ------------------------------------------------///
    // Интент содержит htmlContent, и дату последнего обновления
    private static final String EXTRA_CHARTS_LIST_HTML = "CHARTS_LIST_HTML_TAG";
    /**
     * The same keys are used for the intent extras and for the saved state.
     */
    private static final String EXTRA_CHARTS_LIST_LAST_SERVER_DATE = "CHARTS_LIST_LAST_SERVER_DATE_TAG";


    @Override
    public String getScreenName()
    {
        return "ChartsListActivity";
    }

}
