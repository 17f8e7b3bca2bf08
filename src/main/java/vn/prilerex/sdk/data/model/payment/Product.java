package vn.prilerex.sdk.data.model.payment;

import com.anjlab.android.iab.v3.SkuDetails;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A product the server sells, joined with its store listing once that is fetched.
 */
public class Product {

	@SerializedName("package_id")
	@Expose
	private String packageId;

	@SerializedName("image")
	@Expose
	private String image;

	private SkuDetails skuDetails;

	public String getPackageId() {
		return packageId;
	}

	public String getImage() {
		return image;
	}

	public SkuDetails getSkuDetails() {
		return skuDetails;
	}

	public void setSkuDetails(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

}
