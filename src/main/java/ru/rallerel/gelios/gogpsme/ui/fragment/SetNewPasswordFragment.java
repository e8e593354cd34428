/*
 * Changes the user's password through ProfilePresenter and implements ProfileView so the presenter
 * can report progress, errors and completion. The text watcher keeps the confirm button enabled
 * only while the new and confirmation fields match. A click clears the old-password error and
 * sends the old and new passwords to the presenter. An error with code 3 is shown under the
 * old-password field, and the presenter's close call returns to the previous screen.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.User;
import ru.rallerel.gelios.gogpsme.mvp.presenter.ProfilePresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.ProfilePresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.ProfileView;
import ru.rallerel.gelios.utils.Utils;

public class SetNewPasswordFragment extends BaseFragment<ProfilePresenter> implements ProfileView {
    private Logger logger = LoggerFactory.getLogger(SetNewPasswordFragment.class);

    private EditText oldPassView;
    private EditText newPassView;
    private EditText confirmPassView;

    private TextInputLayout oldPassLayoutView;
    private TextInputLayout confirmPassLayoutView;

    private View confirmView;
    private View progressbar;

    public static final String ALARM_KEY = "data";

    public static SetNewPasswordFragment getNewInstance() {
        return new SetNewPasswordFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_pass, container, false);
        findViews(view);
        init();
        // The presenter is attached after the click listener is set, which works because the
        // listener looks up the presenter only when clicked.
        setPresenter(new ProfilePresenterImpl(getContext(), this));
        return view;
    }

    private void findViews(View view) {
        oldPassView = view.findViewById(R.id.change_pass_old_pass);
        newPassView = view.findViewById(R.id.change_pass_new_pass);
        confirmPassView = view.findViewById(R.id.change_pass_confirm_pass);
        oldPassLayoutView = view.findViewById(R.id.change_pass_old_t_l);
        confirmPassLayoutView = view.findViewById(R.id.change_pass_confirm_t_l);
        confirmView = view.findViewById(R.id.change_pass_button1);
        progressbar = view.findViewById(R.id.progress_bar);
    }

    private void init() {
        newPassView.addTextChangedListener(textChangeListener);
        confirmPassView.addTextChangedListener(textChangeListener);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPassLayoutView.setErrorEnabled(false);
                getPresenter().changePassword(oldPassView.getText().toString(), newPassView.getText().toString());
            }
        });
    }

    /**
     * Shared by the new and confirmation fields, so editing either one re-checks the match. Two
     * empty fields count as a match and enable the button.
     */
    TextWatcher textChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String confirmPass = confirmPassView.getText().toString();
            String newPass = newPassView.getText().toString();
            if (confirmPass.equals(newPass)) {
                confirmView.setEnabled(true);
                confirmPassLayoutView.setErrorEnabled(false);
            } else {
                confirmPassLayoutView.setErrorEnabled(true);
                confirmPassLayoutView.setError(getString(R.string.change_password_not_match_error));
                confirmView.setEnabled(false);
            }
        }
    };

    public boolean getPassChanged() {
        return true;
    }

    @Override
    public void showData(User data) {

    }

    @Override
    public void showProgress(boolean isActive) {
        progressbar.setVisibility(isActive ? View.VISIBLE : View.GONE);
    }

    @Override
    public void close() {
        getActivity().onBackPressed();
    }

    @Override
    public void showError(int code, String message) {
        // Code 3 is shown inline on the old-password field, with its text built by
        // Utils.errorMessage; all other codes go to BaseFragment.
        if (code == 3) {
            String error = Utils.errorMessage(getContext(), code, message);
            oldPassLayoutView.setErrorEnabled(true);
            oldPassLayoutView.setError(error);
        } else {
            super.showError(code, message);
        }
    }

}
