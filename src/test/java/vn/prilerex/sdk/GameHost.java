package vn.prilerex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.GameServer;
import vn.prilerex.sdk.ui.auth.LoginActivity;

/**
 * The game's side in tests: starts the server stand-in, points the SDK at it, does what a game's
 * merged manifest would (Facebook and Firebase), calls SgameSDK.init and gives a game activity.
 */
public final class GameHost implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final GameServer server;

    public GameHost() throws Exception {
        server = new GameServer();
        System.setProperty("sgame.endpoint", server.url());
        // an installed app is signed and holds its normal permissions
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        FacebookSdk.sdkInitialize(app);
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:1234567890:android:0123456789abcdef")
                    .setApiKey("AIzaSyA-standin-key-0000000000000000000")
                    .setProjectId("stand-in")
                    .build());
        }
        SgameSDK.init(app);
    }

    public Activity game() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** SgameSDK.login from a game activity, and the LoginActivity it starts. */
    public LoginActivity openLogin() {
        return startLogin().get();
    }

    /** The same, with the controller that takes the LoginActivity through the system's steps. */
    public ActivityController<LoginActivity> startLogin() {
        Activity game = game();
        SgameSDK.login(game);
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, started).setup();
    }

    /** Signs in through the SDK's play-now button. */
    public void playNow() {
        LoginActivity login = openLogin();
        idleUntil(() -> login.findViewById(R.id.btn_play_now) != null);
        click(login, R.id.btn_play_now);
        idleUntil(login::isFinishing);
    }

    /**
     * What Facebook's login screen sends back when the player signs in there with this token:
     * Facebook's servers are out of reach, so the host hands the result in.
     */
    public static Intent facebookResult(Intent started, String token) throws Exception {
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user",
                Arrays.asList("email"), null, null, null, null, null);
        Method createTokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        createTokenResult.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) createTokenResult.invoke(null, request, accessToken));
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Runs the main looper until the condition holds, as the game's UI thread would. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper a while, for checks that nothing more happens. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Override
    public void close() {
        server.close();
    }
}
