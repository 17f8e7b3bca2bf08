/*
 * Server reply whose product groups come from the JSON key list, parsed by Gson on top of the
 * fields BaseResponse holds; getPackageGroup returns null when the key is absent.
 */
package vn.prilerex.sdk.data.model.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import vn.prilerex.sdk.data.model.BaseResponse;

public class ProductGroupResponse extends BaseResponse {

	@SerializedName("list")
	@Expose
	private List<ProductGroup> packageGroup = null;

	public List<ProductGroup> getPackageGroup() {
		return packageGroup;
	}

	public void setPackageGroup(List<ProductGroup> packageGroup) {
		this.packageGroup = packageGroup;
	}

}
