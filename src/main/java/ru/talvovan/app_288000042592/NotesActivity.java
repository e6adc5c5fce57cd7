/*
 * Hosts the notes screen and hands its tabs, desktops and sector pager to a
 * NotesRepresentationController. onCreate builds the controller with callbacks for screen size,
 * opening a note, opening a note by id and selecting an element, then passes it the views and
 * selects the saved tab. Messages, configuration changes and resume are forwarded to the
 * controller, with a warning logged if it is null. openNote decides, per note, whether to show a
 * format error, open the note's URL or start OneNoteActivity. saveState keeps the current tab name
 * so the same tab is selected on recreation.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import app.adapters.NoteInfo;
import app.animation.BundleUtils;
import listeners.ElementSelectListener;
import ui.SizeProvider;
import app.jalrotix.NotesRepresentationController;
import model.Element;
import text.StringUtils;
import util.Logger;

import ru.talvovan.app_288000042592.utils.VerticalViewPager;

public class NotesActivity extends BaseActivity implements View.OnClickListener
{
	private NotesRepresentationController representationController;
	private String tabName;

	/**
	 * Also returned as the screen key, so both uses stay the same string.
	 */
	public static String getAllNotesTag()
	{
		return "all_notes";
	}

	/**
	 * Takes one of three paths. An unsupported type or kind shows a toast naming the type. A link
	 * opens its URL in a view intent. Anything else opens OneNoteActivity by id. A null note does
	 * nothing.
	 */
	private void openNote( NoteInfo note )
	{
		if( note != null )
		{
			if( !NoteInfo.isSupported( note.type, note.kind ) )
				Toast.makeText( this, "Формат " + NoteInfo.typeName( note.type ) + " не поддерживается", Toast.LENGTH_LONG ).show();
			else
				if( NoteInfo.isLink( note.type, note.kind ) )
				{
					try
					{
						// The URL is encoded and then normalized before parsing, and any exception
						// on the way is logged and reported with the raw URL in the toast.
						String urlString = StringUtils.encode( NoteInfo.url( note.noteId ) );

						String url = StringUtils.normalize( urlString );
						Intent intent = new Intent( Intent.ACTION_VIEW );
						intent.setData( Uri.parse( url ) );
						startActivitySafe( this, intent, "na:note_url>" + url );
					}
					catch( Exception e )
					{
						Logger.logException( e );
						Toast.makeText( this, "Не удалось открыть ссылку \"" + NoteInfo.url( note.noteId ) + "\"", Toast.LENGTH_LONG ).show();

					}
				}
				else
					openOneNoteActivity( note.noteId );
		}
	}

	@Override
	public String getScreenKey()
	{
		return NotesActivity.getAllNotesTag();
	}

	@Override
	public void setupViews()
	{
		super.setupViews();
		setToolbarTitle( StringUtils.getString( this, R.string.action_notes_name ) );
		invalidateActionBar();
	}

	public void openOneNoteActivity( final int noteId )
	{
		// Negative ids are ignored, so no screen is started for a note without an id.
		if( noteId >= 0 )
		{
			Intent intent = new Intent( this, OneNoteActivity.class );
			BundleUtils.putExtra( intent, "note_id", noteId );

			BaseActivity.startActivitySafe( NotesActivity.this, intent, "na:showOneNote>" + noteId );
		}
	}

	@Override
	public boolean handleMessage( Message msg )
	{
		// The base class is asked first, and only unconsumed messages reach the controller, whose
		// answer is returned as is.
		if( super.handleMessage( msg ) )
			return true;
		
		if( null != representationController )
		{
			return representationController.handleMessage( msg );
		}
		else
		{
			Logger.warn( "oldNotesRepresentationController", "handleMessage" );
			return false;
		}
	}

	@Override
	public void onClick( View v )
	{
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );

		if( null != representationController )
		{
			// Layout changes are applied by the controller, because it owns the views passed to
			// init.
			representationController.applyConfiguration( newConfig );
		}
		else
		{
			Logger.warn( "oldNotesRepresentationController", "onConfigurationChanged" );
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		final LayoutInflater layoutInflater = getInflater( this );

		View v = layoutInflater.inflate( R.layout.activity_noteslist, null );
		setContentView( v );

		// With no bundle, tabName keeps its null default, and that null is what selectTab
		// receives.
		final Bundle bundle = getArgs( savedInstanceState );

		if( bundle != null )
		{
			tabName = BundleUtils.getString( bundle, "tab_name", "" );
		}

		representationController = new NotesRepresentationController(
			this,
			new SizeProvider()
			{
				@Override
				public Point getSize()
				{
					return getScreenSize();
				}
			},
			new NotesRepresentationController.OpenNoteListener()
			{
				@Override
				public void onOpenNote( NoteInfo note )
				{
					openNote( note );
				}
			},
			new NotesRepresentationController.OpenOneNoteListener()
			{
				@Override
				public void onOpenOneNote( int noteId )
				{
					openOneNoteActivity( noteId );
				}
			},
			new ElementSelectListener()
			{
				@Override
				public void onElementSelected( Element element, int position )
				{
					openElement( element, position );
				}
			}
		);

		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) v.findViewById( R.id.horizontalScrollViewForNoteDesktopTabs );
		TabHost tabHost = (TabHost) v.findViewById( R.id.notesTabHost );
		LinearLayout tabLayout = (LinearLayout) v.findViewById( R.id.noteDesktopsTabsLayout );
		HorizontalScrollView tabScrollView = (HorizontalScrollView) v.findViewById( R.id.noteDesktopsTabsScrollView );
		ListView notesDesktopListView = (ListView) v.findViewById( R.id.notesDesktopListView );
		LinearLayout desktopLayout = (LinearLayout) v.findViewById( R.id.notesDesktopLayout );
		LinearLayout desktopDotsLayout = (LinearLayout) v.findViewById( R.id.notesDesktopDotsLayout );
		ViewPager2 sectorsPager = (ViewPager2) v.findViewById( R.id.sectorsViewPager );
		// The pager is configured here, before init hands it to the controller.
		VerticalViewPager.setup( sectorsPager );

		representationController.init(
			tabHost, tabLayout, tabScrollView, notesDesktopListView,
			horizontalScrollView, sectorsPager, desktopLayout, desktopDotsLayout
		);
		// Selection comes after init, because the tab views only reach the controller there.
		representationController.selectTab( tabName );
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if( null != representationController )
		{
			// Lets the controller refresh its content each time the screen returns to the
			// foreground.
			representationController.resume();
		}
		else
		{
			Logger.warn( "oldNotesRepresentationController", "onResume" );
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void saveState( Bundle outState )
	{
		if( outState == null )
			return;

		try
		{
			// The controller's current tab replaces the stored name. The last known name is kept
			// only when there is no controller, and a null name is passed through orDefault with
			// "" as the fallback.
			tabName = representationController != null ? representationController.getCurrentTab() : tabName;
			BundleUtils.putString( outState, "tab_name", StringUtils.orDefault( tabName, "" ) );
		}
		catch( Exception e )
		{
		}
	}

	public void finishScreen()
	{
		finish();
	}

	@Override
	public String getLogDescription()
	{
		return "NotesActivity";
	}
}
