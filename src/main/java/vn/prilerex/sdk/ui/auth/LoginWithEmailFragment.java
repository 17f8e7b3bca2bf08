/*
 * Second step of the email sign-in: the address typed in LoginFragment is shown, the player enters
 * the password, and LoginPresenter signs in through api/auth/login. The token goes to the
 * LoginListener it was created with; a refusal shows the server's message and stays here. Forgot
 * password opens ForgotPasswordFragment on the back stack.
 */
package vn.prilerex.sdk.ui.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import vn.prilerex.sdk.R;
import vn.prilerex.sdk.listener.LoginListener;
import vn.prilerex.sdk.ui.base.BaseFragment;

public class LoginWithEmailFragment extends BaseFragment<LoginPresenter, LoginView> implements LoginView {
    private static final String KEY_EMAIL = "email";

    private View rootView;
    private LoginListener loginListener;

    public static LoginWithEmailFragment getInstance(LoginListener loginListener, String email) {
        LoginWithEmailFragment fragment = new LoginWithEmailFragment();
        Bundle args = new Bundle();
        args.putString(KEY_EMAIL, email);
        fragment.setArguments(args);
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
        rootView = inflater.inflate(R.layout.fragment_login_with_email, container, false);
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

        ((TextView) rootView.findViewById(R.id.tv_email)).setText(getArguments().getString(KEY_EMAIL));

        rootView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = ((EditText) rootView.findViewById(R.id.et_password)).getText().toString();
                getPresenter().login(getArguments().getString(KEY_EMAIL), password);
            }
        });

        rootView.findViewById(R.id.btn_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, ForgotPasswordFragment.getInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    @Override
    public void onLoginSuccess(String accessToken) {
        // the listener is gone once the system recreates this fragment
        (loginListener != null ? loginListener : (LoginListener) getActivity()).onSuccess(accessToken);
    }
}
