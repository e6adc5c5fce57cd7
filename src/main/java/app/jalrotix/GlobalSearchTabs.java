/*
 * Runs a four-tab global search screen for elements, messages, forums and marks. The useViewPager
 * and useCustomTabs flags pick one of three modes: a ViewPager2 with a TabLayout, a custom TabBar,
 * or a TabHost that swaps fragments inside containerId. The owner constructs it with the initial
 * tab, search text, checkbox text, default element and a serialized page history, then calls
 * bindViews, which stores the views and runs init and setupTabs. In pager mode a stack of visited
 * pages lets goBack step backwards, and saveState writes that stack along with the current tab,
 * search text and checkbox value.
 */
package app.jalrotix;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.adapters.SearchPagerAdapter;
import app.adapters.SearchPagerAdapter.SearchTab;
import system.AppSettings;
import app.marks.BaseFragment;
import app.marks.ElementsSearchFragment;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;
import text.StringUtils;
import app.layout.TabViewFactory;
import app.animation.BundleUtils;
import util.Logger;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

/**
 * Tab clicks are handled by listeners built in setupTabs rather than by this class's own onClick.
 */
public class GlobalSearchTabs implements OnClickListener {

	private BaseActivity activity;
	/**
	 * Optional; when null, getScreenWidth falls back to the activity's screen size.
	 */
	private ScreenWidthProvider screenWidthProvider;
	/**
	 * Receives onSearch after each page selection and whenever a launched fragment fires its void
	 * listener.
	 */
	private SearchListener searchListener;
	/**
	 * Consulted lazily by getFragmentManager, which caches the result in fragmentManager.
	 */
	private FragmentManagerProvider fragmentManagerProvider;
	/**
	 * View id of the container that holds the fragment outside pager mode; also used to look up
	 * the fragment currently shown there.
	 */
	private int containerId;
	/**
	 * Chooses the TabBar over the TabHost when useViewPager is false; invalidateTabsWidth branches
	 * on it as well.
	 */
	private boolean useCustomTabs = true;
	private LinearLayout tabsContainer = null;
	private HorizontalScrollView tabsScroll = null;
	private TabLayout tabLayout = null;
	private TabHost tabHost;
	private TabBar tabsController;
	private ViewPager2 vpPager;
	private SearchPagerAdapter pagerAdapter;
	/**
	 * Set by syncTabWithFragment before it selects a TabHost tab in code, so the change listener
	 * skips exactly one launchFragment call and then clears the flag.
	 */
	private boolean ignoreTabChange = false;
    /**
     * Title for tab 0, chosen once when the class loads, from the enterprise setting.
     */
    public static final String elementsTitle = AppSettings.isEnterpriseMode() ? "Сотрудника, отдела, группы, филиала" : "Пользователя, организации, сообщества";
    private String currentTitle = elementsTitle;
	/**
	 * Serialized page stack handed in by the owner; setupTabs parses it with
	 * StringUtils.parseIntStack.
	 */
	public String pageHistoryString;
	public Element defaultElement;
	/**
	 * Tab titles in the order they were added; outside pager mode they double as fragment tags and
	 * are searched by findTabTag.
	 */
	private ArrayList<String> tabTags = new ArrayList<>();
	/**
	 * Index 0 to 3 of the first tab to show; valueForTab hands the search text to this tab only.
	 */
	private int initialTab;
	private String searchString; 
	private String checkboxString;
	/**
	 * Cached by getFragmentManager; stays null until the provider returns a manager.
	 */
	FragmentManager fragmentManager = null;
	/**
	 * Pages visited before the current one, newest on top; pushed in onPageSelected and popped in
	 * goBack and popHistory.
	 */
	private Stack<Integer> pageHistory;
	/**
	 * False only between goBack starting a page change and the next onPageSelected, so a backward
	 * step doesn't push the page being left.
	 */
	private boolean recordHistory;
	private boolean useViewPager = true;
	/**
	 * Starts at -1 and is set to initialTab by init; onPageSelected pushes it as the page being
	 * left before replacing it.
	 */
	private int currentPage = -1;
	
	 /**
	  * Only stores the arguments; no views exist yet, so bindViews has to follow before any tabs
	  * are built.
	  */
	 public GlobalSearchTabs (BaseActivity aActivity, ScreenWidthProvider aScreenWidthProvider, SearchListener aSearchListener, FragmentManagerProvider aFragmentManagerProvider, int aContainerId, int aInitialTab, String aSearchString, String aCheckboxString, Element aDefaultElement, String aPageHistoryString) {
		activity = aActivity;
		screenWidthProvider = aScreenWidthProvider;
		searchListener = aSearchListener;
		fragmentManagerProvider = aFragmentManagerProvider;
		containerId = aContainerId;
		initialTab = aInitialTab;
		searchString = aSearchString;
		checkboxString = aCheckboxString;
		defaultElement = aDefaultElement;
		pageHistoryString = aPageHistoryString;
	}
	
	/**
	 * Builds the tabs for the active mode; init is the only caller. In pager mode it returns early
	 * without both a pager and a tab layout.
	 */
	private void setupTabs() {
		if (useViewPager) {
			if (vpPager == null || tabLayout == null) return;
		}
		else {
			if (useCustomTabs) {
				if (tabsContainer != null) tabsContainer.setVisibility(View.VISIBLE);
				if (tabsScroll != null) tabsScroll.setVisibility(View.VISIBLE);
			} else {
				if (tabsContainer != null) tabsContainer.setVisibility(View.GONE);
				if (tabsScroll != null) tabsScroll.setVisibility(View.GONE);
			}
		}
		if (useViewPager) {
			String defaultString = "";
			// The default element is encoded as type, ':' and id, so type 2 with id 15 gives
			// "2:15"; without a default element the string stays empty.
			if (defaultElement != null) defaultString = String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId());
			// Only the initial tab receives the search text, while the checkbox text always goes
			// to the first tab.
			SearchTab firstTab = new SearchTab(valueForTab(0, searchString), checkboxString, defaultString, "elements_search");
			SearchTab secondTab = new SearchTab(valueForTab(1, searchString), "", defaultString, "messages_search");
			SearchTab thirdTab = new SearchTab(valueForTab(2, searchString), "", defaultString, "forums_search");
			SearchTab fourthTab = new SearchTab(valueForTab(3, searchString), "", defaultString, "marks_search");
			ArrayList<SearchTab> tabs = new ArrayList<>();
			tabs.add(firstTab);
			tabs.add(secondTab);
			tabs.add(thirdTab);
			tabs.add(fourthTab);
			// Names follow the same order as the tabs, so adapter position i matches
			// searchTypeName(i).
			ArrayList<String> fragments = new ArrayList<>();
			fragments.add("elements_search");
			fragments.add("messages_search");
			fragments.add("forums_search");
			fragments.add("marks_search");
			pagerAdapter = new SearchPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle(), activity, fragments, tabs);
			vpPager.setAdapter(pagerAdapter);
			// With four tabs the limit is 3, so every other page stays attached off screen while
			// the user switches.
			if (tabs.size() > 1) vpPager.setOffscreenPageLimit(tabs.size() - 1);
			// The strategy leaves each tab unconfigured; icons are set after attaching, in the
			// loop below.
			final TabLayoutMediator tlMediator = new TabLayoutMediator(tabLayout, vpPager, new TabLayoutMediator.TabConfigurationStrategy() {
				@Override
				public void onConfigureTab(TabLayout.Tab tab, int position) {
				}

			});
			tlMediator.attach();
			boolean needsPushCurrentTab = false;

			// Restores the saved stack and pushes initialTab unless it is already on top. With
			// history [0,2] and initialTab 2 nothing is pushed; with [2,0] the last index of 2 is
			// 0, not 1, so 2 is pushed, giving [2,0,2]. A null or empty result starts a new stack
			// holding initialTab.
			pageHistory = StringUtils.parseIntStack(pageHistoryString); 
			if (pageHistory != null && pageHistory.size() != 0) {
				int lastIndex = pageHistory.lastIndexOf(initialTab);
				needsPushCurrentTab = lastIndex != pageHistory.size() - 1;
			} else {
				pageHistory = new Stack<Integer>();
				needsPushCurrentTab = true;
			}		
			if (needsPushCurrentTab) pageHistory.push(initialTab);
			
			vpPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			    @Override
			    public void onPageSelected(int position) {
			    	// remember the page we are leaving, unless the change comes from goBack()
			    	if (recordHistory) pageHistory.push(currentPage);
			    	else recordHistory = true;
			    	// Updated only after the push, so the stack receives the page being left, not
			    	// the new one.
			    	currentPage = position;	    		
			    	GlobalSearchTabs.this.onPageSelected(position);
			    }
			});
			// Recording starts only once the history stack is ready.
			recordHistory = true;
			
			LinearLayout.LayoutParams tabLayoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
			tabLayout.setLayoutParams(tabLayoutParams);
			// The mediator made one tab per adapter page, so each tab takes the adapter's icon for
			// its index.
			for (int i = 0; i < tabLayout.getTabCount() ; i++) {
				int resource = pagerAdapter.getTabIcon(i);
				tabLayout.getTabAt(i).setIcon(resource);
			}
		} else if (useCustomTabs) {
			tabsController = new TabBar();
			int selectedColor = ResourceUtils.getColor(activity, R.color.colorSearchPanel);
			int normalColor = ResourceUtils.getColor(activity,R.color.colorPrimary);
			tabsController.init("search_tabs", activity, tabsContainer, tabsScroll, 1, selectedColor, normalColor);
			// Reads the clicked view's tag as the tab title and launches that tab's fragment with
			// no extra params; untagged views are ignored.
			View.OnClickListener clickListener = new View.OnClickListener() {
				public void onClick(View view) {
					if (view == null) return;
					String tag = (String)view.getTag();
					if (tag == null) return;
					launchFragment(tag, 0, null, false);
				}
			}; 			
			
			// Builds an icon-only tab view. The title only decides which icon name to append, the
			// text view is hidden, and an unmatched title gets an empty icon name.
			TabViewFactory viewCreator = new TabViewFactory() {
				@Override
				public LinearLayout createTabView(String aName, boolean aEnabled) {
					if (aName == null) return null;
					BaseActivity localActivity = activity; 
					if (!BaseActivity.isActivityAlive(localActivity)) return null;
					String iconName = "";
					if (aName.equals(StringUtils.getString(localActivity, R.string.action_global_search_elements))) iconName = "vmg_search_contacts";
					else if (aName.equals(StringUtils.getString(localActivity, R.string.action_global_search_messages))) iconName = "vmg_search_messages";
					else if (aName.equals(StringUtils.getString(localActivity, R.string.action_global_search_forums))) iconName = "vmg_search_forums";
					else if (aName.equals(StringUtils.getString(localActivity, R.string.action_global_search_marks))) iconName = "vmg_search_marks";
					// newDrawable().mutate() gives this tab its own drawable instance, so changing
					// one tab's icon state does not affect others built from the same resource.
					Drawable icon = ResourceUtils.getDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(iconName, "")).getConstantState().newDrawable().mutate();
					
					LayoutInflater inflater = BaseActivity.getInflater(localActivity);
					View root = inflater.inflate(R.layout.custom_tab_indicator, null, false);
					
					TextView text = (TextView)root.findViewById(R.id.tabIndicatorText);
					text.setVisibility(View.GONE);
					ImageView img = root.findViewById(R.id.tabIndicatorImg);					
					ViewUtils.setSize(img, ResourceUtils.getIconSize().width, ResourceUtils.getIconSize().height);
					img.setScaleType(ScaleType.FIT_XY);		
					img.setImageDrawable(icon);
					LinearLayout layout = new LinearLayout(localActivity);
					layout.addView(root);
					return layout;					
				}
			};
			
			// Tabs are added in index order 0 to 3 and their titles recorded in tabTags, matching
			// getTabTitle and the indexes launchFragment derives.
			BaseActivity localActivity = activity; 
			if (!BaseActivity.isActivityAlive(localActivity)) return;
			String name = StringUtils.getString(localActivity, R.string.action_global_search_elements);
			tabsController.addTab(name, clickListener, viewCreator);
			tabTags.add(name);
			name = StringUtils.getString(localActivity, R.string.action_global_search_messages);
			tabsController.addTab(name, clickListener, viewCreator);
			tabTags.add(name);
			name = StringUtils.getString(localActivity, R.string.action_global_search_forums);
			tabsController.addTab(name, clickListener, viewCreator);
			tabTags.add(name);
			name = StringUtils.getString(localActivity, R.string.action_global_search_marks);
			tabsController.addTab(name, clickListener, viewCreator);
			tabTags.add(name);
			tabsController.layoutTabs();
			// The bar starts with tab 0 selected; init then launches the fragment for initialTab.
			tabsController.selectTab(0);
		} else {
			if (tabHost == null) {
				Logger.warn("GSA", "GlobalSearchActivity.initTabs !!! no tab host !!!");
				return;
			}
			// TabHost requires setup() before tabs can be added when it is not hosted by a
			// TabActivity.
			tabHost.setup();
			tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);
			addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;vmg_search_contacts");
			addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;vmg_search_messages");
			addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;vmg_search_forums");
			addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;vmg_search_marks");
			// Widths are spread once all four tabs exist.
			invalidateTabsWidth();
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {				
				@Override
				public void onTabChanged(String tabId) {
					if (!ignoreTabChange) launchFragment(tabId, 0, null, false);	
					else ignoreTabChange = false;
				}
			});		
		}	
	}
	
	/**
	 * Recomputes tab widths after setup and on configuration changes. For the TabHost it measures
	 * each indicator without constraints, rescales the widths to the screen, and applies them as
	 * layout weights with a shared height: the tallest tab plus 10 dp.
	 */
	private void invalidateTabsWidth() {
    	Logger.debug("GSRC", ">tabs:gsearch");
    	if (useCustomTabs) {
    		if (tabsController != null) tabsController.layoutTabs();
    		else Logger.warn("GSRC", "globalsearch invalidateTabsWidth !!! no tabsController !!!");
    	}
    	else {
			if (tabHost != null) {
				int tabsCount = tabHost.getTabWidget().getTabCount();
				ArrayList<Integer> widths = new ArrayList<>();
				int maxWidth = 0, maxHeight = 0, total = 0, width, height;
				for (int i = 0; i < tabsCount; i++) {
					width = 0;
					View child = tabHost.getTabWidget().getChildAt(i);
					if (child != null) {
						// UNSPECIFIED specs yield each indicator's natural size, independent of
						// the widget's current width.
						child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));					
						width = child.getMeasuredWidth();
						height = child.getMeasuredHeight();
						if (width > maxWidth) maxWidth = width;
						if (height > maxHeight) maxHeight= height;
						total += width;
					}
					Logger.debug("GSRC", String.format(">tabs:gsearch %d need %d", i, width));
					// A missing child adds width 0, so widths stays aligned with tab indexes.
					widths.add(width);
				}
				maxHeight += ViewUtils.dpToPx(10, activity);
				int screenWidth = getScreenWidth();
				Logger.debug("GSRC", String.format(">tabs:gsearch max -> %d", maxWidth));
				Logger.debug("GSRC", String.format(">tabs:gsearch screen - %d", screenWidth));
				Logger.debug("GSRC", String.format(">tabs:gsearch total - %d", total));
				// Nothing is rescaled when the tabs exactly fill the screen or every measured
				// width is 0.
				if (screenWidth != total && total > 0) {
					// E.g. a 1080 px screen with four tabs gives an average of 270; if the tabs
					// measure 200, 300, 250 and 250 (total 1000), the widest exceeds 270, so each
					// is scaled by 1080/1000 to 216, 324, 270 and 270.
					float average = ((float)screenWidth) / ((float)tabsCount);
					Logger.debug("GSRC", String.format(">tabs:gsearch avwidth -> %d", (int)average));
					// equal widths only if the widest tab fits into the average width
					boolean turnOffAutoWidth = average < maxWidth;
					// Running sum of the rescaled widths, used below to find the pixels left over
					// after integer truncation.
					int totals = 0;
					for (int i = 0; i < tabsCount; i++) {
						width = widths.get(i);
						if (turnOffAutoWidth) width = (int) ((float) width * screenWidth / total);
						else width = (int) average;
						totals += width;
						widths.set(i, width);
					}
					// spread the remaining pixels over the tabs
					int rest = screenWidth - totals + (tabsCount - 1);
					// rest adds tabsCount - 1 pixels on top of the truncation shortfall.
					// Continuing the example, the totals are 1080, so rest = 0 + 3; restForOne is
					// 0 and l is 3, so the first three tabs grow by one pixel to 217, 325 and 271.
					if (rest > 0) {
						// restForOne is the even share; l is the remainder, handed out one pixel
						// at a time to the first l tabs.
						int restForOne = (int)(rest / (float)tabsCount);
						int l = rest - restForOne * tabsCount;
						Logger.debug("GSRC", String.format(">tabs:gsearch left sp=%d one=%d l=%d", rest, restForOne, l));
						for (int i = 0; i < tabsCount; i++) {
							width = widths.get(i);
							width += restForOne; 
							if (l > 0) {width++; l--;}
							Logger.debug("GSRC", String.format(">tabs:gsearch %d w -> %d", i, width));
							widths.set(i, width);
						}
					}			
				}
				// The final widths become layout weights with weightSum equal to their total, so
				// each tab's share of the widget is proportional to its computed pixel width.
				int weightSum = 0;
				for (int i = 0; i < tabsCount; i++) {
					View child = tabHost.getTabWidget().getChildAt(i);
					if (child != null) {
						LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams)child.getLayoutParams());
						width = widths.get(i);
						params.weight = width;
						weightSum += width;
						Logger.debug("GSRC", String.format(">tabs:gsearch %d w f -> %d", i, width));
						// Every indicator gets the same height, so the tabs line up.
						params.height = maxHeight;
						child.setLayoutParams(params);
					}
				}
				tabHost.getTabWidget().setWeightSum(weightSum); 
			}
			else Logger.warn("GSRC", "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
    	}
	}
	
	/**
	 * Adds one icon-only TabHost tab tagged with its localized title, records the title in tabTags
	 * and gives the new indicator the search tab background; does nothing once the activity is no
	 * longer alive.
	 */
	private void addTab(int textResId, String icon) {
		BaseActivity localActivity = activity; 
		if (!BaseActivity.isActivityAlive(localActivity)) return;
		if (tabHost != null) {
			String title = localActivity.getString(textResId);
			// The title is the tab tag; the change listener passes it to launchFragment, which
			// also uses it as the fragment tag.
			TabHost.TabSpec spec = tabHost.newTabSpec(title);
			Drawable d = ResourceUtils.getDrawable(icon).getConstantState().newDrawable().mutate();	
			LayoutInflater inflater = BaseActivity.getInflater(localActivity);
			// Inflated against the tab widget with attachToRoot false, so layout params suit the
			// widget while TabHost attaches the view itself.
			View root = inflater.inflate(R.layout.custom_tab_indicator, tabHost.getTabWidget(), false);
			TextView text = (TextView)root.findViewById(R.id.tabIndicatorText);
			text.setVisibility(View.GONE);
			ImageView img = root.findViewById(R.id.tabIndicatorImg);					
			ViewUtils.setSize(img, ResourceUtils.getIconSize().width, ResourceUtils.getIconSize().height);
			img.setScaleType(ScaleType.FIT_XY);		
			img.setImageDrawable(d);
			spec.setIndicator(root);
			// Every tab points at the same tabcontent view.
			spec.setContent(android.R.id.tabcontent);
			tabHost.addTab(spec);
			tabTags.add(title);
			// The indicator just added is the widget's last child.
			int last = tabHost.getTabWidget().getTabCount() - 1;
			tabHost.getTabWidget().getChildAt(last).setBackgroundResource(R.drawable.search_tab_background);
		} else Logger.warn("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
	}

	/**
	 * Maps a tab index to its fragment name; any index other than 1 to 3, including negatives,
	 * falls through to elements_search.
	 */
	public static String searchTypeName(int type) {
	    switch (type) {
	    case 1:
	    	return "messages_search";
	    case 2:
	    	return "forums_search";
	    case 3:
	    	return "marks_search";
	    default:
	    	case 0:
	    		return "elements_search";
	    }
	}
	
	/**
	 * In pager mode this asks the adapter for the fragment at the current item and returns null if
	 * that throws, including when the fragment is not an ElementsSearchFragment. Otherwise it
	 * returns whatever fragment occupies containerId.
	 */
	private Fragment currentFragment() {
		if (useViewPager && vpPager != null && pagerAdapter != null) {
			try {
				return (ElementsSearchFragment)pagerAdapter.createFragment(vpPager.getCurrentItem());
			} catch (Exception e) {
				return null;
			}
		} else {
			Fragment result = null;
			// Called for its side effect of filling the cached fragmentManager field.
			getFragmentManager();
			if (fragmentManager != null) result = fragmentManager.findFragmentById(containerId);
			return result;
		}
	}
	
	/**
	 * Inverse of searchTypeName for the four tabs; services_search maps to -10, and null or any
	 * other name gives -1.
	 */
	public static int searchTypeId(String tab) {
		if (tab != null) switch (tab) {
	    case "messages_search":
	    	return 1;
	    case "forums_search":
	    	return 2;
	    case "marks_search":
	    	return 3;
	    case "elements_search":
	    	return 0;
	    case "services_search":
	    	return -10;
		}
		return -1;
	}
	
	/**
	 * E.g. with initialTab 1, tab 1 gets value and tabs 0, 2 and 3 get an empty string.
	 */
	private String valueForTab(int tab, String value) {
		return tab == initialTab ? value : "";
	}

	/**
	 * Returns the stored tag equal to title, or an empty string when title is null, empty or not
	 * in tabTags; callers test the result's length.
	 */
	private String findTabTag(String title) {
		if (title == null || title.length() <= 0) return "";
		for (int i = 0; i < tabTags.size(); i++) {
			String name = tabTags.get(i);
			if (title.equals(name)) return name;
		}
		
		return "";
	}
	
	/**
	 * searchString and checkboxString are dereferenced here, so the constructor needs non-null
	 * values for both. In pager mode the search text already reached the initial tab through its
	 * SearchTab, so only the page is selected.
	 */
	private void init() {
		setupTabs();
		HashMap<String, String> params = new HashMap<>();
		if (searchString.length() > 0) params.put("search_fragment_search_string", searchString);	
		if (checkboxString.length() > 0) params.put("search_fragment_checkbox_string", checkboxString);			
		if (useViewPager) {
			// Keeps currentPage in step with the pager before the selection is requested.
			currentPage = initialTab;
			vpPager.setCurrentItem(currentPage, true);
		} else launchFragment(getTabTitle(initialTab), 0, params, true);	
	}
	
	/**
	 * Views not used by the active mode may be null. This is the only path into init and
	 * setupTabs, so it runs after construction.
	 */
	public void bindViews(TabHost aTabHost, LinearLayout aTabsContainer, HorizontalScrollView aTabsScroll, TabLayout aTabLayout, ViewPager2 aPager) {
		tabHost = aTabHost;
		tabsContainer = aTabsContainer;
		tabsScroll = aTabsScroll;
		tabLayout = aTabLayout;
		vpPager = aPager;
		init();
	}

	/**
	 * Sets the title for the selected index; positions outside 0 to 3 keep the previous title, and
	 * the listener is notified in every case.
	 */
	public void onPageSelected(int position) {
		switch (position) {
        case 1:
        	currentTitle = "В переписках";
   		 break;
        case 2:
        	currentTitle = "В каналах";
            break;
        case 3:
        	currentTitle = "В пометках";
            break;
        case 0:
            currentTitle = elementsTitle;
     }
		notifySearchListener();
	}	

	/**
	 * Maps a localized tab title to currentTitle; in pager mode nothing else changes. Otherwise,
	 * when the selected tag is not a prefix of fragmentName, it first moves the tab selection to
	 * the matching stored tag.
	 */
	public void syncTabWithFragment(String fragmentName) {
		if (useViewPager) {
			if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) 
				currentTitle = elementsTitle;
			else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) 
				currentTitle = "В переписках";
			else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_forums)))
				currentTitle = "В каналах";
			else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_marks)))
				currentTitle = "В пометках";
			return;
		} else if (tabHost != null) {
			// The selected tag comes from the TabBar or the TabHost, whichever is active. A null
			// tag becomes empty, and every name starts with the empty string, so no reselection
			// happens in that case.
			String currentTag =	StringUtils.orDefault(useCustomTabs ? tabsController.getSelectedTag() : tabHost.getCurrentTabTag(), "");
			if (fragmentName != null && !fragmentName.startsWith(currentTag)) {
				String found = findTabTag(fragmentName);
				if (found.length() > 0) {
					if (useCustomTabs) {
						if (tabsController != null) tabsController.selectTabByTag(found);
					} else {
						// Set before the change made in code, so the listener consumes it instead
						// of launching the fragment again.
						ignoreTabChange = true;			
						tabHost.setCurrentTabByTag(found);
					}
				}
			}
			if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) 
				currentTitle = elementsTitle;
			else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) 
				currentTitle = "В переписках";
			else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_forums)))
				currentTitle = "В каналах";
			else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_marks)))
				currentTitle = "В пометках";	
		} else Logger.warn("GSA", String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!", StringUtils.orDefault(fragmentName, "(null)")));	
	}
	
	/**
	 * Turns a localized tab title into an index 0 to 3, or -1 for anything else. Pager mode stores
	 * the search type, default element key and params as saved state on that page's fragment and
	 * switches the pager. Other modes show or add a fragment tagged with the title in containerId
	 * through a back-stack transaction. Synchronized, so callers run one at a time.
	 */
	public synchronized void launchFragment(String title, int page, HashMap<String, String> params, boolean isFirst) {
		int tabIndex = -1;
		if (title.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) 
			tabIndex = 0;
		else if (title.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) 
			tabIndex = 1;
		else if (title.equals(StringUtils.getString(activity, R.string.action_global_search_forums)))
			tabIndex = 2;
		else if (title.equals(StringUtils.getString(activity, R.string.action_global_search_marks)))
			tabIndex = 3;
		if (useViewPager) {
			// An unknown title (index -1) does nothing in pager mode.
			if (vpPager != null && pagerAdapter != null && tabIndex >= 0) {
				Bundle bundle = new Bundle();
				// params entries are copied after the fixed keys, so an entry with the same key
				// replaces them.
				BundleUtils.putInt(bundle, "search_fragment_type", tabIndex);
				if (defaultElement != null) BundleUtils.putString(bundle, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId()));
				if (params != null) {
					for (Map.Entry<String, String> item : params.entrySet()) {
						BundleUtils.putString(bundle, item.getKey(), item.getValue());
					}
				}	
				// Reuses the adapter's existing fragment for this index and creates one only if
				// none is found.
				BaseFragment bf = (BaseFragment)pagerAdapter.findFragment(tabIndex);
				if (bf == null) bf = (BaseFragment)pagerAdapter.createFragment(tabIndex);
				if (bf != null) bf.setSavedState(bundle);
				// Switches without animation; when the item changes, the page callback records
				// history and updates the title.
				vpPager.setCurrentItem(tabIndex, false);	
				syncTabWithFragment(title);
			}
			return;
		} else {
			try {
	            getFragmentManager();
	            // The fragment now in the container is hidden rather than removed, so returning to
	            // its tab can show it again with its state.
	            Fragment oldFragment = fragmentManager.findFragmentById(containerId);
	            boolean hasOldFragment = oldFragment != null;
	
	            boolean hadTab = false;
	            // Fragments are tagged with the tab title, so a tab opened before is found here
	            // and only shown.
	            Fragment fragment = fragmentManager.findFragmentByTag(title);
	            if (fragment != null) {
		            hadTab = true;
	            }
	            else {
		            // All four tabs use the same fragment class, and the search_fragment_type
		            // argument selects the search. An unknown title gets no fragment, and nothing
		            // is committed.
		            if (tabIndex == 0 || tabIndex == 1 || tabIndex == 2 || tabIndex == 3) fragment = new ElementsSearchFragment();
	            }
				if (fragment != null && fragment instanceof BaseFragment) {
					((BaseFragment)fragment).setStringListener(new BaseFragment.StringListener() {
						@Override
						public void onStringEvent(String s) {
							if (BaseActivity.isActivityAlive(activity)) syncTabWithFragment(s);
						}
					});
					((BaseFragment)fragment).setVoidListener(new BaseFragment.VoidListener() {
						@Override
						public void onTriggered() {
							if (BaseActivity.isActivityAlive(activity)) notifySearchListener();
						}
					});				
				}
	            
	            if (fragment != null) {
		            Bundle args = new Bundle();
					BundleUtils.putInt(args, "search_fragment_type", tabIndex);
					if (defaultElement != null) BundleUtils.putString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId()));
					if (params != null) {
						for (Map.Entry<String, String> item : params.entrySet()) {
							BundleUtils.putString(args, item.getKey(), item.getValue());
						}
					}
	            	fragment.setArguments(args);
	            }
	            if (fragment != null) {
		            FragmentTransaction ft = fragmentManager.beginTransaction();
		            if (hasOldFragment) {
		        		ft.hide(oldFragment);
		            }
	        		// A new fragment is added under the title tag with an open transition; an
	        		// existing one is just shown.
	        		if (!hadTab) {
	        			ft.add(containerId, fragment, title);
	        			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	        		} else {
	        			ft.show(fragment);        			
	        		}
	        		// Each launch adds a back-stack entry whose name is built from the title and
	        		// isFirst.
	        		ft.addToBackStack(BaseActivity.backStackName(title, isFirst));
		            ft.commit();	 
		            // Runs the transaction at once, so later findFragmentById and
		            // findFragmentByTag calls see the new state.
		            fragmentManager.executePendingTransactions();
	            }
			} catch (Exception e) {
				// Any exception, e.g. when no fragment manager is available, is logged and not
				// rethrown.
				Logger.logException(e);
				Logger.warn("GSA", "launchFragment exception " + e.getMessage());
			}
		}
	}
	
	@Override
	public void onClick(View v) {
	}
	
	public void notifySearchListener() {
		if (searchListener != null) searchListener.onSearch();
	}
	
	/**
	 * Drops the top entry; Stack.pop throws EmptyStackException on an empty stack.
	 */
	public void popHistory() {
		if (pageHistory != null) pageHistory.pop();
	}
	
	/**
	 * Pops entries until one differs from the current page, then moves the pager there. E.g. with
	 * current page 2 and history [0,2,2], both 2s are discarded, 0 is popped, the pager moves to 0
	 * and the history is left empty.
	 */
	public boolean goBack() {
		if (!useViewPager) return false;
		// Returns false when not in pager mode, without history or without a pager, and when the
		// history holds only the current page.
		if (pageHistory == null || pageHistory.size() == 0) return false;
		if (vpPager == null) return false;
		try {
			// The pager callback sees this flag, resets it to true and skips the push for this one
			// change.
			recordHistory = false;
			Integer pageNumber = pageHistory.pop();
			while (pageNumber != null && pageNumber == vpPager.getCurrentItem() && !pageHistory.isEmpty()) pageNumber = pageHistory.pop();
			// If every popped entry matched the current page, the history is now empty, and
			// recording is switched back on before false is returned.
			if (pageNumber != null && pageNumber != vpPager.getCurrentItem()) {
				vpPager.setCurrentItem(pageNumber, true);
				return true;
			}
			else recordHistory = true;
		} catch (Exception e) {
			// no page to return to
		}
		return false;		
	}

	/**
	 * Widths depend on screen width, so they are recomputed after rotation and other configuration
	 * changes.
	 */
	public void onConfigurationChanged(Configuration config) {
		invalidateTabsWidth();
	}
	
	public String getCurrentTitle() {
		return currentTitle;
	}
	
    public int getScreenWidth() {
        if (screenWidthProvider != null) return screenWidthProvider.getWidth();
        return activity.getScreenSize().x;
    }
     
    /**
     * Falls back to defaultValue when the current fragment is missing or not an
     * ElementsSearchFragment; saveState passes the original checkboxString as that fallback.
     */
    public String getCheckboxValue(String defaultValue) {
		Fragment currentFragment = currentFragment();
		if (currentFragment != null && currentFragment instanceof ElementsSearchFragment) {
			return ((ElementsSearchFragment)currentFragment).getCheckboxString(defaultValue);
		} else return defaultValue;
    }

    public String getFragmentTitle() {
		return BaseFragment.describeFragment(currentFragment());
    }

    /**
     * Empty string when no search fragment is current.
     */
    public String getSearchString() {
		Fragment currentFragment = currentFragment();
		if (currentFragment != null && currentFragment instanceof ElementsSearchFragment) {
			return ((ElementsSearchFragment)currentFragment).getSearchString();
		} else return "";
    }
    
    /**
     * Localized title for tabs 0 to 3, with any other position giving the elements title;
     * launchFragment maps these titles back to indexes.
     */
    public String getTabTitle(int position) {
    	int resource = R.string.action_global_search_elements;
        switch (position) {
           case 0:
        	   	resource = R.string.action_global_search_elements;
        	   	break;
           case 1:
           		resource = R.string.action_global_search_messages;
          		break;
           case 2:
        	   resource = R.string.action_global_search_forums;
           		break;
           case 3:
        	   resource = R.string.action_global_search_marks;
           		break;
        }
    	return activity.getString(resource);
    }
	
    /**
     * Asks the provider only while nothing is cached, so a null result is retried on the next
     * call.
     */
    public FragmentManager getFragmentManager() { 
        if (fragmentManager == null) {
            if (fragmentManagerProvider != null) fragmentManager = fragmentManagerProvider.get();
        }
        return fragmentManager;
    }
    
    /**
     * Pager mode returns the current item, or 0 without a pager. Other modes read searchType from
     * the fragment in the container and return -1 when there is none or it is another class.
     */
    public int getCurrentPosition() {
        if (useViewPager) {
            if (vpPager != null) return vpPager.getCurrentItem();
            else return 0;
        } else {
        	int result = -1;
		    getFragmentManager();
		    if (fragmentManager != null) {
		    	Fragment fragment = fragmentManager.findFragmentById(containerId);
		    	if (fragment != null && fragment instanceof ElementsSearchFragment) result = ((ElementsSearchFragment)fragment).searchType;
		    } 
		    return result;
        }
    }
   
    public interface ScreenWidthProvider {
        int getWidth();
    }

    public interface SearchListener {
        void onSearch();
    }

    public interface FragmentManagerProvider {
        FragmentManager get();
    }

	/**
	 * Writes the current position, search text, checkbox value, default element key and page
	 * history into the bundle; a null bundle is ignored.
	 */
	public void saveState(Bundle state) {
		if (state == null) return;
		BundleUtils.putInt(state, "global_search_type", getCurrentPosition());
		BundleUtils.putString(state, "global_search_string", getSearchString());
		BundleUtils.putString(state, "global_checkbox_string", getCheckboxValue(checkboxString));
		if (defaultElement != null) BundleUtils.putString(state, "GLOBAL_SEARCH_DEFAULT_ELEMENT", Element.buildKey(defaultElement));
		// pageHistory stays null unless setupTabs took the pager path; it is serialized with
		// StringUtils.stackToString.
		BundleUtils.putString(state, "GLOBAL_SEARCH_PAGE_HISTORY", StringUtils.stackToString(pageHistory));		
	}
    
}
