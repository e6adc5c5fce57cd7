package app.animation;

import android.content.Intent;

import app.jalrotix.FilesPresenter;

/** Hands activity results to the section that asked for them. */
public class ActivityResultHelper {
    /** A file picked for the files section (request 118) goes to its presenter, when it has one. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, FilesPresenter presenter) {
        if (presenter != null) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * A permission result of the files section's request (118) is the section's own: it is
     * consumed here and goes no further; other requests are left to the screen.
     */
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, android.app.Activity activity) {
        return requestCode == FilesPresenter.PICK_FILE_REQUEST;
    }
}
