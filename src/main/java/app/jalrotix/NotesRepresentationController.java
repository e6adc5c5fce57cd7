/*
 * Loads all notes through NoteInfo.loadAll, collects the distinct desktop names, and builds one
 * host tab for all notes plus one tab per desktop. The host tabs are rebuilt only when that name
 * list changes. Every tab switch from the host reaches showTab through tabChangeListener. showTab
 * refills either the list adapter or the per-sector lists that the pager shows, then redraws the
 * dots and the label strip. init must run first: it stores the views and ends with the first load,
 * and every later call (selectTab, handleMessage, resume, applyConfiguration) uses those views and
 * the shared fields notes, desktops, sectors and currentTab.
 */
package app.jalrotix;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import app.adapters.NoteInfo;
import app.animation.ViewUtils;
import listeners.ElementSelectListener;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.NotesActivity;
import ui.SizeProvider;

/**
 * The notes desktop: a tab for all notes (a list) and one for each desktop, whose sectors are the
 * pages of the sectors pager with a dot each. The tab host keeps the tabs; they are shown as the
 * strip of desktop tabs. A tap opens the note (by its type), a long tap opens
 * it in the note editor.
 */
public class NotesRepresentationController {
    /**
     * Called on a plain tap, from a list row or a sector tile, with the whole note.
     */
    public interface OpenNoteListener {
        void onOpenNote(NoteInfo note);
    }

    /**
     * Called on a long tap, with only the note's id.
     */
    public interface OpenOneNoteListener {
        void onOpenOneNote(int noteId);
    }

    /**
     * Also colours the label of the shown tab in the strip, not only the selected dot.
     */
    private static final int DOT_ON = Color.parseColor("#1976D2");
    private static final String ALL_NOTES_LABEL = "Все заметки";
    private static final int DOT_OFF = Color.parseColor("#BDBDBD");

    private final BaseActivity activity;
    private final SizeProvider sizeProvider;
    private final OpenNoteListener openNoteListener;
    private final OpenOneNoteListener openOneNoteListener;
    private final ElementSelectListener elementSelectListener;

    private TabHost tabHost;
    private LinearLayout tabsStrip;
    private HorizontalScrollView tabsStripScroll;
    private ListView listView;
    private ViewPager2 sectorsPager;
    private LinearLayout desktopLayout;
    private LinearLayout dotsLayout;

    /**
     * Replaced by a fresh list on every load, so it is not final, unlike the other collections.
     */
    private ArrayList<NoteInfo> notes = new ArrayList<>();
    /**
     * Distinct non-empty desktop names in the order they first appear in notes; tabs 1 onwards
     * follow this order, after the all-notes tab at index 0.
     */
    private final ArrayList<String> desktops = new ArrayList<>();
    /** The notes of the shown desktop by sector. */
    private final ArrayList<ArrayList<NoteInfo>> sectors = new ArrayList<>();
    private ArrayAdapter<NoteInfo> listAdapter;
    private final SectorsAdapter sectorsAdapter = new SectorsAdapter();
    /**
     * Kept across tab rebuilds in load, as long as its desktop still exists.
     */
    private String currentTab = NotesActivity.getAllNotesTag();
    /**
     * Held in a field so load can detach it while rebuilding tabs and attach the same instance
     * again.
     */
    private final TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            showTab(tabId);
        }
    };

    public NotesRepresentationController(BaseActivity activity, SizeProvider sizeProvider, OpenNoteListener openNoteListener,
                                         OpenOneNoteListener openOneNoteListener, ElementSelectListener elementSelectListener) {
        this.activity = activity;
        this.sizeProvider = sizeProvider;
        this.openNoteListener = openNoteListener;
        this.openOneNoteListener = openOneNoteListener;
        this.elementSelectListener = elementSelectListener;
    }

    /**
     * The tabsScroll argument is only hidden here, never stored. Call this once, before any other
     * public method, because every other method reaches the views set here.
     */
    public void init(TabHost tabHost, LinearLayout tabsStrip, HorizontalScrollView tabsStripScroll, ListView listView,
                     HorizontalScrollView tabsScroll, ViewPager2 sectorsPager, LinearLayout desktopLayout, LinearLayout dotsLayout) {
        this.tabHost = tabHost;
        this.tabsStrip = tabsStrip;
        this.tabsStripScroll = tabsStripScroll;
        this.listView = listView;
        this.sectorsPager = sectorsPager;
        this.desktopLayout = desktopLayout;
        this.dotsLayout = dotsLayout;

        // A TabHost found in a layout must be set up before tabs can be added to it.
        tabHost.setup();
        // The host's own tab widget gives way to the strip.
        tabsScroll.setVisibility(View.GONE);
        tabHost.setOnTabChangedListener(tabChangeListener);

        // The ArrayAdapter writes each note's toString into text1; this override adds the type
        // name to text2, followed by ", desktop" when the note has one, e.g. "type, Work".
        listAdapter = new ArrayAdapter<NoteInfo>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<NoteInfo>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                NoteInfo note = getItem(position);
                ((TextView) row.findViewById(android.R.id.text2)).setText(NoteInfo.typeName(note.type)
                        + (note.desktop.length() > 0 ? ", " + note.desktop : ""));
                return row;
            }
        };
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openNoteListener.onOpenNote(listAdapter.getItem(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                openOneNoteListener.onOpenOneNote(listAdapter.getItem(position).noteId);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        sectorsPager.setAdapter(sectorsAdapter);
        sectorsPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showDots(position);
            }
        });
        // The first load builds the tabs, so the host and adapters must already be wired above.
        load();
    }

    /** The tag of the tab shown: NotesActivity.getAllNotesTag() or a desktop's name. */
    public String getCurrentTab() {
        return currentTab;
    }

    /** Shows the tab of this tag when there is one (a desktop that has no notes any more is not). */
    public void selectTab(String tag) {
        // setCurrentTabByTag fires no change event when the tag is already current, so showTab is
        // called directly to refill the views in that case too.
        if (tag != null && (tag.equals(NotesActivity.getAllNotesTag()) || desktops.contains(tag))) {
            tabHost.setCurrentTabByTag(tag);
            showTab(tag);
        }
    }

    /** Reads the notes anew; the tabs are built again when the desktops changed. */
    private void load() {
        // Each call rereads every note, recomputes the desktop list, and rebuilds the tabs only if
        // needed.
        notes = NoteInfo.loadAll();
        ArrayList<String> found = new ArrayList<>();
        for (NoteInfo note : notes) {
            // For notes with desktops "A", "", "B", "A" this gives ["A", "B"]; notes with an empty
            // desktop appear only under all notes.
            if (note.desktop.length() > 0 && !found.contains(note.desktop)) found.add(note.desktop);
        }
        // A null current tag means the host has no tabs yet, as on the first call after setup, so
        // tabs are built then even when the list is empty and unchanged.
        if (!found.equals(desktops) || tabHost.getCurrentTabTag() == null) {
            String keep = currentTab;
            desktops.clear();
            desktops.addAll(found);
            // Without the listener, clearing and re-adding tabs cannot call showTab while the tab
            // set is half built.
            tabHost.setOnTabChangedListener(null);
            tabHost.setCurrentTab(0);
            tabHost.clearAllTabs();
            addTab(NotesActivity.getAllNotesTag(), ALL_NOTES_LABEL);
            for (String desktop : desktops) addTab(desktop, desktop);
            tabHost.setOnTabChangedListener(tabChangeListener);
            // Falls back to all notes when the kept desktop vanished; a kept all-notes tag is not
            // in desktops and also ends here, with the same result.
            currentTab = desktops.contains(keep) ? keep : NotesActivity.getAllNotesTag();
            tabHost.setCurrentTabByTag(currentTab);
        }
        // Runs on every load, even with unchanged tabs, so edited or new notes reach the list and
        // pages.
        showTab(currentTab);
        // A null element: the list changed, which the screen's header shows.
        elementSelectListener.onElementSelected(null, notes.size());
    }

    /**
     * The tab content is an empty View; the visible content is listView or desktopLayout, which
     * showTab switches itself.
     */
    private void addTab(String tag, String label) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(label).setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(activity);
            }
        }));
    }

    /**
     * Any tag that is not the all-notes tag is treated as a desktop name and matched against each
     * note's desktop.
     */
    private void showTab(String tag) {
        currentTab = tag;
        boolean all = NotesActivity.getAllNotesTag().equals(tag);
        listAdapter.clear();
        sectors.clear();
        for (NoteInfo note : notes) {
            if (all) {
                listAdapter.add(note);
            } else if (note.desktop.equals(tag)) {
                while (sectors.size() <= note.sector) sectors.add(new ArrayList<NoteInfo>());
                sectors.get(note.sector).add(note);
            }
        }
        listView.setVisibility(all ? View.VISIBLE : View.GONE);
        desktopLayout.setVisibility(all ? View.GONE : View.VISIBLE);
        sectorsAdapter.notifyDataSetChanged();
        // Keeps the pager on its page when it still exists, else moves to the last one. On page 4
        // with 2 sectors this gives min(4, 1) = 1; with no sectors it gives 0.
        int page = Math.min(sectorsPager.getCurrentItem(), Math.max(0, sectors.size() - 1));
        sectorsPager.setCurrentItem(page, false);
        showDots(page);
        // The strip is redrawn on every show, so the bold label always follows currentTab.
        showStrip();
    }

    /** One label a tab, the shown one marked; a tap shows its tab. */
    private void showStrip() {
        tabsStrip.removeAllViews();
        ArrayList<String> tags = new ArrayList<>(desktops);
        tags.add(0, NotesActivity.getAllNotesTag());
        // Labels are listed in tab order: the all-notes tag first, then each desktop.
        for (final String tag : tags) {
            TextView label = new TextView(activity);
            label.setText(tag.equals(NotesActivity.getAllNotesTag()) ? ALL_NOTES_LABEL : tag);
            int pad = ViewUtils.dpToPx(12, activity);
            label.setPadding(pad, pad / 2, pad, pad / 2);
            label.setTextColor(tag.equals(currentTab) ? DOT_ON : Color.parseColor("#616161"));
            label.setTypeface(null, tag.equals(currentTab) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only moves the host; its change listener then calls showTab, which redraws
                    // this strip. Tapping the tab already shown does nothing.
                    tabHost.setCurrentTabByTag(tag);
                }
            });
            tabsStrip.addView(label);
            if (tag.equals(currentTab)) {
                final TextView shown = label;
                // Posted because the new label has no position until the strip is laid out; run
                // now, getLeft would still be 0.
                tabsStripScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        tabsStripScroll.smoothScrollTo(shown.getLeft(), 0);
                    }
                });
            }
        }
    }

    private void showDots(int selected) {
        dotsLayout.removeAllViews();
        // The size check in the loop condition leaves no dots at all for 0 or 1 sectors. With 3
        // sectors and selected 1 the dots are grey, blue, grey.
        for (int i = 0; sectors.size() > 1 && i < sectors.size(); i++) {
            android.graphics.drawable.GradientDrawable circle = new android.graphics.drawable.GradientDrawable();
            circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            circle.setColor(i == selected ? DOT_ON : DOT_OFF);
            View dot = new View(activity);
            dot.setBackground(circle);
            // Each dot is 8dp across with a 4dp margin on every side.
            int side = ViewUtils.dpToPx(8, activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(side / 2, side / 2, side / 2, side / 2);
            dotsLayout.addView(dot, params);
        }
    }

    /** A change of a note (message 3 for notes) shows the notes anew. */
    public boolean handleMessage(Message msg) {
        // Any other message returns false, leaving it to whoever handles the rest.
        if (msg.what == 3 && msg.arg1 == Element.Entry.NOTE_TYPE) {
            load();
            return true;
        }
        return false;
    }

    /** The tiles of the sectors take the new width (columns follow the screen's width). */
    public void applyConfiguration(Configuration configuration) {
        // Rebinding the pages runs onBindViewHolder again, which recomputes the column count from
        // the current width.
        sectorsAdapter.notifyDataSetChanged();
    }

    /** Back on the screen: a note may have changed meanwhile. */
    public void resume() {
        load();
    }

    /** The pages of the sectors pager: the notes of a sector as tiles, in rows. */
    private class SectorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout page = new LinearLayout(activity);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(page) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LinearLayout page = (LinearLayout) holder.itemView;
            page.removeAllViews();
            int tileWidth = ViewUtils.dpToPx(150, activity);
            // For a 1080px width and 150dp tiles at density 3 (450px), 1080 / 450 = 2 columns. A
            // width narrower than one tile still gets 1 column.
            int columns = Math.max(1, sizeProvider.getSize().x / tileWidth);
            LinearLayout row = null;
            ArrayList<NoteInfo> sector = sectors.get(position);
            for (int i = 0; i < sector.size(); i++) {
                // A new row starts every `columns` tiles. Five notes in 2 columns give rows of 2,
                // 2 and 1.
                if (i % columns == 0) {
                    row = new LinearLayout(activity);
                    page.addView(row);
                }
                final NoteInfo note = sector.get(i);
                TextView tile = new TextView(activity);
                tile.setText(note.toString());
                tile.setGravity(Gravity.CENTER);
                tile.setBackgroundColor(Color.parseColor("#FFF59D"));
                tile.setTextColor(Color.parseColor("#212121"));
                // Width 0 with weight 1 shares each row equally, so a lone last tile spans the
                // whole row. Height is half the tile width.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, tileWidth / 2, 1f);
                // These margins are raw pixels, unlike the dp-based sizes around them.
                params.setMargins(8, 8, 8, 8);
                row.addView(tile, params);
                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNoteListener.onOpenNote(note);
                    }
                });
                tile.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        openOneNoteListener.onOpenOneNote(note.noteId);
                        return true;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return sectors.size();
        }
    }
}
