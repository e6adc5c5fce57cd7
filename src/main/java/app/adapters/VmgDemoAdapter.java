/*
 * Lists drawable resources by name, each row showing the image scaled by one shared percentage
 * above its name. The constructor copies the names into its own list. getView resolves each name
 * to a drawable id in the app's package and sizes the image view from the drawable's intrinsic
 * size. adjustScale changes the percentage and asks the list to redraw every row.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import util.Logger;
import app.animation.ResourceUtils;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

public class VmgDemoAdapter extends BaseAdapter {
	Context context;
	/**
	 * A private copy, so later changes to the caller's list do not alter the rows.
	 */
	private List<String> names = new ArrayList();
	/**
	 * 100 means intrinsic size. The value applies to every row.
	 */
	public float scalePercent;

	public VmgDemoAdapter(Context context, List<String> names) {
		this.scalePercent = 100f;
		this.context = context;
		this.names.addAll(names);
	}

	@Override
	public String getItem(int position) {
		return names.get(position);
	}

	public void adjustScale(float delta) {
		// The change applies only if the result stays above zero. At 100, a delta of -150 is
		// ignored, while -50 gives 50 and refreshes the list.
		if (scalePercent + delta > 0) {
			scalePercent += delta;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = BaseActivity.getInflater(context);
			// Inflated with no parent, so layout_ attributes on the row's root are not applied.
			view = inflater.inflate(R.layout.vmg_demo_layout, null);
		}

		if (view == null) Logger.warn("getView", "!view null VMGDemoAdapter");

		String name = names.get(position);

		ImageView image = (ImageView) view.findViewById(R.id.vmgImageView);
		Resources resources = context.getResources();
		// An unknown name gives identifier 0. When no drawable comes back, the image view is
		// cleared.
		Drawable drawable = ResourceUtils.loadDrawable(context, resources.getIdentifier(name, "drawable", context.getPackageName()));
		if (drawable != null) {
			ViewGroup.LayoutParams lp = image.getLayoutParams();
			// For example, a 64x32 drawable at 150 percent becomes 96x48; the int cast truncates
			// any fraction.
			lp.width = (int) (drawable.getIntrinsicWidth() * scalePercent / 100f);
			lp.height = (int) (drawable.getIntrinsicHeight() * scalePercent / 100f);
			image.setLayoutParams(lp);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setImageDrawable(drawable);
		} else {
			image.setImageDrawable(null);
		}

		TextView tv = (TextView) view.findViewById(R.id.vmgImageFileName);
		// The name label is optional in the layout, unlike the image view, which is used without a
		// check.
		if (tv != null) {
			tv.setText(name);
		}

		return view;
	}
}
