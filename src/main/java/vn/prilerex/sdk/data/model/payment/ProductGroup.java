package vn.prilerex.sdk.data.model.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductGroup {

	@SerializedName("type")
	@Expose
	private String type;

	@SerializedName("packages")
	@Expose
	private List<Product> packages = null;

	public String getType() {
		return type;
	}

	public List<Product> getPackages() {
		return packages;
	}

}
