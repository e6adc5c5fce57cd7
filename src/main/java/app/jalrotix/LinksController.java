package app.jalrotix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000042592.BaseActivity;
import util.Logger;

/**
 * The home page's links panel: the image of the home page behind a list of its links, each
 * opening its address. The links are kept with the home-page settings in "auth_state" under
 * "homepage_links" as a JSON array of {"caption": ..., "url": ...}.
 */
public class LinksController {
    /** How many links the panel shows now. */
    public int linkCount = 0;

    private BaseActivity activity;
    private ScrollView scrollView;
    private LinearLayout innerLayout;
    private LinearLayout urlsLayout;

    public void init(BaseActivity activity, LinearLayout panel, ScrollView scrollView, LinearLayout innerLayout,
                     LinearLayout urlsLayout) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.innerLayout = innerLayout;
        this.urlsLayout = urlsLayout;
        refresh(false);
    }

    /** Reads the links again and shows them; gcm tells that a push message asked for it. */
    public void refresh(boolean gcm) {
        Logger.debug("LINKS", "refresh gcm=" + gcm);
        urlsLayout.removeAllViews();
        linkCount = 0;
        try {
            JSONArray links = new JSONArray(activity.getSharedPreferences("auth_state", Context.MODE_PRIVATE)
                    .getString("homepage_links", "[]"));
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                addLink(link.optString("caption", ""), link.optString("url", ""));
            }
        } catch (Exception e) {
            Logger.warn("LINKS", "links -> " + e);
        }
    }

    private void addLink(String caption, final String url) {
        if (url.length() == 0) {
            return;
        }
        TextView row = new TextView(activity);
        row.setText(caption.length() > 0 ? caption : url);
        row.setTextSize(18);
        row.setPadding(0, 12, 0, 12);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.startActivitySafe(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "links:open");
            }
        });
        urlsLayout.addView(row);
        linkCount++;
    }

    /** The home page's image behind the links; null leaves the plain background. */
    public void setImage(Bitmap image) {
        innerLayout.setBackground(image != null ? new BitmapDrawable(activity.getResources(), image) : null);
    }

    /** Starts the panel afresh: at the top, without the image, with the stored links read again. */
    public void clear() {
        scrollView.scrollTo(0, 0);
        setImage(null);
        refresh(false);
    }
}
