package vn.prilerex.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import vn.prilerex.sdk.data.model.payment.Product;

public class GetProductsResponse extends BaseResponse {

	@SerializedName("list")
	@Expose
	private List<Product> products = null;

	public List<Product> getProducts() {
		return products;
	}

}
