/*
 * Renders a list of ApplicationItem rows, either as a regular entry with an icon, a name and an
 * optional parent name, or as a single centred "more" button when the item's isMoreItem flag is
 * set. getView inflates a row once, keeps its child views in an ApplicationViewHolder stored as
 * the row's tag, and passes every new or recycled row to bindView, which sets visibility, fonts
 * and content for the current item. An icon comes from the item's own Element when it has one.
 * Otherwise it is looked up in the imageCache and photoKeys maps, and stored there when the load
 * is cacheable. Those maps are passed in from outside and may be shared, so each access is locked
 * on the map.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.jalrotix.DeviceScale;
import model.Element;
import model.ContactInfoFactory;
import text.StringUtils;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

public class ApplicationListAdapter extends ItemListAdapter {
	private final Activity activity;
	/**
	 * Read directly by getCount and getItem with no null check, so it must be non-null; the list
	 * is held, not copied.
	 */
	private List<ApplicationItem> items;
	/**
	 * Both listeners are attached once, when a row is inflated. The row they act on is found
	 * through the item tag that bindView sets.
	 */
	View.OnClickListener onRowClick;
	View.OnClickListener onIconClick;
	/**
	 * Maps a photo key to its loaded drawable.
	 */
	private HashMap<String, Drawable> imageCache;
	/**
	 * Records, for each Element built in bindView whose load was cacheable, the key its drawable
	 * was cached under.
	 */
	private HashMap<Element, String> photoKeys;

	public ApplicationListAdapter(Activity activity, List<ApplicationItem> items, View.OnClickListener onRowClick, View.OnClickListener onIconClick, HashMap<String, Drawable> imageCache, HashMap<Element, String> photoKeys) {
		super(activity, R.layout.one_application_item_layout);
		this.activity = activity;
		this.items = items;
		this.onRowClick = onRowClick;
		this.onIconClick = onIconClick;
		this.imageCache = imageCache;
		this.photoKeys = photoKeys;
	}

	/**
	 * Any field may be null if the inflated layout lacks that id, and bindView checks each one
	 * before using it.
	 */
	public static final class ApplicationViewHolder {
		ImageView iconView;
		LinearLayout moreLayout;
		TextView moreText;
		LinearLayout textLayout;
		TextView nameText;
		TextView parentNameText;
		LinearLayout mainLayout;
		LinearLayout clickLayout;
		LinearLayout bottomLine;
	}

	/**
	 * Replaces all four margins, keeping only the left one and zeroing the rest. Does nothing when
	 * the layout or its params are null. The cast assumes the view sits inside a LinearLayout.
	 */
	private void setLeftMargin(LinearLayout lay, int leftMargin) {
		if (lay != null) {
			LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams) lay.getLayoutParams();
			if (prms != null) {
				prms.setMargins(leftMargin, 0, 0, 0);
			}
		}
	}

	private void bindView(ApplicationViewHolder holder, ApplicationItem item) {
		boolean more = item.isMoreItem;
		// Stays 0 when the icon view is missing or the row is a more row; the bottom-line margin
		// below adds it in.
		int iconWidth = 0;

		if (holder.iconView != null) {
			if (more) {
				holder.iconView.setVisibility(View.GONE);
			} else {
				// The icon size comes from ResourceUtils and is set on the view explicitly, and
				// FIT_XY stretches any drawable to exactly that box.
				iconWidth = ResourceUtils.getIconSize().width;
				ViewUtils.setSize(holder.iconView, iconWidth, ResourceUtils.getIconSize().height);
				holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
				Drawable drawable = null;
				if (item.getElement() != null) {
					// An item with its own Element loads with a null key, so nothing from this
					// path goes into either cache.
					Element.LoadResult img = item.getElement().load(null);
					drawable = img.drawable;
				} else {
					String key = item.getPhotoKey();
					// The cache is consulted only for a non-empty key.
					if (imageCache != null && key != null && key.length() > 0) {
						synchronized (imageCache) {
							drawable = imageCache.get(key);
						}
					}
					// On a cache miss, an Element is built from the account id, type and name and
					// loaded with the key. Only a cacheable result is stored, so a non-cacheable
					// image is loaded again on every bind.
					if (drawable == null) {
						Element el = ContactInfoFactory.create(item.getAccountId(), item.getType(), item.getName());
						Element.LoadResult img = el.load(key);
						drawable = img.drawable;
						if (img.cacheable) {
							if (imageCache != null) {
								synchronized(imageCache) {
									imageCache.put(key, drawable);
								}
							}
							if (photoKeys != null) {
								synchronized(photoKeys) {
									photoKeys.put(el, key);
								}
							}
						}
					}
				}

				holder.iconView.setImageDrawable(drawable);
				// Tagging the icon with its item lets the single onIconClick listener, shared by
				// all rows, read which item was tapped.
				holder.iconView.setTag(item);
				holder.iconView.setVisibility(View.VISIBLE);
			}
		}

		if (holder.mainLayout != null) {
			holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}

		if (holder.clickLayout != null) {
			LinearLayout clickLayout = holder.clickLayout;
			// More rows centre their content both ways; regular rows centre only vertically. The
			// tag serves onRowClick the same way as the icon's tag.
			clickLayout.setGravity(more ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
			clickLayout.setTag(item);
		}

		if (holder.moreLayout != null) {
			holder.moreLayout.setGravity(Gravity.CENTER);
			holder.moreLayout.setVisibility(more ? View.VISIBLE : View.GONE);
		}
		if (holder.moreText != null && more) {
			ViewUtils.applyFont(holder.moreText, activity);
			ViewUtils.setTextSize(holder.moreText, DeviceScale.getTitleTextSize());
			holder.moreText.setTypeface(holder.moreText.getTypeface(), Typeface.BOLD);
			holder.moreText.setText("Ещё");
			Drawable drawable = ResourceUtils.loadDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
			if (drawable != null) {
				DrawableHelper.setBackground(holder.moreText, drawable);
			}
			// With 2 pixels per dp, v5 is 10, which gives 40 px of horizontal and 10 px of
			// vertical padding around the button text.
			int v5 = ViewUtils.dpToPx(5, activity);
			holder.moreText.setPadding(v5 * 4,v5,v5 * 4,v5);
			holder.moreText.setTextColor(Color.parseColor("#FFFFFF"));
		}

		// The text block is hidden for more rows, because the more text takes its place.
		if (holder.textLayout != null) {
			holder.textLayout.setVisibility(more ? View.GONE : View.VISIBLE);
		}

		if (holder.nameText != null) {
			// Name styling and text are set only for regular rows; a more row just hides the view.
			if (!more) {
				DrawableHelper.setBackground(holder.nameText, null);
				ViewUtils.applyFont(holder.nameText, activity);
				ViewUtils.setTextSize(holder.nameText, DeviceScale.getTitleTextSize());
				String color = more ? "#FFFFFF" : "#000000";
				holder.nameText.setText(item.getName());
				holder.nameText.setPadding(0, 0, 0, 0);
				holder.nameText.setTextColor(Color.parseColor(color));
			}
			holder.nameText.setVisibility(more ? View.GONE : View.VISIBLE);
		}

		if (holder.parentNameText != null) {
			if (more) {
				holder.parentNameText.setVisibility(View.GONE);
			} else {
				ViewUtils.applyFont(holder.parentNameText, activity);
				ViewUtils.setTextSize(holder.parentNameText, DeviceScale.getSubtitleTextSize());
				String parentName = item.getParentName();
				// orDefault keeps the text non-null, and the view is shown only when the parent
				// name is non-empty.
				holder.parentNameText.setText(StringUtils.orDefault(parentName, ""));
				holder.parentNameText.setVisibility(parentName != null && parentName.length() > 0 ? View.VISIBLE : View.GONE);
			}
		}

		if (holder.bottomLine != null) {
			// Indents the divider past the icon. For example, a 48 px icon at 2 pixels per dp
			// gives 48 + 2 + 20 = 70 px. The divider is hidden on more rows.
			int margin = iconWidth + ViewUtils.dpToPx(1, activity) + ViewUtils.dpToPx(10, activity);
			setLeftMargin(holder.bottomLine, margin);
			holder.bottomLine.setVisibility(!more ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Every row, the more row included, is reported as enabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApplicationItem item = (ApplicationItem) getItem(position);
		// A null item returns convertView as is, which may itself be null.
		if (item == null) return convertView;

		View view = convertView;
		ApplicationViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = BaseActivity.getInflater(activity);
			// Passing the parent with attachToRoot false applies the parent's layout params
			// without adding the row to it.
			view = inflater.inflate(R.layout.one_application_item_layout, parent, false);
			holder = new ApplicationViewHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.applicationItemImage);
			holder.moreLayout = (LinearLayout) view.findViewById(R.id.applicationItemMoreLayout);
			holder.moreText = (TextView) view.findViewById(R.id.applicationItemMoreText);
			holder.textLayout = (LinearLayout) view.findViewById(R.id.applicationItemTextLayout);
			holder.nameText = (TextView) view.findViewById(R.id.applicationItemName);
			holder.parentNameText = (TextView) view.findViewById(R.id.applicationItemParentName);
			holder.mainLayout = (LinearLayout) view.findViewById(R.id.applicationItemMainLayout);
			holder.clickLayout = (LinearLayout) view.findViewById(R.id.applicationItemClickLayout);
			holder.bottomLine = (LinearLayout) view.findViewById(R.id.applicationItemBottomLine);

			// The listeners do not depend on position, so they are set only at inflation and
			// survive recycling.
			if (onRowClick != null && holder.clickLayout != null)
				holder.clickLayout.setOnClickListener(onRowClick);
			if (onIconClick != null && holder.iconView != null)
				holder.iconView.setOnClickListener(onIconClick);

			view.setTag(holder);
		} else {
			// A recycled row reuses the holder stored in its tag. bindView then overwrites every
			// field it shows, so nothing from the previous item remains.
			holder = (ApplicationViewHolder) view.getTag();
		}

		bindView(holder, item);
		return view;
	}
}
