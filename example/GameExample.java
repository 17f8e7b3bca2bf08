/*
 * A game's side of the SDK, run under Robolectric against the stand-ins in stubs/ (the game's
 * server and Google Play billing): it initialises the SDK, signs in with play now and prints the
 * user_info it gets back, then opens the payment screen and prints what it lists.
 *
 *     mvn -B -ntp test -Dtest=GameExample
 */
import static org.robolectric.Shadows.shadowOf;
import static vn.prilerex.sdk.GameHost.idleUntil;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PlayBillingService;
import vn.prilerex.sdk.GameHost;
import vn.prilerex.sdk.R;
import vn.prilerex.sdk.SgameSDK;
import vn.prilerex.sdk.ui.auth.LoginActivity;
import vn.prilerex.sdk.ui.payment.PaymentActivity;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        // the game's server stand-in, the SDK pointed at it and initialised as a game with Facebook
        // and Firebase set up would do
        try (GameHost host = new GameHost()) {
            // the game's server and the store, with two groups of products
            host.server.setPaymentPublicKey(Base64.getEncoder().encodeToString(
                    KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()));
            PlayBillingService store = PlayBillingService.install(host.app);
            String[][] products = {{"Gems", "gems_10", "10 gems", "$0.99"}, {"Gems", "gems_50", "50 gems", "$3.99"},
                    {"Gold", "gold_1", "A bag of gold", "$1.99"}};
            for (String[] product : products) {
                host.server.addProduct(product[0], product[1], "");
                store.addListing(product[1], product[2], "Buy " + product[2], product[3]);
            }

            LoginActivity login = host.openLogin();
            idleUntil(() -> login.findViewById(R.id.btn_play_now) != null);
            login.findViewById(R.id.btn_play_now).performClick();
            idleUntil(login::isFinishing);
            System.out.println("user_info: " + shadowOf(login).getResultIntent().getStringExtra("user_info"));

            Activity game = host.game();
            SgameSDK.openPayment(game);
            PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class,
                    shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
            ViewPager pager = payment.findViewById(R.id.vp_product_group);
            idleUntil(() -> pager.getAdapter() != null);
            PagerAdapter groups = pager.getAdapter();
            for (int i = 0; i < groups.getCount(); i++) {
                System.out.println(groups.getPageTitle(i) + ":");
                RecyclerView rows = (RecyclerView) ((FragmentPagerAdapter) groups).getItem(i).getView();
                idleUntil(() -> rows.getChildCount() > 0);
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
}
