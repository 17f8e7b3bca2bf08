package vn.prilerex.sdk.ui.dashboard_web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.prilerex.sdk.GameHost.idleUntil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vn.prilerex.sdk.GameHost;
import vn.prilerex.sdk.R;
import vn.prilerex.sdk.SgameSDK;
import vn.prilerex.sdk.ui.widget.FloatingButton;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private GameHost host;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
        host.playNow();
        game = host.game();
    }

    @After
    public void tearDown() {
        SgameSDK.hideFloatingButton();
        host.close();
    }

    private DashboardWebContainerDialog dashboard() {
        // The dialog is ready only once it is added, its view exists and that view holds the web
        // view; any earlier, the lookups below would fail.
        idleUntil(() -> shown() != null && shown().getView() != null
                && shown().getView().findViewById(R.id.web_view) != null);
        return shown();
    }

    private DashboardWebContainerDialog shown() {
        for (android.app.Fragment fragment : game.getFragmentManager().getFragments()) {
            // isAdded leaves out a dialog that was dismissed but is still listed.
            if (fragment instanceof DashboardWebContainerDialog && fragment.isAdded()) {
                return (DashboardWebContainerDialog) fragment;
            }
        }
        return null;
    }

    private static WebView webView(DashboardWebContainerDialog dialog) {
        return dialog.getView().findViewById(R.id.web_view);
    }

    /** The page navigating to an address, as its links do. */
    private static boolean navigate(WebView webView, String url) {
        // Calls the client directly; true means the app handled the address and the WebView will
        // not load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The page's script calling JSInterface, on a thread of its own. */
    private static void script(WebView webView, boolean connect) throws InterruptedException {
        DashboardWebFragment.JavaScriptInterface js =
                (DashboardWebFragment.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("JSInterface");
        // The interface is called off the main thread, as a page's script would call it; join
        // makes sure the call has returned before the test starts waiting on its effect.
        Thread thread = new Thread(connect ? js::sgsConnectFacebook : js::sgsCloseDashboard);
        thread.start();
        thread.join();
    }

    @Test
    public void dashboardLoadsWithTheDefaultParamsAndClosesFromThePage() throws Exception {
        SgameSDK.setUserConfig("s1", "c7", "Hero", "12");
        SgameSDK.openDashboard(game);
        // The URL carries the default params plus the character fields saved by setUserConfig,
        // such as character_name "Hero" and character_level "12".
        Uri loaded = Uri.parse(shadowOf(webView(dashboard())).getLastLoadedUrl());
        assertEquals("https", loaded.getScheme());
        assertEquals("dashboard.example", loaded.getHost());
        assertEquals("/dashboard", loaded.getPath());
        assertEquals(SgameSDK.getInstance().getPref().getString("access_token"), loaded.getQueryParameter("access_token"));
        assertEquals("1", loaded.getQueryParameter("app_id"));
        assertEquals("Hero", loaded.getQueryParameter("character_name"));
        assertEquals("12", loaded.getQueryParameter("character_level"));

        // The close command is handled by the app and dismisses the dialog; the second open checks
        // the same close from the script.
        assertTrue(navigate(webView(dashboard()), "sstudiosdk://sgsCloseDashboard"));
        idleUntil(() -> shown() == null);

        SgameSDK.openDashboard(game);
        script(webView(dashboard()), false);
        idleUntil(() -> shown() == null);
    }

    @Test
    public void connectingFacebookBindsTheAccountAndCloses() throws Exception {
        SgameSDK.openDashboard(game);
        assertTrue(navigate(webView(dashboard()), "sstudiosdk://sgsConnectFacebook"));
        // The connect command starts FacebookActivity for result on the game activity, not on the
        // dialog.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", started.getComponent().getClassName());

        shadowOf(game).receiveResult(started, Activity.RESULT_OK, GameHost.facebookResult(started, "fb-token-7"));
        idleUntil(() -> shown() == null);
        // The bind request pairs the Facebook token with the player's saved access token, and a
        // success closes the dialog.
        assertEquals("fb-token-7", host.server.received("api/auth/connectbig4").get(0).get("big4_access_token"));
        assertEquals(SgameSDK.getInstance().getPref().getString("access_token"),
                host.server.received("api/auth/connectbig4").get(0).get("access_token"));
    }

    @Test
    public void refusedConnectionShowsTheMessageAndStaysOpen() throws Exception {
        SgameSDK.getInstance().getPref().saveString("access_token", "revoked");
        SgameSDK.openDashboard(game);
        script(webView(dashboard()), true);
        // The script's call reaches the main thread later, so the test waits for the started
        // activity before taking it.
        idleUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;

        shadowOf(game).receiveResult(started, Activity.RESULT_OK, GameHost.facebookResult(started, "fb-token-8"));
        // The server refuses "revoked": its message is shown as a toast and the dialog stays open.
        idleUntil(() -> "Invalid access token".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() != null);
    }

    private FloatingButton floatingButton() {
        ViewGroup content = game.findViewById(android.R.id.content);
        FloatingButton visible = null;
        // Fails if more than one FloatingButton child is visible; returns null when none is.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof FloatingButton && child.getVisibility() == View.VISIBLE) {
                assertEquals(null, visible);
                visible = (FloatingButton) child;
            }
        }
        return visible;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A zero meta state; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void floatingButtonOpensTheDashboardDragsAndHides() {
        SgameSDK.showFloatingButton(game);
        FloatingButton button = floatingButton();
        // The button is 60 dp wide, converted to pixels by the screen density, within a tolerance
        // of one pixel.
        assertEquals(SgameSDK.getInstance().getContext().getResources().getDisplayMetrics().density * 60,
                button.getLayoutParams().width, 1);
        assertEquals(R.drawable.ic_fab, shadowOf(button.getDrawable()).getCreatedFromResId());

        // A drag from (10, 10) to (110, 60) moves the button by the same offset, leaving its
        // margins at 100 and 50, and must not open the dashboard.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 110, 60);
        touch(button, MotionEvent.ACTION_UP, 110, 60);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        assertEquals(100, lp.leftMargin);
        assertEquals(50, lp.topMargin);
        GameHost.settle();
        assertEquals(null, shown());

        // Down and up at the same point count as a tap, which opens the dashboard.
        touch(button, MotionEvent.ACTION_DOWN, 110, 60);
        touch(button, MotionEvent.ACTION_UP, 110, 60);
        dashboard();

        SgameSDK.hideFloatingButton();
        // Hiding leaves no visible button.
        assertEquals(null, floatingButton());
        SgameSDK.showFloatingButton(game);
        // Showing twice still leaves exactly one visible button, which floatingButton checks, and
        // it is a new instance, not the hidden one.
        SgameSDK.showFloatingButton(game);
        assertFalse(floatingButton() == button);
    }
}
