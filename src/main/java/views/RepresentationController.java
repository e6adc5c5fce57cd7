/*
 * Lists the channels in SessionManager.getForums() that have no matching entry in
 * ListItems.getAll(), filtered by the search text, and lets a tap subscribe through the join
 * dialog. bindViews must run before the other methods, since it stores the views, wires the
 * listeners and does the first search. shown and shownNames are parallel lists behind a single
 * adapter, which backs whichever of the two list views is visible. Each edit of the search box,
 * each subscription and each message 66 rebuilds both lists from scratch.
 */
package views;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import app.animation.SessionManager;
import app.animation.SubscriptionActions;
import items.ListItems;
import model.ContactInfoFactory;
import model.Element;
import model.ForumItem;
import ru.talvovan.app_288000042592.BaseActivity;

/**
 * The channel search of ManageForumsActivity: the channels the app knows (the session's forums)
 * that the user has not subscribed to, all of them while the search box is empty and those whose
 * name or description has the search text otherwise; "nothing available" when none is left. A tap
 * on a channel subscribes the user to it; "+ add" asks the listener for a new channel.
 */
public class RepresentationController {
    /**
     * Implemented by the host screen; called when the "+ add" row is tapped.
     */
    public interface AddNewChannelListener {
        void onAddNewChannel();
    }

    private final BaseActivity activity;
    private final AddNewChannelListener addNewChannelListener;
    private ListView availableList, searchList;
    private EditText searchText;
    private ImageView clearImage;
    private LinearLayout nothingLayout, preloaderLayout;
    private TextView nothingCaption;
    private ImageView preloaderImage;
    /**
     * Filled in step with shownNames, so an adapter position is also an index into shown; search
     * clears and refills both together.
     */
    private final ArrayList<ForumItem> shown = new ArrayList<>();
    private final ArrayList<String> shownNames = new ArrayList<>();
    /**
     * Backed by shownNames, so search edits that list in place and then calls
     * notifyDataSetChanged.
     */
    private ArrayAdapter<String> adapter;

    public RepresentationController(BaseActivity activity, AddNewChannelListener listener) {
        this.activity = activity;
        this.addNewChannelListener = listener;
    }

    /**
     * Must be called once before setLoading, search or subscribe, since those read the fields set
     * here.
     */
    public void bindViews(LinearLayout addButtonLayout, TextView addPlusText, TextView addCaptionText,
                          ListView availableListView, ListView currentSearchListView, EditText searchText,
                          ImageView searchTextClearImage, LinearLayout nothingAvailableLayout, TextView nothingAvailableCaption,
                          LinearLayout nothingAvailableCaptionLayout, LinearLayout searchButtonLayout, ImageView searchImage,
                          LinearLayout preloaderLayout, ImageView preloaderImageView) {
        this.availableList = availableListView;
        this.searchList = currentSearchListView;
        this.searchText = searchText;
        this.clearImage = searchTextClearImage;
        this.nothingLayout = nothingAvailableLayout;
        this.nothingCaption = nothingAvailableCaption;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImageView;
        addPlusText.setText("+");
        addCaptionText.setText("Создать новый канал");
        addButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewChannelListener.onAddNewChannel();
            }
        });
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, shownNames);
        // One listener serves both list views, because both show the same adapter and a position
        // maps to the same forum in shown.
        AdapterView.OnItemClickListener subscribe = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                subscribe(shown.get(position));
            }
        };
        availableList.setOnItemClickListener(subscribe);
        searchList.setOnItemClickListener(subscribe);
        searchButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        // Every edit reruns search, including the setText("") from the clear button, which brings
        // back the full list.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search();
            }
        });
        searchTextClearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RepresentationController.this.searchText.setText("");
            }
        });
        // Hides the preloader and fills the list at once.
        setLoading(false);
        search();
    }

    /**
     * A forum counts as subscribed when an item has groupId equal to the forum's owner id and
     * itemId equal to its id. Every forum scans all items, so the cost is forums times items.
     */
    private static boolean isSubscribed(ForumItem forum) {
        for (Object o : ListItems.getAll()) {
            ListItems.AppItem item = (ListItems.AppItem) o;
            if (item.groupId == forum.getOwnerId() && item.itemId == forum.getId()) return true;
        }
        return false;
    }

    /** Lists the channels not subscribed to that match the search text. */
    private void search() {
        // Trimmed and lowercased with Locale.ROOT, as names and descriptions are below, so "  News
        // " matches a channel named "news digest".
        String query = searchText.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        shownNames.clear();
        SessionManager.setForceUpdate(true);
        for (ForumItem forum : SessionManager.getForums()) {
            // A null name or description becomes "", so matching never fails, and a forum without
            // a description shows only its name.
            String name = forum.getName() == null ? "" : forum.getName();
            String description = forum.getDescription() == null ? "" : forum.getDescription();
            if (isSubscribed(forum)) continue;
            // An empty query keeps every unsubscribed forum; otherwise the name or the description
            // must contain the query.
            if (!query.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(query)
                    && !description.toLowerCase(Locale.ROOT).contains(query)) continue;
            shown.add(forum);
            shownNames.add(description.isEmpty() ? name : name + "\n" + description);
        }
        // The search results replace the list of all channels while a search text is typed.
        availableList.setAdapter(query.isEmpty() ? adapter : null);
        searchList.setAdapter(query.isEmpty() ? null : adapter);
        availableList.setVisibility(query.isEmpty() ? View.VISIBLE : View.GONE);
        searchList.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        clearImage.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        // Called after the adapter is attached, so the list view now shown draws the new contents.
        adapter.notifyDataSetChanged();
        nothingCaption.setText(query.isEmpty() ? "Нет доступных каналов" : "Ничего не найдено");
        // The caption depends on the query, while visibility depends only on whether any forum is
        // left.
        nothingLayout.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void subscribe(ForumItem forum) {
        // Builds a channel element from the forum's id, owner id and name, with the forum's start
        // URL attached, for SubscriptionActions.
        Element channel = ContactInfoFactory.create(forum.getId(), forum.getOwnerId(), forum.getName());
        channel.setForum(forum.getStartUrl(), null);
        // The join dialog asks first; a ticked subscription subscribes.
        app.animation.EntityJoinDialog.showEntityJoinActionDialog(activity, "Канал", true, false, subscribe -> {
            // If the dialog comes back without a subscription, nothing changes and the list stays
            // as it is.
            if (!subscribe) return;
            SubscriptionActions.setSubscribed(channel, activity, null, true,
                    String.format("Вы подписались на канал «%s»", forum.getName()), null, true);
            // Rebuilds the list against the current subscriptions after subscribing.
            search();
        });
    }

    public void setLoading(boolean loading) {
        preloaderLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The animation starts only when showing the preloader; hiding just sets it to GONE.
        if (loading) BaseActivity.startPreloaderAnimation(preloaderImage);
    }

    /** The services changed (66): channels subscribed elsewhere leave the list. */
    public boolean handleMessage(Message msg) {
        // Before bindViews, searchText is null, so the message is left unhandled and false is
        // returned.
        if (msg.what == 66 && searchText != null) {
            search();
            return true;
        }
        return false;
    }
}
