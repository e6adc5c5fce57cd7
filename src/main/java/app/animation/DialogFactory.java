package app.animation;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

public class DialogFactory {
    /**
     * A dialog over the activity that shows the view as its whole content. The view is set when
     * the dialog is first shown, so window features can still be requested before that.
     */
    public static Dialog createDialog(Activity activity, final View view) {
        return new Dialog(activity) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(view);
            }
        };
    }
}
