package vn.prilerex.sdk;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SgameSDKTest {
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
    public void initLogsTheInstallOnce() {
        GameHost.idleUntil(() -> "1".equals(SgameSDK.getInstance().getPref().getString("log_install")));
        Map<String, String> install = host.server.received("api/mobile/install").get(0);
        assertEquals("android", install.get("os"));
        assertEquals("0.0.25", install.get("game_version"));

        SgameSDK.init(host.app);
        GameHost.settle();
        assertEquals(1, host.server.received("api/mobile/install").size());
    }
}
