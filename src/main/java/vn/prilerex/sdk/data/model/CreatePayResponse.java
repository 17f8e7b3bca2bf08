package vn.prilerex.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreatePayResponse extends BaseResponse {

	@SerializedName("order_id")
	@Expose
	private String orderId;

	public String getOrderId() {
		return orderId;
	}

}
