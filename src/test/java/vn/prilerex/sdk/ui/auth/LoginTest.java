package vn.prilerex.sdk.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.prilerex.sdk.GameHost.click;
import static vn.prilerex.sdk.GameHost.idleUntil;
import static vn.prilerex.sdk.GameHost.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import vn.prilerex.sdk.GameHost;
import vn.prilerex.sdk.R;
import vn.prilerex.sdk.SgameSDK;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
        // Seeded before each test for the email, saved-token and notice tests.
        host.server.addAccount("linh", "linh@example.com", "secret");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static String savedToken() {
        return SgameSDK.getInstance().getPref().getString("access_token");
    }

    /** The game's result: RESULT_OK with the user's JSON, whose token is the one saved. */
    private static JSONObject userInfo(Activity login) throws Exception {
        // The result is only final once the activity is finishing, so the wait must come before
        // reading it; checking the token against prefs ties the returned user to what was
        // persisted.
        idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        JSONObject user = new JSONObject(shadowOf(login).getResultIntent().getStringExtra("user_info"));
        assertEquals(savedToken(), user.getString("access_token"));
        return user;
    }

    private static void showsForm(Activity login) {
        // The play-now button marks the main form as shown.
        idleUntil(() -> login.findViewById(R.id.btn_play_now) != null);
    }

    private static void tap(Activity login, int id) {
        // Views appear only after an asynchronous fragment change, so clicking before the wait
        // would find no view.
        idleUntil(() -> login.findViewById(id) != null);
        click(login, id);
    }

    /**
     * Email sign-in takes two screens: the email is entered first, and the password field only
     * exists after btn_login_email moves to the next screen.
     */
    private static void emailLogin(Activity login, String email, String password) {
        showsForm(login);
        type(login, R.id.et_email, email);
        tap(login, R.id.btn_login_email);
        idleUntil(() -> login.findViewById(R.id.et_password) != null);
        type(login, R.id.et_password, password);
        // The login button sits on the same screen as the password field, so it needs no extra
        // wait.
        click(login, R.id.btn_login);
    }

    private void signInAsLinh() throws Exception {
        LoginActivity login = host.openLogin();
        emailLogin(login, "linh@example.com", "secret");
        userInfo(login);
    }

    private static AlertDialog notice(Activity login, AlertDialog previous) {
        // The dialog must differ from previous so that, after a retry, the wait ends on the newly
        // shown notice and not on the one just dismissed; pass null for the first.
        idleUntil(() -> noticeDialog(login) != null && noticeDialog(login) != previous && noticeDialog(login).isShowing());
        return noticeDialog(login);
    }

    private static AlertDialog noticeDialog(Activity login) {
        // Returns the dialog of the first NoticeDialog fragment found, or null when none is added.
        for (Fragment fragment : login.getFragmentManager().getFragments()) {
            if (fragment instanceof NoticeDialog) {
                return (AlertDialog) ((NoticeDialog) fragment).getDialog();
            }
        }
        return null;
    }

    @Test
    public void playNowReturnsTheUserWithItsToken() throws Exception {
        LoginActivity login = host.openLogin();
        tap(login, R.id.btn_play_now);
        // A play-now user is a guest whose name starts with "guest", and a token is saved for it.
        assertTrue(userInfo(login).getString("username").startsWith("guest"));
        assertFalse(savedToken().isEmpty());
    }

    @Test
    public void emailLoginShowsTheRefusalThenSignsIn() throws Exception {
        LoginActivity login = host.openLogin();
        emailLogin(login, "linh@example.com", "wrong");
        // A wrong password shows the server's refusal as a toast and keeps the activity open, so
        // the same password screen is reused for the retry below.
        idleUntil(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        type(login, R.id.et_password, "secret");
        click(login, R.id.btn_login);
        assertEquals("linh", userInfo(login).getString("username"));
    }

    @Test
    public void emptyEmailShowsTheErrorAndOpensNothing() {
        LoginActivity login = host.openLogin();
        showsForm(login);
        // The empty email is refused on the form: the error becomes visible and the password
        // screen is never opened.
        click(login, R.id.btn_login_email);
        GameHost.settle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_invalid_email).getVisibility());
        assertNull(login.findViewById(R.id.et_password));
    }

    @Test
    public void signUpCreatesAnAccountThatCanSignInByEmail() throws Exception {
        LoginActivity login = host.openLogin();
        tap(login, R.id.btn_sign_up);
        idleUntil(() -> login.findViewById(R.id.et_username) != null);
        type(login, R.id.et_username, "minh");
        type(login, R.id.et_email, "minh@example.com");
        type(login, R.id.et_password, "pass1");
        click(login, R.id.btn_sign_up);
        assertEquals("minh", userInfo(login).getString("username"));

        // Logging out first clears the saved token, so the second LoginActivity shows the form
        // again.
        SgameSDK.logout(() -> { });
        LoginActivity again = host.openLogin();
        emailLogin(again, "minh@example.com", "pass1");
        assertEquals("minh", userInfo(again).getString("username"));
    }

    @Test
    public void facebookTokenIsExchangedForTheGamesToken() throws Exception {
        LoginActivity login = host.openLogin();
        tap(login, R.id.btn_login_facebook);
        // The Facebook button starts FacebookActivity for result; feeding back a result that
        // carries "fb-token-1" completes the sign-in.
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", started.getComponent().getClassName());

        shadowOf(login).receiveResult(started, Activity.RESULT_OK, GameHost.facebookResult(started, "fb-token-1"));
        assertTrue(userInfo(login).getString("username").startsWith("fb"));
        // The Facebook token reaches the server as big4_access_token on loginbig4, and a Facebook
        // user's name starts with "fb".
        assertEquals("fb-token-1", host.server.received("api/auth/loginbig4").get(0).get("big4_access_token"));
    }

    @Test
    public void recreatedFormIsShownOnceAndStillSignsIn() throws Exception {
        ActivityController<LoginActivity> controller = host.startLogin();
        showsForm(controller.get());
        // After recreation exactly one fragment may remain, so the form is not added a second
        // time.
        LoginActivity login = controller.recreate().get();
        showsForm(login);
        assertEquals(1, login.getFragmentManager().getFragments().size());
        tap(login, R.id.btn_play_now);
        assertTrue(userInfo(login).getString("username").startsWith("guest"));
    }

    @Test
    public void savedTokenSkipsTheForm() throws Exception {
        signInAsLinh();

        LoginActivity second = host.openLogin();
        // With a token saved by the earlier sign-in, the second activity returns linh without the
        // form ever appearing.
        assertEquals("linh", userInfo(second).getString("username"));
        assertNull(second.findViewById(R.id.btn_play_now));
    }

    @Test
    public void refusedTokenClearsThePrefsAndShowsTheForm() {
        // The server refuses "revoked", so both the token and the server_id must be cleared and
        // the form shown.
        SgameSDK.getInstance().getPref().saveString("access_token", "revoked");
        SgameSDK.getInstance().getPref().saveString("server_id", "s1");
        LoginActivity login = host.openLogin();
        showsForm(login);
        assertEquals("", savedToken());
        assertEquals("", SgameSDK.getInstance().getPref().getString("server_id"));
    }

    @Test
    public void lostServerShowsTheErrorAndKeepsTheSavedToken() {
        SgameSDK.getInstance().getPref().saveString("access_token", "saved");
        // With api/auth/me dropped, the check gets no answer: exactly one error toast is shown and
        // the saved token stays.
        host.server.drop("api/auth/me");
        host.openLogin();
        idleUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("saved", savedToken());
    }

    @Test
    public void noticeActionsRetrySignOutOrOpenTheDetails() throws Exception {
        signInAsLinh();
        // From now on the server answers linh's checks with this notice and its details link.
        host.server.setNotice("linh", "Account under review", "https://example.com/review");

        LoginActivity login = host.openLogin();
        AlertDialog dialog = notice(login, null);
        assertEquals("Account under review", shadowOf(dialog).getMessage().toString());
        int checks = host.server.received("api/auth/me").size();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog = notice(login, dialog);
        // The positive button retries the check: one more me request and a new notice dialog,
        // while the activity stays open.
        assertEquals(checks + 1, host.server.received("api/auth/me").size());
        assertFalse(login.isFinishing());

        // The neutral button opens the details link with ACTION_VIEW and finishes the flow.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleUntil(login::isFinishing);
        Intent detail = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, detail.getAction());
        assertEquals("https://example.com/review", detail.getDataString());

        LoginActivity signOut = host.openLogin();
        // The negative button signs out, which clears the saved token.
        notice(signOut, null).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil(signOut::isFinishing);
        assertEquals("", savedToken());
    }

    @Test
    public void noticeClosedWithoutActionEndsTheFlow() throws Exception {
        signInAsLinh();
        host.server.setNotice("linh", "Maintenance", "https://example.com/status");

        LoginActivity login = host.openLogin();
        // Cancelling the notice without choosing an action finishes with RESULT_CANCELED.
        notice(login, null).cancel();
        idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() {
        LoginActivity login = host.openLogin();
        showsForm(login);
        // Forgot password is reached from the password screen, so an email is typed first to get
        // past btn_login_email.
        type(login, R.id.et_email, "linh@example.com");
        tap(login, R.id.btn_login_email);
        tap(login, R.id.btn_forgot_password);
        idleUntil(() -> login.findViewById(R.id.btn_continue) != null);

        type(login, R.id.et_username, "linh");
        // An invalid email only shows the error; the forgotpass count of one below proves no
        // request was sent for it.
        type(login, R.id.et_email, "not-an-email");
        click(login, R.id.btn_continue);
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_invalid_email).getVisibility());

        type(login, R.id.et_email, "linh@example.com");
        click(login, R.id.btn_continue);
        idleUntil(() -> "A new password has been sent to linh@example.com".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, host.server.received("api/auth/forgotpass").size());

        // btn_login on the forgot-password screen leads back to the main form.
        click(login, R.id.btn_login);
        showsForm(login);
    }

    @Test
    public void logoutClearsThePrefsAndTheNextLoginShowsTheForm() throws Exception {
        LoginActivity first = host.openLogin();
        tap(first, R.id.btn_play_now);
        userInfo(first);

        boolean[] called = {false};
        SgameSDK.logout(() -> called[0] = true);
        // The callback has run by the time logout returns, as it is asserted right after the call.
        assertTrue(called[0]);
        assertEquals("", savedToken());
        showsForm(host.openLogin());
    }
}
