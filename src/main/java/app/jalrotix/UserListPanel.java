/*
 * Shows the blacklisted users in a ListView, together with a clear-all control and a view for the
 * empty state. After construction, bindViews stores the views and runs setupViews, which loads the
 * blacklist ids into users and builds a BlacklistAdapter over that same list with three click
 * handlers (user info, open messages, popup menu); it then styles the views and sets their
 * visibility. Later reloads come from refresh or handleMessage and post the new contents to the
 * activity's UI thread before notifying the adapter. Because the adapter holds the users list, the
 * list is only cleared and refilled, never replaced.
 */
package app.jalrotix;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapters.BlacklistAdapter;
import app.animation.DrawableHelper;
import app.animation.ImageCache;
import app.animation.ListStyler;
import app.animation.PopupMenu;
import app.animation.PopupMenu.MenuItem2;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import model.ContactInfo;
import model.ContactInfoFactory;
import model.Element;
import text.StringUtils;
import util.AccountHelper;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.DialogActivity;
import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.utils.BlacklistUtils;
import ru.talvovan.app_288000042592.utils.DialogConfig;

public class UserListPanel
{
	private BaseActivity activity;
	private BlacklistAdapter adapter;
	/**
	 * Shared with the adapter, so it is refilled in place and never reassigned.
	 */
	private ArrayList<Element> users = new ArrayList<Element>();
	
	private LinearLayout contentContainer;
	private LinearLayout clearAllContainer;
	private TextView clearAllButton;
	private ListView listView;
	private LinearLayout emptyView;
	private LinearLayout divider;
	private TextView titleView;
	
	public UserListPanel( BaseActivity activity )
	{
		this.activity = activity;
	}
	
	public void bindViews( LinearLayout contentContainer,
		LinearLayout clearAllContainer, TextView clearAllButton,
		ListView listView, LinearLayout emptyView, LinearLayout divider,
		TextView titleView )
	{
		this.contentContainer = contentContainer;
		this.clearAllContainer = clearAllContainer;
		this.clearAllButton = clearAllButton;
		this.listView = listView;
		this.emptyView = emptyView;
		this.divider = divider;
		this.titleView = titleView;
		
		setupViews();
	}
	
	private void setupViews()
	{
		// Fills users synchronously before the adapter exists, so there is no adapter to notify
		// yet.
		reloadUsers( false );
		adapter = new BlacklistAdapter( activity, users,
			new View.OnClickListener(){
				public void onClick( View view )
				{
					if( view == null ) return;
					Object tag = view.getTag();
					// Opens the user info only when the row's tag is an Element and the activity
					// is still alive.
					if( tag != null && tag instanceof Element && BaseActivity.isActivityAlive( activity ) )
					{
						BaseActivity.showUserInfo( activity, (Element)tag );
					}
				}
			},
			new View.OnClickListener(){
				public void onClick( View view )
				{
					if( view == null ) return;
					Object tag = view.getTag();
					if( tag != null && tag instanceof ContactInfo && BaseActivity.isActivityAlive( activity ) )
					{
						BaseActivity.openMessages( activity, ((ContactInfo)tag).getId() );
					}
				}
			},
			new View.OnClickListener(){
				// Builds the popup menu for a row, with its items in the order they are added
				// here.
				@Override
				public void onClick( View view )
				{
					if( view == null ) return;
					Object tag = view.getTag();
					if( tag == null || !(tag instanceof ContactInfo) ) return;
					final ContactInfo contact = (ContactInfo)tag;
					final int userId = contact.getId();
					
					ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
					// The remove item is offered only for a user whose blacklist state is
					// positive. The state is checked again on click, since it can change while the
					// menu is open.
					if( BlacklistUtils.getBlacklistState( contact.getId() ) > 0 )
						items.add(
							new MenuItem2(
								"@drawable;vmg_empty;vmg_context_menu_black_list",
								"Убрать из черного списка",
								new View.OnClickListener()
								{
									@Override
									public void onClick( View view )
									{
										if( BlacklistUtils.getBlacklistState( contact.getId() ) > 0 )
											DialogActivity.showDialog( activity, new DialogConfig(
												"\"Черный список\"",
												"Убрать пользователя из черного списка?",
												2,
												-3 ),
												new DialogConfig.ConfirmListener(){
													@Override
													public void onResult( DialogConfig config, int which )
													{
														// Only a dialog result of 2 removes the user; any
														// other result does nothing.
														if( which == 2 )
														{
															BlacklistUtils.setBlacklisted( contact.getId(), false );
														}
													}
												}, false );
									}
								} ) );
					
					items.add(
						new MenuItem2(
							"@drawable;vmg_empty;vmg_new_messages",
							StringUtils.getString( R.string.action_messages_name ),
							new View.OnClickListener(){
								@Override
								public void onClick( View view )
								{
									BaseActivity.openMessages( activity, contact.getId() );
								}
							} ) );
					
					if( contact.hasForum() )
					{
						items.add(
							new MenuItem2(
								"@drawable;vmg_empty;vmg_forums_white",
								StringUtils.getString( R.string.action_show_user_forum ),
								new View.OnClickListener(){
									@Override
									public void onClick( View view )
									{
										BaseActivity.showUserForum( activity, contact );
									}
								} ) );
					}
					items.add(
						new MenuItem2(
							"@drawable;vmg_empty;vmg_main_menu_item_marks_group",
							StringUtils.getString( R.string.action_show_user_marks ),
							new View.OnClickListener(){
								@Override
								public void onClick( View view )
								{
									BaseActivity.showUserMarks( activity, contact, false );
								}
							} ) );
					items.add(
						new MenuItem2(
							"@drawable;vmg_empty;vmg_context_menu_info",
							StringUtils.getString( R.string.action_show_user_info ),
							new View.OnClickListener(){
								@Override
								public void onClick( View view )
								{
									BaseActivity.showUserInfo( activity, contact );
								}
							} ) );
					
					// A complaint is offered only for a positive id that is not the current
					// account, and the same test is repeated when the item is clicked.
					boolean accessUserComplain = userId > 0 && userId != AccountHelper.getCurrentUserId();
					if( accessUserComplain )
					{
						items.add(
							new MenuItem2(
								"@drawable;vmg_empty;vmg_context_menu_complaint",
								StringUtils.getString( R.string.action_user_complain ),
								new View.OnClickListener(){
									@Override
									public void onClick( View view )
									{
										if( userId > 0 && userId != AccountHelper.getCurrentUserId() )
											BlacklistUtils.reportUser(
												activity, contact, true, null, "ms_user" );
									}
								} ) );
					}
					Point screen = UserListPanel.this.activity.getScreenSize();
					PopupMenu.show(
						items, activity, view, screen.x, screen.y,
						UserListPanel.this.activity.getScreenWidth(), UserListPanel.this.activity.getScreenHeight(), false );
				}
			} );
		
		if( listView != null )
		{
			// Transcript mode is disabled so the list does not jump to the bottom when the data
			// changes.
			listView.setTranscriptMode( ListView.TRANSCRIPT_MODE_DISABLED );
			listView.setScrollbarFadingEnabled( false );
			listView.setDivider( null );
			ListStyler.style( listView, activity, true );
			listView.setAdapter( adapter );
		}
		
		if( clearAllButton != null )
		{
			Drawable iconDrawable = ResourceUtils.loadDrawable(
				activity, R.drawable.create_talvovan_community_btn_more_rounded );
			if( iconDrawable != null )
			{
				// newDrawable().mutate() gives this button its own copy, so later changes do not
				// affect other users of the same resource.
				Drawable d = iconDrawable.getConstantState().newDrawable().mutate();
				DrawableHelper.setBackground( clearAllButton, d );
				
				// This cast requires the resource to be a GradientDrawable; any other drawable
				// type would throw ClassCastException here.
				d = clearAllButton.getBackground().getConstantState().newDrawable().mutate();
				((GradientDrawable)d).setColor(
					ResourceUtils.getColor(
						activity, R.color.talvovanNavigationColor ) );
				DrawableHelper.setBackground( clearAllButton, d );
			}
			
			ViewUtils.applyFont( clearAllButton, activity );
			clearAllButton.setTextColor( Color.parseColor( "#FFFFFF" ) );
			float sf = DeviceScale.getTextScale();
			ViewUtils.applyTextScale( clearAllButton, sf );
			clearAllButton.setTypeface( clearAllButton.getTypeface(), Typeface.BOLD );
			
			// The same listener goes on the button and on its container, so a tap anywhere on the
			// row asks for the same confirmation.
			final View.OnClickListener clearAllListener = new View.OnClickListener(){
				public void onClick( View view )
				{
					DialogActivity.showDialog( activity, new DialogConfig(
						"\"Черный список\"",
						"Убрать всех пользователей из черного списка?",
						2,
						-3 ),
						new DialogConfig.ConfirmListener(){
							@Override
							public void onResult( DialogConfig config, int which )
							{
								if( which == 2 )
								{
									BlacklistUtils.clearAll();
								}
							}
						}, false );
				}
			};
			clearAllButton.setOnClickListener( clearAllListener );
			if( clearAllContainer != null ) clearAllContainer.setOnClickListener( clearAllListener );
			
			// The padding is 5 dp top and bottom and 20 dp on each side.
			int bh = ViewUtils.dpToPx( 5f, activity );
			clearAllButton.setPadding( bh * 4, bh, bh * 4, bh );
		}
		
		// default value
		int dividerPadding = 0;
		if( titleView != null )
		{
			ViewUtils.applyFont( titleView, activity );
			float sf = DeviceScale.getTextScale();
			ViewUtils.applyTextScale( titleView, sf );
			titleView.setIncludeFontPadding( false );
			ViewUtils.applyStyle( titleView, activity );
			// The divider padding equals the title text size in pixels, and stays 0 when there is
			// no title view.
			dividerPadding = (int)titleView.getTextSize();
		}
		if( divider != null )
		{
			divider.setPadding(
				dividerPadding,
				dividerPadding,
				dividerPadding,
				dividerPadding );
			divider.setBackground( null );
		}
		
		updateVisibility();
	}
	
	/**
	 * With 0 users, only the empty view shows. With 1 user, the content shows without the
	 * clear-all control. With 2 or more users, the clear-all control shows as well.
	 */
	private void updateVisibility()
	{
		boolean hasData = users.size() > 0;
		boolean showClearAll = users.size() > 1;
		
		if( emptyView != null ) emptyView.setVisibility( hasData ? View.GONE : View.VISIBLE );
		if( clearAllContainer != null ) clearAllContainer.setVisibility( showClearAll ? View.VISIBLE : View.GONE );
		if( contentContainer != null ) contentContainer.setVisibility( hasData ? View.VISIBLE : View.GONE );
	}
	
	/**
	 * Builds a new list first, so the shared users list changes in a single step; null ids are
	 * skipped.
	 */
	private void reloadUsers( boolean refresh )
	{
		final ArrayList<Element> elements = new ArrayList<Element>();
		ArrayList<Integer> data = new ArrayList<Integer>();
		BlacklistUtils.load();
		ArrayList<Integer> blacklist = BlacklistUtils.blacklistIds;
		if( blacklist != null ) data.addAll( blacklist );
		if( data.size() > 0 )
		{
			for( Integer id : data )
				if( id != null )
					elements.add( ContactInfoFactory.getElement(
						id.intValue(), ContactInfoFactory.USER_TYPE ) );
		}
		if( refresh )
		{
			// The swap and the adapter notification are posted to the activity's UI thread, so the
			// list only changes there.
			BaseActivity.postToActivityUi( activity, new Runnable(){
				public void run()
				{
					users.clear();
					users.addAll( elements );
					if( adapter != null ) adapter.notifyDataSetChanged();
					updateVisibility();
				}
			} );
		}
		else
		{
			users.clear();
			users.addAll( elements );
			updateVisibility();
		}
	}
	
	/**
	 * These lifecycle hooks do nothing.
	 */
	public void onStart() {}
	
	public void onPause() {}
	
	public void onStop() {}
	
	public void refresh()
	{
		reloadUsers( true );
	}
	
	/**
	 * Always returns false, so the caller still sees the message as unhandled. Codes 3 and
	 * MSG_IMAGE_LOADED only redraw the rows, while 153 reloads the blacklist.
	 */
	public boolean handleMessage( Message msg )
	{
		switch( msg.what )
		{
			case 3:
			case ImageCache.MSG_IMAGE_LOADED:
				if( adapter != null ) adapter.notifyDataSetChanged();
				break;
			case 153:
				reloadUsers( true );
				break;
		}
		return false;
	}
}
