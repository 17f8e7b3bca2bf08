/*
 * Retrofit interface for the game server's HTTP API, implemented at runtime by
 * ServiceUtils.createService. Each method sends its map as a form-encoded POST body to a path
 * under the base url. It returns an Observable that makes the request on subscribe and parses the
 * JSON reply into the named response class. Callers build the maps from
 * ServiceUtils.getDefaultParams and add their own fields.
 */
package vn.prilerex.sdk.data.remote;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

import vn.prilerex.sdk.data.model.BaseResponse;
import vn.prilerex.sdk.data.model.CreatePayResponse;
import vn.prilerex.sdk.data.model.GetAppInfoResponse;
import vn.prilerex.sdk.data.model.GetProductsResponse;
import vn.prilerex.sdk.data.model.PlayNowResponse;
import vn.prilerex.sdk.data.model.UserInfo;
import vn.prilerex.sdk.data.model.payment.ProductGroupResponse;

/**
 * getProducts and getProductGroups post to the same listiap path and differ only in the class the
 * reply is parsed into, so one server response can be read either way.
 */
public interface SgameService {

	/**
	 * Default base url; ServiceUtils.createSgameService uses it unless the sgame.endpoint system
	 * property is set.
	 */
	String END_POINT = "https://games-api.example";

	/**
	 * Play now
	 */
	@FormUrlEncoded
	@POST("api/auth/playnow")
	Observable<PlayNowResponse> playNow(@FieldMap Map<String, String> params);

	/**
	 * Sign up
	 */
	@FormUrlEncoded
	@POST("api/auth/register")
	Observable<PlayNowResponse> register(@FieldMap Map<String, String> params);

	/**
	 * Login
	 */
	@FormUrlEncoded
	@POST("api/auth/login")
	Observable<PlayNowResponse> login(@FieldMap Map<String, String> params);

	/**
	 * Get user info
	 */
	@FormUrlEncoded
	@POST("api/auth/me")
	Observable<UserInfo> getUserInfo(@FieldMap Map<String, String> params);

	/**
	 * Request to change password
	 */
	@FormUrlEncoded
	@POST("api/auth/forgotpass")
	Observable<BaseResponse> forgotPassword(@FieldMap Map<String, String> params);

	/**
	 * Login with Facebook
	 */
	@FormUrlEncoded
	@POST("api/auth/loginbig4")
	Observable<PlayNowResponse> loginFacebook(@FieldMap Map<String, String> params);

	/**
	 * Bind Facebook account with normal account
	 */
	@FormUrlEncoded
	@POST("api/auth/connectbig4")
	Observable<BaseResponse> connectFacebook(@FieldMap Map<String, String> params);

	/**
	 * Save push token
	 */
	@FormUrlEncoded
	@POST("api/mobile/tokenpush")
	Observable<BaseResponse> savePushToken(@FieldMap Map<String, String> params);

	/**
	 * Get order id
	 */
	@FormUrlEncoded
	@POST("api/mobile/createpay")
	Observable<CreatePayResponse> getOrderId(@FieldMap Map<String, String> params);

	/**
	 * Log in app purchase
	 */
	@FormUrlEncoded
	@POST("api/mobile/payiap")
	Observable<BaseResponse> processPaymentInApp(@FieldMap Map<String, String> params);

	/**
	 * Log playing info
	 */
	@FormUrlEncoded
	@POST("api/mobile/playgame")
	Observable<BaseResponse> logPlayGame(@FieldMap Map<String, String> params);

	/**
	 * Log install
	 */
	@FormUrlEncoded
	@POST("api/mobile/install")
	Observable<BaseResponse> logInstall(@FieldMap Map<String, String> params);

	/**
	 * Get app info
	 */
	@FormUrlEncoded
	@POST("api/mobile/app")
	Observable<GetAppInfoResponse> getAppInfo(@FieldMap Map<String, String> params);

	/**
	 * Get products
	 */
	@FormUrlEncoded
	@POST("api/mobile/listiap")
	Observable<GetProductsResponse> getProducts(@FieldMap Map<String, String> params);

	/**
	 * Get product groups and products
	 */
	@FormUrlEncoded
	@POST("api/mobile/listiap")
	Observable<ProductGroupResponse> getProductGroups(@FieldMap Map<String, String> params);

}
