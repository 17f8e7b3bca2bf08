package vn.prilerex.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A store purchase as the server checks it, sent Base64-encoded with the order id.
 */
public class Receipt {

	@SerializedName("orderId")
	@Expose
	private String orderId;

	@SerializedName("packageName")
	@Expose
	private String packageName;

	@SerializedName("productId")
	@Expose
	private String productId;

	@SerializedName("purchaseTime")
	@Expose
	private long purchaseTime;

	@SerializedName("purchaseState")
	@Expose
	private int purchaseState;

	@SerializedName("developerPayload")
	@Expose
	private String developerPayload;

	@SerializedName("purchaseToken")
	@Expose
	private String purchaseToken;

	public Receipt withOrderId(String orderId) {
		this.orderId = orderId;
		return this;
	}

	public Receipt withPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}

	public Receipt withProductId(String productId) {
		this.productId = productId;
		return this;
	}

	public Receipt withPurchaseTime(long purchaseTime) {
		this.purchaseTime = purchaseTime;
		return this;
	}

	public Receipt withPurchaseState(int purchaseState) {
		this.purchaseState = purchaseState;
		return this;
	}

	public Receipt withDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
		return this;
	}

	public Receipt withPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
		return this;
	}

}
