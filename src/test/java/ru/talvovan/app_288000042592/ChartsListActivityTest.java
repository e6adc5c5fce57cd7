/*
 * Opens the charts screen from the main screen's options menu, then builds it directly with html
 * and a server date in its intent. The checks are on the data last loaded into the web view and on
 * the bundle saveState fills. With no extras the web view is given empty data; with them the html
 * is loaded as is and the date is written back under the same key it arrived on.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ru.talvovan.app_288000042592.utils.OwnWebView;

/** The charts list from the main screen's options menu, and the html it is given. */
@RunWith(RobolectricTestRunner.class)
public class ChartsListActivityTest {
    @Test
    public void mainMenuOpensTheChartsAndTheGivenHtmlIsShownAndSaved() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppStartRunner.launch();
        // The menu handler is called directly with a RoboMenuItem that carries only the item id.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_charts_list));
        ChartsListActivity opened = startedFrom(main, ChartsListActivity.class);
        // With no CHARTS_LIST_HTML_TAG extra the web view is loaded with an empty string.
        assertEquals("", shadowOf((OwnWebView) opened.findViewById(R.id.activityChartsListWebView)).getLastLoadDataWithBaseURL().data);

        Intent intent = new Intent(main, ChartsListActivity.class).putExtra("CHARTS_LIST_HTML_TAG", "<p>Продажи: 12</p>")
                .putExtra("CHARTS_LIST_LAST_SERVER_DATE_TAG", 1700000000);
        ChartsListActivity charts = Robolectric.buildActivity(ChartsListActivity.class, intent).setup().get();
        OwnWebView web = charts.findViewById(R.id.activityChartsListWebView);
        assertEquals("<p>Продажи: 12</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        Bundle state = new Bundle();
        charts.saveState(state);
        // The date from the intent, 1700000000, comes back unchanged from saveState.
        assertEquals(1700000000, state.getInt("CHARTS_LIST_LAST_SERVER_DATE_TAG"));
    }
}
