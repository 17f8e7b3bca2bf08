/*
 * Creates an account: username, email (checked by ValidateUtils) and password go to
 * api/auth/register through LoginPresenter, and the new account's token to the LoginListener it
 * was created with. A refusal shows the server's message and stays here.
 */
package vn.prilerex.sdk.ui.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import vn.prilerex.sdk.R;
import vn.prilerex.sdk.listener.LoginListener;
import vn.prilerex.sdk.ui.base.BaseFragment;
import vn.prilerex.sdk.utils.ValidateUtils;

public class SignUpFragment extends BaseFragment<LoginPresenter, LoginView> implements LoginView {
    private View rootView;
    private LoginListener loginListener;

    public static SignUpFragment getInstance(LoginListener loginListener) {
        SignUpFragment fragment = new SignUpFragment();
        fragment.loginListener = loginListener;
        return fragment;
    }

    @Override
    protected LoginPresenter providePresenter() {
        return new LoginPresenter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView.setOnClickListener(null);

        Toolbar toolbar = rootView.findViewById(R.id.tool_bar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        rootView.findViewById(R.id.btn_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSignUp();
            }
        });
    }

    private void onClickSignUp() {
        String username = ((EditText) rootView.findViewById(R.id.et_username)).getText().toString().trim();
        String email = ((EditText) rootView.findViewById(R.id.et_email)).getText().toString().trim();
        String password = ((EditText) rootView.findViewById(R.id.et_password)).getText().toString();
        if (!ValidateUtils.isValidEmail(email)) {
            rootView.findViewById(R.id.tv_invalid_email).setVisibility(View.VISIBLE);
            return;
        }
        rootView.findViewById(R.id.tv_invalid_email).setVisibility(View.GONE);
        getPresenter().register(username, email, password);
    }

    @Override
    public void onLoginSuccess(String accessToken) {
        // the listener is gone once the system recreates this fragment
        (loginListener != null ? loginListener : (LoginListener) getActivity()).onSuccess(accessToken);
    }
}
