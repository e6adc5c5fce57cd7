/*
 * Edits an attention mark on one object: a level chosen with three radio buttons and their images,
 * plus a text field. onCreate creates an AttentionOnController and attaches the views to it. It
 * then reads the subtype and object id from the intent and opens a preferences store chosen by a
 * flag built from 3 and the subtype. Finally it applies the saved choice and spaces the radios
 * before setting the content view. Message 66 with the same subtype applies the saved choice
 * again. Set and Cancel call confirm or cancel on the controller and then close the screen.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.animation.AttentionOnController;
import app.animation.BundleUtils;
import prefs.PrefsStorage;
import text.StringUtils;
import util.FlagUtils;

public class OneAttOnActivity extends BaseActivity
	implements View.OnClickListener
{
	private AttentionOnController attachmentController;
	private LinearLayout imagesLayout;
	private ImageView simpleImage;
	private ImageView importantImage;
	private ImageView doNotForgetImage;
	private RadioButton simpleRadio;
	private RadioButton importantRadio;
	private RadioButton doNotForgetRadio;
	private int subtype;
	private int objectId;
	private PrefsStorage.PrefsValues preferences;

	/**
	 * Spreads the three radios beside the image column. The margin is one sixth of the gap between
	 * the column's height and the sum of the radio heights. For example, a 300 px column and
	 * radios of 60 px each give |300 − 180| / 6 = 20 px above each radio, plus 20 px below the
	 * last one.
	 */
	private void adjustRadioMargins()
	{
		if( imagesLayout != null )
		{
			LinearLayout.LayoutParams imagesLayoutParams = (LinearLayout.LayoutParams) imagesLayout.getLayoutParams();

			// Runs before setContentView, so sizes come from unconstrained measuring rather than
			// from a finished layout.
			imagesLayout.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) );

			int margin = Math.abs
			(
				( imagesLayout.getMeasuredHeight() - ( measureHeight( simpleRadio ) + 0 + measureHeight( importantRadio ) + measureHeight( doNotForgetRadio ) ) ) / 6
			);

			{
				ViewGroup.MarginLayoutParams radioLayoutParams = (LinearLayout.LayoutParams) simpleRadio.getLayoutParams();

				radioLayoutParams.setMargins( 0, margin, 0, 0 );
				simpleRadio.setLayoutParams( radioLayoutParams );
			}

			{
				ViewGroup.MarginLayoutParams radioLayoutParams = (LinearLayout.LayoutParams) importantRadio.getLayoutParams();

				radioLayoutParams.setMargins( 0, margin, 0, 0 );
				importantRadio.setLayoutParams( radioLayoutParams );
			}

			{
				ViewGroup.MarginLayoutParams radioLayoutParams = (LinearLayout.LayoutParams) doNotForgetRadio.getLayoutParams();

				radioLayoutParams.setMargins( 0, margin, 0, margin );
				doNotForgetRadio.setLayoutParams( radioLayoutParams );
			}
		}
	}

	/**
	 * Returns the view's natural height from an unconstrained measure, or 0 for a null view, so a
	 * missing radio adds nothing to the sum.
	 */
	private int measureHeight( View view )
	{
		int result = 0;

		if( view != null )
		{
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();

			view.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) );
			result = view.getMeasuredHeight();
		}

		return result;
	}

	private void applySavedChoice()
	{
		// preferences stays null when there was no intent, and nothing is applied then.
		if( preferences == null )
			return;

		// The choice is stored under the object id as text. A missing key yields "", which parses
		// to level 0 and clears the state.
		String prefValue = preferences.getString( String.valueOf( objectId ), "" );
		StringUtils.LineReader lr = new StringUtils.LineReader( prefValue );

		// The stored value is split at ';'. The first part is parsed as the level, with 0 as the
		// fallback, and the remainder is decoded as the note text.
		String sVal = lr.readUntil( ";" );
		String sNoteOrMessage = StringUtils.decodeText( lr.rest() );

		sendChoice( StringUtils.parseInt( sVal, 0 ), sNoteOrMessage );
	}

	private void sendChoice( int val, String noteOrMessage )
	{
		// Only a positive level keeps its text. Zero or a negative level resets the controller to
		// level 0 with an empty text.
		if( val > 0 )
		{
			attachmentController.setState( subtype, objectId, val, noteOrMessage, false );
		}
		else
		{
			attachmentController.setState( subtype, objectId, 0, "", false );
		}
	}

	private void bindButton( View v, int id )
	{
		final Button button = (Button) v.findViewById( id );

		if( button != null )
		{
			button.setOnClickListener( this );
		}
	}

	@Override
	public void setupViews()
	{
		super.setupViews();
		setToolbarTitle( "Пометка" );
		invalidateActionBar();
	}

	@Override
	public boolean handleMessage( Message msg )
	{
		switch( msg.what )
		{
			case 66:
				if( msg.arg1 == subtype )
				{
					applySavedChoice();
				}
				break;
		}

		return false;
	}

	@Override
	public void onClick( View v )
	{
		switch( v.getId() )
		{
			case R.id.oneAttOnActBtnCancel:
				attachmentController.cancel();
				break;
			case R.id.oneAttOnActBtnSet:
				attachmentController.confirm();
				break;
			default:
				// Other views return here without finishing, so only the two bound buttons close
				// the screen.
				return;
		}

		finish();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		LayoutInflater inflater = getInflater( this );
		View v = inflater.inflate( R.layout.activity_one_atton, null );

		attachmentController = new AttentionOnController( this );

		//bind UI items
		imagesLayout = (LinearLayout) v.findViewById( R.id.oneAttOnActImages );

		EditText editText = (EditText) v.findViewById( R.id.oneAttOnActText );
		simpleRadio = (RadioButton) v.findViewById( R.id.oneAttOnActRadioBtnSimple );
		importantRadio = (RadioButton) v.findViewById( R.id.oneAttOnActRadioBtnImportant );
		doNotForgetRadio = (RadioButton) v.findViewById( R.id.oneAttOnActRadioBtnDoNotForget );
		simpleImage = (ImageView) v.findViewById( R.id.oneAttOnActSimpleImg );
		importantImage = (ImageView) v.findViewById( R.id.oneAttOnActImportantImg );
		doNotForgetImage = (ImageView) v.findViewById( R.id.oneAttOnActDoNotForgetImg4 );

		attachmentController.attachViews( editText, simpleRadio, importantRadio, doNotForgetRadio, simpleImage, importantImage, doNotForgetImage );

		bindButton( v, R.id.oneAttOnActBtnSet );
		bindButton( v, R.id.oneAttOnActBtnCancel );

		subtype = 0;
		objectId = 0;
		//intent params
		Intent intent = getIntent();
		if( intent != null )
		{
			subtype = BundleUtils.getInt( intent, "oosubtype", 0 );
			objectId = BundleUtils.getInt( intent, "objectID", 0 );
			// The store is chosen per subtype, so each subtype keeps its own saved choices keyed
			// by object id.
			int prefsFlags = FlagUtils.flagId( 3, subtype );
			preferences = PrefsStorage.getValues( prefsFlags );
		}

		applySavedChoice();
		adjustRadioMargins();

		setContentView( v );
	}

	@Override
	public String getLogDescription()
	{
		return String.format
		(
			"OneAttOnActivity>attenOnSubtype=%d;objectID=%d",
			Integer.valueOf( subtype ),
			Integer.valueOf( objectId )
		);
	}
}
