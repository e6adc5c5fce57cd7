/*
 * Shows the archived entries of one note in an expandable list. onCreate reads the note id from
 * the arguments, loads the note header with loadNote, and wraps the shared noteItems list in an
 * adapter bound to the list view. loadNotes then queries the notes table and swaps the results
 * into that list on the UI thread. A matching change message makes handleMessage refresh the title
 * and reload the list. Tapping a row's icon collapses or expands that row's content, and saveState
 * stores the id under the same key onCreate reads.
 */
package ru.talvovan.app_288000042592;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.adapters.NoteArchiveAdapter;
import app.adapters.NoteInfo;
import app.adapters.NoteItem;
import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import model.ContactInfoFactory;
import model.Element;
import system.Database;
import system.DbSchema;
import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Per instance, so each screen keeps its own id. onCreate resets it to -1 before reading the bundle,
	 * so no value carries over from an earlier screen.
	 */
	private int noteId;
	private NoteInfo note = null;
	private NoteArchiveAdapter noteAdapter = null;
	private List<NoteItem> noteItems = new ArrayList<>();

	/**
	 * Rows are gathered in a local list and copied into noteItems only inside the posted runnable.
	 * The adapter's list therefore changes only on the UI thread, and the change is followed by
	 * notifyDataSetChanged.
	 */
	private void loadNotes()
	{
		final ArrayList<NoteItem> notes = new ArrayList<NoteItem>();

		DbSchema.QueryBuilder query = DbSchema.NotesTable.query( noteId );
		Cursor mCursor = null;
		try
		{
			mCursor = Database.query( query );

			// A null or empty cursor adds no rows, so the posted runnable clears the list that is
			// shown.
			if( mCursor != null && mCursor.getCount() > 0 && mCursor.moveToFirst() )
			{
				do
				{
					notes.add( new NoteItem( mCursor.getInt( 1 ), mCursor.getString( 6 ), mCursor.getString( 8 ) ) );
				}
				while( mCursor.moveToNext() );
			}
		}
		finally
		{
			// The cursor is closed in finally, so it is released even if reading a row throws.
			if( mCursor != null )
				mCursor.close();
		}

		BaseActivity.postToActivityUi( this, new Runnable()
		{
			@Override
			public void run()
			{
				noteItems.clear();
				noteItems.addAll( notes );

				if( noteAdapter != null )
					noteAdapter.notifyDataSetChanged();
			}
		} );
	}

	@Override
	public void setupViews()
	{
		super.setupViews();
		if( note != null )
			setToolbarTitle( StringUtils.wrap( "История изменений " + note.title, "<~>", 20 ) );

		invalidateActionBar();
	}

	/**
	 * A negative id, such as the -1 onCreate uses when no id was passed, returns null. The title
	 * is then not set and getLogDescription reports "no_info".
	 */
	public NoteInfo loadNote( final int noteId )
	{
		NoteInfo result = null;

		if( noteId >= 0 )
		{
			Element.Entry noteEntry = (Element.Entry) ContactInfoFactory.getElement( noteId, Element.Entry.NOTE_TYPE );

			result = new NoteInfo( noteId, noteEntry.type, noteEntry.kind, noteEntry.name );
		}

		return result;
	}

	@Override
	public boolean handleMessage( Message msg )
	{
		// The base class gets the first chance, and a message it consumes never reaches the note
		// check.
		if( super.handleMessage( msg ) )
			return true;

		switch( msg.what )
		{
			case 3:
				// Reacts only to message 3 with the same note type used in loadNote, and only for this
				// note's own entry.
				if( ( msg.arg1 == Element.Entry.NOTE_TYPE ) && ( note != null ) && ( note.entry != null )
				    && ( msg.obj != null ) && Element.matchesEvent( msg.obj, note.entry ) )
				{
					setupViews();
					loadNotes();
				}
				break;
		}

		// Returns false even after reloading, so the message is never reported as consumed here.
		return false;
	}

	@Override
	public void onClick( View v )
	{

	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		LayoutInflater inflater = getInflater( this );
		View v = inflater.inflate( R.layout.activity_note_archive, null );
		setContentView( v );

		// The arguments are read after this reset, so a missing bundle or key leaves -1.
		noteId = -1;
		final Bundle bundle = getArgs( savedInstanceState );

		if( bundle != null )
		{
			noteId = BundleUtils.getInt( bundle, "note_id", -1 );
		}

		// The note must be loaded before setupViews can build the title from it.
		note = loadNote( noteId );

		noteAdapter = new NoteArchiveAdapter( this, noteItems, new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if( v instanceof ImageView )
				{
					// The tapped icon's grandparent is taken as the row, and the content layout is
					// looked up inside it.
					View parent = (View) v.getParent();
					if( parent != null )
					{
						parent = (View) parent.getParent();
					}

					if( parent != null )
					{
						LinearLayout itemContentLayout = (LinearLayout) parent.findViewById( R.id.noteArchiveItemContentLayout );

						if( itemContentLayout != null )
						{
							// A visible body is collapsed with the "_right" icon, and a hidden one
							// is expanded with the "_down" icon. For example, visible = true
							// builds "@drawable;vmg_contact_group_right" and sets GONE.
							boolean visible = itemContentLayout.getVisibility() == View.VISIBLE;
							StringBuilder resid = new StringBuilder( "@drawable;vmg_contact_group" )
									.append( visible ? "_right" : "_down" );

							// Half the icon box on each side, for example 48x48 dp gives 24x24 dp.
							int desiredWidth = (int) ( ResourceUtils.getIconSize().width * 0.5F );
							int desiredHeight = (int) ( ResourceUtils.getIconSize().height * 0.5F );
							ViewUtils.setSize( (ImageView) v, desiredWidth, desiredHeight );

							ImageView imageView = (ImageView) v;
							imageView.setImageDrawable( ResourceUtils.getDrawable( resid.toString() ) );

							itemContentLayout.setVisibility( visible ? View.GONE : View.VISIBLE );
						}
					}
				}
			}
		} );

		( (android.widget.ListView) v.findViewById( R.id.noteArchiveListView ) ).setAdapter( noteAdapter );
		// The adapter is attached before this first load, so the posted notify reaches it.
		loadNotes();
	}

	@Override
	public void saveState( Bundle outState )
	{
		if( outState == null )
			return;

		try
		{
			BundleUtils.putInt( outState, "note_id", noteId );
		}
		catch( Exception e )
		{
		}
	}

	@Override
	public String getLogDescription()
	{
		return String.format
		(
			"NoteArchiveActivity>%s",
			note != null ? note.describe() : "no_info"
		);
	}
}
