/*
 * Callbacks the payment presenter invokes on the screen with server results and purchase outcomes;
 * showLoading, hideLoading and showError are inherited.
 */
package vn.prilerex.sdk.ui.payment;

import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.List;

import vn.prilerex.sdk.data.model.payment.Product;
import vn.prilerex.sdk.data.model.payment.ProductGroup;
import vn.prilerex.sdk.ui.base.BaseView;

public interface PaymentView extends BaseView {
    void doneGetPaymentPublicToken(String publicToken);

    void onGetProductFailed();

    void doneGetProducts(List<Product> products);

    void doneGetProductGroups(List<ProductGroup> packageGroup);

    /**
     * Receives the purchase back, paired with the server order id.
     */
    void doneGetOrderId(TransactionDetails result, String orderId);


    void processPaymentSuccess(TransactionDetails transactionDetails);

    void processPaymentFailed(TransactionDetails transactionDetails);
}
