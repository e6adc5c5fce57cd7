/*
 * Builds and shows a modal dialog from one shared layout, in two ways: the static showDialog
 * builds a Dialog over a caller's activity, and onCreate of this activity builds an AlertDialog.
 * Both read and write the same static fields: currentData holds the config, resultCallback the
 * listener, dialog the window on screen, activeInstance the running activity, and pendingTasks the
 * objects for the send-logs preloader. Closing or cancelling reports -1 to resultCallback, and a
 * button click reports that button's id. showDialog calls closeDialog before anything else, so a
 * new dialog replaces the old one. onCreate builds content only when currentData is already set.
 */
package ru.talvovan.app_288000042592;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ru.talvovan.app_288000042592.utils.DialogConfig;

import app.animation.DrawableHelper;
import app.animation.DialogFactory;
import app.animation.ResourceUtils;
import util.Logger;
import app.animation.PreferenceStore;
import app.animation.ScreenUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;

public class DialogActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener
{

	/**
	 * Config of the dialog on screen; closeDialog and a button click in showDialog set it back to
	 * null.
	 */
	private static DialogConfig currentData;
	/**
	 * Receives the clicked button id, or -1 from closeDialog and cancelAndFinish.
	 */
	private static DialogConfig.ConfirmListener resultCallback = null;
	/**
	 * Set in onCreate and cleared on finish or destroy; cancelAndFinish does nothing while it is
	 * null.
	 */
	private static DialogActivity activeInstance = null;
	/**
	 * Shared by both display paths; closeDialog and onDestroy dismiss it.
	 */
	private static Dialog dialog;
	/**
	 * Created in showDialog just before startProgress receives it; closeDialog and the dismiss
	 * listener unregister it and set it to null.
	 */
	private static HashMap<Integer,HashSet<Object>> pendingTasks;

	/**
	 * Reports -1 and finishes the activity, but leaves currentData and resultCallback in place,
	 * unlike closeDialog.
	 */
	public static void cancelAndFinish()
	{
		if(activeInstance == null)
		{
			return;
		}
		if(resultCallback != null) resultCallback.onResult(currentData, -1);
		if(activeInstance != null)
		{
			activeInstance.finish();
			activeInstance = null;
		}
	}

	/**
	 * Reports -1 only when a dialog exists, then always resets all static state, so a second call
	 * reports nothing.
	 */
	public static void closeDialog()
	{
		if(dialog != null)
		{
			BaseActivity.dismissDialog(dialog);
			if(resultCallback != null) resultCallback.onResult(currentData, -1);
		}
		BaseActivity.unregisterObjects(pendingTasks, "closeDlg");
		pendingTasks = null;
		dialog = null;
		currentData = null;
		resultCallback = null;
	}

	/**
	 * Resolves a theme attribute to whole pixels, and returns 0 when the theme lacks it; for
	 * example, 24dp at density 2 gives 48.
	 */
	private static int resolveDimenAttr(Context context, int resId)
	{
		TypedValue resourceVal = new TypedValue();
		if(context.getTheme().resolveAttribute(resId, resourceVal, true))
		{
			return TypedValue.complexToDimensionPixelSize(resourceVal.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}

	/**
	 * data must not be null, because its buttons are read unconditionally further down.
	 */
	public static void showDialog(final AppCompatActivity activity, final DialogConfig data,
	                              DialogConfig.ConfirmListener listener, boolean showSendLogsBtn)
	{
		// Closing first gives the previous listener -1 and releases its pending tasks before the
		// new state replaces them.
		closeDialog();
		if(!BaseActivity.isActivityAlive(activity))
		{
			Logger.error("DIALOG", "no activity/finishing!!!");
			return;
		}
		// Set before any views are built, because the click handlers read these fields later
		// instead of capturing them.
		currentData = data;
		resultCallback = listener;

		LayoutInflater inflater = BaseActivity.getInflater(activity);
		View contentView = inflater.inflate(R.layout.activity_dialog_layout, null);
		int topMargin;
		int sidesMargin;
		LinearLayout topLay = (LinearLayout) contentView.findViewById(R.id.globalDialogTopLayout);
		final LinearLayout topCaptionLay = (LinearLayout) contentView.findViewById(R.id.globalDialogTopCaptionLayout);
		final LinearLayout middlePartLay = (LinearLayout) contentView.findViewById(R.id.globalDialogMiddlePartLayout);
		LinearLayout bottomLay = (LinearLayout) contentView.findViewById(R.id.globalDialogBottomLayout);

		// backgrounds of the top, caption, middle and bottom parts
		DrawableHelper.setBackground(topLay, (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top));
		topMargin = ViewUtils.dpToPx(15.0F, activity);
		DrawableHelper.setBackground(topCaptionLay, (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top_content));
		// The 15dp bottom padding separates the caption from the middle part.
		topCaptionLay.setPadding(0, 0, 0, topMargin);

		sidesMargin = ViewUtils.dpToPx(15.0F, activity);
		DrawableHelper.setBackground(middlePartLay, (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom_content));
		middlePartLay.setPadding(sidesMargin, 0, sidesMargin, 0);

		DrawableHelper.setBackground(bottomLay, (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom));

		TextView dialogCaptionText = (TextView) contentView.findViewById(R.id.globalDialogCaptionText);
		if(dialogCaptionText != null)
		{
			ViewUtils.applyStyle(dialogCaptionText);
			dialogCaptionText.setText(currentData.title);
		}

		// do not show again behaviour
		LinearLayout doNotShowAgainLayout = (LinearLayout) contentView.findViewById(R.id.globalDialogDoNotShowAgainLayout);
		final CheckBox doNotShowAgainCheckBox = (CheckBox) contentView.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
		if(doNotShowAgainLayout != null)
		{
			boolean isDoNotShowAgain = currentData.isDoNotShowAgain();
			if(isDoNotShowAgain)
			{
				ViewUtils.applyStyle(doNotShowAgainCheckBox);
				doNotShowAgainCheckBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Skipped once the dialog is closed; otherwise stores the inverted checked
						// state under the config's preference key and value.
						if(currentData != null)
						{
							PreferenceStore.setDoNotShowAgain(currentData.getPrefKey(), currentData.getPrefValue(),
									!doNotShowAgainCheckBox.isChecked(), true);
						}
					}
				});
			}
			// The whole row is hidden when the config does not ask for the option.
			doNotShowAgainLayout.setVisibility(isDoNotShowAgain ? View.VISIBLE : View.GONE);
		}

		final TextView dialogMsgText = (TextView) contentView.findViewById(R.id.globalDialogMsgText);
		// The caption's size is reused for the button labels so that both match.
		float captionTextSize = dialogCaptionText.getTextSize();
		if(dialogMsgText != null)
		{
			ViewUtils.applyStyle(dialogMsgText);
			dialogMsgText.setText(currentData.message);
			// Lets a long message scroll inside its TextView.
			dialogMsgText.setMovementMethod(new ScrollingMovementMethod());
		}
		String exMessage = null;
		// With send-logs on, the title and message are logged and kept as exMessage for the
		// report; with no data it is "(empty)"; with send-logs off it stays null.
		if(showSendLogsBtn && data != null)
		{
			exMessage = String.format("\"%s\" -> \"%s\"", data.title, data.message);
			Logger.warn("ERRORDLG", exMessage);
		}
		else if(showSendLogsBtn)
		{
			exMessage = "(empty)";
			Logger.warn("ERRORDLG", exMessage);
		}

		final TextView dialogSendLogsText = (TextView) contentView.findViewById(R.id.globalDialogSendLogs);
		final RelativeLayout dialogSendLogsImgRelativeLay = (RelativeLayout) contentView.findViewById(R.id.globalDialogSendLogsImgLay);
		final ImageView dialogSendLogsImg = (ImageView) contentView.findViewById(R.id.globalDialogSendLogsImg);
		if(dialogSendLogsText != null)
		{ // init preloader
			ViewUtils.applyStyle(dialogSendLogsText);
			// An UNSPECIFIED measure gives the text's natural height, which sizes the square
			// preloader image.
			dialogSendLogsText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int textHeight = dialogSendLogsText.getMeasuredHeight();
			String animName = "@drawable;vmg_preloader";
			Drawable animDrawable = ResourceUtils.getDrawable(animName);
			// The drawable is copied through its constant state and mutated, so animating this
			// copy leaves the shared drawable untouched.
			Drawable animDrawableMutable = (animDrawable).getConstantState().newDrawable().mutate();
			DrawableHelper.setBackground(dialogSendLogsImg, animDrawableMutable);
			ViewUtils.setSize(dialogSendLogsImg, textHeight, textHeight);
			// The same id 444 goes to updateTarget and startProgress.
			ViewAnimations.updateTarget(444, dialogSendLogsImg, true, "sendLogsProgress", null);
			if(pendingTasks == null) pendingTasks = new HashMap<>();

			startProgress(444, dialogSendLogsImg, true, pendingTasks);
		}
		if(dialogSendLogsImgRelativeLay != null)
			dialogSendLogsImgRelativeLay.setVisibility(View.GONE); // hide progress bar initially
		if(dialogSendLogsText != null)
		{
			// The listener is attached even when the link is hidden.
			dialogSendLogsText.setVisibility(showSendLogsBtn ? View.VISIBLE : View.GONE);
			dialogSendLogsText.setText(Html.fromHtml("<u>Отправить отчет</u>"));
			dialogSendLogsText.setOnClickListener(new SendLogsListener(activity, exMessage,
					dialogSendLogsText, dialogSendLogsImgRelativeLay));
		}

		ImageButton closeButton = (ImageButton) contentView.findViewById(R.id.globalDialogCaptionBtnClose);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				closeDialog();
			}
		});

		// buttons rendering
		LinearLayout buttonsLay = (LinearLayout) contentView.findViewById(R.id.globalDialogButtonsLayout);
		// the widest button text decides the width used for every button
		Point screenSize = ScreenUtils.getScreenSize(activity);
		// The shorter screen side is used, so the width fits in either orientation.
		int dialogSize = Math.min(screenSize.x, screenSize.y);

		// Removes 25dp from each side and the theme's dialog padding; for example, a 1080 px short
		// side at density 3 gives 1080 - 150 - padding.
		int buttonsWidth = dialogSize - ViewUtils.dpToPx(25.0F, activity) * 2
			- resolveDimenAttr(activity, R.attr.dialogPreferredPadding);
		HashMap<Integer,String> buttons = currentData.getButtons();
		if(buttons != null && buttons.size() > 0 && buttonsLay != null)
		{
			int buttonsSpacing = ViewUtils.dpToPx(10.0F, activity);
			{
				// An equal share per button; for example, 900 and 3 buttons give 300.
				int defaultWidth = buttonsWidth / buttons.size();

				ArrayList<TextView> createdButtons = new ArrayList<>();
				int maxButtonWidth = 0;
				for(Map.Entry<Integer,String> pair : buttons.entrySet())
				{
					Integer id = pair.getKey();
					String title = pair.getValue();
					final TextView newButton = new TextView(activity);
					Drawable dDrawableOriginal = ResourceUtils.loadDrawable(activity, R.drawable.dialog_btn_rounded);
					if(dDrawableOriginal != null)
					{
						DrawableHelper.setBackground(newButton, dDrawableOriginal);
						newButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, captionTextSize);

						// A mutable copy is recoloured with getButtonColor(id), so the shared
						// drawable keeps its colour; the cast needs dialog_btn_rounded to be a
						// gradient shape.
						Drawable dDrawableMutable = newButton.getBackground().getConstantState().newDrawable().mutate();
						((GradientDrawable) dDrawableMutable).setColor(DialogConfig.getButtonColor(id));
						DrawableHelper.setBackground(newButton, dDrawableMutable);
					}
					newButton.setGravity(Gravity.CENTER);
					int paddings = ViewUtils.dpToPx(10, activity);
					int paddingsV = ViewUtils.dpToPx(5, activity);
					newButton.setText(title);
					newButton.setTextColor(Color.parseColor("#FFFFFF"));
					newButton.setIncludeFontPadding(false);
					newButton.setSingleLine(true);
					newButton.setEllipsize(TextUtils.TruncateAt.END);
					// The map key becomes the view id, and the click handler passes that id to the
					// listener.
					newButton.setId(id);
					newButton.setPadding(paddings, paddingsV, paddings, paddingsV);
					LinearLayout.LayoutParams layoutParams =
							new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
					// When any label is at least this wide, defaultWidth stays the final width
					// with no margins, and ellipsizing trims the label.
					layoutParams.width = defaultWidth;
					newButton.setLayoutParams(layoutParams);
					newButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					// An UNSPECIFIED measure gives the label's natural width; the widest one is
					// kept in maxButtonWidth.
					int currentWidth = newButton.getMeasuredWidth();
					if(currentWidth > maxButtonWidth) maxButtonWidth = currentWidth;
					newButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							if(view instanceof TextView && resultCallback != null)
							{
								// State is cleared before the listener runs, so a listener that
								// calls closeDialog or showDialog finds no old state to report as
								// -1.
								BaseActivity.dismissDialog(dialog);
								dialog = null;
								DialogConfig.ConfirmListener clickedCallback = resultCallback;
								DialogConfig clickedData = currentData;
								currentData = null;
								resultCallback = null;
								clickedCallback.onResult(clickedData, view.getId());
							}
							else
							{
								// With no callback, closeDialog still dismisses the dialog and
								// resets the state.
								closeDialog();
							}
						}
					});

					buttonsLay.addView(newButton);
					createdButtons.add(newButton);
				}
				// When every label fits, all buttons get one shared width and the leftover space
				// is spread evenly. fairBtnWidth is the harmonic mean of the widest label and the
				// equal share. For example, buttonsWidth 900, 3 buttons, defaultWidth 300,
				// maxButtonWidth 200: fairBtnWidth = 240 and newSpacing = (900-720)/4 = 45.
				if(maxButtonWidth < defaultWidth)
				{
					int fairBtnWidth = maxButtonWidth * 2 * defaultWidth / (maxButtonWidth + defaultWidth);
					int newSpacing = (buttonsWidth - createdButtons.size() * fairBtnWidth) / (createdButtons.size() + 1);
					for(int i = 0; i < createdButtons.size(); i++)
					{
						TextView textView = createdButtons.get(i);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
						params.width = fairBtnWidth;
						// The first button gets the full spacing on its left, and the last gets it
						// on its right; neighbours split it, with 45 giving 22 and 23, a gap of
						// 45; a single button gets 45 on both sides.
						params.setMargins(i == 0 ? newSpacing : newSpacing - newSpacing / 2,
								0,
								i < buttons.size() - 1 ? newSpacing / 2 : newSpacing, 0);
						textView.setLayoutParams(params);
					}
				}
			}
		}

		contentView.postInvalidate();
		Dialog dlg = DialogFactory.createDialog(activity, contentView);

		// A transparent window lets the nine-patch parts set the visible shape.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		dlg.setCanceledOnTouchOutside(false);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Every cancel is routed to closeDialog, so the listener receives -1.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				closeDialog();
			}
		});

		dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				// Runs on any dismiss, including a button click, which does not go through
				// closeDialog.
				BaseActivity.unregisterObjects(pendingTasks, "da.onDismiss dialog");
				pendingTasks = null;
			}
		});
		dlg.show();

		// Stored only after show, and closeDialog needs this reference to dismiss it.
		dialog = dlg;
	}

	/**
	 * true shows the progress layout and hides the link text, false does the opposite; a null view
	 * is skipped.
	 */
	public static void setLogsVisibility(boolean showProgress, TextView sendLogsText,
	                                     RelativeLayout progressLayout)
	{
		if(sendLogsText != null) sendLogsText.setVisibility(showProgress ? View.GONE : View.VISIBLE);
		if(progressLayout != null) progressLayout.setVisibility(showProgress ? View.VISIBLE : View.GONE);
	}

	/**
	 * Cancelling this activity's AlertDialog reports -1 and finishes the activity.
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		cancelAndFinish();
	}

	@Override
	public void onClick(View view)
	{
		// Only the Buttons made in onCreate pass here; the close ImageButton is not a Button, so
		// it goes to cancelAndFinish.
		if(view instanceof Button && resultCallback != null)
		{
			resultCallback.onResult(currentData,
					view.getId());
			if(activeInstance != null)
			{
				activeInstance.finish();
				activeInstance = null;
			}
		}
		else
		{
			cancelAndFinish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activeInstance = this;

		// Uses the same layout as showDialog, but with plain Buttons and no custom widths.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		setTitle("");
		if(currentData != null)
		{
			builder.setTitle(currentData.title);
			LayoutInflater inflater = BaseActivity.getInflater(this);
			View contentView = inflater.inflate(R.layout.activity_dialog_layout, null);
			builder.setView(contentView);
			int topMargin;
			int sidesMargin;
			LinearLayout topLay = (LinearLayout) contentView.findViewById(R.id.globalDialogTopLayout);
			LinearLayout topCaptionLay = (LinearLayout) contentView.findViewById(R.id.globalDialogTopCaptionLayout);
			LinearLayout middlePartLay = (LinearLayout) contentView.findViewById(R.id.globalDialogMiddlePartLayout);
			LinearLayout bottomLay = (LinearLayout) contentView.findViewById(R.id.globalDialogBottomLayout);
			DrawableHelper.setBackground(topLay, (NinePatchDrawable) ResourceUtils.loadDrawable(this, R.mipmap.login_top));
			topMargin = ViewUtils.dpToPx(15.0F, this);
			DrawableHelper.setBackground(topCaptionLay, (NinePatchDrawable) ResourceUtils.loadDrawable(this, R.mipmap.login_top_content));
			topCaptionLay.setPadding(0, 0, 0, topMargin);
			sidesMargin = ViewUtils.dpToPx(15.0F, this);
			DrawableHelper.setBackground(middlePartLay, (NinePatchDrawable) ResourceUtils.loadDrawable(this, R.mipmap.login_bottom_content));
			middlePartLay.setPadding(sidesMargin, 0, sidesMargin, 0);

			DrawableHelper.setBackground(bottomLay, (NinePatchDrawable) ResourceUtils.loadDrawable(this, R.mipmap.login_bottom));

			TextView dialogMsgText = (TextView) contentView.findViewById(R.id.globalDialogMsgText);
			if(dialogMsgText != null)
			{
				ViewUtils.applyStyle(dialogMsgText);
				dialogMsgText.setText(currentData.message);
			}

			ImageButton closeButton = (ImageButton) contentView.findViewById(R.id.globalDialogCaptionBtnClose);
			closeButton.setOnClickListener(this);

			// buttons rendering
			LinearLayout buttonsLay = (LinearLayout) contentView.findViewById(R.id.globalDialogButtonsLayout);
			HashMap<Integer,String> buttons = currentData.getButtons();
			if(buttons != null && buttonsLay != null)
			{
				for(Map.Entry<Integer,String> pair : buttons.entrySet())
				{
					Integer id = pair.getKey();
					String title = pair.getValue();
					Button newButton = new Button(this);
					LinearLayout.LayoutParams layoutParams =
							new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
					// Zero width with weight 1 splits the row equally among the buttons.
					layoutParams.weight = 1;
					layoutParams.width = 0;
					newButton.setLayoutParams(layoutParams);
					newButton.setText(title);
					newButton.setId(id);
					newButton.setOnClickListener(this);
					buttonsLay.addView(newButton);
				}
			}

			dialog = builder.create();
			// Cancelling goes to this activity's onCancel, which calls cancelAndFinish.
			dialog.setOnCancelListener(this);
			dialog.show();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Dismisses the dialog without notifying resultCallback.
		activeInstance = null;
		dismissDialog(dialog);
		dialog = null;
		super.onDestroy();
	}
}
