/*
 * Hosts the sign-in flow and returns the signed-in user's info to its caller as an activity
 * result. On start it looks for a stored access token: without one it shows LoginFragment, and
 * with one it asks LoginActivityPresenter to validate it. A fresh token from the login screens is
 * saved and validated the same way. A valid result is serialised to JSON under user_info with
 * RESULT_OK before finishing, while an invalid one either opens a NoticeDialog or clears
 * preferences and reopens the login form.
 */
package vn.prilerex.sdk.ui.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;

import vn.prilerex.sdk.R;
import vn.prilerex.sdk.SgameSDK;
import vn.prilerex.sdk.data.local.PreferenceUtils;
import vn.prilerex.sdk.data.model.UserInfo;
import vn.prilerex.sdk.listener.Callback;
import vn.prilerex.sdk.listener.LoginListener;
import vn.prilerex.sdk.ui.base.BaseActivity;

public class LoginActivity extends BaseActivity<LoginActivityPresenter, LoginActivityView> implements LoginActivityView, DialogInterface.OnDismissListener, LoginListener {

    @Override
    protected LoginActivityPresenter providePresenter() {
        return new LoginActivityPresenter();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login_container);
        // Check user logged in
        String accessToken = SgameSDK.getInstance().getPref().getString("access_token", null);
        if (accessToken == null) {
            // Open login screen, unless the system has restored it
            if (savedInstanceState == null) {
                openLogin();
            }
        } else {
            // A stored token skips the form entirely; the form appears only if validation later
            // rejects the token.
            getPresenter().checkAccessToken(accessToken);
        }
    }

    private void openLogin() {
        getFragmentManager()
                .beginTransaction()
                .add(R.id.container, LoginFragment.getInstance(this))
                .commit();
    }

    /**
     * A token from the login screens; they fall back to their activity after the system
     * recreates them.
     */
    @Override
    public void onSuccess(String accessToken) {
        onLoginSuccess(accessToken, null);
    }

    private void onLoginSuccess(String accessToken, UserInfo userInfo) {
        // Trace for a new login: the form yields token T, this call saves T and validates it, then
        // a valid reply calls back here with user info, which saves T again and finishes with the
        // JSON result.
        new PreferenceUtils(this).saveString("access_token", accessToken);
        // Request user info
        if (userInfo == null) {
            // Check status login
            getPresenter().checkAccessToken(accessToken);
        } else {
            // Put user info to intent
            userInfo.setAccessToken(accessToken);
            Intent intent = new Intent();
            intent.putExtra("user_info", new Gson().toJson(userInfo));
            // Send result
            setResult(RESULT_OK, intent);
            // Finish
            finish();
        }
    }

    @Override
    public void onTokenValidateResult(boolean isValid, final String accessToken, final UserInfo userInfo) {
        if (isValid) {
            onLoginSuccess(accessToken, userInfo);
        } else {
            // Status "notice" opens a dialog whose action id decides the next step: 1 retries
            // validation, 2 clears preferences and closes, and 3 opens the detail link in a
            // browser and closes.
            if (userInfo.getStatus().equals("notice")) {
                NoticeDialog noticeDialog = NoticeDialog.getInstance(userInfo.getMessage(), new Callback<Integer>() {
                    @Override
                    public void onCallback(Integer actionId) {
                        if (actionId == 1) {
                            getPresenter().checkAccessToken(accessToken);
                        } else if (actionId == 2) {
                            SgameSDK.getInstance().getPref().clear();
                            finish();
                        } else if (actionId == 3) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(userInfo.getDetailUrl()));
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                noticeDialog.show(getFragmentManager(), null);
            } else {
                // Any other rejection discards the stored preferences and shows the login form
                // again.
                SgameSDK.getInstance().getPref().clear();
                openLogin();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dialog dismissal delivered to this activity ends the whole flow, keeping whatever
        // result was set before.
        Log.e("stk", "onDismiss");
        finish();
    }
}
