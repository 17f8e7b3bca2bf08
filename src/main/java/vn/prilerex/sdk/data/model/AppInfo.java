/*
 * Gson model of app settings the server returns: app name, Facebook id and payment public key,
 * each read from the snake_case key in its SerializedName. It has plain getters and setters, plus
 * with methods that set a field and return the same object so calls can be chained.
 */
package vn.prilerex.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppInfo {

	@SerializedName("app_name")
	@Expose
	private String appName;

	@SerializedName("facebook_id")
	@Expose
	private String facebookId;

	@SerializedName("payment_public_key")
	@Expose
	private String paymentPublicKey;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Changes this object rather than copying it, so new
	 * AppInfo().withAppName(a).withFacebookId(b) fills two fields of one instance.
	 */
	public AppInfo withAppName(String appName) {
		this.appName = appName;
		return this;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public AppInfo withFacebookId(String facebookId) {
		this.facebookId = facebookId;
		return this;
	}

	public String getPaymentPublicKey() {
		return paymentPublicKey;
	}

	public void setPaymentPublicKey(String paymentPublicKey) {
		this.paymentPublicKey = paymentPublicKey;
	}

	public AppInfo withPaymentPublicKey(String paymentPublicKey) {
		this.paymentPublicKey = paymentPublicKey;
		return this;
	}

}
