/*
 * Runs an in-app purchase flow on Google Play billing through BillingProcessor. Startup follows a
 * fixed chain: onCreate asks the presenter for the payment public key, doneGetPaymentPublicToken
 * builds and initializes bp with it, and onBillingInitialized requests product groups. The
 * returned groups get their SkuDetails fetched off the UI thread before they are shown as tabbed
 * pages. A purchase leads to onProductPurchased; the presenter then obtains an order id and
 * processes the payment on the server, and the purchase is consumed whatever the outcome. Only
 * success closes the activity with RESULT_OK.
 */
package vn.prilerex.sdk.ui.payment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import vn.prilerex.sdk.R;
import vn.prilerex.sdk.data.model.payment.Product;
import vn.prilerex.sdk.data.model.payment.ProductGroup;
import vn.prilerex.sdk.listener.Callback;
import vn.prilerex.sdk.ui.base.BaseActivity;

public class PaymentActivity extends BaseActivity<PaymentPresenter, PaymentView>
        implements PaymentView, BillingProcessor.IBillingHandler {
    /**
     * Null until the public key arrives; every method that uses it assumes the startup chain has
     * reached doneGetPaymentPublicToken.
     */
    BillingProcessor bp;

    @Override
    protected PaymentPresenter providePresenter() {
        return new PaymentPresenter();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        initUI();

        // Starts the chain, because billing cannot be built until the key comes back.
        getPresenter().getPaymentPublicKey();
    }

    private void initUI() {
        RecyclerView rvProduct = findViewById(R.id.rv_product);
        rvProduct.setLayoutManager(new LinearLayoutManager(this));

        // The single-list adapter routes taps straight to buyProduct.
        ProductAdapter adapter = new ProductAdapter(new Callback<SkuDetails>() {
            @Override
            public void onCallback(SkuDetails selectedProduct) {
                buyProduct(selectedProduct);
            }
        });

        rvProduct.setAdapter(adapter);
    }

    /**
     * Used when the server returns a flat product list; fills in each Product's SkuDetails and
     * then shows the list in rv_product.
     */
    private void getSkuDetails(List<Product> products) {
        boolean isIabServiceAvailable = BillingProcessor.isIabServiceAvailable(this);

        Timber.e("isIabServiceAvailable=" + isIabServiceAvailable);

        if (isIabServiceAvailable) {
            showLoading();

            // The Play listing query blocks, so it runs on a plain thread and its result is posted
            // back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> productIds = new ArrayList<>();
                    for (Product product : products) {
                        productIds.add(product.getPackageId());
                    }

                    final List<SkuDetails> skuDetailsList = bp.getPurchaseListingDetails(productIds);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();

                            // A null listing means the query failed and there is nothing to show,
                            // so the activity closes.
                            if (skuDetailsList == null) {
                                Toast.makeText(PaymentActivity.this,  R.string.get_products_failed, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                for (SkuDetails item : skuDetailsList) {
                                    Timber.e(item.toString());
                                }

                                // Matching is by package id, and break stops at the first match; a
                                // product with no matching listing keeps its SkuDetails unchanged.
                                // Example: ids [a, b] with listings [b] set only b's details.
                                for (Product product : products) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        if (product.getPackageId().equals(skuDetails.productId)) {
                                            product.setSkuDetails(skuDetails);
                                            break;
                                        }
                                    }
                                }

                                displayProducts(products);
                            }
                        }
                    });
                }
            }).start();
        } else {
            // With no billing service, no loading indicator is shown and the activity stays open
            // with only a toast.
            Toast.makeText(this, R.string.payment_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Group variant: flattens the packages of all groups into one id list, so a single query
     * covers every tab.
     */
    private void getSkuDetailsGroup(List<ProductGroup> productGroups) {
        boolean isIabServiceAvailable = BillingProcessor.isIabServiceAvailable(this);

        Timber.e("isIabServiceAvailable=" + isIabServiceAvailable);

        if (isIabServiceAvailable) {
            showLoading();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Example: groups with packages [a, b] and [c] produce ids [a, b, c].
                    ArrayList<String> productIds = new ArrayList<>();
                    for (ProductGroup group : productGroups) {
                        for (Product product : group.getPackages()) {
                            productIds.add(product.getPackageId());
                        }
                    }

                    final List<SkuDetails> skuDetailsList = bp.getPurchaseListingDetails(productIds);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();

                            if (skuDetailsList == null) {
                                Toast.makeText(PaymentActivity.this,  R.string.get_products_failed, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                for (SkuDetails item : skuDetailsList) {
                                    Timber.e(item.toString());
                                }

                                // Every group's packages are matched against the same result list,
                                // so a package id present in two groups gets the same listing in
                                // both.
                                for (ProductGroup group : productGroups) {
                                    for (Product product : group.getPackages()) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            if (product.getPackageId().equals(skuDetails.productId)) {
                                                product.setSkuDetails(skuDetails);
                                                break;
                                            }
                                        }
                                    }
                                }

                                displayProductGroups(productGroups);
                            }
                        }
                    });
                }
            }).start();
        } else {
            Toast.makeText(this, R.string.payment_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    private void displayProducts(List<Product> products) {
        RecyclerView rvProduct = findViewById(R.id.rv_product);
        ((ProductAdapter)rvProduct.getAdapter()).setProductList(products);
    }

    private void displayProductGroups(List<ProductGroup> productGroups) {
        ViewPager vpProductGroup = findViewById(R.id.vp_product_group);
        // Pages are built from the groups after their SkuDetails have been filled in; each page's
        // fragment receives its packages as JSON arguments.
        vpProductGroup.setAdapter(new ProductPagerAdapter(getFragmentManager(), productGroups));

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Tabs appear only for two or more groups; a single group is shown without a tab strip.
        if (productGroups.size() > 1) {
            tabLayout.setupWithViewPager(vpProductGroup);
        } else {
            //hide tab layout
            tabLayout.setVisibility(View.GONE);
        }
    }

    private void buyProduct(SkuDetails skuDetails) {
        // The purchase outcome comes back through onActivityResult, which hands it to bp.
        bp.purchase(this, skuDetails.productId);
    }

    /**
     * Consuming lets the same managed product be bought again. The call blocks, so it runs off the
     * UI thread, and the result code is applied afterwards on the UI thread.
     */
    private void consumeProduct(final String productId, final int activityResultCode) {
        showLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                bp.consumePurchase(productId);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Timber.e("done consumeProduct(); productId=" + productId);

                        hideLoading();

                        doneConsumeProduct(activityResultCode);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails transactionDetails) {
        Timber.e("onProductPurchased()");

        Timber.e("onProductPurchased() productId=" + productId);
        Timber.e("onProductPurchased() TransactionDetails=" + transactionDetails.toString());
        // The presenter first obtains an order id; doneGetOrderId then passes both values on to
        // processPaymentInApp.
        getPresenter().getOrderId(transactionDetails);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Timber.e("onPurchaseHistoryRestored()");
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable throwable) {
        Timber.e("onBillingError()");
    }

    @Override
    public void onBillingInitialized() {
        Timber.e("onBillingInitialized()");

        // Product loading starts only once billing is ready, because the SkuDetails queries need
        // an initialized bp.
        getPresenter().getProductGroup();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.e("onActivityResult()");

        // handleActivityResult returns false for requests that bp did not start, and those go to
        // the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // bp is null if the activity is destroyed before the key arrives; release frees the
        // billing service connection.
        if (bp != null)
            bp.release();

        super.onDestroy();
    }

    @Override
    public void doneGetPaymentPublicToken(String paymentPublicToken) {
        // Created here rather than in onCreate because it needs the key; initialize leads on to
        // onBillingInitialized.
        bp = BillingProcessor.newBillingProcessor(this, paymentPublicToken, this);
        bp.initialize();
    }

    @Override
    public void onGetProductFailed() {
        // Retry restarts the whole chain from the public key, and the button hides itself once
        // pressed.
        findViewById(R.id.btn_retry).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.btn_retry).setVisibility(View.GONE);
                getPresenter().getPaymentPublicKey();
            }
        });
    }

    @Override
    public void doneGetProducts(List<Product> products) {
        getSkuDetails(products);
    }

    @Override
    public void doneGetProductGroups(List<ProductGroup> productGroups) {
        getSkuDetailsGroup(productGroups);
    }

    @Override
    public void doneGetOrderId(TransactionDetails transactionDetails, String orderId) {
        getPresenter().processPaymentInApp(transactionDetails, orderId);
    }

    @Override
    public void processPaymentSuccess(TransactionDetails transactionDetails) {
        // Both outcomes consume the purchase; the result code passed decides what happens
        // afterwards.
        consumeProduct(transactionDetails.purchaseInfo.purchaseData.productId, RESULT_OK);
    }

    @Override
    public void processPaymentFailed(TransactionDetails transactionDetails) {
        consumeProduct(transactionDetails.purchaseInfo.purchaseData.productId, RESULT_CANCELED);
    }

    /**
     * Only RESULT_OK sets a result and closes the screen; with any other code the activity stays
     * open on the product list.
     */
    private void doneConsumeProduct(int activityResultCode) {
        if (activityResultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }


    /**
     * Builds one PaymentFragment per group up front, in the groups' order, and each fragment
     * forwards taps to buyProduct.
     */
    class ProductPagerAdapter extends FragmentPagerAdapter {
        List<PaymentFragment> fragments;
        List<ProductGroup> productGroups;

        public ProductPagerAdapter(FragmentManager fm, List<ProductGroup> productGroups) {
            super(fm);
            this.productGroups = productGroups;
            fragments = new ArrayList<>();
            for (ProductGroup productGroup: productGroups) {
                fragments.add(PaymentFragment.getInstance(productGroup.getPackages(), new Callback<SkuDetails>() {
                    @Override
                    public void onCallback(SkuDetails skuDetails) {
                        buyProduct(skuDetails);
                    }
                }));
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return productGroups == null ? 0: productGroups.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles come from each group's type.
            return productGroups.get(position).getType();
        }
    }
}
