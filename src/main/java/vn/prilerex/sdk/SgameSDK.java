/*
 * Static entry point a game uses to reach the SDK. init must run first, because getInstance throws
 * until init has built the single instance that holds the application context and the preferences.
 * init also starts a background thread that saves the advertising id and then sends the push token
 * and the one-time install log. The other static methods open the login, payment and dashboard
 * screens, keep one floating button on screen, store character data and log play, and share
 * through Facebook dialogs. Every server request takes its common fields from the preferences
 * through ServiceUtils.getDefaultParams.
 */
package vn.prilerex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.facebook.stetho.Stetho;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

import vn.prilerex.sdk.data.local.PreferenceUtils;
import vn.prilerex.sdk.data.model.BaseResponse;
import vn.prilerex.sdk.data.remote.ServiceUtils;
import vn.prilerex.sdk.data.remote.SgameService;
import vn.prilerex.sdk.fcm.NotificationUtils;
import vn.prilerex.sdk.listener.LogoutListener;
import vn.prilerex.sdk.ui.auth.LoginActivity;
import vn.prilerex.sdk.ui.dashboard_web.DashboardWebContainerDialog;
import vn.prilerex.sdk.ui.payment.PaymentActivity;
import vn.prilerex.sdk.ui.widget.FloatingButton;
import vn.prilerex.sdk.utils.ViewUtils;

public class SgameSDK {

	/**
	 * Request codes passed to startActivityForResult, so the game's onActivityResult can tell a
	 * login result from a payment result.
	 */
	public static final int REQUEST_CODE_LOGIN = 0x111;
	public static final int REQUEST_CODE_PAYMENT = 0x222;

	/**
	 * Set only by init and replaced on each call; getInstance checks it for null.
	 */
	private static SgameSDK instance;
	/**
	 * The button currently on screen, or null. showFloatingButton and hideFloatingButton go
	 * through this field so that at most one button is attached.
	 */
	private static FloatingButton staticFloatingButton;

	private Context mContext;
	private PreferenceUtils mPref;

	/**
	 * logout, setUserConfig, the private loggers and ServiceUtils all reach the context and
	 * preferences through here, so calling any of them before init ends in this exception.
	 */
	public static SgameSDK getInstance() {
		if (instance == null) {
			throw new RuntimeException("SDK is not initialized yet");
		}

		return instance;
	}

	public static void init(Context context) {
		// for dev
		Timber.uprootAll();
		// Uprooting every tree first means repeated init calls do not plant duplicate debug trees,
		// which would print each Timber log more than once.
		Timber.plant(new Timber.DebugTree());

		// Set before the helpers below run, because they and the background thread call
		// getInstance.
		instance = new SgameSDK(context);

		// Stetho lets a connected computer read the prefs and the traffic, so only a debuggable game starts it
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Stetho.initializeWithDefaults(context);
		}

		printKeyHash(context);
		printPushToken();
		// The lookup and the install and push token logs it triggers run on their own thread, so
		// they finish some time after init returns.
		getDeviceId();
	}

	private SgameSDK(Context context) {
		// Keeping the application context rather than the passed one avoids holding an activity
		// for the life of the singleton.
		mContext = context.getApplicationContext();
		mPref = new PreferenceUtils(context);
	}

	public Context getContext() {
		return mContext;
	}

	public PreferenceUtils getPref() {
		return mPref;
	}

	private static void getDeviceId() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// This call blocks on Google Play services, which is why it runs off the
					// calling thread.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SgameSDK.getInstance().getContext());
					// On any of the three failures nothing is saved, and the logs below still run
					// with whatever device_id the preferences already hold.
					SgameSDK.getInstance().getPref().saveString("device_id", adInfo.getId());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				}
				// sent once the device id is known, as they carry it
				logPushToken();
				logInstall();
			}
		});

		thread.start();
	}

	/**
	 * Show login screen
	 *
	 */
	public static void login(Activity activity) {
		// The result comes back to the activity's onActivityResult under REQUEST_CODE_LOGIN.
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), REQUEST_CODE_LOGIN);
	}

	/**
	 * Clear credentials
	 */
	public static void logout(LogoutListener logoutListener) {
		SgameSDK sgameSDK = SgameSDK.getInstance();
		// Clears the preference store that getDefaultParams reads the access token and character
		// fields from, then reports success on the caller's thread without any server call.
		sgameSDK.getPref().clear();
		logoutListener.onSuccess();
	}

	/**
	 * Show payment screen
	 *
	 */
	public static void openPayment(Activity activity) {
		activity.startActivityForResult(new Intent(activity, PaymentActivity.class), REQUEST_CODE_PAYMENT);
	}

	/**
	 * Show user dashboard
	 *
	 */
	public static void openDashboard(Activity activity) {
		DashboardWebContainerDialog dialog = DashboardWebContainerDialog.getInstance();
		dialog.show(activity.getFragmentManager(), null);
	}

	/**
	 * Show floating button
	 *
	 */
	public static void showFloatingButton(final Activity activity) {
		// Removing any earlier button first stops a second one from stacking on top, for example
		// when a new activity calls this again.
		hideFloatingButton();

		final FloatingButton floatingButton = new FloatingButton(activity);
		floatingButton.setImageResource(R.drawable.ic_fab);
		// A 60 by 60 dp square converted to pixels for the screen density; with no gravity set it
		// sits at the top-left of the content frame.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewUtils.dpToPx(60), ViewUtils.dpToPx(60));
		// The content frame holds the activity's layout, so the button is drawn over the game's
		// views.
		ViewGroup viewGroup = activity.findViewById(android.R.id.content);
		viewGroup.addView(floatingButton, lp);
		floatingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SgameSDK.openDashboard(activity);
			}
		});
		staticFloatingButton = floatingButton;
	}

	/**
	 * Hide floating button
	 */
	public static void hideFloatingButton() {
		if (staticFloatingButton != null) {
			// The cast holds because showFloatingButton added the button with
			// FrameLayout.LayoutParams.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) staticFloatingButton.getLayoutParams();
			Timber.e("leftMargin=" + lp.leftMargin);
			Timber.e("topMargin=" + lp.topMargin);
			staticFloatingButton.setVisibility(View.GONE);
			((ViewGroup) staticFloatingButton.getParent()).removeView(staticFloatingButton);
			staticFloatingButton = null;
		}
	}

	/**
	 * Set server ID, character ID, character name, character level
	 *
	 */
	public static void setUserConfig(String serverId, String characterId, String characterName, String characterLevel) {
		PreferenceUtils pref = SgameSDK.getInstance().getPref();
		// Saved before logPlayGame runs, so the play log built from getDefaultParams carries these
		// new values.
		pref.saveString("server_id", serverId);
		pref.saveString("character_id", characterId);
		pref.saveString("character_name", characterName);
		pref.saveString("character_level", characterLevel);

		// log playing
		logPlayGame();
	}

	/**
	 * Show notification
	 */
	public static void notify(Context context, String title, String message) {
		// A call with a null context or an empty title or message is dropped without any notice.
		if (context != null && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
			NotificationUtils.sendNotification(context, title, message);
		}
	}
	private static void printKeyHash(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// One Base64 SHA digest is logged for each signing certificate, the key hash format
			// Facebook login setup uses.
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyhash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.e("KeyHash", keyhash);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Logs the current Firebase token; concatenating an empty string turns a null token into the
	 * text null, so Log gets a non-null message.
	 */
	private static void printPushToken() {
		// Get token
		String token = FirebaseInstanceId.getInstance().getToken();
		// Log token
		Log.e("PushToken", token + "");
	}
	private static void logPushToken() {
		SgameService sgameService = ServiceUtils.createSgameService();

		// With no token yet nothing is sent, and this runs once per init, so a token that arrives
		// later is not sent from here.
		String token = FirebaseInstanceId.getInstance().getToken();
		if (token != null) {
			Map<String, String> params = ServiceUtils.getDefaultParams();
			params.put("push_token", token);

			// The request runs on an io thread, and with no observeOn both callbacks run there
			// too; failures are only printed.
			sgameService.savePushToken(params)
				.subscribeOn(Schedulers.io())
				.subscribe(new Action1<BaseResponse>() {
					@Override
					public void call(BaseResponse response) {
						Log.e("logPushToken", response.getMessage() + "");
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						throwable.printStackTrace();
					}
				});
		}
	}
	private static void logPlayGame() {
		SgameService sgameService = ServiceUtils.createSgameService();

		Map<String, String> params = ServiceUtils.getDefaultParams();

		sgameService.logPlayGame(params)
			.subscribeOn(Schedulers.io())
			.subscribe(new Action1<BaseResponse>() {
				@Override
				public void call(BaseResponse response) {
					Log.e("logPlayGame", response.getMessage() + "");
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					throwable.printStackTrace();
				}
			});
	}
	private static void logInstall() {
		final PreferenceUtils pref = SgameSDK.getInstance().getPref();

		// log_install is written only after a successful response, so the install is reported
		// once; a failed or rejected request leaves it unset and the next init tries again.
		String logInstall = pref.getString("log_install", null);
		if (logInstall == null) {
			SgameService sgameService = ServiceUtils.createSgameService();
			Map<String, String> params = ServiceUtils.getDefaultParams();
			params.put("os", "android");
			params.put("os_version", Build.VERSION.RELEASE);
			params.put("manufacturer", Build.MANUFACTURER);
			params.put("brand", Build.BRAND);
			params.put("model", Build.MODEL);
			// Three-letter ISO codes from the default locale, for example vie and VNM for
			// Vietnamese in Vietnam.
			params.put("locale", Locale.getDefault().getISO3Language());
			params.put("country", Locale.getDefault().getISO3Country());

			sgameService.logInstall(params)
				.subscribeOn(Schedulers.io())
				.subscribe(new Action1<BaseResponse>() {
					@Override
					public void call(BaseResponse response) {
						Log.e("logInstall", response.getMessage() + "");
						if (ServiceUtils.isSuccess(response)) {
							pref.saveString("log_install", "1");
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						throwable.printStackTrace();
					}
				});
		}
	}
	public static void shareLink(Activity activity, String url) {
		ShareLinkContent content = new ShareLinkContent.Builder()
			.setContentUrl(Uri.parse(url))
			.build();

		ShareDialog shareDialog = new ShareDialog(activity);
		// AUTOMATIC lets the share dialog choose how to present itself on this device.
		shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
	}
	public static void sharePhoto(Activity activity, Bitmap bitmap) {
		try {
			// Only used to check that the package exists: if it is missing, a toast is shown and
			// the method returns before any dialog is built.
			activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(activity, "Facebook is not installed", Toast.LENGTH_SHORT).show();
			return;
		}

		SharePhoto photo = new SharePhoto.Builder()
			.setBitmap(bitmap)
			.build();
		SharePhotoContent content = new SharePhotoContent.Builder()
			.addPhoto(photo)
			.build();

		ShareDialog shareDialog = new ShareDialog(activity);
		shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
	}
}
