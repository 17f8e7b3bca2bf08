/*
 * Shows a list of store products in a RecyclerView and turns a row tap into a buy request.
 * setProductList swaps in the list and rebinds every row. Each bound row stores its SkuDetails as
 * the view tag and uses the adapter itself as its click listener. onClick then recovers the tapped
 * product from the tag and passes it to the buy callback.
 */
package vn.prilerex.sdk.ui.payment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;
import com.bumptech.glide.Glide;

import java.util.List;

import vn.prilerex.sdk.R;
import vn.prilerex.sdk.data.model.payment.Product;
import vn.prilerex.sdk.listener.Callback;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    List<Product> products;
    Callback<SkuDetails> buyCallback;

    public ProductAdapter(Callback<SkuDetails> buyCallback) {
        this.buyCallback = buyCallback;
    }

    /**
     * Passing null empties the list, because getItemCount then returns 0.
     */
    public void setProductList(List<Product> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product, parent, false);

        return new PaymentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        Product product = products.get(position);
        // Title, description and price all come from the store SkuDetails; only the image comes
        // from the Product itself.
        final SkuDetails skuDetails = product.getSkuDetails();

        Glide.with(itemView.getContext())
                .load(product.getImage())
                .into((ImageView)itemView.findViewById(R.id.img_product));

        ((TextView)itemView.findViewById(R.id.tv_title)).setText(skuDetails.title);
        ((TextView)itemView.findViewById(R.id.tv_description)).setText(skuDetails.description);
        ((TextView)itemView.findViewById(R.id.tv_price)).setText(skuDetails.priceText);
        // The tag ties the row to its product and replaces whatever an earlier binding stored on
        // this recycled view.
        itemView.setTag(skuDetails);
        itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        if (products == null) {
            return 0;
        }
        return products.size();
    }

    @Override
    public void onClick(View view) {
        SkuDetails skuDetails = (SkuDetails) view.getTag();
        // A row without a tag, or an adapter built with a null callback, ignores the tap.
        if (skuDetails != null && buyCallback != null) {
            buyCallback.onCallback(skuDetails);
        }
    }

    class PaymentViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        public PaymentViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }
}
