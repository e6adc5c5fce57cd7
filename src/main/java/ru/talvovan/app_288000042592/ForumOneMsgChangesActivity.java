/*
 * Hosts a list whose contents and messages are handled by a FontAdjustmentController. onCreate
 * reads an element key and two forum message ids from the arguments or saved state, builds the
 * controller from them and attaches it to the list view. saveState writes the same three values
 * back under the same keys, and the screen name embeds them.
 */
package ru.talvovan.app_288000042592;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import app.animation.BundleUtils;

import app.jalrotix.FontAdjustmentController;

import model.Element;


public class ForumOneMsgChangesActivity extends BaseActivity implements
        View.OnClickListener {

	/**
	 * Every id defaults to -1, which stays when no arguments arrive. msgParam is only ever set to
	 * -1 here.
	 */
	private int elementId = -1;
	private int elementType = -1;
	private int forumMsgSerId = -1;
	private int forumMsgNumId = -1;
	private int msgParam = -1;
	private FontAdjustmentController controller;

	@Override
	public void setupViews() {
		super.setupViews();
		setToolbarTitle(controller.getTitle());
		invalidateActionBar();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg))
			return true;
		// Messages the base class leaves are passed to the controller. If there is no controller,
		// the miss is logged and false is returned.
		if (controller != null)
			return controller.handleMessage(msg);
		util.Logger.logMissing("forumOneMsgChangesRepresentationController", "handleMessage");
		return false;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = getInflater(this)
				.inflate(R.layout.activity_one_forum_msg_changes_history, null);
		setContentView(v);
		ListView lv = (ListView) v.findViewById(R.id.forumMsgChangesListView);
		elementId = -1;
		elementType = -1;
		forumMsgSerId = -1;
		forumMsgNumId = -1;
		msgParam = -1;
		Bundle state = getArgs(savedInstanceState);
		if (state != null) {
			// The key is split into an owner id, stored as the type, and an id. saveState rebuilds
			// the key with Element.toKey in that order.
			util.Logger.ElementId ei = Element.parseId(BundleUtils.getString(state,
					"bundle_param_element", ""));
			elementType = ei.ownerId;
			elementId = ei.id;
			forumMsgSerId = BundleUtils.getInt(state, "forum_msg_ser_id", -1);
			forumMsgNumId = BundleUtils.getInt(state, "forum_msg_num_id", -1);
		}
		controller = new FontAdjustmentController(this, 
				elementId, elementType, forumMsgSerId, forumMsgNumId, msgParam);
		controller.attach(lv);
	}

	@Override
	public void saveState(final Bundle outState) {
		if (outState == null)
			return;
		// Errors while writing the bundle are swallowed, so saving state does not throw.
		try {
			BundleUtils.putString(outState, "bundle_param_element",
					Element.toKey(elementType, elementId));
			BundleUtils.putInt(outState, "forum_msg_ser_id", forumMsgSerId);
			BundleUtils.putInt(outState, "forum_msg_num_id", forumMsgNumId);
		} catch (Exception ex) {
		}
	}

	@Override
	public String getScreenName() {
		// Gives a name such as "ForumOneMsgChangesActivity:element=2:15;msg=3:4" from type, id,
		// serial and number.
		return String.format(
				"ForumOneMsgChangesActivity:element=%d:%d;msg=%d:%d", elementType,
				elementId, forumMsgSerId, forumMsgNumId);
	}
}
