/*
 * Shows a single confirmation dialog for a copy or move with three outcomes, and reports the
 * user's pick to a caller-supplied listener as an int code. The one live dialog is kept in a
 * static field. show first dismisses any earlier dialog, inflates the layout, skins its sections
 * with nine-patch images and recolored shape backgrounds, wires the buttons and then displays it.
 * Each button handler reports its code, then dismisses the dialog and clears the field. The
 * dismiss listener also clears the field when the dialog closes some other way.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

public class CopyMoveConfirmationDialog {
    /**
     * The only dialog this class tracks, or null when none is showing; because it is static, every
     * call to show and dismiss shares it, whatever activity is passed.
     */
    private static Dialog dialog = null;

    /**
     * Receives 0 from the do-anyway button, 1 from change name, and -1 from either the cancel
     * button or the header close button; it is not called when the dialog closes by an outside
     * touch or the back key.
     */
    public interface ChoiceListener{
        void onChoice(int typeChoice);
    }

    public static void dismiss(){
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }

    public static void show(final BaseActivity activity, String header, String info, final ChoiceListener choiceListener){
        // Runs before the null check, so passing a null activity still closes any open dialog and
        // leaves none tracked.
        dismiss();
        if(activity == null){
            return;
        }
        LayoutInflater inflater = BaseActivity.getInflater(activity);
        View layout = inflater.inflate(R.layout.copy_move_confirmation_dialog_layout, null);
        dialog = DialogFactory.createDialog(activity, layout);
        // An outside touch closes the dialog without calling choiceListener; only the dismiss
        // listener below reacts to it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Each of the four sections gets its own nine-patch image; the casts require those
        // resources to load as NinePatchDrawable.
        NinePatchDrawable ninePatchLoginPageTopLay = (NinePatchDrawable) ResourceUtils.loadDrawable(activity,
                R.mipmap.login_top);
        LinearLayout dialogTopLay = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationDialogTopLay);
        DrawableHelper.setBackground(dialogTopLay, ninePatchLoginPageTopLay);
        int captionLayoutBottomPadding = ViewUtils.dpToPx(15, activity);
        LinearLayout dialogCaptionLay = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationDialogCaptionLay);
        NinePatchDrawable ninePatchLoginPageCenterLay = (NinePatchDrawable) ResourceUtils.loadDrawable(activity,
                R.mipmap.login_top_content);
        DrawableHelper.setBackground(dialogCaptionLay, ninePatchLoginPageCenterLay);
        // Set after the background so this bottom-only padding of 15 dp in pixels is the final
        // value; the zeros also replace any left, top and right padding.
        dialogCaptionLay.setPadding(0,0,0,captionLayoutBottomPadding);
        TextView dialogHtmlCaption = (TextView) layout.findViewById(R.id.copyMoveConfirmationDialogCaptionText);
        dialogHtmlCaption.setText(header);
        ViewUtils.applyStyle(dialogHtmlCaption);
        TextView copyInfo = (TextView) layout.findViewById(R.id.copyMoveConfirmationInfoText);
        copyInfo.setText(info);
        ViewUtils.applyStyle(copyInfo);
        int middleContentLayoutPadding = ViewUtils.dpToPx(10, activity);
        LinearLayout dialogMiddleLay = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationMiddleLay);
        NinePatchDrawable ninePatchDialogMiddleLay = (NinePatchDrawable) ResourceUtils.loadDrawable(activity,
                R.mipmap.login_bottom_content);
        DrawableHelper.setBackground(dialogMiddleLay, ninePatchDialogMiddleLay);
        dialogMiddleLay.setPadding(middleContentLayoutPadding,0,middleContentLayoutPadding,0);
        NinePatchDrawable ninePatchDialogBottomLay =  (NinePatchDrawable) ResourceUtils.loadDrawable(activity,
                R.mipmap.login_bottom);
        LinearLayout dialogBottomLay = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationDialogBottomLay);
        DrawableHelper.setBackground(dialogBottomLay, ninePatchDialogBottomLay);
        int buttonLayoutPadding = ViewUtils.dpToPx(11.5f, activity);
        // newDrawable().mutate() gives this view its own copy of the shape, so setColor does not
        // recolor other views that share the same drawable state; the cast requires the layout
        // background to be a GradientDrawable.
        Drawable doAnywayButton = ((LinearLayout) layout.findViewById(R.id.copyMoveConfirmationDoAnywayLayout))
                .getBackground().getConstantState().newDrawable().mutate();
        LinearLayout doAnywayLay = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationDoAnywayLayout);
        ((GradientDrawable) doAnywayButton).setColor(Color.parseColor("#FC0000"));
        DrawableHelper.setBackground(doAnywayLay, doAnywayButton);
        // Only vertical padding, 11.5 dp converted to pixels, is applied to each button row, and
        // the same value is used for all three.
        doAnywayLay.setPadding(0,buttonLayoutPadding,0,buttonLayoutPadding);
        TextView doAnywayTextBtn = (TextView) layout.findViewById(R.id.copyMoveConfirmationDoAnywayText);
        ViewUtils.applyStyle(doAnywayTextBtn);
        // Reports the choice before dismissing, so the listener runs while the dialog is still on
        // screen; clearing the field afterward makes the dismiss listener's identity check fail,
        // so it does no second cleanup.
        View.OnClickListener onDoAnywayBtnLayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(choiceListener!=null){
                    choiceListener.onChoice(0);
                }
                BaseActivity.dismissDialog(dialog);
                dialog=null;
            }
        };
        doAnywayLay.setOnClickListener(onDoAnywayBtnLayClickListener);
        // The row and its label share one listener, so a tap on either gives the same result.
        doAnywayTextBtn.setOnClickListener(onDoAnywayBtnLayClickListener);
        Drawable changeNameButton = ((LinearLayout) layout.findViewById(R.id.copyMoveConfirmationChangeNameLayout))
                .getBackground().getConstantState().newDrawable().mutate();
        LinearLayout changeNameLay = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationChangeNameLayout);
        ((GradientDrawable) changeNameButton).setColor(Color.parseColor("#00B955"));
        DrawableHelper.setBackground(changeNameLay, changeNameButton);
        changeNameLay.setPadding(0,buttonLayoutPadding,0,buttonLayoutPadding);
        TextView changeNameTextBtn = (TextView) layout.findViewById(R.id.copyMoveConfirmationChangeNameText);
        ViewUtils.applyStyle(changeNameTextBtn);
        View.OnClickListener onChangeNameBtnLayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(choiceListener!=null){
                    choiceListener.onChoice(1);
                }
                BaseActivity.dismissDialog(dialog);
                dialog=null;
            }
        };
        changeNameLay.setOnClickListener(onChangeNameBtnLayClickListener);
        changeNameTextBtn.setOnClickListener(onChangeNameBtnLayClickListener);
        Drawable cancelButton = ((LinearLayout) layout.findViewById(R.id.copyMoveConfirmationCancelLayout))
                .getBackground().getConstantState().newDrawable().mutate();
        LinearLayout cancelBtnLay = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationCancelLayout);
        ((GradientDrawable) cancelButton).setColor(Color.parseColor("#A9A9A9"));
        DrawableHelper.setBackground(cancelBtnLay, cancelButton);
        cancelBtnLay.setPadding(0,buttonLayoutPadding,0,buttonLayoutPadding);
        TextView cancelTextBtn = (TextView) layout.findViewById(R.id.copyMoveConfirmationCancelText);
        ViewUtils.applyStyle(cancelTextBtn);
        View.OnClickListener onCancelBtnLayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(choiceListener!=null){
                    choiceListener.onChoice(-1);
                }
                BaseActivity.dismissDialog(dialog);
                dialog=null;
            }
        };
        cancelBtnLay.setOnClickListener(onCancelBtnLayClickListener);
        cancelTextBtn.setOnClickListener(onCancelBtnLayClickListener);
        ImageButton haeaderCancelBtn = (ImageButton) layout.findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose);
        // The header close button reuses the cancel handler, so it also reports -1 and closes the
        // dialog.
        haeaderCancelBtn.setOnClickListener(onCancelBtnLayClickListener);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The identity check lets only the currently tracked dialog clear the field, so a
                // late dismiss callback from an earlier dialog cannot null out a newer one stored
                // by a later show.
                if(dialog == dialogInterface){
                    BaseActivity.dismissDialog(dialog);
                    dialog=null;
                }
            }
        });
        Window dialogWindow = dialog.getWindow();
        // A transparent window background leaves only the nine-patch sections visible instead of
        // the default dialog frame.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
