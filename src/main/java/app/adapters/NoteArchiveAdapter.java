/*
 * Displays archived notes as rows with a date, a labelled name, a labelled text and a drop-down
 * button. getView inflates the row layout once per recycled view and stores the child views in a
 * NoteViewHolder as the view's tag. It then fills them from the NoteItem at that position,
 * collapsing the content layout on every bind and giving the drop button the click listener passed
 * to the constructor.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

public class NoteArchiveAdapter extends ArrayAdapter {
	private final Activity activity;
	/**
	 * Read directly by getCount and getItem with no null check, so it must be non-null.
	 */
	private List<NoteItem> notes;
	private View.OnClickListener onDropClick;

	public NoteArchiveAdapter(Activity activity, List<NoteItem> notes, View.OnClickListener onDropClick) {
		super(activity, R.layout.note_archive_item_layout);
		this.activity = activity;
		this.onDropClick = onDropClick;
		this.notes = notes;
	}

	public static final class NoteViewHolder {
		TextView dateView;
		TextView captionView;
		TextView textView;
		ImageView dropBtn;
		LinearLayout contentLayout;
		LinearLayout mainLayout;
	}

	/**
	 * Writes "label: value", using emptySubst when the value is null or empty. For example, label
	 * "A", value null and substitute "-" give "A: -".
	 */
	private void setLabeledText(TextView widget, String label, String value, String emptySubst) {
		if (widget != null) {
			String suffix = value != null && value.length() != 0 ? value : emptySubst;
			widget.setText(label + ": " + suffix);
		}
	}

	/**
	 * Returning false makes the list ask isEnabled for each position instead of assuming every row
	 * is enabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoteItem note = (NoteItem) getItem(position);
		if (note == null) return convertView;

		View view = convertView;
		NoteViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = BaseActivity.getInflater(activity);
			view = inflater.inflate(R.layout.note_archive_item_layout, parent, false);
			TextView date = (TextView) view.findViewById(R.id.noteArchiveItemDate);
			TextView caption = (TextView) view.findViewById(R.id.noteArchiveItemCaption);
			TextView text = (TextView) view.findViewById(R.id.noteArchiveItemText);
			ImageView drop = (ImageView) view.findViewById(R.id.noteArchiveItemDropBtn);
			LinearLayout content = (LinearLayout) view.findViewById(R.id.noteArchiveItemContentLayout);
			LinearLayout main = (LinearLayout) view.findViewById(R.id.noteArchiveItemMainLayout);
			holder = new NoteViewHolder();
			holder.dateView = date;
			holder.captionView = caption;
			holder.textView = text;
			holder.dropBtn = drop;
			holder.contentLayout = content;
			holder.mainLayout = main;
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (NoteViewHolder) view.getTag();
		}

		// Reloaded on every bind. The cast requires the resource to be a nine-patch, or it throws
		// ClassCastException.
		NinePatchDrawable def = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.drawable.msg_bg_in);
		DrawableHelper.setBackground(holder.mainLayout, def);

		// The holder fields are used without null checks from here on, so the layout must contain
		// every id looked up above.
		ViewUtils.applyFont(holder.dateView, activity);
		ViewUtils.applyFont(holder.captionView, activity);
		ViewUtils.applyFont(holder.textView, activity);

		holder.dateView.setText(note.getDate());

		Drawable dropIcon = ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f");
		holder.dropBtn.setImageDrawable(dropIcon);

		String emptyValue = "<не задано>";
		setLabeledText(holder.captionView, "Имя", note.name, emptyValue);
		setLabeledText(holder.textView, "Текст", note.text, "<не задан>");

		// Collapsed on every bind, so a row recycled from an expanded note starts collapsed.
		holder.contentLayout.setVisibility(View.GONE);

		// With a null listener, a recycled button keeps whatever listener it already had.
		if (onDropClick != null) {
			holder.dropBtn.setOnClickListener(onDropClick);
		}

		return view;
	}
}
