/*
 * Drives the payment screen end to end under Robolectric, against the host's in-memory game server
 * and the PlayBillingService installed into the host app. setUp serves the public half of a new
 * RSA key as the payment key and lists two products in each of two groups, both on the server and
 * in the store. Each test opens the screen through SgameSDK.openPayment, waits for a group's page
 * to have rows, and taps a row to capture the buy intent. It then feeds
 * PaymentActivity.onActivityResult either the store's unpaid answer or a purchase the test signs
 * with the private key. Assertions read the params the server recorded per path, the tokens the
 * store was asked to consume, the toasts shown, and whether the screen finished.
 */
package vn.prilerex.sdk.ui.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.prilerex.sdk.GameHost.idleUntil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.PlayBillingService;
import vn.prilerex.sdk.GameHost;
import vn.prilerex.sdk.R;
import vn.prilerex.sdk.SgameSDK;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Recreated by setUp for each test and closed by tearDown; singleGroupShowsNoTabStrip replaces
     * it partway through, and tearDown then closes the replacement.
     */
    private GameHost host;
    private PlayBillingService store;
    /**
     * A fresh RSA pair for each test. The public half is served as the payment key, and only
     * paid() uses the private half, to sign purchases.
     */
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
        host.playNow();

        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        host.server.setPaymentPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // Installed before the listings, because list() adds each product to this store as well as
        // to the server.
        store = PlayBillingService.install(host.app);
        // The tests index by this insertion order: page 0 is Gems (row 0 gems_10, row 1 gems_50)
        // and page 1 is Gold (row 1 gold_2, "Two bags of gold" at $2.99).
        list("Gems", "gems_10", "10 gems", "$0.99");
        list("Gems", "gems_50", "50 gems", "$3.99");
        list("Gold", "gold_1", "A bag of gold", "$1.99");
        list("Gold", "gold_2", "Two bags of gold", "$2.99");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Puts one product into a server group and adds the matching store listing, whose description
     * is "Buy " followed by the title.
     */
    private void list(String group, String id, String title, String price) {
        host.server.addProduct(group, id, "http://127.0.0.1:9/" + id + ".png");
        store.addListing(id, title, "Buy " + title, price);
    }

    /**
     * Opens the screen the way a game would, takes the intent the SDK started for a result from
     * the game activity, and builds PaymentActivity from it through create, start and resume. If
     * the SDK started nothing, the started record is null and this throws.
     */
    private PaymentActivity openPayment() {
        Activity game = host.game();
        SgameSDK.openPayment(game);
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PaymentActivity.class, started).setup().get();
    }

    /** The rows of a group's page, once the store listings are shown. */
    private static RecyclerView page(PaymentActivity payment, int position) {
        ViewPager pager = payment.findViewById(R.id.vp_product_group);
        // The pager has no adapter until the groups have loaded, so the test waits for one before
        // asking for a page.
        idleUntil(() -> pager.getAdapter() != null);
        RecyclerView rows = (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
        // Waits until at least one row is laid out, so callers can use getChildAt(0) or
        // getChildAt(1) without getting null.
        idleUntil(() -> rows != null && rows.getChildCount() > 0);
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row and gives the buy intent the store was asked to start. */
    private static Intent buy(PaymentActivity payment, View row) {
        row.performClick();
        // A row tap starts the store's buy PendingIntent for a result, and Robolectric records
        // that request. Unwrapping it yields the intent PlayBillingService.getBuyIntent built,
        // which carries the productId and developerPayload extras.
        ShadowActivity.IntentSenderRequest request = shadowOf(payment).getLastIntentSenderRequest();
        PendingIntent pending = ((RoboIntentSender) request.intentSender).getPendingIntent();
        return shadowOf(pending).getSavedIntent();
    }

    /** Test code alone makes a purchase paid: Play's answer, signed with the game's key. */
    private Intent paid(Intent buy, String token) throws Exception {
        // Builds the purchase JSON in the shape Play returns. productId and developerPayload are
        // copied from the buy intent so they agree with what was requested, and purchaseState 0 is
        // Play's purchased state.
        String purchase = new JSONObject()
                .put("orderId", "GPA.1234")
                .put("packageName", host.app.getPackageName())
                .put("productId", buy.getStringExtra("productId"))
                .put("purchaseTime", 1000L)
                .put("purchaseState", 0)
                .put("developerPayload", buy.getStringExtra("developerPayload"))
                .put("purchaseToken", token)
                .toString();
        // Signs the exact JSON string with the private key. The Base64 signature is returned with
        // RESPONSE_CODE 0, which is Play's OK.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(purchase.getBytes());
        return new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signature.sign()));
    }

    @Test
    public void paidPurchaseIsReportedConsumedAndEndsTheScreen() throws Exception {
        PaymentActivity payment = openPayment();
        Intent buy = buy(payment, page(payment, 0).getChildAt(0));
        assertEquals("gems_10", buy.getStringExtra("productId"));

        // On the paid path, an order is created for the tapped product, the receipt goes to
        // payiap, the token is consumed in the store, and the screen finishes with RESULT_OK.
        payment.onActivityResult(32459, Activity.RESULT_OK, paid(buy, "token-1"));
        idleUntil(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        assertEquals("gems_10", host.server.received("api/mobile/createpay").get(0).get("package_id"));
        assertEquals("token-1", store.consumed().get(0));

        String sent = host.server.received("api/mobile/payiap").get(0).get("receipt");
        // The receipt arrives Base64-encoded, and the MIME decoder also accepts line breaks in it.
        // Every field of the signed purchase must come back unchanged.
        JSONObject receipt = new JSONObject(new String(Base64.getMimeDecoder().decode(sent)));
        assertEquals("GPA.1234", receipt.getString("orderId"));
        assertEquals("gems_10", receipt.getString("productId"));
        assertEquals(1000L, receipt.getLong("purchaseTime"));
        assertEquals(0, receipt.getInt("purchaseState"));
        assertEquals(buy.getStringExtra("developerPayload"), receipt.getString("developerPayload"));
        assertEquals("token-1", receipt.getString("purchaseToken"));
        assertEquals(host.app.getPackageName(), receipt.getString("packageName"));
    }

    @Test
    public void groupsAreTabsOfTheirListings() {
        PaymentActivity payment = openPayment();
        // Page 1 is the Gold group and row 1 is its second listing, gold_2. Its title, description
        // and price come from the store listing, not from the server.
        View row = page(payment, 1).getChildAt(1);
        assertEquals("Two bags of gold", text(row, R.id.tv_title));
        assertEquals("Buy Two bags of gold", text(row, R.id.tv_description));
        assertEquals("$2.99", text(row, R.id.tv_price));

        TabLayout tabs = payment.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        assertEquals("Gold", tabs.getTabAt(1).getText().toString());
        // The screen asks listiap for grouped products; with group set to 1, the server answers
        // one object per group, each holding its packages.
        assertEquals("1", host.server.received("api/mobile/listiap").get(0).get("group"));
    }

    @Test
    public void singleGroupShowsNoTabStrip() throws Exception {
        // Replaces the setUp host with one whose server holds a single group with one product. The
        // payment key is set again because this is a new server.
        host.close();
        host = new GameHost();
        host.server.setPaymentPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        host.server.addProduct("Gems", "gems_10", "");
        PaymentActivity payment = openPayment();
        assertEquals("10 gems", text(page(payment, 0).getChildAt(0), R.id.tv_title));
        // With only one group, the tab strip is hidden rather than showing a single tab.
        assertEquals(View.GONE, payment.findViewById(R.id.tab_layout).getVisibility());
    }

    @Test
    public void unpaidPurchaseGrantsNothing() {
        PaymentActivity payment = openPayment();
        Intent buy = buy(payment, page(payment, 0).getChildAt(1));
        // The store's unpaid answer is RESPONSE_CODE 1 with no purchase data. The screen stays
        // open and no order is created.
        payment.onActivityResult(32459, Activity.RESULT_CANCELED, store.answer(buy));
        GameHost.settle();
        assertFalse(payment.isFinishing());
        assertTrue(host.server.received("api/mobile/createpay").isEmpty());
    }

    @Test
    public void refusedReceiptShowsTheMessageAndStays() throws Exception {
        PaymentActivity payment = openPayment();
        Intent buy = buy(payment, page(payment, 0).getChildAt(0));
        // The purchase is signed like a valid one but has an empty purchase token. The server's
        // payiap answers with the message the toast is expected to show, and the screen stays
        // open.
        payment.onActivityResult(32459, Activity.RESULT_OK, paid(buy, ""));
        idleUntil(() -> "Receipt has no purchase token".equals(ShadowToast.getTextOfLatestToast()));
        GameHost.settle();
        assertFalse(payment.isFinishing());
    }

    /** A paid purchase while the server is lost at the path: its error shows, the screen stays. */
    private PaymentActivity paidWhileLost(String path) throws Exception {
        // drop makes the server close every later request on that path without answering. The
        // helper waits for exactly one toast, the error, and checks that the screen did not
        // finish.
        host.server.drop(path);
        PaymentActivity payment = openPayment();
        Intent buy = buy(payment, page(payment, 0).getChildAt(0));
        payment.onActivityResult(32459, Activity.RESULT_OK, paid(buy, "token-1"));
        idleUntil(() -> ShadowToast.shownToastCount() == 1);
        GameHost.settle();
        assertFalse(payment.isFinishing());
        return payment;
    }

    @Test
    public void lostServerAtTheOrderShowsTheErrorAndConsumesNothing() throws Exception {
        paidWhileLost("api/mobile/createpay");
        // When createpay is lost there is no order, so payiap is never called and the store is
        // asked to consume nothing.
        assertTrue(host.server.received("api/mobile/payiap").isEmpty());
        assertTrue(store.consumed().isEmpty());
    }

    @Test
    public void lostServerAtTheReceiptShowsTheErrorAndConsumes() throws Exception {
        paidWhileLost("api/mobile/payiap");
        // When only payiap is lost, the purchase is still consumed in the store.
        assertEquals("token-1", store.consumed().get(0));
    }

    @Test
    public void refusedAppInfoShowsRetryWhichStartsOver() {
        // A null key makes api/mobile/app answer with an error, so the screen never reaches
        // listiap and shows the retry button instead.
        host.server.setPaymentPublicKey(null);
        PaymentActivity payment = openPayment();
        View retry = payment.findViewById(R.id.btn_retry);
        idleUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertTrue(host.server.received("api/mobile/listiap").isEmpty());

        host.server.setPaymentPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // Retry hides the button at once and starts over; with the key served again, the first
        // page fills.
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertNotNull(page(payment, 0));
    }

    @Test
    public void noBillingServiceShowsPaymentNotAvailable() throws Exception {
        // Removing Play's billing service component leaves no billing service to bind, and the
        // screen is expected to toast payment_not_available.
        shadowOf(host.app.getPackageManager()).removeService(
                new android.content.ComponentName("com.android.vending", "com.google.android.finsky.billing.iab.InAppBillingService"));
        PaymentActivity payment = openPayment();
        String expected = payment.getString(R.string.payment_not_available);
        idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
