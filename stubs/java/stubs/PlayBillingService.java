// Stand-in for the Google Play billing service (the store is not here): it lists what the host
// gives it and answers unpaid: it grants no purchase and owns nothing.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import com.android.vending.billing.IInAppBillingService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;

public class PlayBillingService extends IInAppBillingService.Stub {
    private static final String STORE_PACKAGE = "com.android.vending";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BUY_ACTION = "stubs.billing.BUY";
    private static final String INAPP = "inapp";
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> listings = new ConcurrentHashMap<>();
    private final List<String> consumed = new CopyOnWriteArrayList<>();

    private PlayBillingService(Context context) {
        this.context = context;
    }

    /** Registers a new instance under Robolectric as the billing service the library binds. */
    public static PlayBillingService install(Context context) {
        Application app = (Application) context.getApplicationContext();
        PlayBillingService service = new PlayBillingService(app);
        ComponentName component = new ComponentName(STORE_PACKAGE,
                "com.google.android.finsky.billing.iab.InAppBillingService");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(component);
        packages.addIntentFilterForService(component, new IntentFilter(BIND_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(component, service);
        return service;
    }

    /** Lists a one-time product; {@code price} is text in US dollars like "$0.99". */
    public void addListing(String productId, String title, String description, String price) {
        String digits = price.replaceAll("[^0-9.]", "");
        long micros = digits.isEmpty() ? 0 : new BigDecimal(digits).movePointRight(6).longValue();
        try {
            listings.put(productId, new JSONObject()
                    .put("productId", productId)
                    .put("type", INAPP)
                    .put("price", price)
                    .put("price_amount_micros", micros)
                    .put("price_currency_code", "USD")
                    .put("title", title)
                    .put("description", description)
                    .toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * What the store's purchase screen sends back for a buy intent it started: unpaid (user
     * canceled, no purchase data); the host delivers it with {@code Activity.RESULT_CANCELED}.
     */
    public Intent answer(Intent buyIntent) {
        if (buyIntent == null || !BUY_ACTION.equals(buyIntent.getAction())) {
            throw new IllegalArgumentException("not a buy intent of this service: " + buyIntent);
        }
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
    }

    /** The purchase tokens that consumePurchase was asked for, in order. */
    public List<String> consumed() {
        return new ArrayList<>(consumed);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here, whereas Play also answers OK for "subs" where
        // subscriptions are available.
        return INAPP.equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (INAPP.equals(type) && ids != null) {
            for (String id : ids) {
                if (listings.containsKey(id)) {
                    details.add(listings.get(id));
                }
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!INAPP.equals(type) || !listings.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        // The PendingIntent wraps an intent with this stub's own action rather than opening Play's
        // purchase screen, so nothing is shown or bought.
        Intent buy = new Intent(BUY_ACTION)
                .putExtra("productId", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        // Always returns three empty lists, so no purchase is ever owned; Play lists the items the
        // user owns.
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Records every token without checking ownership and always returns 8, ITEM_NOT_OWNED,
        // whereas Play returns 0 when it consumes an owned purchase.
        consumed.add(purchaseToken);
        return ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
            String newSku, String type, String developerPayload) {
        // This and the next two calls always answer BILLING_UNAVAILABLE, whereas Play carries out
        // the request.
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
            String continuationToken, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type,
            Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
