package app.animation;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import model.Element;
import model.ElementActions;
import ru.talvovan.app_288000042592.BaseActivity;
import text.StringUtils;

/**
 * Asks for a contact group's new name; OK renames the group (an empty or unchanged name does
 * nothing). The result comes to the activity's handler as message 15, and after it the optional
 * runnable runs.
 */
public class GroupRenameDialog {
    public static void show(final BaseActivity activity, final Element group, final Runnable afterRename) {
        final EditText nameEdit = new EditText(activity);
        nameEdit.setSingleLine(true);
        nameEdit.setText(group.getName());
        nameEdit.setSelection(nameEdit.getText().length());
        new AlertDialog.Builder(activity)
                .setTitle("Переименовать группу")
                .setView(nameEdit)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameEdit.getText().toString().trim();
                        if (StringUtils.isEmpty(name) || name.equals(group.getName())) return;
                        ElementActions.renameGroup(group, name, activity.getHandler(), null);
                        if (afterRename != null) afterRename.run();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }
}
