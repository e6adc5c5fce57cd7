/*
 * Builds a horizontal row of tab views inside a LinearLayout passed to init, keeps one selected
 * tab by index, and sizes the tabs to the available width. init must run before anything else,
 * because addTabWithVisibility does nothing while container is null. Each tab view comes from a
 * TabViewFactory, carries its string tag, and is appended to the container and to tabs in the same
 * order; a click selects it and then forwards to the caller's listener. layoutTabs gives every
 * visible tab a fixed width and one shared height according to layoutMode, and setTabVisible
 * reruns it whenever a tab's visibility changes.
 */
package app.jalrotix;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import util.Logger;
import ui.SizeProvider;
import app.layout.TabViewFactory;
import text.StringUtils;
import ru.talvovan.app_288000042592.BaseActivity;

public class TabBar
{
	private BaseActivity activity;
	private LinearLayout container;
	/**
	 * -1 means no tab is selected; clearTabs resets it to that, and selectTab is the only method
	 * that sets it to a tab.
	 */
	private int selectedIndex = -1;
	
	private HorizontalScrollView scrollView;
	private ArrayList<LinearLayout> tabs;
	private String info = null;
	
	/**
	 * 0 keeps the measured widths, stretching them to fill the row or scrolling when they are too
	 * wide; 1 splits the available width evenly.
	 */
	private int layoutMode = 0;
	
	private int selectedColor;
	private int normalColor;
	private SizeProvider sizeProvider;
	
	/**
	 * Width and height the row must fit into; when no sizeProvider is set, the activity's screen
	 * size is used.
	 */
	private Point getAvailableSize()
	{
		if( sizeProvider != null ) return sizeProvider.getSize();
		return activity.getScreenSize();
	}
	
	private String describe()
	{
		return String.format( "info=%s", StringUtils.orDefault( info, "(null)" ) );
	}
	
	/**
	 * Returns -1 for null, for a view that is not a tab, or when no tab has been added yet.
	 */
	private int indexOfTab( View view )
	{
		if( view == null || tabs == null ) return -1;
		return tabs.indexOf( view );
	}
	
	/**
	 * Repaints every non-null tab, so the previously selected tab loses its highlight in the same
	 * pass.
	 */
	private void updateColors()
	{
		if( tabs == null ) return;
		int n = tabs.size();
		for( int a = 0; a < n; a++ )
		{
			LinearLayout view = tabs.get( a );
			if( view == null ) continue;
			view.setBackgroundColor( a == selectedIndex ? selectedColor : normalColor );
		}
	}
	
	private void selectView( View view )
	{
		if( tabs == null ) return;
		selectTab( tabs.indexOf( view ) );
	}
	
	/**
	 * Adds the tab visible and enabled.
	 */
	public void addTab( String tag, final View.OnClickListener listener, TabViewFactory viewFactory )
	{
		addTabWithVisibility( tag, listener, viewFactory, true, true );
	}
	
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	public void addTabWithVisibility(
		String tag, final View.OnClickListener listener, TabViewFactory viewFactory, boolean visible,
		boolean enabled )
	{
		// Calls made before init, or without a factory, are silently ignored.
		if( container == null || viewFactory == null ) return;
		
		final View view = viewFactory.createTabView( tag, enabled );
		if( view != null )
		{
			view.setTag( tag );
			view.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick( View view )
				{
					// This must be computed before selectView changes selectedIndex, or it would
					// always be true and the caller's listener would never fire. For example, with
					// tab 0 selected, a click on tab 2 selects it and fires the listener, and a
					// second click on tab 2 only reselects it.
					boolean alreadySelected = indexOfTab( view ) == selectedIndex;
					if( view != null ) selectView( view );
					if( !alreadySelected ) listener.onClick( view );
				}
			} );
			
			container.addView( view );
			if( tabs == null ) tabs = new ArrayList<LinearLayout>();
			view.setEnabled( enabled );
			// GONE makes hidden tabs take no space, and layoutTabs skips them when measuring and
			// sizing.
			view.setVisibility( visible ? View.VISIBLE : View.GONE );
			((ArrayList)tabs).add( view );
		}
	}
	
	/**
	 * Returns null when nothing is selected, the index is out of range, or the stored view is
	 * null.
	 */
	public String getSelectedTag()
	{
		if( selectedIndex < 0 ) return null;
		if( tabs == null || selectedIndex > tabs.size() - 1 ) return null;
		
		View view = tabs.get( selectedIndex );
		if( view == null ) return null;
		return (String)view.getTag();
	}
	
	public int getTabCount()
	{
		return tabs == null ? 0 : tabs.size();
	}
	
	/**
	 * Measuring with UNSPECIFIED in both directions gives the row's natural height, without any
	 * limit from its parent.
	 */
	public int measureHeight()
	{
		if( container == null ) return 0;
		container.measure(
			View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ),
			View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
		return container.getMeasuredHeight();
	}
	
	public View getTabView( int tabIndex )
	{
		if( tabs == null ) return null;
		if( tabIndex < 0 || tabIndex > tabs.size() - 1 ) return null;
		
		return tabs.get( tabIndex );
	}
	
	public void init(
		String info, BaseActivity activity, LinearLayout container,
		HorizontalScrollView scrollView, int layoutMode, int selectedColor, int normalColor )
	{
		this.info = info;
		this.activity = activity;
		this.container = container;
		this.scrollView = scrollView;
		this.layoutMode = layoutMode;
		this.selectedColor = selectedColor;
		this.normalColor = normalColor;
		
		this.container.setGravity( Gravity.BOTTOM );
		this.container.setOrientation( LinearLayout.HORIZONTAL );
	}
	
	/**
	 * Measures the visible tabs, picks their widths from layoutMode and the available width, and
	 * then gives every visible tab that width and the tallest tab's height. The container also
	 * gets that height, which is 0 when there are no tabs.
	 */
	public void layoutTabs()
	{
		int tabHeight = 0;
		int tabsTotalWidth = 0;
		boolean useScrollbar = false;
		
		if( tabs != null && tabs.size() > 0 )
		{
			int realCount = 0;
			int n = tabs.size();
			ArrayList<Integer> tabWidths = new ArrayList<Integer>();
			int maxTabWidth = 0;
			
			// tabWidths is indexed by position among visible tabs, not by tab index, so the loop
			// that applies the widths keeps its own counter.
			for( int a = 0; a < n; a++ )
			{
				View view = tabs.get( a );
				if( view != null && view.getVisibility() == View.VISIBLE )
				{
					view.measure(
						View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ),
						View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
					
					int w = view.getMeasuredWidth();
					tabWidths.add( w );
					if( w > maxTabWidth ) maxTabWidth = w;
					
					int h = view.getMeasuredHeight();
					if( h > tabHeight ) tabHeight = h;
					tabsTotalWidth += w;
					realCount++;
				}
			}
			
			if( realCount > 0 )
			{
				Point screenSize = getAvailableSize();
				// In mode 0, tabs wider than the row keep their natural widths and the row scrolls
				// instead.
				if( layoutMode == 0 && screenSize.x < tabsTotalWidth )
				{
					useScrollbar = true;
				}
				else
				{
					if( layoutMode == 1 )
					{
						// split the available width evenly between visible tabs
						int eachw = screenSize.x / realCount;
						// The leftover pixels go one each to the first tabs. For example, 1000 px
						// over 3 tabs gives 333 each with 1 left over, so the widths are 334, 333
						// and 333.
						int extra = screenSize.x - eachw * realCount;
						
						for( int a = 0; a < realCount; a++ )
						{
							int w = extra > 0 ? eachw + 1 : eachw;
							if( extra > 0 ) extra--;
							tabWidths.set( a, w );
						}
					}
					else if( layoutMode == 1 )
					{
						int sum = 0;
						for( int a = 0; a < realCount; a++ )
						{
							int w = tabWidths.get( a ) * screenSize.x / tabsTotalWidth;
							sum += w;
							tabWidths.set( a, w );
						}
						
						int delta = screenSize.x - sum;
						if( delta > 0 )
						{
							for( int a = 0; a < n; a++ )
							{
								int w = tabWidths.get( a );
								if( delta <= 0 ) break;
								delta--;
								tabWidths.set( a, w + 1 );
							}
						}
					}
					else if( layoutMode == 0 )
					{
						// spread the remaining width over the measured tab widths
						int delta = screenSize.x - tabsTotalWidth;
						// deltan is the even share of the spare width, and delta ends up as the
						// remainder, which goes one pixel each to the first tabs. For example, a
						// 1000 px row with 4 tabs totalling 698 px has 302 spare, so every tab
						// gains 75 and the first two gain one more.
						int deltan = 0;
						if( delta > 0 )
						{
							deltan = delta / realCount;
							delta -= deltan * realCount;
						}
						
						if( delta > 0 || deltan > 0 )
						{
							for( int a = 0; a < realCount; a++ )
							{
								int w = tabWidths.get( a ) + deltan;
								if( delta > 0 )
								{
									delta--;
									w++;
								}
								tabWidths.set( a, w );
							}
						}
					}
				}
				
				int tab = 0;
				for( int a = 0; a < n; a++ )
				{
					View view = tabs.get( a );
					if( view == null || view.getVisibility() != View.VISIBLE ) continue;
					
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
					if( params == null ) params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
					
					params.height = tabHeight;
					// Zero weight makes the LinearLayout use the assigned width exactly instead of
					// sharing out spare space.
					params.weight = 0;
					int w = params.width = tabWidths.get( tab++ );
					view.setLayoutParams( params );
					
					Logger.debug(
						"TABS",
						String.format(
							"%s > tab_%d : %d x %d",
							describe(),
							tab - 1, tabHeight, w ) );
					((LinearLayout)view).setGravity( Gravity.CENTER );
				}
			}
			// When scrolling is needed the scrollbar stops fading, so it stays visible as a hint.
			if( scrollView != null ) scrollView.setScrollbarFadingEnabled( !useScrollbar );
		}
		else
		{
			Logger.warn( "TABS", String.format( "%s -> no tabs", describe() ) );
		}
		
		if( container != null )
		{
			ViewGroup.LayoutParams params = container.getLayoutParams();
			if( params == null )
				params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			params.height = tabHeight;
			// When scrolling, the container is made as wide as all the tabs together so the
			// HorizontalScrollView has content to scroll; otherwise its width is left as it was.
			if( layoutMode == 0 && useScrollbar ) params.width = tabsTotalWidth;
			container.setLayoutParams( params );
			
			Logger.debug(
				"TABS", String.format(
					"%s : totalHeight -> %d",
					describe(),
					tabHeight ) );
		}
	}
	
	/**
	 * Empties both the container and the list, so indices start again from 0 for the next addTab.
	 */
	public void clearTabs()
	{
		if( container != null ) container.removeAllViews();
		
		if( tabs != null )
		{
			if( tabs.size() > 0 ) tabs.clear();
		}
		
		selectedIndex = -1;
	}
	
	/**
	 * Selects the first tab whose tag equals the given one; if none matches, the selection is left
	 * unchanged.
	 */
	public void selectTabByTag( String tag )
	{
		if( tabs == null ) return;
		int n = tabs.size();
		for( int a = 0; a < n; a++ )
		{
			View view = tabs.get( a );
			if( view == null ) continue;
			String tmp = (String)view.getTag();
			if( tmp == null || !tmp.equals( tag ) ) continue;
			selectTab( a );
			return;
		}
	}
	
	/**
	 * Indices out of range and the current index are ignored. Unlike a click, this never calls a
	 * tab's listener.
	 */
	public void selectTab( int newindex )
	{
		if( tabs == null ) return;
		if( newindex < 0 || newindex > tabs.size() - 1 ) return;
		if( selectedIndex == newindex ) return;
		
		selectedIndex = newindex;
		updateColors();
	}
	
	/**
	 * Acts only on the first tab with a matching tag, and relays out only when its visibility
	 * actually changes; the selection is not moved off a tab that gets hidden.
	 */
	public void setTabVisible( String tabTag, boolean visible )
	{
		if( tabs == null ) return;
		
		int n = tabs.size();
		for( int a = 0; a < n; a++ )
		{
			View view = tabs.get( a );
			if( view == null ) continue;
			
			String tmp = (String)view.getTag();
			if( tmp == null || !tmp.equals( tabTag ) ) continue;
			
			view = getTabView( a );
			if( view != null && (view.getVisibility() == View.VISIBLE) != visible )
			{
				view.setVisibility( visible ? View.VISIBLE : View.GONE );
				layoutTabs();
			}
			return;
		}
	}
}
