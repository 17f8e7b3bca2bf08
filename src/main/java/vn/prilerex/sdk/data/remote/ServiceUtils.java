/*
 * Builds the Retrofit clients for the game server and the form fields that requests share.
 * createSgameService chooses the base url, and createService builds a new OkHttp client and
 * Retrofit instance on every call. getDefaultParams reads the context and preferences from the
 * SgameSDK singleton, so it works only after SgameSDK.init. isSuccess is how callers judge a
 * parsed response.
 */
package vn.prilerex.sdk.data.remote;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import vn.prilerex.sdk.R;
import vn.prilerex.sdk.SgameSDK;
import vn.prilerex.sdk.data.local.PreferenceUtils;
import vn.prilerex.sdk.data.model.BaseResponse;

public class ServiceUtils {

	/**
	 * The system property sgame.endpoint points the SDK at another server, such as a stand-in.
	 */
	public static SgameService createSgameService() {
		return createService(SgameService.class, System.getProperty("sgame.endpoint", SgameService.END_POINT));
	}

	public static <T> T createService(Class<T> serviceClass, String baseUrl) {

		// create logging interceptor
		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
		// Level NONE keeps the interceptor in the chain but logs no request or response data.
		loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

		// create OkHttp client
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
			.addInterceptor(loggingInterceptor)
			.addNetworkInterceptor(new StethoInterceptor())
			.connectTimeout(15, TimeUnit.SECONDS)
			.readTimeout(15, TimeUnit.SECONDS);

		// No client is shared between calls, so each created service has its own connection pool.
		OkHttpClient httpClient = builder.build();

		// create Retrofit instance
		Retrofit retrofit = new Retrofit.Builder()
			.baseUrl(baseUrl)
			.client(httpClient)
			.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
			.addConverterFactory(GsonConverterFactory.create())
			.build();

		// create service with given service class
		return retrofit.create(serviceClass);
	}

	public static Map<String, String> getDefaultParams() {
		Context context = SgameSDK.getInstance().getContext();
		PreferenceUtils prefs = SgameSDK.getInstance().getPref();

		// A new map on every call, so callers such as logPushToken can add their own keys without
		// affecting other requests.
		Map<String, String> defaultParams = new HashMap<>();
		defaultParams.put("access_token", prefs.getString("access_token"));
		defaultParams.put("app_id", context.getString(R.string.app_id));
		// Filled by SgameSDK's background advertising id lookup; requests sent before it finishes
		// carry whatever the preferences held.
		defaultParams.put("device_id", getDeviceId());
		defaultParams.put("game_version", getGameVersion());
		defaultParams.put("sdk_version", getSdkVersion());
		defaultParams.put("bundle_id", context.getPackageName());
		defaultParams.put("platform", "android");
		defaultParams.put("server_id", prefs.getString("server_id"));
		defaultParams.put("character_id", prefs.getString("character_id"));
		defaultParams.put("character_name", prefs.getString("character_name"));
		defaultParams.put("character_level", prefs.getString("character_level"));

		return defaultParams;
	}

	private static String getDeviceId() {
		return SgameSDK.getInstance().getPref().getString("device_id");
	}

	private static String getGameVersion() {
		try {
			Context context = SgameSDK.getInstance().getContext();
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// The request still goes out, with an empty game version, rather than failing.
			return "";
		}
	}

	private static String getSdkVersion() {
		return "0.0.25";
	}

	public static boolean isSuccess(BaseResponse response) {
		// Only the exact lowercase text success counts; a status of Success or null gives false.
		return response.getStatus() != null && response.getStatus().equals("success");
	}

}
