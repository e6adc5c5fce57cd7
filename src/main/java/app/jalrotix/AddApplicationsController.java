/*
 * Builds the list of services the user can still add and turns a tapped row into one. A
 * MSG_LOAD_APPLICATIONS message runs load, which fills available and forums from the session's
 * forums and then calls applySearch. applySearch refills shown and searchResult from the search
 * text and decides which of the two lists, and the nothing layout, are visible. bind must run
 * before that message arrives, because load and applySearch use the views and adapters it sets. A
 * tap in either list reaches add, which stores the item, posts a change notice and finishes the
 * activity.
 */
package app.jalrotix;

import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.adapters.ApplicationItem;
import app.adapters.ApplicationListAdapter;
import app.animation.HandlerQueue;
import app.animation.SessionManager;
import items.ListItems;
import model.ContactInfoFactory;
import model.ForumItem;
import ru.talvovan.app_288000042592.AddApplicationActivity;
import ru.talvovan.app_288000042592.BaseActivity;
import util.FlagUtils;

/**
 * The add-service screen: the session's forums not yet among the user's services, filtered by the
 * search text; a search text that is a web address offers that page as a new service. A tapped
 * row becomes a service at the end of the user's list and the screen closes.
 */
public class AddApplicationsController {
    private final AddApplicationActivity activity;
    /**
     * Every addable row from the last load, unfiltered; applySearch filters it into shown, and
     * whether it is empty decides the nothing caption.
     */
    private final ArrayList<ApplicationItem> available = new ArrayList<>();
    /**
     * The rows of available whose name contains the search text; availableAdapter shows this list,
     * so it is refilled in place rather than replaced.
     */
    private final ArrayList<ApplicationItem> shown = new ArrayList<>();
    /**
     * At most one row, built from a search text that parses as an http or https address with a
     * host; searchAdapter shows it.
     */
    private final ArrayList<ApplicationItem> searchResult = new ArrayList<>();
    /**
     * Leads a forum row back to its forum; rows made from an address have no entry, which is how
     * add tells the two kinds apart.
     */
    private final HashMap<ApplicationItem, ForumItem> forums = new HashMap<>();
    private ApplicationListAdapter availableAdapter;
    private ApplicationListAdapter searchAdapter;
    private ListView availableList;
    private ListView searchList;
    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private EditText searchText;
    private LinearLayout preloaderLayout;

    public AddApplicationsController(AddApplicationActivity activity) {
        this.activity = activity;
    }

    public void bind(ListView availableList, ListView searchList, LinearLayout nothingLayout, TextView nothingCaption,
                     final EditText searchText, ImageView clearImage, LinearLayout searchButton, ImageView searchImage,
                     LinearLayout nothingCaptionLayout, LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.availableList = availableList;
        this.searchList = searchList;
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.searchText = searchText;
        this.preloaderLayout = preloaderLayout;
        // Given to both adapters as both of their click listeners, so a tap on a row in either
        // list reaches add.
        View.OnClickListener onRow = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Views whose tag is not an ApplicationItem are ignored.
                if (v.getTag() instanceof ApplicationItem) {
                    add((ApplicationItem) v.getTag());
                }
            }
        };
        // One image map serves both adapters.
        HashMap<String, android.graphics.drawable.Drawable> images = new HashMap<>();
        availableAdapter = new ApplicationListAdapter(activity, shown, onRow, onRow, images, new HashMap<model.Element, String>());
        searchAdapter = new ApplicationListAdapter(activity, searchResult, onRow, onRow, images, new HashMap<model.Element, String>());
        availableList.setAdapter(availableAdapter);
        searchList.setAdapter(searchAdapter);
        // Every edit refilters, including the empty text set by the clear button, so clearing
        // shows all named rows again.
        searchText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                applySearch();
            }
        });
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
            }
        });
        // The search button and image rerun the filter with the current text.
        View.OnClickListener search = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySearch();
            }
        };
        searchButton.setOnClickListener(search);
        searchImage.setOnClickListener(search);
        preloaderImage.setImageDrawable(app.animation.ResourceUtils.getDrawable("@drawable;vmg_preloader"));
    }

    public void setLoading(boolean loading) {
        // Does nothing before bind has set the preloader layout.
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public boolean handleMessage(Message msg) {
        // Loading the list is the only message handled here; the activity is told loading has
        // ended once the lists are filled, and any other message returns false.
        if (msg.what == BaseActivity.MSG_LOAD_APPLICATIONS) {
            load();
            activity.onLoadingChanged(false);
            return true;
        }
        return false;
    }

    /** The session's forums with a start page that are not among the user's services yet. */
    private void load() {
        // Keys join group and item id with a colon, so a forum counts as added when an item with
        // the same pair exists: an item of group 5 and item 12 gives "5:12" and hides the forum
        // with those ids.
        HashSet<String> added = new HashSet<>();
        for (Object o : ListItems.getAll()) {
            ListItems.AppItem item = (ListItems.AppItem) o;
            added.add(item.groupId + ":" + item.itemId);
        }
        // Both are cleared together so forums never keeps rows from an earlier load.
        available.clear();
        forums.clear();
        for (ForumItem forum : SessionManager.getForums()) {
            // A forum with a null or empty start page is never offered.
            if (forum.getStartUrl() == null || forum.getStartUrl().length() == 0
                    || added.contains(forum.getGroupId() + ":" + forum.getItemId())) {
                continue;
            }
            ApplicationItem row = new ApplicationItem(ContactInfoFactory.getElement(forum.getId(), forum.getOwnerId()),
                    forum.getName(), forum.getDescription(), forum.getStartUrl());
            forums.put(row, forum);
            available.add(row);
        }
        // The filter reruns so the new rows follow whatever text is already typed.
        applySearch();
    }

    private void applySearch() {
        // The text is trimmed and compared in lower case; an empty text is contained in every
        // name, so all rows with a name show, while rows with a null name never show.
        String text = searchText.getText().toString().trim();
        shown.clear();
        for (ApplicationItem row : available) {
            if (row.getName() != null && row.getName().toLowerCase().contains(text.toLowerCase())) {
                shown.add(row);
            }
        }
        searchResult.clear();
        // Only a text with an http or https scheme and a host becomes a row, named by the host,
        // with the whole text as description and start page; a bare host name without a scheme
        // gives no row.
        Uri uri = Uri.parse(text);
        if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getHost() != null) {
            searchResult.add(new ApplicationItem(null, uri.getHost(), text, text));
        }
        availableAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
        // Each list is hidden when empty; the nothing layout shows only when both are.
        searchList.setVisibility(searchResult.isEmpty() ? View.GONE : View.VISIBLE);
        availableList.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
        boolean nothing = shown.isEmpty() && searchResult.isEmpty();
        // The caption asks for an address when the load found no forum at all, and says the search
        // found nothing otherwise.
        nothingCaption.setText(available.isEmpty() ? "Нет сервисов для добавления. Введите адрес страницы сервиса"
                : "Ничего не найдено");
        nothingLayout.setVisibility(nothing ? View.VISIBLE : View.GONE);
    }

    /** Adds the row's service (a forum, or the page of an address as group -3) and closes. */
    private void add(ApplicationItem row) {
        // A more-row adds nothing and keeps the screen open.
        if (row.isMoreItem) {
            return;
        }
        // A forum row keeps its group, item, forum and owner ids; an address row gets a new own
        // item id and no forum or owner id.
        ForumItem forum = forums.get(row);
        ListItems.AppItem item;
        if (forum != null) {
            item = new ListItems.AppItem(forum.getGroupId(), forum.getItemId(), forum.getName(), forum.getStartUrl());
            item.forumId = forum.getId();
            item.ownerId = forum.getOwnerId();
        } else {
            item = new ListItems.AppItem(-3, ListItems.nextOwnItemId(), row.getName(), row.getStartUrl());
        }
        ListItems.addItem(item);
        // The change is announced with the new item before the screen closes.
        HandlerQueue.post(66, FlagUtils.SERVICES_CHANGED, 0, item);
        activity.finish();
    }
}
