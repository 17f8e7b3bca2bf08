/*
 * A game's side of the SDK, run under Robolectric against the stand-ins in stubs/ (the game's
 * server and Google Play billing): it initialises the SDK, signs in with play now and prints the
 * user_info it gets back, then opens the payment screen and prints what it lists.
 *
 *     mvn -B -ntp test -Dtest=GameExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameServer;
import stubs.PlayBillingService;
import vn.prilerex.sdk.R;
import vn.prilerex.sdk.SgameSDK;
import vn.prilerex.sdk.ui.auth.LoginActivity;
import vn.prilerex.sdk.ui.payment.PaymentActivity;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (GameServer server = new GameServer()) {
            // the game's server and the store, with two groups of products
            server.setPaymentPublicKey(Base64.getEncoder().encodeToString(
                    KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()));
            PlayBillingService store = PlayBillingService.install(app);
            String[][] products = {{"Gems", "gems_10", "10 gems", "$0.99"}, {"Gems", "gems_50", "50 gems", "$3.99"},
                    {"Gold", "gold_1", "A bag of gold", "$1.99"}};
            for (String[] product : products) {
                server.addProduct(product[0], product[1], "");
                store.addListing(product[1], product[2], "Buy " + product[2], product[3]);
            }
            System.setProperty("sgame.endpoint", server.url());

            // what an installed game with Facebook and Firebase set up has
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[] {new Signature("0123456789abcdef")};
            FacebookSdk.sdkInitialize(app);
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:1234567890:android:0123456789abcdef")
                    .setApiKey("AIzaSyA-standin-key-0000000000000000000")
                    .setProjectId("stand-in")
                    .build());

            SgameSDK.init(app);
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();

            SgameSDK.login(game);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                    shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
            runUntil(() -> login.findViewById(R.id.btn_play_now) != null);
            login.findViewById(R.id.btn_play_now).performClick();
            runUntil(login::isFinishing);
            System.out.println("user_info: " + shadowOf(login).getResultIntent().getStringExtra("user_info"));

            SgameSDK.openPayment(game);
            PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class,
                    shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
            ViewPager pager = payment.findViewById(R.id.vp_product_group);
            runUntil(() -> pager.getAdapter() != null);
            PagerAdapter groups = pager.getAdapter();
            for (int i = 0; i < groups.getCount(); i++) {
                System.out.println(groups.getPageTitle(i) + ":");
                RecyclerView rows = (RecyclerView) ((FragmentPagerAdapter) groups).getItem(i).getView();
                runUntil(() -> rows.getChildCount() > 0);
                for (int row = 0; row < rows.getChildCount(); row++) {
                    View item = rows.getChildAt(row);
                    System.out.println("  " + text(item, R.id.tv_title) + "  " + text(item, R.id.tv_price));
                }
            }
        }
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** The game's UI thread at work until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
