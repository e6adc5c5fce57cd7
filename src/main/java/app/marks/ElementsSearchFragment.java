/*
 * Runs one page of the global search. Each text change goes to search(), which cancels any running
 * SearchQuery, clears the results and starts the query that newQuery builds for the page's search
 * type. The query sends rows back in batches through the activity's handler, and handleMessage
 * appends only the batches tagged with the current searchRequestId, so the batches of a replaced
 * search are dropped. The message and mark mappers return null for rows outside the default
 * element. ResultAdapter draws the shared results list, and openResult opens a tapped hit
 * according to its class.
 */
package app.marks;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapters.Mark;
import app.animation.BundleUtils;
import app.animation.CursorMapper;
import app.animation.SearchQuery;
import app.jalrotix.GlobalSearchTabs;
import app.jalrotix.MarksRepresentationController;
import model.ContactInfoFactory;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;
import system.DbSchema;
import text.StringUtils;
import util.Logger;

/**
 * One page of the global search: the typed text is looked up in the local database, in what the
 * page's search type covers (0 contacts and organisations, 1 messages of dialogs with users,
 * 2 messages of channels, 3 marks), and the hits are listed; a tap opens the hit's page.
 * Arguments: search_fragment_type, search_fragment_search_string, search_fragment_checkbox_string
 * and SEARCH_FRAGMENT_DEFAULT_ELEMENT ("type:id": messages and marks of that element only).
 */
public class ElementsSearchFragment extends BaseFragment {
    /** Users (type 2) and the elements the contact groups stand for, by name. */
    private static final String ELEMENTS_SQL = "SELECT USR_ID AS E_ID, 2 AS E_TYPE, USR_NAME AS E_NAME FROM ContactUsers"
            + " UNION SELECT CG_PARENT_ID, CG_PARENT_TYPE, CG_PARENT_NAME FROM ContactGroups WHERE CG_PARENT_ID >= 0"
            + " ORDER BY E_NAME";
    /** Messages of dialogs with users (element type 2), newest first. */
    private static final String MESSAGES_SQL = "SELECT * FROM Messages WHERE MSG_ELEMENT_TYPE = 2 ORDER BY MSG_DATE DESC, MSG_ID DESC";
    /** Messages of the channels and feeds of other elements, newest first. */
    private static final String FORUMS_SQL = "SELECT * FROM Messages WHERE MSG_ELEMENT_TYPE <> 2 ORDER BY MSG_DATE DESC, MSG_ID DESC";

    /**
     * Public, so it can be set from outside the fragment; readArguments keeps the current value as
     * the default when no type is passed.
     */
    public int searchType = 0;
    private String searchString = "";
    private String checkboxString = "";
    /**
     * (-1, -1) stands for no default element: ofDefaultElement then accepts every row, and
     * saveState leaves the key out.
     */
    private Logger.ElementId defaultElement = new Logger.ElementId(-1, -1);
    private EditText searchInput;
    private TextView emptyView;
    private ResultAdapter adapter;
    private final ArrayList<Object> results = new ArrayList<>();
    /**
     * The running query and the id its start() returned; batches that carry any other id are
     * ignored, and the id is -1 while no query is started.
     */
    private SearchQuery searchQuery;
    private int searchRequestId = -1;

    /** A message found by the search: its ids, its element and what it says. */
    public static class FoundMessage {
        /**
         * serId and numId are the message's MSG_SER and MSG_NUM columns, the pair later sent as
         * forum_msg_ser_id/forum_msg_num_id or as msg_to_scroll_to_on_start.
         */
        public final int serId;
        public final int numId;
        public final int elementId;
        public final int elementType;
        public final String author;
        public final String text;

        FoundMessage(int serId, int numId, int elementId, int elementType, String author, String text) {
            this.serId = serId;
            this.numId = numId;
            this.elementId = elementId;
            this.elementType = elementType;
            this.author = author;
            this.text = text;
        }
    }

    private void readArguments(Bundle args) {
        // A null bundle leaves every field unchanged, and each absent key keeps its field's
        // current value.
        if (args == null) return;
        searchType = BundleUtils.getInt(args, "search_fragment_type", searchType);
        searchString = BundleUtils.getString(args, "search_fragment_search_string", searchString);
        checkboxString = BundleUtils.getString(args, "search_fragment_checkbox_string", checkboxString);
        String key = BundleUtils.getString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", "");
        // An empty key leaves the default element as it is, so restored state without the key does
        // not clear one set earlier.
        if (key.length() > 0) defaultElement = Element.parseId(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArguments(resolveArguments(savedInstanceState));
        View view = inflater.inflate(R.layout.elements_search_fragment_layout, container, false);
        searchInput = view.findViewById(R.id.elementsSearchFragmentInput);
        emptyView = view.findViewById(R.id.elementsSearchFragmentEmpty);
        ListView list = view.findViewById(R.id.elementsSearchFragmentList);
        adapter = new ResultAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // position indexes results directly, the same list the adapter shows.
                openResult(results.get(position));
            }
        });
        // The text is set before the watcher is added, so it does not start a search itself; the
        // explicit search() below runs once for it.
        searchInput.setText(searchString);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts the search with the new text.
                searchString = s.toString();
                search();
            }
        });
        search();
        return view;
    }

    /** Arguments handed over by GlobalSearchTabs.launchFragment: a new text searches again. */
    @Override
    protected void applyRestoredState(Bundle loadedState) {
        if (loadedState == null) return;
        readArguments(loadedState);
        // The text is written back only when it differs; setText then fires the watcher, which
        // searches again. An equal text changes nothing, so a restored state does not restart a
        // running search.
        if (searchInput != null && !searchString.equals(searchInput.getText().toString())) {
            searchInput.setText(searchString);
        }
    }

    @Override
    public void saveState(Bundle outputData) {
        BundleUtils.putInt(outputData, "search_fragment_type", searchType);
        // Saves the input's current text when the view exists, otherwise the stored field.
        BundleUtils.putString(outputData, "search_fragment_search_string", getSearchString());
        BundleUtils.putString(outputData, "search_fragment_checkbox_string", checkboxString);
        // Only an element whose id is above 0 is saved; the -1 default is left out.
        if (defaultElement.id > 0) BundleUtils.putString(outputData, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", defaultElement.toString());
    }

    public String getSearchString() {
        return searchInput != null ? searchInput.getText().toString() : searchString;
    }

    public String getCheckboxString(String defaultValue) {
        // An empty checkbox string counts as unset and gives the caller's default.
        return checkboxString.length() > 0 ? checkboxString : defaultValue;
    }

    @Override
    public String getLogName() {
        return String.format("ElementsSearchFragment>%s", GlobalSearchTabs.searchTypeName(searchType));
    }

    /** Starts the search of the current text; an empty text clears the list. */
    private void search() {
        // Cancelling and resetting the id first means batches still arriving from the old query no
        // longer match and are dropped.
        if (searchQuery != null) searchQuery.cancel();
        searchRequestId = -1;
        results.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        // The empty view stays hidden while a search runs and is shown again only by the last
        // batch; an empty text leaves it hidden with no results.
        emptyView.setVisibility(View.GONE);
        // Whitespace-only text counts as empty, and the query gets the trimmed text.
        if (searchString.trim().length() == 0) return;
        BaseActivity activity = getMainActivity();
        // Without the activity there is no handler to receive batches, so no query starts.
        if (activity == null) return;
        searchQuery = newQuery(searchString.trim(), activity);
        searchRequestId = searchQuery.start();
    }

    private boolean ofDefaultElement(int elementId, int elementType) {
        // With no default element (id 0 or below) every row passes; otherwise both the id and the
        // type must match.
        return defaultElement.id <= 0 || (defaultElement.id == elementId && defaultElement.ownerId == elementType);
    }

    private SearchQuery newQuery(String text, BaseActivity activity) {
        switch (searchType) {
            case 1:
            case 2:
                // Types 1 and 2 share one mapper and differ only in the SQL: type 1 reads rows of
                // element type 2, type 2 reads all other types. Both match the text against
                // MSG_TEXT.
                return new SearchQuery(text, searchType == 1 ? MESSAGES_SQL : FORUMS_SQL, "MSG_TEXT", activity.getHandler(), 10, -1,
                        new CursorMapper() {
                            @Override
                            public Object map(Cursor c) {
                                int elementId = c.getInt(c.getColumnIndexOrThrow("MSG_ELEMENT_ID"));
                                int elementType = c.getInt(c.getColumnIndexOrThrow("MSG_ELEMENT_TYPE"));
                                // The element filter is applied per row here, after the query, and
                                // not in the SQL.
                                if (!ofDefaultElement(elementId, elementType)) return null;
                                return new FoundMessage(c.getInt(c.getColumnIndexOrThrow("MSG_SER")), c.getInt(c.getColumnIndexOrThrow("MSG_NUM")),
                                        elementId, elementType, c.getString(c.getColumnIndexOrThrow("MSG_AUTHOR_NAME")),
                                        c.getString(c.getColumnIndexOrThrow("MSG_TEXT")));
                            }
                        });
            case 3:
                // The element filter for marks is applied by the mapper below, on columns 4 and 5.
                return new SearchQuery(text, DbSchema.Queries.selectMarks(-1, -1, -1, -1, true), "MRK_TEXT", activity.getHandler(), 10, -1,
                        new CursorMapper() {
                            @Override
                            public Object map(Cursor c) {
                                // Columns as DbSchema.Marks lists them.
                                if (!ofDefaultElement(c.getInt(4), c.getInt(5))) return null;
                                // Columns 4 and 5 are read by position as the mark's element id
                                // and type, so this depends on the column order of the selectMarks
                                // query.
                                Element element = ContactInfoFactory.getElement(c.getInt(4), c.getInt(5));
                                return new Mark(element, c.getInt(2), c.getString(13), c.getInt(11), c.getInt(12), c.getInt(10),
                                        c.getInt(7), c.getInt(8), c.getInt(3), c.getInt(14), false, false, c.getInt(0), c.getInt(1));
                            }
                        });
            default:
                // Covers type 0 and any other type: names are matched against E_NAME, and columns
                // 0 and 1 are ELEMENTS_SQL's id and type.
                return new SearchQuery(text, ELEMENTS_SQL, "E_NAME", activity.getHandler(), 10, -1,
                        new CursorMapper() {
                            @Override
                            public Object map(Cursor c) {
                                return ContactInfoFactory.getElement(c.getInt(0), c.getInt(1));
                            }
                        });
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Both batch kinds count only for the current request id; any other message goes to the
        // base class.
        if ((msg.what == SearchQuery.MSG_BATCH || msg.what == SearchQuery.MSG_LAST_BATCH) && msg.arg1 == searchRequestId) {
            // Each batch's obj is a list of mapped rows, appended in the order the batches arrive.
            results.addAll((ArrayList<?>) msg.obj);
            adapter.notifyDataSetChanged();
            // Only the last batch sets the empty view and fires the void listener, so the empty
            // state never shows partway through a search.
            if (msg.what == SearchQuery.MSG_LAST_BATCH) {
                emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                fireVoidListener();
            }
            return true;
        }
        return super.handleMessage(msg);
    }

    /** Opens the hit: an element's or user's page, the message in its chat or feed, the mark in the editor. */
    private void openResult(Object item) {
        BaseActivity activity = getMainActivity();
        // An activity that is no longer alive opens nothing.
        if (!BaseActivity.isActivityAlive(activity)) return;
        if (item instanceof Element) {
            Element element = (Element) item;
            // Type 2 elements open as a user page and every other type opens its element page.
            if (element.getType() == 2) BaseActivity.openOtherUser(activity, element.getId(), 2);
            else BaseActivity.openOneElement(activity, element.getId(), element.getType());
        } else if (item instanceof FoundMessage) {
            FoundMessage message = (FoundMessage) item;
            // The message key is the (serId, numId) pair written as a Logger.ElementId string.
            String key = new Logger.ElementId(message.serId, message.numId).toString();
            Intent intent;
            // A dialog message (type 2) opens the user screen at its messages section, scrolled to
            // the key. Any other message opens the element screen at its forum section with
            // forum_msg_ser_id/forum_msg_num_id, the extras ElementFragment reads as the message
            // to open at.
            if (message.elementType == 2) {
                intent = new Intent().setClassName(activity, "ru.talvovan.app_288000042592.OtherUserActivity");
                BundleUtils.putExtra(intent, "user_activity", StringUtils.getString(activity, R.string.action_messages_with_user));
                BundleUtils.putExtra(intent, "msg_to_scroll_to_on_start", key);
                BundleUtils.putExtra(intent, "messages_start_search_string", searchString);
            } else {
                intent = new Intent().setClassName(activity, "ru.talvovan.app_288000042592.OneElementActivity");
                BundleUtils.putExtra(intent, "one_element_start_fragment", StringUtils.getString(activity, R.string.action_element_forums));
                BundleUtils.putExtra(intent, "forum_msg_ser_id", message.serId);
                BundleUtils.putExtra(intent, "forum_msg_num_id", message.numId);
                BundleUtils.putExtra(intent, "forums_start_search_string", searchString);
            }
            // Both targets also get the element key, and each got the search text under its own
            // extra name.
            BundleUtils.putExtra(intent, "bundle_param_element", Element.toKey(message.elementType, message.elementId));
            BaseActivity.startActivitySafe(activity, intent, "global_search:message " + key);
        } else if (item instanceof Mark) {
            Mark mark = (Mark) item;
            // A mark with no element opens nothing.
            if (mark.element != null) {
                MarksRepresentationController.openMark(activity, mark, mark.element.getId(), mark.element.getType(), "global_search:mark", searchString);
            }
        }
    }

    /** Rows of the hits: a title (the element, or the chat and author of a message) and a text. */
    private class ResultAdapter extends ArrayAdapter<Object> {
        ResultAdapter() {
            // Backed by results itself, so changes to results show after notifyDataSetChanged.
            super(requireContext(), R.layout.search_result_item_layout, results);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; each of the three branches below sets both texts, so no
            // old text is left behind.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.search_result_item_layout, parent, false);
            TextView title = row.findViewById(R.id.searchResultItemTitle);
            TextView text = row.findViewById(R.id.searchResultItemText);
            Object item = getItem(position);
            if (item instanceof Element) {
                title.setText(((Element) item).getText());
                text.setText("");
            } else if (item instanceof FoundMessage) {
                FoundMessage message = (FoundMessage) item;
                // The title is the element's text, a colon and the author, as in "Name: Author"; a
                // null author shows as empty.
                title.setText(ContactInfoFactory.getElement(message.elementId, message.elementType).getText()
                        + ": " + StringUtils.orDefault(message.author, ""));
                text.setText(message.text);
            } else if (item instanceof Mark) {
                Mark mark = (Mark) item;
                title.setText(mark.element != null ? mark.element.getText() : "");
                text.setText(mark.text);
            }
            return row;
        }
    }
}
