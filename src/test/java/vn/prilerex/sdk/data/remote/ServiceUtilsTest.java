/*
 * Checks the form parameters ServiceUtils attaches to every request, read from prefs and from the
 * app itself, and its rule for when a decoded BaseResponse counts as a success.
 */
package vn.prilerex.sdk.data.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.prilerex.sdk.GameHost;
import vn.prilerex.sdk.SgameSDK;
import vn.prilerex.sdk.data.model.BaseResponse;

@RunWith(RobolectricTestRunner.class)
public class ServiceUtilsTest {
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void defaultParamsCarryTheAppTheDeviceAndThePlayer() {
        // Values saved into prefs before the call must come back under the same keys, so the
        // params are read at call time.
        SgameSDK.getInstance().getPref().saveString("access_token", "t1");
        SgameSDK.getInstance().getPref().saveString("server_id", "s3");
        Map<String, String> params = ServiceUtils.getDefaultParams();
        assertEquals("t1", params.get("access_token"));
        assertEquals("1", params.get("app_id"));
        assertEquals("0.0.25", params.get("game_version"));
        assertEquals("0.0.25", params.get("sdk_version"));
        // bundle_id is the host app's own package name.
        assertEquals(host.app.getPackageName(), params.get("bundle_id"));
        assertEquals("android", params.get("platform"));
        assertEquals("s3", params.get("server_id"));
        // unset values are sent empty, as a form field cannot be null
        assertEquals("", params.get("device_id"));
        assertEquals("", params.get("character_name"));
    }

    @Test
    public void onlyStatusSuccessIsASuccess() {
        Gson gson = new Gson();
        // Only the exact status "success" passes; "notice", and a body with no status field, which
        // Gson leaves null, both fail.
        assertTrue(ServiceUtils.isSuccess(gson.fromJson("{\"status\":\"success\"}", BaseResponse.class)));
        assertFalse(ServiceUtils.isSuccess(gson.fromJson("{\"status\":\"notice\"}", BaseResponse.class)));
        assertFalse(ServiceUtils.isSuccess(gson.fromJson("{\"message\":\"no status\"}", BaseResponse.class)));
    }
}
