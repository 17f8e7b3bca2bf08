/*
 * Exercises the SDK's public entry points under Robolectric, against a fresh GameHost per test
 * whose server records every request it receives. Each test triggers SDK work such as init,
 * setUserConfig, notify or a share call, and then waits with GameHost.idleUntil or GameHost.settle
 * for the background work to finish. It then checks what came out: the recorded request fields,
 * saved prefs, log tags, posted notifications or the activity that was started for result.
 */
package vn.prilerex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import vn.prilerex.sdk.fcm.MyFirebaseInstanceIDService;

@RunWith(RobolectricTestRunner.class)
public class SgameSDKTest {
    /**
     * Rebuilt in setUp and closed in tearDown, so each test begins with a host and request log of
     * its own.
     */
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The device's Play services, which give the game its advertising id. */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("ad-id-1", false);
        }
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
    public void initLogsTheInstallOnceWithTheDeviceId() {
        // The log_install pref turning "1" marks that the install call was made, so the request
        // can be read without racing it.
        GameHost.idleUntil(() -> "1".equals(SgameSDK.getInstance().getPref().getString("log_install")));
        Map<String, String> install = host.server.received("api/mobile/install").get(0);
        assertEquals("ad-id-1", install.get("device_id"));
        assertEquals("android", install.get("os"));
        assertEquals("0.0.25", install.get("game_version"));
        // Only presence is checked for these, as their values come from the Robolectric device and
        // locale.
        for (String field : new String[] {"os_version", "manufacturer", "brand", "model", "locale", "country"}) {
            assertTrue(field, install.containsKey(field));
        }

        // A second init after the flag is set must not log the install again; settle drains the
        // queued work so that a duplicate would already show in the count.
        SgameSDK.init(host.app);
        GameHost.settle();
        assertEquals(1, host.server.received("api/mobile/install").size());
    }

    @Test
    public void onlyADebuggableGameStartsStetho() {
        // Pending startup work is drained first, so the empty stetho log reflects a non-debuggable
        // app before the flag is flipped and init runs again.
        GameHost.settle();
        assertTrue(ShadowLog.getLogsForTag("stetho").isEmpty());
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SgameSDK.init(host.app);
        GameHost.idleUntil(() -> !ShadowLog.getLogsForTag("stetho").isEmpty());
    }

    @Test
    public void initSendsThePushTokenFirebaseHolds() throws Exception {
        // the host's part: Firebase has stored a token for this app
        FirebaseInstanceId.getInstance();
        // The store is read with get(null) because it is a static field; saving a token into it
        // lets init find "push-token-1" without a real Firebase registration.
        Field storeField = FirebaseInstanceId.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(null);
        Method saveToken = store.getClass().getDeclaredMethod("saveToken",
                String.class, String.class, String.class, String.class, String.class);
        saveToken.setAccessible(true);
        saveToken.invoke(store, "", "1234567890", "*", "push-token-1", "1");

        SgameSDK.init(host.app);
        // The token is sent in the background, so the test waits for the tokenpush request before
        // reading its push_token field.
        GameHost.idleUntil(() -> !host.server.received("api/mobile/tokenpush").isEmpty());
        assertEquals("push-token-1", host.server.received("api/mobile/tokenpush").get(0).get("push_token"));
    }

    @Test
    public void userConfigIsSavedAndLogsPlaying() {
        SgameSDK.setUserConfig("s2", "c9", "Mage", "30");
        // The pref is asserted straight away, so the save happens inside setUserConfig, while the
        // playgame request is waited for below.
        assertEquals("Mage", SgameSDK.getInstance().getPref().getString("character_name"));
        GameHost.idleUntil(() -> !host.server.received("api/mobile/playgame").isEmpty());
        Map<String, String> playing = host.server.received("api/mobile/playgame").get(0);
        assertEquals("s2", playing.get("server_id"));
        assertEquals("c9", playing.get("character_id"));
        assertEquals("Mage", playing.get("character_name"));
        assertEquals("30", playing.get("character_level"));
    }

    @Test
    public void notifyPostsOneNotificationUnlessAFieldIsEmpty() {
        // the host's part: the game has a launcher activity
        ComponentName launcher = new ComponentName(host.app, "game.MainActivity");
        // A component plus a MAIN/LAUNCHER filter lets the package manager resolve a launch intent
        // for this package.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty title and a null body are each rejected, so neither call posts anything.
        SgameSDK.notify(host.app, "", "Body");
        SgameSDK.notify(host.app, "Title", null);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        SgameSDK.notify(host.app, "Gift", "A gift is waiting");
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Gift", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A gift is waiting", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The notification must be posted on this exact channel id.
        assertEquals("channel_id_1618play", posted.get(0).getChannelId());
    }

    @Test
    public void shareLinkShowsFacebooksShareDialog() {
        Activity game = host.game();
        SgameSDK.shareLink(game, "https://example.com/event");
        // With no Facebook app, the share dialog falls back to FacebookActivity started for
        // result; the link travels in the METHOD_ARGS bundle under params.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", started.getComponent().getClassName());
        Bundle args = started.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("https://example.com/event", args.getBundle("params").getString("link"));
    }

    @Test
    public void sharePhotoNeedsTheFacebookApp() {
        Activity game = host.game();
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        SgameSDK.sharePhoto(game, photo);
        // Without the com.facebook.katana package the call only shows a toast and starts nothing.
        assertEquals("Facebook is not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(host.app.getPackageManager()).installPackage(facebook);
        // The toast log is reset so that a null latest toast proves the second call showed none.
        ShadowToast.reset();
        SgameSDK.sharePhoto(game, photo);
        assertNull(ShadowToast.getTextOfLatestToast());
        // ShareDialog takes the photo; the Facebook app itself is out of reach, so its call goes through FacebookActivity
        assertEquals("com.facebook.FacebookActivity",
                shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pushTokenServiceIsDeclaredAndStarts() {
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(host.app.getPackageName());
        // Resolving the event within the app's own package proves the service is declared in the
        // manifest, not just present as a class.
        List<ResolveInfo> services = host.app.getPackageManager().queryIntentServices(event, 0);
        assertEquals(MyFirebaseInstanceIDService.class.getName(), services.get(0).serviceInfo.name);
        // Running create and startCommand checks that the service's lifecycle runs without
        // throwing.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
    }
}
