/*
 * Builds rows for a contact list. Each ContactItem becomes either a contact row, with a photo,
 * online indicator, in-contacts marker, name, company and menu button, or a centred "more" button
 * row when isMoreItem is set. getView inflates the layout once per recycled view and keeps its
 * children in a ContactViewHolder stored as the view's tag. It then rebinds every child on each
 * call, resetting visibility, backgrounds and listeners so that state from the previous item does
 * not carry over. Regular items that are not marked extra are resolved to a ContactInfo for online
 * state, name formatting, text colour and photo source; extra items use fields carried on the
 * ContactItem. Photos go through the shared photoCache, locked on each access.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.animation.ContactNameFormatter;
import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.jalrotix.DeviceScale;
import model.ContactInfo;
import model.ContactInfoFactory;
import model.Element;
import util.AccountHelper;
import app.animation.AppState;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

public class ContactListAdapter extends ArrayAdapter {
	/**
	 * Static, so it is loaded at most once and shared by every adapter instance. It is shown as
	 * the online status image.
	 */
	private static Drawable defaultIcon;

	private BaseActivity activity;
	private View.OnClickListener onMenuClick;
	private View.OnClickListener onItemClick;
	private View.OnClickListener onStatusClick;
	private View.OnLongClickListener onItemLongClick;
	private HashMap<String, Drawable> photoCache;
	/**
	 * May be null, in which case getCount returns 0 and getItem returns null.
	 */
	private List<ContactItem> items;

	public ContactListAdapter(
			BaseActivity activity,
			List<ContactItem> items,
			HashMap<String, Drawable> photoCache,
			View.OnClickListener onMenuClick,
			View.OnClickListener onItemClick,
			View.OnClickListener onStatusClick,
			View.OnLongClickListener onItemLongClick) {
		super(activity, R.layout.contactlist_user_layout);
		this.items = items;
		this.activity = activity;
		this.photoCache = photoCache;
		this.onMenuClick = onMenuClick;
		this.onItemClick = onItemClick;
		this.onStatusClick = onStatusClick;
		this.onItemLongClick = onItemLongClick;
	}

	public static final class ContactViewHolder {
		ImageView photoView;
		ImageView statusView;
		TextView nameText;
		TextView companyText;
		ImageView alarmAnimView;
		ImageView typingAnimView;
		RelativeLayout inContactsStatusLayout;
		ImageView inContactsStatusImage;
		TextView unreadText;
		RelativeLayout unreadLayout;
		LinearLayout listItemLayout;
		LinearLayout infoLayout;
		LinearLayout infoDivider;
		LinearLayout orgLayout;
		RelativeLayout menuBtnLayout;
		ImageView menuBtn;
	}

	/**
	 * Loads only while the icon is still null, so a failed load is retried on the next call.
	 */
	private void loadStatusIcon() {
		if (defaultIcon == null) {
			defaultIcon = ResourceUtils.getDrawable(ContactInfo.getDefaultPhotoName());
		}
	}

	/**
	 * Zeroes every margin on both views and reapplies the params. It is used for more rows in
	 * place of arrangeTexts. The casts require both views to sit inside a LinearLayout with
	 * non-null params.
	 */
	public void resetMargins(TextView a, TextView b) {
		if (a != null && b != null) {
			LinearLayout.LayoutParams aP = (LinearLayout.LayoutParams) a.getLayoutParams();
			LinearLayout.LayoutParams bP = (LinearLayout.LayoutParams) b.getLayoutParams();
			aP.setMargins(0,0,0,0);
			a.setLayoutParams(aP);
			bP.setMargins(0,0,0,0);
			b.setLayoutParams(bP);
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactItem ci = (ContactItem) getItem(position);
		if (ci == null) return convertView;
		// False only for the last row. For example, with 5 items, position 4 gets no divider.
		boolean drawBottomLine = (getCount()-1) != position;

		View view = null;
		ContactViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = BaseActivity.getInflater(activity);
			view = inflater.inflate(R.layout.contactlist_user_layout, parent, false);
			holder = new ContactViewHolder();
			holder.nameText = (TextView) view.findViewById(R.id.ContactsUserName);
			holder.companyText = (TextView) view.findViewById(R.id.ContactsUserCompany);
			holder.photoView = (ImageView) view.findViewById(R.id.ContactsUserPhoto);
			holder.statusView = (ImageView) view.findViewById(R.id.ContactsUserStatus);
			holder.alarmAnimView = (ImageView) view.findViewById(R.id.ContactsUserAlarmAnimationImg);
			holder.typingAnimView = (ImageView) view.findViewById(R.id.ContactsUserTypingAnimationImg);
			holder.inContactsStatusLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserInContactsStatusLayout);
			holder.inContactsStatusImage = (ImageView) view.findViewById(R.id.ContactsUserInContactsStatusImage);
			holder.unreadText = (TextView) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
			holder.unreadLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
			holder.listItemLayout = (LinearLayout) view.findViewById(R.id.contactListUserLayout);
			holder.infoLayout = (LinearLayout) view.findViewById(R.id.contactListUserInfoLayout);
			holder.infoDivider = (LinearLayout) view.findViewById(R.id.contactListUserInfoDivider);
			holder.orgLayout = (LinearLayout) view.findViewById(R.id.ContactsUserOrgLayout);
			holder.menuBtnLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
			holder.menuBtn = (ImageView) view.findViewById(R.id.ContactsUserMenuImgBtn);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ContactViewHolder) view.getTag();
		}

		// The "more" row is a button-like entry rather than a contact
		boolean more = ci.isMoreItem;
		// Only regular, non-extra items are resolved to a ContactInfo; more rows and extra rows
		// keep contact null.
		ContactInfo contact = null;
		if (!more && !ci.isExtra) {
			contact = (ContactInfo) ContactInfoFactory.create(ci.userId, ci.type, ci.name);
		}
		// Online state comes from the contact or, for extra items, from showStatus. More rows are
		// never online.
		boolean isOnline = false;
		if (contact != null) {
			isOnline = contact.isOnline();
		} else if (!more && ci.isExtra) {
			isOnline = ci.showStatus;
		}

		// The status icon appears only for online rows and opens onItemClick. When the icon is
		// hidden, its old tag and listener stay on the invisible view.
		if (holder.statusView != null) {
			boolean isVisible = isOnline;
			if (isVisible) {
				loadStatusIcon();
				holder.statusView.setImageDrawable(defaultIcon);
				holder.statusView.setTag(ci);
				holder.statusView.setOnClickListener(onItemClick);
			}
			holder.statusView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}

		// Animation and unread-count views are hidden on every bind here.
		if (holder.alarmAnimView != null) holder.alarmAnimView.setVisibility(View.GONE);
		if (holder.typingAnimView != null) holder.typingAnimView.setVisibility(View.GONE);
		if (holder.unreadText != null) holder.unreadText.setVisibility(View.GONE);
		if (holder.unreadLayout != null) holder.unreadLayout.setVisibility(View.GONE);

		// More rows keep -1 and false. For other rows, hasId is true only when the row's user id
		// differs from the current account's, so the user's own row never gets the in-contacts
		// marker.
		int userId = -1;
		boolean hasId = false;
		if (!more) {
			userId = contact != null ? contact.getUserId() : ci.userId;
			hasId = userId != AccountHelper.getCurrentUserId();
		}

		boolean isVisible = false;
		if (holder.inContactsStatusLayout != null && holder.inContactsStatusImage != null) {
			// The marker shows only when AppState is not enabled, the row belongs to another user,
			// and that user is offline. An offline contact therefore shows the marker, and an
			// online one shows the status icon instead.
			if (AppState.isEnabled() || !hasId) {
				isVisible = false;
			} else {
				isVisible = !isOnline;
			}
			if (isVisible) {
				String resName = "vmg_check_not_in_contacts";
				if (ContactInfo.isInContacts(userId)) resName = "vmg_check_in_contacts";
				// The chosen resource name is inserted into a drawable spec string that
				// ResourceUtils resolves.
				holder.inContactsStatusImage.setImageDrawable(ResourceUtils.getDrawable(String.format("@drawable;vmg_empty_scale=2f;%s", resName)));
			}
			holder.inContactsStatusImage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			holder.inContactsStatusLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			// Tags and listeners are set even when the marker is hidden, so onStatusClick can
			// always read the item.
			holder.inContactsStatusImage.setTag(ci);
			holder.inContactsStatusLayout.setTag(ci);
			holder.inContactsStatusLayout.setOnClickListener(onStatusClick);
			holder.inContactsStatusImage.setOnClickListener(onStatusClick);
		}

		if (holder.menuBtn != null) {
			holder.menuBtn.setTag(ci);
			// More rows hide the menu button and drop its listener, so a recycled contact row
			// cannot open a menu for the button.
			holder.menuBtn.setOnClickListener(more ? null : onMenuClick);
			holder.menuBtn.setVisibility(more ? View.GONE : View.VISIBLE);
		}
		if (holder.menuBtnLayout != null) {
			holder.menuBtnLayout.setTag(ci);
			holder.menuBtnLayout.setOnClickListener(more ? null : onMenuClick);
			holder.menuBtnLayout.setVisibility(more ? View.GONE : View.VISIBLE);
		}

		if (holder.photoView != null) {
			if (more) {
				holder.photoView.setVisibility(View.GONE);
			} else {
				String key = ci.photoKey;
				Drawable drawable = null;
				// The cache is consulted only for a non-empty key.
				if (photoCache != null && key != null && key.length() > 0) {
					synchronized(photoCache) {
						drawable = photoCache.get(key);
					}
				}

				if (drawable == null) {
					String photoUrl = contact != null ? contact.getPhotoUrl() : null;
					// Extra rows have no contact, so they load with no URL and use the item's
					// fallbackPhoto as the placeholder. Only a cacheable result is stored.
					String placeholder = contact != null ? contact.getPhotoSource() : ci.fallbackPhoto;
					Element.LoadResult imgInfo = Element.loadPhoto(key, true, true, null, photoUrl, placeholder, new AppState.ElementId(ci.type, ci.userId));
					drawable = imgInfo.drawable;
					if (imgInfo.cacheable && photoCache != null) {
						synchronized(photoCache) {
							photoCache.put(key,  drawable);
						}
					}
				}

				holder.photoView.setImageDrawable(drawable);
				holder.photoView.setTag(ci);
				holder.photoView.setOnClickListener(onItemClick);
				holder.photoView.setVisibility(View.VISIBLE);
			}
		}

		if (holder.orgLayout != null) {
			holder.orgLayout.setGravity(more ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
			holder.orgLayout.setTag(ci);
			holder.orgLayout.setOnClickListener(onItemClick);
			// Long click is removed on more rows. A plain click still goes to onItemClick with the
			// item tag.
			holder.orgLayout.setOnLongClickListener(more ? null : onItemLongClick);
		}

		String color;
		// More rows use white text. Otherwise the colour comes from Element.getTextColor, which is
		// given a null contact for extra rows.
		if (more) color = "#FFFFFF";
		else color = Element.getTextColor(contact);

		if (holder.nameText != null) {
			// The background is cleared before binding, so a badge left on a recycled more row
			// does not remain on a contact row.
			DrawableHelper.setBackground(holder.nameText, null);
			ViewUtils.applyFont(holder.nameText, activity);
			ViewUtils.setTextSize(holder.nameText, DeviceScale.getContactUserNameSize());
			if (more) {
				holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.BOLD);
				holder.nameText.setText("Ещё");
				Drawable badge = ResourceUtils.loadDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
				if (badge != null) DrawableHelper.setBackground(holder.nameText, badge);
				// With 2 pixels per dp, the badge gets 40 px of horizontal and 10 px of vertical
				// padding. A contact row resets the padding to 0 below.
				int v5 = ViewUtils.dpToPx(5, activity);
				holder.nameText.setPadding(v5 * 4,v5,v5 * 4,v5);
			} else {
				// A resolved contact gets a formatted name; an extra item shows its raw name.
				String nameToUse = contact != null ? ContactNameFormatter.format(contact) : ci.name;
				holder.nameText.setText(nameToUse);
				holder.nameText.setPadding(0, 0, 0, 0);
			}
			holder.nameText.setTextColor(Color.parseColor(color));
			holder.nameText.setTag(ci);
			holder.nameText.setOnClickListener(onItemClick);
			holder.nameText.setOnLongClickListener(more ? null : onItemLongClick);
		}

		if (holder.companyText != null) {
			if (more) {
				// The company text is emptied as well as hidden, so a recycled row does not keep
				// the previous contact's company.
				holder.companyText.setText("");
				holder.companyText.setVisibility(View.GONE);
			} else {
				ViewUtils.applyFont(holder.companyText, activity);
				ViewUtils.setTextSize(holder.companyText, DeviceScale.getContactOrgNameSize());
				holder.companyText.setText(ci.company);
				holder.companyText.setTextColor(Color.parseColor(color));
				holder.companyText.setVisibility(View.VISIBLE);
			}
		}

		if (holder.infoDivider != null) {
			holder.infoDivider.setVisibility(drawBottomLine ? View.VISIBLE : View.GONE);
		}

		if (holder.listItemLayout != null) {
			holder.listItemLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}

		if (holder.infoLayout != null) {
			if (more) {
				holder.infoLayout.setPadding(0,0,0,0);
			} else {
				// A 10 dp left indent separates contact text from the photo. More rows have no
				// photo and get no indent.
				holder.infoLayout.setPadding(ViewUtils.dpToPx(10, activity),0,0,0);
			}
			holder.infoLayout.setTag(ci);
			holder.infoLayout.setOnClickListener(onItemClick);
			holder.infoLayout.setOnLongClickListener(more ? null : onItemLongClick);
		}

		// The order matters: this runs after the texts and padding are set, so the arrangement
		// sees this row's final content.
		if (!more) {
			LayoutHelper.arrangeTexts(holder.infoLayout, holder.nameText, holder.companyText);
		} else {
			resetMargins(holder.nameText, holder.companyText);
		}

		return view;
	}
}
