/*
 * Composes a forum message, either new or as a reply to or edit of another message. onCreate
 * styles the input views and resets all ids to their defaults. It then reads the action type, the
 * element key and, for a reply or edit, the target message ids from the intent. These values go
 * into a ForumMessageController, which gets a close listener that finishes the screen and is then
 * bound to the views. The toolbar title and incoming messages are delegated to that controller,
 * and saveState writes back the intent keys whose values are positive.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;
import app.jalrotix.ForumMessageController;
import model.Element;
import util.Logger;

import ru.talvovan.app_288000042592.utils.FlowLayout;

public class OneForumMessageActivity extends BaseActivity
{
	private int actionType;
	
	/**
	 * Parts of the element being written to, taken from the parsed key: elementSerId holds its
	 * ownerId and elementNumId holds its id.
	 */
	private int elementSerId;
	private int elementNumId;

	private int targetMsgSerId;
	private int targetMsgNumId;

	/**
	 * These and the temp values are set to 0 in onCreate and passed to the controller without
	 * change.
	 */
	private int pendingSerId;
	private int pendingNumId;

	private int tempFlags;
	private int tempState;

	private ForumMessageController messageController;

	@Override
	public void setupViews()
	{
		super.setupViews();
		String title;
		
		// An empty title is shown if the controller does not exist yet.
		if( messageController != null )
		{
			title = messageController.getTitle();
		}
		else
		{
			Logger.warn( "forumMessageRepresentationController", "invalidateActionBarForActivity" );

			title = "";
		}
		
		setToolbarTitle( title );
		invalidateActionBar();
	}

	@Override
	public boolean handleMessage( Message msg )
	{
		if( super.handleMessage( msg ) )
			return true;

		if( messageController != null )
			return messageController.handleMessage( msg );

		Logger.warn( "forumMessageRepresentationController", "handleMessage" );
		return false;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		LayoutInflater inflater = getInflater( this );
		View v = inflater.inflate( R.layout.activity_one_forum_message, null );
		setContentView( v );

		CheckBox importantCheckBox = (CheckBox) v.findViewById( R.id.oneForumMessageImportantCheckBox );
		TextView captionTextView = (TextView) v.findViewById( R.id.oneForumMessageCaption );
		EditText subjectValueEditText = (EditText) v.findViewById( R.id.oneForumMessageSubjectValue );
		EditText messageTextEditText = (EditText) v.findViewById( R.id.oneForumMessageText );
		ScrollView attsScrollView = (ScrollView) v.findViewById( R.id.oneForumMessageAttachmentsScrollView );
		FlowLayout attsLayout = (FlowLayout) v.findViewById( R.id.oneForumMessageAttachmentsPanel );
		TextView sendTextView = (TextView) v.findViewById( R.id.oneForumMessageSaveBtnTxt );

		ViewUtils.applyStyle( importantCheckBox );
		ViewUtils.applyStyle( captionTextView );
		ViewUtils.applyStyle( subjectValueEditText );
		ViewUtils.applyStyle( messageTextEditText );
		ViewUtils.applyStyle( sendTextView );

		// The defaults -1 and -2 remain only when there is no intent. Otherwise the parsed key
		// supplies both element ids.
		actionType = -1;
		elementNumId = -2;
		elementSerId = -1;
		
		targetMsgSerId = 0;
		targetMsgNumId = 0;
		
		pendingSerId = 0;
		pendingNumId = 0;
		
		tempFlags = 0;
		tempState = 0;
		
		Intent intent = getIntent();
		if( intent != null )
		{
			actionType = BundleUtils.getInt( intent, "forum_action_type", -1 );

			Logger.ElementId elementId = Element.parseId( BundleUtils.getString( intent, "bundle_param_element", "" ) );

			elementNumId = elementId.id;
			elementSerId = elementId.ownerId;

			// The modified message ids are read only for a reply or an edit. Other types keep 0.
			switch( actionType )
			{
				case ForumMessageController.ACTION_REPLY:
				case ForumMessageController.ACTION_EDIT:
					targetMsgSerId = BundleUtils.getInt( intent, "forum_msg_ser_id", 0 );
					targetMsgNumId = BundleUtils.getInt( intent, "forum_msg_num_id", 0 );
					break;
			}
		}

		// The controller is created after all ids are final, because it receives them by value.
		messageController = new ForumMessageController
		(
			this,
			new ForumMessageController.CloseListener()
			{
				@Override
				public void onClose()
				{
					finish();
				}
			},
			actionType,
			elementNumId,
			elementSerId,
			targetMsgSerId,
			targetMsgNumId,
			pendingSerId,
			pendingNumId,
			tempFlags,
			tempState
		);
		
		messageController.bind
		(
			importantCheckBox,
			captionTextView,
			subjectValueEditText,
			messageTextEditText,
			attsScrollView,
			attsLayout,
			sendTextView
		);
	}

	@Override
	public void saveState( Bundle outState )
	{
		if( outState == null )
			return;

		try
		{
			BundleUtils.putInt( outState, "forum_action_type", actionType );

			// The element key is written only when both parts are positive. For example, serId 5
			// with numId 0 omits it, and the -1 and -2 defaults are never saved.
			if( elementNumId > 0 && elementSerId > 0 )
			{
				BundleUtils.putString( outState, "bundle_param_element", Element.toKey( elementSerId, elementNumId ) );
			}

			if( targetMsgSerId > 0 )
			{
				BundleUtils.putInt( outState, "forum_msg_ser_id", targetMsgSerId );
			}

			if( targetMsgNumId > 0 )
			{
				BundleUtils.putInt( outState, "forum_msg_num_id", targetMsgNumId );
			}
		}
		catch( Exception e )
		{
		}
	}

	@Override
	public String getScreenName()
	{
		// The element is printed as serId:numId, the reverse of the order in which the two ids are
		// passed to the controller.
		return String.format
		(
			"OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d",
			Integer.valueOf( elementSerId ),
			Integer.valueOf( elementNumId ),
			Integer.valueOf( actionType ),
			Integer.valueOf( targetMsgSerId ),
			Integer.valueOf( targetMsgNumId )
		);
	}
}
