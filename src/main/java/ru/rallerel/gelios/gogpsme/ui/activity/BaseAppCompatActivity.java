/*
 * Shared base for activities that turns errors into long toasts. A GeliosException is converted to
 * text through Utils.errorMessage using its error code and message. Any other throwable shows its
 * raw message. A separate method shows an inflated command-queued layout as a toast near the top
 * of the screen.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.GeliosException;
import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.views.View;
import ru.rallerel.gelios.utils.Utils;

public abstract class BaseAppCompatActivity extends BaseThemeActivity implements View {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void showError(Throwable error) {
        // Only GeliosException carries an error code; for other throwables getMessage may be null.
        if (error instanceof GeliosException) {
            showError(((GeliosException) error).getErrorCode(), error.getMessage());
        } else {
            showError(error.getMessage());
        }
    }

    public void showError(int code, final String message) {
        String errorMessage = Utils.errorMessage(getApplicationContext(), code, message);
        showError(errorMessage);
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showCommandInQuery() {
        LayoutInflater inflater = getLayoutInflater();
        android.view.View layout = inflater.inflate(R.layout.command_in_query,
                findViewById(R.id.relativeLayout1));

        Toast toast = new Toast(this);

        toast.setView(layout);
        // Places the toast at the top centre, pushed 40 pixels down from the top edge.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 40);
        toast.show();

    }

}
