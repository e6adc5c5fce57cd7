/*
 * Supplies list rows for a list of Element objects, building a row with avatar, formatted name,
 * menu button and divider only for ContactInfo items. getView inflates or reuses a row through a
 * ViewHolder kept in the view's tag, then binds the item's icon, name and the three click
 * listeners passed to the constructor. Each clickable view carries the item as its tag, so one
 * listener shared by all rows can read back which element was touched. Padding and divider indent
 * are converted from dp once and cached in fields for every later row.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.animation.ContactNameFormatter;
import util.Logger;
import app.animation.ViewUtils;
import app.jalrotix.DeviceScale;
import model.ContactInfo;
import model.Element;
import model.FolderIcons;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

public class BlacklistAdapter extends ArrayAdapter {

	/**
	 * Backing data held by reference; getCount and getItem read this list instead of
	 * ArrayAdapter's own storage, which the constructor leaves empty.
	 */
	private List<Element> users = null;
	private LayoutInflater inflater;
	private BaseActivity activity;
	private static float baseSpacingDp = (float) 10;
	private int firstItemPosition = -1;
	private int savedPosition = -1;
	private View.OnClickListener avatarClickListener;
	private View.OnClickListener nameClickListener;
	private View.OnClickListener menuClickListener;
	/**
	 * -1 marks a pixel size not yet computed; the getters below fill it on first use.
	 */
	private int verticalPaddingPx = -1;
	private int dividerIndentPx = -1;
	
	public int dividerIndentPx()
	{
		// Computed once from the activity's density, giving the 20dp base of the divider's left
		// margin.
		if (dividerIndentPx < 0)
			dividerIndentPx = ViewUtils.dpToPx((float) 20, this.activity);
		return dividerIndentPx;
	}
	
	public int verticalPaddingPx()
	{
		// 10dp base spacing times 0.5 gives 5dp, applied to both top and bottom of every row.
		if (verticalPaddingPx < 0)
			verticalPaddingPx = ViewUtils.dpToPx(BlacklistAdapter.baseSpacingDp*(float) 0.5, this.activity);
		return verticalPaddingPx;
	}
	
	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	public static final class ViewHolder {
		LinearLayout totalLayout;
		ImageView avatar;
		LinearLayout nameTextLayout;
		TextView nameText;
		RelativeLayout menuButtonLayout;
		ImageView menuButton;
		LinearLayout dividerLayout;
	}

	public BlacklistAdapter(BaseActivity activity,
			List<Element> objects,
			View.OnClickListener avatarClickListener,
			View.OnClickListener nameClickListener,
			View.OnClickListener menuClickListener) {
		// Only the layout id reaches the superclass, so the count and item overrides must serve
		// the data.
		super(activity, R.layout.blacklist_user_layout);
		this.users = objects;
		this.inflater = BaseActivity.getInflater(activity);
		this.activity = activity;
		this.avatarClickListener = avatarClickListener;
		this.nameClickListener = nameClickListener;
		this.menuClickListener = menuClickListener;
	}
	
	@Override
	public int getCount() {
		// A null list behaves as an empty one rather than failing.
		if (users == null)
			return 0;
		else
			return users.size();
	}

	@Override
	public Object getItem(int position) {
		if (users == null)
			return null;
		else
			return users.get(position);
	}
	
	@Override
	public long getItemId(int position) {

		Object item = getItem(position) ;
		// Only ContactInfo items have a real id; any other item or a null item reports 0.
		if (item != null   &&   item instanceof ContactInfo) {
			Element elm = (Element) item ;
			return elm.getId();
		}
		return 0 ;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		final Element item = (Element) getItem(position);
		// Rows are built only for ContactInfo items; other items get an empty view.
		if (item == null | !(item instanceof ContactInfo)) return new View(activity);

		ViewHolder holder;

		// The tag check rejects a recycled placeholder view, which would otherwise be cast to
		// ViewHolder and fail.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder))
		{
			convertView = BaseActivity.getInflater(activity).inflate(R.layout.blacklist_user_layout, parent, false);

			LinearLayout totalLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserTotalLayout);
			ImageView avatar = (ImageView) convertView.findViewById(R.id.blacklistUserAvatar);
			LinearLayout nameTextLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserNameTextLayout);
			TextView nameText = (TextView) convertView.findViewById(R.id.blacklistUserNameText);
			RelativeLayout menuButtonLayout = (RelativeLayout) convertView.findViewById(R.id.blacklistUserMenuImgBtnLayout);
			ImageView menuButton = (ImageView) convertView.findViewById(R.id.blacklistUserMenuImgBtn);
			LinearLayout dividerLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserDividerLayout);


			holder = new ViewHolder();
			holder.totalLayout = totalLayout;
			holder.avatar = avatar;
			holder.nameTextLayout = nameTextLayout;
			holder.nameText = nameText;
			holder.menuButtonLayout = menuButtonLayout;
			holder.menuButton = menuButton;
			holder.dividerLayout = dividerLayout;

			convertView.setTag(holder);
		} else
		    holder = (ViewHolder) convertView.getTag() ;

		
		// Every child lookup is null-checked, so a layout lacking one of these ids still binds the
		// remaining views.
		if (holder.avatar != null) {
			Drawable mainAvatar = FolderIcons.contactIcon((ContactInfo)item, true);

		    holder.avatar.setImageDrawable(mainAvatar);
			
	        // onclick listener for main avatar image
		    holder.avatar.setTag(item) ;
		    holder.avatar.setOnClickListener(avatarClickListener);
		}
		
		// contact name field
		if (holder.nameText != null) {
        	ViewUtils.setTextSize(holder.nameText, DeviceScale.getTitleTextSize()) ;
		    holder.nameText.setText(ContactNameFormatter.format(item));
		    holder.nameText.setTextColor(Color.parseColor("#000000"));
		    // onclick listener for contact name text
		    holder.nameText.setTag(item) ;
		    holder.nameText.setOnClickListener(nameClickListener);
        }

        if (holder.nameTextLayout != null) {
            // The whole name area, not only the text, reacts with the name listener.
            holder.nameTextLayout.setTag(item);
		    holder.nameTextLayout.setOnClickListener(nameClickListener);
        }


        if (holder.menuButtonLayout != null) {
            holder.menuButtonLayout.setTag(item);
            holder.menuButtonLayout.setOnClickListener(menuClickListener);
        }

		
		if (holder.menuButton != null) {
		    holder.menuButton.setTag(item) ;
		    holder.menuButton.setOnClickListener(menuClickListener);
        }
		
		
		if (holder.totalLayout != null)
		{
            holder.totalLayout.setPadding(0, verticalPaddingPx(), 0, verticalPaddingPx());
        }

        // no divider after the last row or when there is only one row
        boolean addSperator = getCount() > 1  &&  position != getCount() - 1 ;

        try {
            if (holder.dividerLayout != null)
            {
                // Visibility is set both ways because a reused row may still show the divider from
                // an earlier position.
                holder.dividerLayout.setVisibility(addSperator ? View.VISIBLE : View.GONE);

                if (addSperator)
                {
                    // indent the divider past the avatar
                    int endMargin = dividerIndentPx();
                    if (holder.avatar != null) {
                        // UNSPECIFIED specs measure the avatar at its natural size, since it may
                        // not be laid out yet on a new row.
                        holder.avatar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)) ;
                        endMargin += holder.avatar.getMeasuredWidth();
                    }
                    RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) holder.dividerLayout.getLayoutParams();
                    // The left margin is the 20dp indent plus the avatar width, so the divider
                    // starts to the right of the avatar.
                    bottomParams.setMargins(endMargin, 0, 0, 0);
                    holder.dividerLayout.setLayoutParams(bottomParams);
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex) ;
        }

        return convertView;
	}

}
