/*
 * Shows a password-recovery form that collects a username and an email, checks them locally and
 * passes them to ForgotPasswordPresenter. BaseFragment obtains the presenter through
 * providePresenter. The layout is inflated in onCreateView and wired in onViewCreated, so rootView
 * is already set when initUI reads it. Both the back arrow and the login link pop the fragment
 * back stack rather than opening new screens.
 */
package vn.prilerex.sdk.ui.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import vn.prilerex.sdk.R;
import vn.prilerex.sdk.ui.base.BaseFragment;
import vn.prilerex.sdk.utils.ValidateUtils;

public class ForgotPasswordFragment extends BaseFragment<ForgotPasswordPresenter, ForgotPasswordView> implements ForgotPasswordView {

    /**
     * Inflated root, kept so the click handlers can find the form fields later; it is null until
     * onCreateView runs.
     */
    View rootView;

    /**
     * Factory that takes no arguments; nothing is stored in the fragment's bundle.
     */
    public static ForgotPasswordFragment getInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    protected ForgotPasswordPresenter providePresenter() {
        return new ForgotPasswordPresenter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
    }

    private void initUI() {
        rootView.requestFocus();
        // Passing null still makes the root clickable, so taps on empty areas are consumed by this
        // screen instead of reaching views beneath it.
        rootView.setOnClickListener(null);

        // Toolbar
        Toolbar toolbar = rootView.findViewById(R.id.tool_bar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        // Button login
        TextView btnLogin = rootView.findViewById(R.id.btn_login);
        // Rendered through Html.fromHtml so any markup in the string resource shows as styling.
        btnLogin.setText(Html.fromHtml(getString(R.string.already_have_account)));
        rootView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogin();
            }
        });

        // Button forgot password
        rootView.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickForgotPassword();
            }
        });

        // EditText change
        EditText edtEmail = rootView.findViewById(R.id.et_email);
        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the invalid-email message, so it stays visible only until the
                // user starts correcting the address.
                rootView.findViewById(R.id.tv_invalid_email).setVisibility(View.GONE);
            }
        });
    }

    public void onBack() {
        getFragmentManager().popBackStack();
    }

    public void onClickForgotPassword() {
        // Both fields are trimmed first, so a username made only of spaces counts as empty and
        // aborts silently with no message.
        String username = ((EditText) rootView.findViewById(R.id.et_username)).getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            return;
        }
        String email = ((EditText) rootView.findViewById(R.id.et_email)).getText().toString().trim();
        // A badly formed address shows the inline error and stops; the request is sent only when
        // both checks pass.
        if (!ValidateUtils.isValidEmail(email)) {
            rootView.findViewById(R.id.tv_invalid_email).setVisibility(View.VISIBLE);
            return;
        }
        getPresenter().requestForgotPassword(username, email);
    }

    public void onClickLogin() {
        // Two pops: the first removes this screen, and the second also removes the entry beneath
        // it in the same back stack.
        getFragmentManager().popBackStack();
        getFragmentManager().popBackStack();
    }
}
