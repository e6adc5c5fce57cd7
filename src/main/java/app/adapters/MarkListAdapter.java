/*
 * Binds a list of Mark objects to rows of an Android list built from one_mark_row_layout. getView
 * inflates a new row or reuses an old one, keeps the row's child views in a ViewHolder stored as
 * the row's tag, and wraps the two MarkCallback fields in click listeners tied to that row's mark.
 * It then hands everything to the static fillViewForMark. That method sets visibility, text,
 * icons, colours, listeners and alarm animations according to whether the mark is expanded, a
 * folder, highlighted or has an alarm. Sizing helpers shape the icon area, and on Lollipop and
 * later the visible text lines are shifted vertically against the icon height.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.data.AlarmScheduler;
import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ScreenUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import app.jalrotix.DeviceScale;
import app.jalrotix.MarksRepresentationController;
import model.ContactInfo;
import model.Element;
import model.FolderIcons;
import model.ForumIcons;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;
import util.Logger;

/**
 * The ArrayAdapter superclass is given only a layout id and no items, so every item this adapter
 * shows comes from the marks field through the getCount and getItem overrides below.
 */
@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public class MarkListAdapter extends ArrayAdapter
{
    // Serves both as the source of the LayoutInflater for new rows and as the Context passed to
    // fillViewForMark.
    private final BaseActivity activity;

    // Attached as-is to the menu button and its layout rather than wrapped per row. Each of those
    // views carries its Mark as its tag, so the listener can find which row was pressed through
    // View.getTag.
    private View.OnClickListener clickListener;
    // Called with the row's Mark from most row views: content, title, element text, dates,
    // reminder and the action area.
    private MarkCallback primaryCallback;
    // Called with the row's Mark only from the icon area, which is imageRelativeLayout and
    // imageView.
    private MarkCallback secondaryCallback;
    // The touch, drag and long-click listeners are passed to fillViewForMark unchanged, and there
    // they are attached only when non-null.
    private View.OnTouchListener touchListener;
    private View.OnDragListener dragListener;
    private View.OnLongClickListener longClickListener;
    // When true, the date goes into dateModTextBottom and dateModTextTop is hidden. When false,
    // the date goes into dateModTextTop and dateModTextBottom is hidden.
    private boolean useTopDate;
    // Held by reference and read on every getCount and getItem. fillViewForMark also gets it so it
    // can look at the next mark when deciding a folder row's bottom line; entries may be null.
    private List<Mark> marks;
    // Opaque value that is only forwarded to every ViewAnimations.updateTarget call.
    private Object payload;


    // Receives the Mark of the row that was clicked. getView builds a fresh View.OnClickListener
    // per row that calls this with that row's mark.
    public interface MarkCallback {
        void onMark(Mark mark);
    }


    // Caches the row's child views so a reused row needs no further findViewById calls. A field is
    // null when the inflated layout lacks its id. fillViewForMark checks most fields for null, but
    // favoriteImg, flagImg and alarmImg are used without a check whenever imageView and
    // imageRelativeLayout are both present.
    @SuppressWarnings("WeakerAccess")
    public static final class ViewHolder
    {
        /**
         * Shown only when the mark is expanded; in that state they replace the normal content.
         */
        LinearLayout actionTextLayout;
        TextView actionTextView;

        /**
         * Main icon plus three badges (favourite, flag, alarm) that are shown only for collapsed
         * non-folder marks.
         */
        ImageView imageView;
        ImageView favoriteImg;
        ImageView flagImg;
        ImageView alarmImg;
        ImageView reminderImg;
        /**
         * Separate alarm overlay, shown only for a collapsed folder whose alarm state is exactly
         * 1.
         */
        ImageView alarmAnimationImg;

        LinearLayout reminderLayout;
        HorizontalScrollView elementScrollView;

        /**
         * Only one of the two date views is used at a time, chosen by useTopDate.
         */
        TextView dateModTextTop;
        TextView dateModTextBottom;
        TextView reminderText;
        TextView titleText;
        TextView elementText;

        RelativeLayout menuBtnLayout;
        ImageView menuBtn;
        LinearLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout imageRelativeLayout;

        /**
         * Separator under the row. Its two coloured strips change with whether the mark is a
         * folder.
         */
        LinearLayout bottomLineLayout;
        ImageView bottomLineTopColor;
        ImageView bottomLineBottomColor;

        /**
         * Parent of the text lines. It is measured to find the height the lines are centred
         * against.
         */
        RelativeLayout allTextParentLayout;

    }

    // Only stores its arguments. Nothing is bound until getView is called, and
    // menuBtnClickListener is kept as clickListener.
    @SuppressWarnings("UnusedParameters")
    public MarkListAdapter(BaseActivity activity,
                           List<Mark> marks,
                           View.OnClickListener menuBtnClickListener,
                           MarkCallback primaryCallback,
                           MarkCallback secondaryCallback,
                           View.OnTouchListener touchListener,
                           View.OnLongClickListener longClickListener,
                           View.OnDragListener dragListener,
                           Object payload, boolean useTopDate)
    {
        // The layout id given here is not used by this class's getView, which inflates the same
        // layout itself.
        super(activity, R.layout.one_mark_row_layout);
        this.activity = activity;

        this.clickListener = menuBtnClickListener;
        this.primaryCallback = primaryCallback;
        this.secondaryCallback = secondaryCallback;
        this.touchListener = touchListener;
        this.longClickListener = longClickListener;
        this.dragListener = dragListener;
        this.marks = marks;
        this.payload = payload;
        this.useTopDate = useTopDate;
    }

    // Evaluated on every getView and passed into fillViewForMark, where each Lollipop-only call
    // checks the SDK level again.
    private boolean isLollipopOrLater() {
        return helpers.Utils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    // Fills one row's views for a mark and returns at once if the holder or mark is null. An
    // expanded mark shows only the action layout and text and hides the content, icons, dates,
    // texts, menu and bottom line. A collapsed mark shows content coloured with the mark's colour,
    // an icon area sized by fitLayoutToImage, and either a date or folder art. It also fills
    // title, element and reminder lines and a bottom separator. The method is static and holds no
    // state, so any caller with a ViewHolder from createHolder can use it. Every view is reset on
    // each call because the holder may belong to a reused row.
    public static
    void
    fillViewForMark(
            final Context context,
            final Mark mark,
            final ViewHolder holder,
            int position,
            int markCount,
            List<Mark> marks,
            View.OnClickListener primaryClickListener, View.OnClickListener secondaryClickListener,
            View.OnTouchListener touchListener,
            View.OnDragListener dragListener,
            final View.OnLongClickListener suppliedLongClickListener,
            View.OnClickListener menuButtonClickListener,
            Object payload,
            boolean useTopDate,
            boolean isLollipopOrLater
            )
    {
        Logger.debug("MLAFVFM", "fillViewForMark>");
        // A null holder happens when createHolder was given a null view; a null mark leaves the
        // row untouched.
        if (   holder == null
            || mark == null
        )
            return;

        // The same colour becomes the background of the action layout, the content layout and
        // totalLayout, so the whole row shows one colour.
        final int markColor = mark.getColor();
        final boolean expanded = mark.expanded;

        if (holder.actionTextLayout != null)
        {
            final LinearLayout actionTextLayout = holder.actionTextLayout;
            // Visibility is set on every call, not only when expanded, so a reused row that showed
            // an expanded mark becomes hidden again.
            actionTextLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);

            if (expanded)
            {
                // The mark is stored as the tag so listeners shared across rows can find out which
                // mark a view belongs to.
                actionTextLayout.setTag(mark);
                actionTextLayout.setOnClickListener(primaryClickListener);
                actionTextLayout.setBackgroundColor(markColor);
            }
        }

        if (holder.actionTextView != null && expanded)
        {
            // Style, size, line spacing, bold face, background and colour are reapplied on each
            // bind, so no state from an earlier mark depends on how the view was last used.
            ViewUtils.applyStyle(holder.actionTextView, context);
            ViewUtils.setTextSize(holder.actionTextView, DeviceScale.getMarkTextSize());
            ViewUtils.applyLineSpacing(holder.actionTextView, ViewUtils.spToPx(DeviceScale.getMarkLineSpacing(), context), true);
            holder.actionTextView.setTypeface(holder.actionTextView.getTypeface(), Typeface.BOLD);
            holder.actionTextView.setText("\u0415\u0449\u0451");
            final Drawable drawable = ResourceUtils.loadDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);
            if (drawable != null)
                DrawableHelper.setBackground(holder.actionTextView, drawable);
            // On a screen where 5 dp is 10 px, the padding becomes 40 px left and right and 10 px
            // top and bottom.
            final int padding = ViewUtils.dpToPx(5, context);
            holder.actionTextView.setPadding(padding * 4, padding, padding * 4, padding);
            holder.actionTextView.setTextColor(Color.parseColor("#" + "FFFFFF"));
            holder.actionTextView.setTag(mark);
            holder.actionTextView.setOnClickListener(primaryClickListener);
        }

        // In the expanded state the content layout is only hidden; its tag and listeners stay as
        // the last collapsed bind left them.
        if (holder.contentLayout != null)
        {
            final LinearLayout contentLayout = holder.contentLayout;
            if (expanded)
                contentLayout.setVisibility(View.GONE);
            else
            {
                contentLayout.setTag(mark);
                contentLayout.setOnClickListener(primaryClickListener);
                contentLayout.setBackgroundColor(markColor);
                // Each optional listener is set only when non-null. A null argument therefore
                // leaves in place any listener an earlier bind put on this reused view.
                if (touchListener != null)
                    contentLayout.setOnTouchListener(touchListener);
                if (dragListener != null)
                    contentLayout.setOnDragListener(dragListener);
                if (suppliedLongClickListener != null)
                    contentLayout.setOnLongClickListener(suppliedLongClickListener);
                contentLayout.setVisibility(View.VISIBLE);
            }
        }

        // Long click on inner views is passed on as a long click on the content layout
        final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            // The wrapper is attached only when suppliedLongClickListener is non-null. When none
            // was supplied it returns false, so the long click is not consumed.
            @Override
            public boolean onLongClick(View v) {
                if (suppliedLongClickListener != null)
                    return suppliedLongClickListener.onLongClick(holder.contentLayout);
                else
                    return false;
            }
        };

        final boolean isFolder = mark.folder;
        // Read by three branches below. A negative value means no active alarm. Zero shows the
        // active alarm badge and the reminder line without animating. A positive value also starts
        // the badge animation, and exactly 1 on a folder shows the overlay animation.
        final int alarmState = mark.getAlarmState();

        // Stays 0 when the mark is expanded or either icon view is missing. It is used later as
        // the left padding of the bottom line, so that line then starts 5 dp from the row's edge.
        int imageAreaWidth = 0;
        if (holder.imageView != null && holder.imageRelativeLayout != null)
        {
            if (expanded)
            {                                                               // <editor-fold defaultstate="collapsed" desc="expanded...">
                holder.imageView.setVisibility(View.GONE);
                holder.imageRelativeLayout.setVisibility(View.GONE);

                holder.favoriteImg.setVisibility(View.GONE);
                holder.flagImg.setVisibility(View.GONE);
                holder.alarmImg.setVisibility(View.GONE);
                // When updateTarget returns 0, the pivot and rotation go back to 0, so a reused
                // row does not keep a rotated badge.
                if (ViewAnimations.updateTarget(111, holder.alarmImg, false, "markInListAlarmImg", payload) == 0)
                {
                    holder.alarmImg.setPivotX(0);
                    holder.alarmImg.setPivotY(0);
                    holder.alarmImg.setRotation(0);
                }                                                           // </editor-fold>
            }
            else
            {
                // Folders get their art as the background of the icon layout, with a different
                // drawable name for highlighted folders. Non-folders have that background cleared,
                // because the row may be reused from a folder.
                if (isFolder)
                {
                    String drawName;
                    if (mark.highlighted)
                        drawName = "$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_up_new";
                    else
                        drawName = "$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_new";
                    final Drawable image = ResourceUtils.getDrawable(drawName);
                    DrawableHelper.setBackground(holder.imageRelativeLayout, image);
                }
                else
                    DrawableHelper.setBackground(holder.imageRelativeLayout, null);

                holder.imageRelativeLayout.setOnClickListener(secondaryClickListener);

                if (!isFolder && !expanded)
                {
                    final Element e = mark.element;
                    final Drawable icon;
                    // A ContactInfo element gets a contact icon. Every other element, including a
                    // null one, is passed to ForumIcons.elementIcon.
                    if (e != null && e instanceof ContactInfo)
                        icon = FolderIcons.contactIcon((ContactInfo)e, true);
                    else
                        icon = ForumIcons.elementIcon(e, true);
                    holder.imageView.setImageDrawable(icon);
                    // The star state is looked up by the mark's id and type. A starred mark gives
                    // "@drawable;vmg_favorites_star"; otherwise the name ends in "_standard".
                    final boolean activated = AlarmScheduler.isStarred(mark.id, mark.type);
                    final int width = ResourceUtils.getIconSize().width;
                    final int height = ResourceUtils.getIconSize().height;

                    final String favImageName = String.format("@drawable;vmg_favorites_star%s", activated ? "" : "_standard");
                    final Drawable favImage = ResourceUtils.getDrawable(favImageName);
                    holder.favoriteImg.setImageDrawable(favImage);

                    final String flagImageName = String.format("@drawable;%s",
                            MarksRepresentationController.flagName(mark.flag, false));
                    holder.flagImg.setImageDrawable(ResourceUtils.getDrawable(flagImageName));

                    // The badge uses the active image for alarmState 0 or above and the inactive
                    // one below 0. For example, state 0 shows the active badge without animation,
                    // state 2 shows it animated, and -1 shows the inactive badge.
                    final boolean onAlarm = alarmState >= 0;
                    final String alarmImageName = String.format("@drawable;vmg_alarm%s", onAlarm ? "" : "_inactive");
                    if (alarmState > 0)
                    {
                        int starting = ViewAnimations.updateTarget(111, holder.alarmImg, true, "markInListAlarmImg", payload);
                        // The animation starts only when updateTarget returns a non-negative value
                        // for the start request.
                        if (starting >= 0)
                        {
                            BaseActivity.startAlarmAnimation(holder.alarmImg);
                        }
                    }
                    else
                    {
                        if (ViewAnimations.updateTarget(111, holder.alarmImg, false, "markInListAlarmImg", payload) == 0)
                        {
                            holder.alarmImg.setPivotX(0);
                            holder.alarmImg.setPivotY(0);
                            holder.alarmImg.setRotation(0);
                        }
                    }

                    // The badge image is assigned after the animation is started or stopped, so
                    // the drawable is replaced on every bind.
                    final Drawable alarmImage = ResourceUtils.getDrawable(alarmImageName);
                    holder.alarmImg.setImageDrawable(alarmImage);

                    // Each badge is a third of the icon size in each direction; for a 96 by 96
                    // icon every badge is 32 by 32.
                    ViewUtils.setSize(holder.favoriteImg, width / 3, height / 3);
                    holder.favoriteImg.setVisibility(View.VISIBLE);

                    ViewUtils.setSize(holder.flagImg, width / 3, height / 3);
                    holder.flagImg.setVisibility(View.VISIBLE);

                    ViewUtils.setSize(holder.alarmImg, width / 3, height / 3);
                    holder.alarmImg.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Folders show the mark's default icon and hide all three badges, stopping any
                    // badge animation left from an earlier non-folder bind.
                    holder.imageView.setImageDrawable(mark.getDefaultIcon());

                    holder.favoriteImg.setVisibility(View.GONE);
                    holder.flagImg.setVisibility(View.GONE);
                    holder.alarmImg.setVisibility(View.GONE);

                    if (ViewAnimations.updateTarget(111, holder.alarmImg, false, "markInListAlarmImg", payload) == 0)
                    {
                        holder.alarmImg.setPivotX(0);
                        holder.alarmImg.setPivotY(0);
                        holder.alarmImg.setRotation(0);
                    }
                }
                holder.imageView.setOnClickListener(secondaryClickListener);
                // fitLayoutToImage returns the side of the square icon layout, and 5 dp is added
                // for the gap. For a 48 by 48 image on a screen where 5 dp is 10 px, this gives 68
                // + 10 = 78.
                imageAreaWidth = fitLayoutToImage(context, holder.imageRelativeLayout, holder.imageView) + ViewUtils.dpToPx(5, context);
                // Long clicks on the icon go through the wrapper, so the supplied listener always
                // receives contentLayout rather than the icon view.
                if (suppliedLongClickListener != null) {
                    holder.imageRelativeLayout.setOnLongClickListener(longClickListener);
                    holder.imageView.setOnLongClickListener(longClickListener);
                }
                if (touchListener != null) {
                    holder.imageRelativeLayout.setOnTouchListener(touchListener);
                    holder.imageView.setOnTouchListener(touchListener);
                }
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageRelativeLayout.setVisibility(View.VISIBLE);
            }
        }
        if (holder.alarmAnimationImg != null)                               // <editor-fold defaultstate="collapsed" desc="alarmAnimationImg...">
        {
            // The overlay is hidden, and its animation stopped, for every expanded mark and every
            // non-folder mark.
            if (expanded || !isFolder) {
                //  Set alarm image invisible
                int starting = ViewAnimations.updateTarget(111, holder.alarmAnimationImg, false, "markInListAlarm", payload);
                if (starting == 0) {
                    holder.alarmAnimationImg.setPivotX(0);
                    holder.alarmAnimationImg.setPivotY(0);
                    holder.alarmAnimationImg.setRotation(0);
                }
                holder.alarmAnimationImg.setVisibility(View.GONE);
            }
            else
            {
                holder.alarmAnimationImg.setOnClickListener(primaryClickListener);
                if (alarmState == 1)
                {
                    // A new drawable is loaded and positioned only when updateTarget returns a
                    // positive value. When it returns 0, the view is shown again with its earlier
                    // image and margins.
                    int starting = ViewAnimations.updateTarget(111, holder.alarmAnimationImg, true, "markInListAlarm", payload);
                    if (starting >= 0) {
                        if (starting > 0) {
                            final String alarmName = String.format("@drawable;vmg_clock_color_scale=%sf", isFolder ? 3.0f : 2.625f);
                            final Drawable alarmImage = ResourceUtils.getDrawable(alarmName);
                            holder.alarmAnimationImg.setImageDrawable(alarmImage);
                            // Must run after the drawable is set, because alignCentered measures
                            // this view to place it over imageView.
                            alignCentered(holder.alarmAnimationImg, holder.imageView);
                        }
                        holder.alarmAnimationImg.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    int starting = ViewAnimations.updateTarget(111, holder.alarmAnimationImg, false, "markInListAlarm", payload);
                    if (starting == 0) {
                        holder.alarmAnimationImg.setPivotX(0);
                        holder.alarmAnimationImg.setPivotY(0);
                        holder.alarmAnimationImg.setRotation(0);
                    }
                    holder.alarmAnimationImg.setVisibility(View.GONE);
                }

                if (suppliedLongClickListener != null)
                    holder.alarmAnimationImg.setOnLongClickListener(longClickListener);
                if (touchListener != null)
                    holder.alarmAnimationImg.setOnTouchListener(touchListener);
            }
        }                                                                   // </editor-fold>

        // Passed to setupLine for the date and reminder lines, together with the current context.
        final float screenScale = DeviceScale.getTextScale();

        // Both date branches hide the unused date view, so after any bind at most one date is
        // visible. Folders and expanded marks show neither.
        if (useTopDate)
        {
            if (holder.dateModTextBottom != null)                           // <editor-fold defaultstate="collapsed" desc="dateModTextBottom...">
            {
                if (expanded)
                    holder.dateModTextBottom.setVisibility(View.GONE);
                else {
                    holder.dateModTextBottom.setOnClickListener(primaryClickListener);
                    if (isFolder)
                        holder.dateModTextBottom.setVisibility(View.GONE);
                    else {
                        ViewUtils.setupLine(holder.dateModTextBottom, context, screenScale);
                        holder.dateModTextBottom.setText(mark.getDateText());
                        if (isLollipopOrLater && helpers.Utils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                            holder.dateModTextBottom.setElegantTextHeight(true);
                        holder.dateModTextBottom.setVisibility(View.VISIBLE);
                    }
                }                                                           // </editor-fold>
            }

            if (holder.dateModTextTop != null)
                holder.dateModTextTop.setVisibility(View.GONE);
        }
        else
        {
            if (holder.dateModTextTop != null)                              // <editor-fold defaultstate="collapsed" desc="dateModTextTop...">
            {
                if (expanded)
                    holder.dateModTextTop.setVisibility(View.GONE);
                else {
                    holder.dateModTextTop.setOnClickListener(primaryClickListener);
                    holder.dateModTextTop.setVisibility(isFolder ? View.GONE : View.VISIBLE);
                    if (!isFolder) {
                        ViewUtils.setupLine(holder.dateModTextTop, context, screenScale);
                        holder.dateModTextTop.setText(mark.getDateText());
                        if (isLollipopOrLater && helpers.Utils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                            holder.dateModTextTop.setElegantTextHeight(true);
                    }
                }                                                           // </editor-fold>
            }

            if (holder.dateModTextBottom != null)
                holder.dateModTextBottom.setVisibility(View.GONE);
        }

        // The three flags record which text lines were filled on this bind. Only those lines take
        // part in the vertical centring at the end.
        boolean titleSet = false;
        if (holder.titleText != null)                                       // <editor-fold defaultstate="collapsed" desc="titleText...">
        {
            if (expanded)
                holder.titleText.setVisibility(View.GONE);
            else {
                ViewUtils.applyStyle(holder.titleText, context);
                ViewUtils.setTextSize(holder.titleText, DeviceScale.getMarkTextSize());
                // Highlighted marks get white title text; all others get black.
                holder.titleText.setTextColor(Color.parseColor("#" + (mark.highlighted ? "FFFFFF" : "000000")));
                holder.titleText.setTypeface(holder.titleText.getTypeface(), Typeface.BOLD);
                holder.titleText.setSingleLine(true);
                holder.titleText.setEllipsize(TextUtils.TruncateAt.END);
                // The minimum symbol height is the title text size in pixels plus 10 percent; for
                // example, 32 px becomes 35.2. It is passed with the view's text size and paint to
                // build the title text.
                float minSymbolHeight = ViewUtils.spToPx(DeviceScale.getTitleTextSize(), context) * 1.1f;
                holder.titleText.setText(mark.getTitleText(minSymbolHeight, holder.titleText.getTextSize(), holder.titleText.getPaint()));
                holder.titleText.setOnClickListener(primaryClickListener);
                if (suppliedLongClickListener != null)
                    holder.titleText.setOnLongClickListener(longClickListener);
                if (touchListener != null)
                    holder.titleText.setOnTouchListener(touchListener);
                if (isLollipopOrLater && helpers.Utils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                    holder.titleText.setElegantTextHeight(true);
                holder.titleText.setVisibility(View.VISIBLE);
                titleSet = true;
            }                                                               // </editor-fold>
        }
        boolean elementTextSet = false;
        if (holder.elementText != null)                                     // <editor-fold defaultstate="collapsed" desc="elementText...">
        {
            if (expanded)
                holder.elementText.setVisibility(View.GONE);
            else {
                holder.elementText.setOnClickListener(primaryClickListener);
                ViewUtils.applyStyle(holder.elementText, context);
                ViewUtils.setTextSize(holder.elementText, DeviceScale.getSubtitleTextSize());
                holder.elementText.setTextColor(Color.parseColor("#"
                        + (mark.highlighted ? "FFFFFF" : "767676")));
                holder.elementText.setEllipsize(TextUtils.TruncateAt.END);
                // A mark with no element shows an empty string, so text from a reused row does not
                // remain.
                if (mark.element != null) {
                    final String elementText = mark.getElementText();
                    holder.elementText.setText(elementText);
                } else
                    holder.elementText.setText("");
                holder.elementText.setOnClickListener(primaryClickListener);
                if (suppliedLongClickListener != null)
                    holder.elementText.setOnLongClickListener(longClickListener);
                if (touchListener != null)
                    holder.elementText.setOnTouchListener(touchListener);
                if (isLollipopOrLater && helpers.Utils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                    holder.elementText.setElegantTextHeight(true);
                holder.elementText.setVisibility(View.VISIBLE);
                elementTextSet = true;
            }                                                               //</editor-fold>
        }
        boolean reminderSet = false;
        if (holder.reminderLayout != null)                                  // <editor-fold defaultstate="collapsed" desc="reminderLayout...">
        {
            if (expanded)
                holder.reminderLayout.setVisibility(View.GONE);
            else {
                holder.reminderLayout.setOnClickListener(primaryClickListener);
                if (isFolder)
                    holder.reminderLayout.setVisibility(View.GONE);
                else {
                    // The reminder line is shown only for a collapsed non-folder mark whose
                    // alarmState is 0 or above, the same test as the active badge.
                    reminderSet = alarmState >= 0;
                    if (reminderSet) {
                        if (holder.reminderImg != null) {
                            holder.reminderImg.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                            if (suppliedLongClickListener != null)
                                holder.reminderImg.setOnLongClickListener(longClickListener);
                            if (touchListener != null)
                                holder.reminderImg.setOnTouchListener(touchListener);
                        }
                        if (holder.reminderText != null) {
                            ViewUtils.setupLine(holder.reminderText, context, screenScale);
                            holder.reminderText.setText(mark.getReminderText());
                            if (isLollipopOrLater && helpers.Utils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                                holder.reminderText.setElegantTextHeight(true);
                            if (suppliedLongClickListener != null)
                                holder.reminderText.setOnLongClickListener(longClickListener);
                            if (touchListener != null)
                                holder.reminderText.setOnTouchListener(touchListener);
                        }
                    }
                    holder.reminderLayout.setVisibility(reminderSet ? View.VISIBLE : View.GONE);
                }
                // The layout's own long-click and touch listeners are set even for folders, where
                // the layout itself is hidden.
                if (suppliedLongClickListener != null)
                    holder.reminderLayout.setOnLongClickListener(longClickListener);
                if (touchListener != null)
                    holder.reminderLayout.setOnTouchListener(touchListener);
            }                                                               // </editor-fold>
        }
        if (holder.menuBtn != null)
        {
            if (expanded)
                holder.menuBtn.setVisibility(View.GONE);
            else {
                holder.menuBtn.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_message_menu"));
                holder.menuBtn.setTag(mark);
                holder.menuBtn.setOnClickListener(menuButtonClickListener);
                // A highlighted folder's menu button is made INVISIBLE rather than GONE, so it
                // still takes up space and the row's layout stays the same.
                final boolean hideMenuButton = mark.folder && mark.highlighted;
                holder.menuBtn.setVisibility(hideMenuButton ? View.INVISIBLE : View.VISIBLE);
            }
        }
        // The menu layout is updated only when a menu listener exists; without one it keeps
        // whatever visibility and tag it last had.
        if (holder.menuBtnLayout != null && menuButtonClickListener != null)
        {
            holder.menuBtnLayout.setVisibility(expanded ? View.GONE : View.VISIBLE);
            holder.menuBtnLayout.setTag(mark);
            holder.menuBtnLayout.setOnClickListener(menuButtonClickListener);
        }
        // Styled and coloured in both expanded and collapsed states, because it is the row's outer
        // container.
        if (holder.totalLayout != null)
        {
            ViewUtils.applyStyle(holder.totalLayout, context);
            holder.totalLayout.setOnClickListener(primaryClickListener);
            holder.totalLayout.setBackgroundColor(markColor);
        }
        if (holder.bottomLineLayout != null)
        {
            if (expanded)
                holder.bottomLineLayout.setVisibility(View.GONE);
            else {
                // The last row never gets a line, and neither does a highlighted row. For a folder
                // that is not last, the next mark decides: the line shows only if the next mark is
                // also a folder. A null next mark keeps the line.
                boolean showBottomLine = !mark.highlighted && position != markCount - 1;
                if (isFolder && showBottomLine && position < markCount - 1) {
                    Mark nextMark = marks.get(position + 1);
                    if (nextMark != null)
                        showBottomLine = nextMark.folder;
                }
                int shiftPixels = ViewUtils.dpToPx(5, context);
                // Starts the line past the icon area plus another 5 dp. With an image area width
                // of 78 and 5 dp equal to 10 px, the left padding is 88.
                holder.bottomLineLayout.setPadding(imageAreaWidth + shiftPixels, 0, 0, 0);
                // INVISIBLE keeps the separator's height, so rows with and without a line are the
                // same size.
                holder.bottomLineLayout.setVisibility(showBottomLine ? View.VISIBLE : View.INVISIBLE);
                if (showBottomLine)
                {
                    if (holder.bottomLineTopColor != null)
                        holder.bottomLineTopColor.setBackgroundColor(Color.parseColor("#" + (isFolder ? "F3F4F7" : "DEE5EB")));
                    if (holder.bottomLineBottomColor != null)
                        holder.bottomLineBottomColor.setBackgroundColor(Color.parseColor("#" + (isFolder ? "F3F4F7" : "D3D7DD")));
                }
            }
        }
        if (holder.elementScrollView != null)                               // <editor-fold defaultstate="collapsed" desc="elementScrollView...">
        {
            holder.elementScrollView.setVisibility(expanded ? View.GONE : View.VISIBLE);
            holder.elementScrollView.setOnClickListener(primaryClickListener);
        }                                                                   // </editor-fold>
        if (isLollipopOrLater && helpers.Utils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) && holder.allTextParentLayout != null)
        {
            ArrayList<TextView> list = new ArrayList<TextView>();
            if (titleSet)
                list.add(holder.titleText);
            if (elementTextSet)
                list.add(holder.elementText);
            if (reminderSet)
                list.add(holder.reminderText);
            final int count = list.size();
            if (count > 0)
            {                                                               // <editor-fold defaultstate="collapsed" desc="if (count > 0)...">
                int[] upDelta = new int[count];
                int[] downDelta = new int[count];
                int allHeight = 0;
                // When the context is not an Activity, the width limit is 0, so text lines are
                // measured with an AT_MOST 0 width.
                int viewWidth = (context instanceof Activity)? ScreenUtils.getScreenSize((Activity)context).x : 0;
                for (int index = 0; index < count; ++index) {
                    final TextView view = list.get(index);
                    int wSpec = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.AT_MOST);
                    int hSpec = View.MeasureSpec.makeMeasureSpec(0  , View.MeasureSpec.UNSPECIFIED);
                    view.measure(wSpec, hSpec);
                    int height = view.getMeasuredHeight();
                    final int baseline = view.getBaseline();
                    upDelta[index] = height - baseline;
                    downDelta[index] = height - upDelta[index];
                    allHeight += height - 2 * upDelta[index];
                }
                // The parent is measured with no limits, and its height is then raised to at least
                // the icon height.
                holder.allTextParentLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                final int measuredParentHeight = holder.allTextParentLayout.getMeasuredHeight();
                final int iconHeight = ResourceUtils.getIconSize().height;
                // The height used for centring is never smaller than the icon height, even when
                // the text block measures shorter.
                final int parentHeight = Math.max(measuredParentHeight, iconHeight);
                if (count == 1)                                             // <editor-fold defaultstate="collapsed" desc="count == 1...">
                {
                    float shift = (parentHeight - (allHeight + 2 * upDelta[0])) * 0.5f;
                    View l1 = (View) list.get(0).getParent();
                    l1.setTranslationY(shift);
                }                                                           // </editor-fold>
                else if (count == 2)
                {                                                           // <editor-fold defaultstate="collapsed" desc="count == 2...">
                    // The second line's grandparent moves up by a quarter of the two lines'
                    // combined descent, limited so the gap never drops below upDelta[0]. With both
                    // upDelta values at 8, commonHeight is 16, actorDelta is 12 and shift2 is -4.
                    int commonHeight = upDelta[0] + upDelta[1];
                    float fraction = 3f / 4;
                    int actorDelta = (int)(fraction * commonHeight);
                    if (actorDelta < upDelta[0])
                        actorDelta = upDelta[0];
                    // The code expects the first text view's parent and the others' grandparents
                    // to be Views; those are the views that get moved.
                    View l2 = (View)list.get(1).getParent().getParent();
                    float shift2 = (actorDelta - commonHeight);
                    l2.setTranslationY(shift2);

                    // Continuing the example with two 40 high lines with baseline 32, allHeight is
                    // 48. In an 80 high parent, the shift is (80 - 60) / 2 = 10, and minus
                    // upDelta[0] it becomes 2.
                    float shift = (parentHeight - (allHeight + actorDelta)) * 0.5f;
                    View l1 = (View)list.get(0).getParent();

                    shift -= upDelta[0] * 1;
                    l1.setTranslationY(shift);
                }                                                           // </editor-fold>
                else if (count == 3)
                {                                                           // <editor-fold defaultstate="collapsed" desc="count == 3...">
                    // Both lower lines are pulled up toward a spacing of three quarters of the
                    // larger descent pair. With upDelta values 8, 6 and 10: delta21 is 14, delta32
                    // is 16, and actorDelta is 12. The second line then moves by -2 and the third
                    // by -4.
                    final int delta21 = upDelta[0] + upDelta[1];
                    final int delta32 = upDelta[1] + upDelta[2];
                    final int bigDelta = Math.max(delta21, delta32);
                    float fraction = 3f / 4;
                    int actorDelta = (int)(fraction * bigDelta);
                    View l2 = (View)list.get(1).getParent().getParent();
                    float shift2 = (actorDelta - delta21);
                    l2.setTranslationY(shift2);

                    final View l3 = (View)list.get(2).getParent().getParent();
                    shift2 = (actorDelta - delta32);
                    l3.setTranslationY(shift2);

                    // The block is centred using allHeight plus two gaps of actorDelta, and the
                    // first line's parent is then raised by its own descent, as in the two-line
                    // case.
                    float shift = (parentHeight - (allHeight + 2 * actorDelta)) * 0.5f;
                    View l1 = (View)list.get(0).getParent();

                    shift -= upDelta[0] * 1;
                    l1.setTranslationY(shift);
                }                                                           // </editor-fold>
            }                                                               // </editor-fold>
        }
        Logger.debug("MLAFVFM", "fillViewForMark<");
    }

    // Returns an empty string for a null element, otherwise the element's own text.
    public static String textOf(Element e)
    {
        if (e == null)
            return "";
        return e.getText();
    }

    // Returns null for a null view. Any id the layout lacks leaves its field null, which
    // fillViewForMark allows for most fields.
    public static ViewHolder createHolder(View o)
    {
        if (o == null)
            return null;
        final ViewHolder holder = new ViewHolder();
        holder.actionTextLayout = (LinearLayout) o.findViewById(R.id.oneMarkActionTextLayout);
        holder.actionTextView = (TextView) o.findViewById(R.id.oneMarkActionTextView);
        holder.dateModTextTop = (TextView) o.findViewById(R.id.oneMarkDateModTextTop);
        holder.dateModTextBottom = (TextView) o.findViewById(R.id.oneMarkDateModTextBottom);
        holder.reminderText = (TextView) o.findViewById(R.id.oneMarkReminderText);
        holder.imageView = (ImageView) o.findViewById(R.id.oneMarkImageView);
        holder.favoriteImg = (ImageView) o.findViewById(R.id.oneMarkFavoriteImg);
        holder.flagImg = (ImageView) o.findViewById(R.id.oneMarkFlagImg);
        holder.alarmImg = (ImageView) o.findViewById(R.id.oneMarkAlarmImg);
        holder.alarmAnimationImg = (ImageView) o.findViewById(R.id.oneMarkAlarmAnimationImage);
        holder.reminderImg = (ImageView) o.findViewById(R.id.oneMarkReminderImg);
        holder.reminderLayout = (LinearLayout) o.findViewById(R.id.oneMarkReminderLayout);
        holder.titleText = (TextView) o.findViewById(R.id.oneMarkTextView);
        holder.elementText = (TextView) o.findViewById(R.id.oneMarkElementTextView);
        holder.menuBtnLayout = (RelativeLayout) o.findViewById(R.id.oneMarkMenuBtnLayout);
        holder.menuBtn = (ImageView) o.findViewById(R.id.oneMarkMenuBtn);
        holder.totalLayout = (LinearLayout) o.findViewById(R.id.oneMarkTotalLayout);
        holder.contentLayout = (LinearLayout) o.findViewById(R.id.oneMarkContentLayout);
        holder.imageRelativeLayout = (RelativeLayout) o.findViewById(R.id.oneMarkImageRelativeLay);
        holder.elementScrollView = (HorizontalScrollView) o.findViewById(R.id.oneMarkElementScrollView);
        holder.bottomLineLayout = (LinearLayout) o.findViewById(R.id.oneMarkBottomLineLayout);
        holder.bottomLineTopColor = (ImageView) o.findViewById(R.id.oneMarkBottomLineTopColor);
        holder.bottomLineBottomColor = (ImageView) o.findViewById(R.id.oneMarkBottomLineBottomColor);
        holder.allTextParentLayout = (RelativeLayout) o.findViewById(R.id.oneMarkAllTextParentLayout);
        return holder;
    }

    /** Центрирует одну иконку по горизонтали относительно другой и выравнивает их по нижнему краю */
    public static void alignCentered(ImageView anItem, ImageView relativeTo)
    {
        if (anItem == null || relativeTo == null)
            return;
        // Both views are measured with no limits, so their natural sizes are used, not the sizes
        // of the current layout. For a 96 by 96 reference and a 40 by 40 item, the left margin is
        // 28 and the top margin is 56.
        relativeTo.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int parentHeight =  relativeTo.getMeasuredHeight();
        final int parentWidth =  relativeTo.getMeasuredWidth();
        anItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int height = anItem.getMeasuredHeight();
        final int width = anItem.getMeasuredWidth();
        final int h = parentHeight - height;
        final int w = (parentWidth - width) / 2;
        // The cast requires anItem to sit inside a RelativeLayout.
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) anItem.getLayoutParams();
        lParams.setMargins(w, h, 0, 0);
        anItem.setLayoutParams(lParams);
    }

    // Makes the layout a square large enough to hold the image's diagonal and returns that side in
    // pixels, or 0 when either view is null. The image is measured at its natural size.
    public static int fitLayoutToImage(Context ctx, RelativeLayout layout, ImageView image)
    {
        if (layout == null || image == null)
            return 0;
        final android.view.ViewGroup.LayoutParams lParams = layout.getLayoutParams();
        image.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int h = image.getMeasuredHeight();
        final int w = image.getMeasuredWidth();
        int pd5 = ViewUtils.dpToPx(5f, ctx);
        int addToSide = 1;
        // Square side that fits the image's diagonal
        int wh = (int)(0.5 * Math.sqrt(h * h + w * w)) + addToSide;
        wh = 2 * wh;
        lParams.height = lParams.width = wh;
        layout.setLayoutParams(lParams);
        return wh;
    }

    // Returning false makes the list check isEnabled for each position; this class inherits
    // isEnabled without overriding it.
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // Reads the marks list directly, because the ArrayAdapter's own item storage was never
        // filled.
        return marks.size();
    }

    @Override
    public Object getItem(int position) {
        return marks.get(position);
    }

    // When a reused row is passed in, it is expected to carry the ViewHolder set by an earlier
    // call; a row built elsewhere would fail the cast or give a null holder.
    @Override
    public View getView(final int position, View outView, ViewGroup parent)
    {
        // A null mark gets a row (a new one when no view was given for recycling) left unfilled.
        final Mark mark = (Mark) getItem(position);
        final ViewHolder holder;
        if (outView == null)
        {
            // A new row is inflated with attachToRoot false, so the list adds it to its parent
            // itself.
            final LayoutInflater inflater = BaseActivity.getInflater(activity);
            outView = inflater.inflate(R.layout.one_mark_row_layout, parent, false);
            holder = createHolder(outView);
            //
            //  Запоминаем обьект отображения холера (администратора представления)
            //
            outView.setTag(holder);
        }
        else
            holder = (ViewHolder) outView.getTag();
        if (mark == null)
            return outView;
        // New listeners are built on every bind and capture this call's mark. A reused row
        // therefore always reports the mark it shows now, not one it showed before.
        final View.OnClickListener primaryClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (primaryCallback != null)
                    primaryCallback.onMark(mark);
            }
        };
        final View.OnClickListener secondaryClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (secondaryCallback != null)
                    secondaryCallback.onMark(mark);
            }
        };
        // The row count and the full list are passed so the bottom-line rule can tell the last row
        // and look at the next mark; the stored clickListener becomes the menu-button listener.
        fillViewForMark(activity, mark, holder, position, getCount(), marks, primaryClickListener, secondaryClickListener,
                touchListener, dragListener, longClickListener, clickListener, payload, useTopDate, isLollipopOrLater());
        return outView;
    }
}
