/*
 * Shows a web dashboard in a WebView and links it to native actions. The page can ask to close or
 * to connect Facebook in two ways: by navigating to custom-scheme URLs caught in
 * shouldOverrideUrlLoading, or by calling the JSInterface object. Closing posts a
 * DismissDialogDashboardWebEvent on the default EventBus for whoever hosts the dashboard. Facebook
 * login results come back through onActivityResult into the CallbackManager, whose success handler
 * passes the token to the presenter; connectFacebookDone then dismisses the dashboard as well.
 */
package vn.prilerex.sdk.ui.dashboard_web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

import vn.prilerex.sdk.R;
import vn.prilerex.sdk.data.remote.ServiceUtils;
import vn.prilerex.sdk.eventbus.DismissDialogDashboardWebEvent;
import vn.prilerex.sdk.ui.base.BaseFragment;

public class DashboardWebFragment extends BaseFragment<DashboardWebPresenter, DashboardWebView>
        implements DashboardWebView {
    View rootView;
    private CallbackManager callbackManager;

    /**
     * Returns the fragment typed as its view interface, so callers that need a Fragment must cast
     * it.
     */
    public static DashboardWebView getInstance() {
        return new DashboardWebFragment();
    }

    @Override
    protected DashboardWebPresenter providePresenter() {
        return new DashboardWebPresenter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dashboard_web, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI reads rootView, so it can run only after onCreateView has inflated the layout.
        initUI();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initUI() {
        WebView webView = rootView.findViewById(R.id.web_view);

        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes JavaScriptInterface to page scripts under the global name JSInterface; page
        // scripts can call only its @JavascriptInterface methods.
        webView.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
        // DOM storage is switched on so the page's localStorage and sessionStorage work.
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Timber.e("shouldOverrideUrlLoading(), url=" + url);

                // Returning true consumes the navigation, so the WebView never tries to load the
                // custom-scheme URL itself.
                if (url.startsWith("sstudiosdk://sgsCloseDashboard")) {
                    EventBus.getDefault().post(new DismissDialogDashboardWebEvent());
                    return true;
                }

                if (url.startsWith("sstudiosdk://sgsConnectFacebook")) {
                    // Passing the fragment makes the login result arrive in this fragment's
                    // onActivityResult, which feeds callbackManager.
                    LoginManager.getInstance().logInWithReadPermissions(
                            DashboardWebFragment.this,
                            Arrays.asList("email"));
                    return true;
                }

                // Any other URL falls back to default WebView handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("dashboard.example");
        builder.path("/dashboard");

        // Each default service parameter becomes one query parameter, URL-encoded by Uri.Builder;
        // for example, two map entries yield a query string with two name=value pairs joined by an
        // ampersand.
        Map<String, String> defaultParams = ServiceUtils.getDefaultParams();
        for (String paramName : defaultParams.keySet()) {
            builder.appendQueryParameter(paramName, defaultParams.get(paramName));
        }

        Uri dashboardUri = builder.build();
        String dashboardUrl = dashboardUri.toString();

        webView.loadUrl(dashboardUrl);

        Timber.e("dashboardUrl=" + dashboardUri.toString());

        // The login callback is registered in this same main-thread call, before any login result
        // can be delivered through onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Timber.e("onSuccess()");

                    // Only the access token string is handed to the presenter.
                    getPresenter().connectFacebook(loginResult.getAccessToken().getToken());
                }

                @Override
                public void onCancel() {
                    // Cancel and error only log, and the dashboard stays open.
                    Timber.e("onCancel()");
                }

                @Override
                public void onError(FacebookException error) {
                    Timber.e("onError(); error=" + (error == null ? null : error.toString()));
                }
            });
    }

    @Override
    public void connectFacebookDone() {
        EventBus.getDefault().post(new DismissDialogDashboardWebEvent());
    }

    /**
     * These methods are called from page JavaScript on a WebView background thread, not on the UI
     * thread.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public void sgsCloseDashboard() {
            EventBus.getDefault().post(new DismissDialogDashboardWebEvent());
        }

        @JavascriptInterface
        public void sgsConnectFacebook() {
            LoginManager.getInstance().logInWithReadPermissions(
                    DashboardWebFragment.this,
                    Arrays.asList("email"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forwarding to callbackManager is what delivers Facebook login results to the callback
        // registered in initUI; callbackManager is set only once initUI has run.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
