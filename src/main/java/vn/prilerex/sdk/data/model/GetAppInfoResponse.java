package vn.prilerex.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetAppInfoResponse extends BaseResponse {

	@SerializedName("data")
	@Expose
	private AppInfo appInfo;

	public AppInfo getAppInfo() {
		return appInfo;
	}

}
