/*
 * Shows a modal dialog that confirms joining or leaving an item of the given type, and it can also
 * offer a channel-subscription checkbox. A single static dialog reference is shared across calls,
 * so each show first dismisses whatever dialog is still open. The OK button reports the checkbox
 * state to the listener and then closes the dialog. Cancel and the caption close button only close
 * it, so the listener is not called. Any exception while the dialog is built is logged and
 * swallowed.
 */
package app.animation;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.BaseActivity;

import app.jalrotix.DeviceScale;
import text.StringUtils;
import util.Logger;

@SuppressWarnings({"unused"})
public class EntityJoinDialog {

    // The one dialog this class currently shows, or null; each show replaces it and dismissDialog
    // clears it.
    private static Dialog dialog = null;
    // Text size for the type caption and checkbox, recomputed on every show from DeviceScale.
    private static float captionTextSize = 0f;

    public interface OnSubscriptionActionListener {

        /**
         * Receives the checkbox state when OK is pressed; it is never called on cancel or close.
         */
        void onResult(boolean subscribed);
    }

    // Nulls the reference after dismissing, so a second call has nothing left to dismiss.
    public static void dismissDialog(){
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }

    public static void showEntityJoinActionDialog(final AppCompatActivity activity,
                                                  String type, boolean join, boolean isSubscribe,
                                                  final OnSubscriptionActionListener listener) {
        try {
            RelativeLayout view0;

            // Runs before validation, so even a rejected call closes any dialog that is still
            // open.
            dismissDialog();

            // A null activity or an empty type shows nothing and never reaches the listener.
            if ((activity == null) || (StringUtils.isEmpty(type))) {
                Logger.warn("BEJOINACTION", "showExampleEntityJoinActionDialog no context or bad user");
                return;
            }

            view0 = (RelativeLayout) BaseActivity.getInflater(activity).
                    inflate(R.layout.talvovan_entity_join_action_dialog_layout, null);
            dialog = DialogFactory.createDialog(activity, view0);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            int padding = 0;

            captionTextSize = ViewUtils.scaleTextSize((int) DeviceScale.getTextSize());

            LinearLayout loTop1 = (LinearLayout) view0.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);
            // A drawable that is not a nine-patch makes this cast throw, and the catch below then
            // logs it instead of showing the dialog.
            NinePatchDrawable partBackground = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top);
            DrawableHelper.setBackground(loTop1, partBackground);

            padding = ViewUtils.dpToPx(15, activity);
            LinearLayout loTop2 = (LinearLayout) view0.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);
            partBackground = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top_content);
            DrawableHelper.setBackground(loTop2, partBackground);
            loTop2.setPadding(0, 0, 0, padding);

            padding = ViewUtils.dpToPx(10, activity);
            LinearLayout loMiddle = (LinearLayout) view0.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);
            partBackground = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom_content);
            DrawableHelper.setBackground(loMiddle, partBackground);
            loMiddle.setPadding(padding, 0, padding, 0);

            LinearLayout loBottom = (LinearLayout) view0.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);
            partBackground = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom);
            DrawableHelper.setBackground(loBottom, partBackground);

            TextView captionTv;
            captionTv = (TextView) view0.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
            ViewUtils.applyBoldFont(captionTv);
            captionTv.setSingleLine(true);
            captionTv.setEllipsize(TextUtils.TruncateAt.END);
            // The bold, single-line caption is chosen by join, and overlong text is cut with an
            // ellipsis at the end.
            captionTv.setText(join ? "Вступить" : "Покинуть");

            captionTv = (TextView) view0.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
            ViewUtils.setTextSize(captionTv, activity, captionTextSize);
            captionTv.setText(type);

            // These two lines amount to join XOR isSubscribe: join=true with isSubscribe=false
            // shows the row, join=false with isSubscribe=true shows it, and equal flags hide it.
            boolean canSubscribe = join && !isSubscribe;
            canSubscribe |= !join && isSubscribe;
            LinearLayout chkLayout =
                    (LinearLayout) view0.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout);
            chkLayout.setVisibility(canSubscribe ? View.VISIBLE : View.GONE);

            final CheckBox chk =
                    (CheckBox) view0.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
            ViewUtils.applyFont(chk, activity);
            ViewUtils.setTextSize(chk, captionTextSize);
            chk.setText(join ? "Подписаться на канал" : "Оставить подписку на канал");
            // The box starts at isSubscribe even when its row is hidden, so in that case OK
            // reports isSubscribe unchanged.
            chk.setChecked(isSubscribe);

            final View btnOk = view0.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        boolean subscribe = isSubscribe;
                        if (chk != null) {
                            subscribe = chk.isChecked();
                        }
                        listener.onResult(subscribe);
                    }
                    // Dismissal comes after the callback, so the listener runs while the dialog is
                    // still showing.
                    dismissDialog();
                }
            });

            // Shared by the Cancel button and the caption close button; it closes the dialog
            // without notifying the listener.
            View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            };

            View btnCancel = view0.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel);
            btnCancel.setOnClickListener(cancelListener);

            View btnClose = view0.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose);
            btnClose.setOnClickListener(cancelListener);

            Window dialogWindow = dialog.getWindow();
            // A transparent window background lets the rounded nine-patch pieces show through, and
            // MATCH_PARENT makes the dialog as wide as the window.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            dialog.show();
        }
        catch (Exception e) {
            // Any failure while building or showing the dialog ends here, and nothing is reported
            // to the listener.
            Logger.logException(e);
            Logger.warn("BEJOINACTION", "showExampleEntityJoinActionDialog exception");
        }
    }

}
