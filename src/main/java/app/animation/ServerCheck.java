package app.animation;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * The developer password gate: asks for the password, lets the validator rate it (0 nothing
 * entered, 1 wrong, 2 right) and tells the handler the outcome as an error code: 0 the password
 * passed, 1 it was wrong, 2 none was entered. A cancelled dialog tells nothing.
 */
public class ServerCheck {
    public interface Validator {
        int validate(String password);
    }

    public interface ResultHandler {
        void onResult(int validationResult);
    }

    public static final int PASSED = 0;
    public static final int WRONG = 1;
    public static final int EMPTY = 2;

    public static void check(final Activity activity, final Validator validator, final ResultHandler handler) {
        final EditText password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint("Пароль");
        new AlertDialog.Builder(activity)
                .setTitle("Проверка доступа")
                .setView(password)
                .setPositiveButton("OK", (dialog, which) -> {
                    int rating = validator.validate(password.getText().toString());
                    int result = rating == 2 ? PASSED : rating == 1 ? WRONG : EMPTY;
                    if (result == WRONG) {
                        Toast.makeText(activity, "Неверный пароль", Toast.LENGTH_SHORT).show();
                    } else if (result == EMPTY) {
                        Toast.makeText(activity, "Введите пароль", Toast.LENGTH_SHORT).show();
                    }
                    handler.onResult(result);
                })
                .setNegativeButton("Отмена", null)
                .show();
    }
}
