/*
 * Launches WelcomeActivity on a fresh or prepared device and checks which screen it opens next
 * through the harness's nextStarted or started. It also checks the uid that the NetData singleton
 * stores after registration. Network failures are simulated by stopping backend.BackendServer
 * before the launch, and are checked through toasts and the splash finishing. In the first test,
 * the second launch only drops the welfare-page extra because the guide subtasks were reported
 * first and the refreshed guide state was awaited.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.aldavan.finance.util.net.NetData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The splash registers the device and picks the next screen from the server's answers. */
public class StartupTest extends AccountHarness {

    @Test
    public void newDeviceIsRegisteredAndReachesTheMainScreenOnTheWelfarePage() {
        // On a new device the splash registers first, so by the time MainActivity is started a uid
        // must already be stored.
        start(WelcomeActivity.class);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(MainActivity.HOME[0], main.getStringExtra("cominUrl"));
        assertNotNull(NetData.getInstance().getUid(app));

        NetData d = NetData.getInstance();
        // Each of the three guide subtasks is reported with state 2, and then the guide detail is
        // refetched. waitFor blocks until IsshowFirstGuide turns false, because the next launch
        // reads that flag and would otherwise still pass the welfare page.
        for (String sid : new String[] {"guide1", "guide2", "guide3"}) {
            d.tryUpdateSubTaskSta(app, sid, "guide", 2, "", "", 1, null);
        }
        d.tryUpdateUserGuideTaskDetailFromNet(app, null);
        waitFor(() -> !d.IsshowFirstGuide(app));
        start(WelcomeActivity.class);
        main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Once the guide no longer shows, MainActivity gets no cominUrl extra and opens on its
        // default page.
        assertNull(main.getStringExtra("cominUrl"));
    }

    @Test
    public void boundPhoneOrLoginMarkOpensLogin() {
        // The backend answers this android id with uid 10002, and the splash routes that account
        // to login instead of the main screen.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-10002");
        start(WelcomeActivity.class);
        assertEquals(LoginActivity.class.getName(), started());
        assertEquals("10002", NetData.getInstance().getUid(app));
        // The second launch already has the stored uid and still goes to login, so the routing
        // does not depend on registering again.
        start(WelcomeActivity.class);
        assertEquals(LoginActivity.class.getName(), started());
    }

    @Test
    public void failedRegistrationToastsAndCloses() {
        // The backend is stopped before the launch, so the registration request itself fails and
        // the splash closes after the network-error toast.
        backend.BackendServer.stop();
        WelcomeActivity w = start(WelcomeActivity.class);
        assertEquals("网络错误", toast());
        assertTrue(w.isFinishing());
    }

    @Test
    public void failedStartRequestsToastOnARegisteredDevice() {
        // The device is registered while the backend still runs, so the splash skips registration
        // and fails on its later start requests. Each of those requests shows its own toast, so
        // the wait is for both toasts.
        register();
        backend.BackendServer.stop();
        WelcomeActivity w = start(WelcomeActivity.class);
        waitFor(() -> ShadowToast.showedToast("网络错误，请检查网络")
                && ShadowToast.showedToast("获取用户信息失败，请检查网络"));
        assertTrue(w.isFinishing());
    }
}
