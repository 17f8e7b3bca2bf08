package vn.prilerex.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in player as api/auth/me gives it; handed to the game as JSON.
 */
public class UserInfo extends BaseResponse {

	@SerializedName("id")
	@Expose
	private Integer id;

	@SerializedName("username")
	@Expose
	private String username;

	@SerializedName("email")
	@Expose
	private String email;

	@SerializedName("access_token")
	@Expose
	private String accessToken;

	@SerializedName("detail_url")
	@Expose
	private String detailUrl;

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

}
