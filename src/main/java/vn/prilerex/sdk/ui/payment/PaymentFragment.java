/*
 * Lists one group's products in a RecyclerView and relays taps to a callback supplied by the host.
 * The products travel through the fragment arguments as a Gson JSON string and are parsed back in
 * initUI. The callback is kept only in a field set by getInstance.
 */
package vn.prilerex.sdk.ui.payment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.anjlab.android.iab.v3.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import vn.prilerex.sdk.R;
import vn.prilerex.sdk.data.model.payment.Product;
import vn.prilerex.sdk.listener.Callback;
import vn.prilerex.sdk.ui.base.BaseFragmentImpl;

public class PaymentFragment extends BaseFragmentImpl {
    private static final String KEY_PRODUCT_LIST = "product_list";

    View rootView;
    Callback<SkuDetails> selectedProductCallback;

    public static PaymentFragment getInstance(List<Product> products, Callback<SkuDetails> productCallback) {
        PaymentFragment fragment = new PaymentFragment();

        Bundle args = new Bundle();
        // Storing JSON in the arguments lets the list be rebuilt whenever the view is recreated.
        args.putString(KEY_PRODUCT_LIST, new Gson().toJson(products));
        fragment.setArguments(args);
        // The callback is not stored in the arguments, so a fragment recreated by the system has
        // it null, and the null check in initUI then ignores taps.
        fragment.selectedProductCallback = productCallback;

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_payment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
    }

    private void initUI() {
        RecyclerView rvProduct = rootView.findViewById(R.id.rv_product);
        rvProduct.setLayoutManager(new LinearLayoutManager(getActivity()));

        // If the arguments are missing or the JSON fails to parse, the exception is only printed
        // and products stays null, so the adapter receives null.
        List<Product> products = null;
        try {
            String productListJson = getArguments().getString(KEY_PRODUCT_LIST);

            // The TypeToken keeps the generic element type, so Gson builds Product objects rather
            // than maps.
            Type type = new TypeToken<List<Product>>(){}.getType();
            products = new Gson().fromJson(productListJson, type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ProductAdapter adapter = new ProductAdapter(new Callback<SkuDetails>() {
            @Override
            public void onCallback(SkuDetails selectedProduct) {
                if (selectedProductCallback != null) {
                    selectedProductCallback.onCallback(selectedProduct);
                }
            }
        });

        adapter.setProductList(products);
        rvProduct.setAdapter(adapter);
    }
}
