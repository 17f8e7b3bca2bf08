/*
 * Presents the sign-in options and reports the resulting access token to the LoginListener it was
 * created with. Email entry forwards the typed address to LoginWithEmailFragment, and sign-up
 * opens SignUpFragment; both get a listener that routes their token back through onLoginSuccess.
 * Play-now and Facebook go through LoginPresenter, which calls onLoginSuccess when it succeeds.
 * Facebook results arrive through onActivityResult into a CallbackManager that initUI creates and
 * registers.
 */
package vn.prilerex.sdk.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import timber.log.Timber;

import vn.prilerex.sdk.R;
import vn.prilerex.sdk.listener.LoginListener;
import vn.prilerex.sdk.ui.base.BaseFragment;

public class LoginFragment extends BaseFragment<LoginPresenter, LoginView> implements LoginView {

    private View rootView;
    /**
     * Created in initUI and fed by onActivityResult, so Facebook results depend on initUI having
     * run first.
     */
    private CallbackManager callbackManager;

    /**
     * Set only by getInstance, so null once the system recreates this fragment; every successful
     * login path ends in its onSuccess, or else in the activity's.
     */
    private LoginListener loginListener;

    /**
     * Use this instead of the constructor so the listener is in place before any login path can
     * complete.
     */
    public static LoginFragment getInstance(LoginListener loginListener) {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.loginListener = loginListener;
        return loginFragment;
    }

    @Override
    protected LoginPresenter providePresenter() {
        Timber.e("providePresenter");
        return new LoginPresenter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept so initUI and the click handlers can look up views after inflation.
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
    }

    private void initUI() {
        // Request focus
        rootView.requestFocus();

        // Toolbar
        Toolbar toolbar = rootView.findViewById(R.id.tool_bar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow defers to the activity's own back handling instead of popping the
                // stack here.
                getActivity().onBackPressed();
            }
        });

        // Button login email
        rootView.findViewById(R.id.btn_login_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginWithEmail();
            }
        });

        // Button login facebook
        rootView.findViewById(R.id.btn_login_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginWithFacebook();
            }
        });

        // Button login play now
        rootView.findViewById(R.id.btn_play_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayNow();
            }
        });

        // Button sign up
        TextView btnSignUp = rootView.findViewById(R.id.btn_sign_up);
        // Rendered through Html.fromHtml so any markup in the string resource shows as styling.
        btnSignUp.setText(Html.fromHtml(getString(R.string.do_not_have_account)));
        rootView.findViewById(R.id.btn_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUp();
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
                // Typing clears the email error that onLoginWithEmail shows.
                rootView.findViewById(R.id.tv_invalid_email).setVisibility(View.GONE);
            }
        });

        // Facebook
        callbackManager = CallbackManager.Factory.create();
        // On success the Facebook token is exchanged for a service token through LoginPresenter;
        // cancel and error are only logged, so the screen stays as it is.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e("stk", "onSuccess()");
                getPresenter().loginFacebook(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                Log.e("stk", "onCancel()");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("stk", "onError()");
            }
        });
    }

    /**
     * The address is trimmed, so leading and trailing spaces are dropped before the check and the
     * hand-off.
     */
    private void onLoginWithEmail() {
        String email = ((EditText) rootView.findViewById(R.id.et_email)).getText().toString().trim();
        // Only emptiness is checked here; an empty field shows the error and stays on this screen.
        if (TextUtils.isEmpty(email)) {
            rootView.findViewById(R.id.tv_invalid_email).setVisibility(View.VISIBLE);
            return;
        }

        // Open login with email screen
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, LoginWithEmailFragment.getInstance(new LoginListener() {
                    @Override
                    public void onSuccess(String accessToken) {
                        // Tokens from the email screen pass through this fragment's
                        // onLoginSuccess, so they reach the same listener as every other path.
                        onLoginSuccess(accessToken);
                    }
                }, email))
                .addToBackStack(null)
                .commit();
    }

    private void onLoginWithFacebook() {
        // Passing the fragment sends the Facebook login result back to this fragment's
        // onActivityResult; only the email permission is requested.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    }

    private void onPlayNow() {
        // The presenter answers through onLoginSuccess or showError.
        getPresenter().getPlayNowAccessToken();
    }

    public void onSignUp() {
        // The screen goes on the back stack, so pressing back returns here, the same as with the
        // email screen.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, SignUpFragment.getInstance(new LoginListener() {
                    @Override
                    public void onSuccess(String accessToken) {
                        onLoginSuccess(accessToken);
                    }
                }))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onLoginSuccess(String accessToken) {
        // All login methods converge here.
        (loginListener != null ? loginListener : (LoginListener) getActivity()).onSuccess(accessToken);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded to the CallbackManager so Facebook login results reach the callback registered
        // in initUI.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
