/*
 * Tests the incoming-call popup from end to end: turning it on or off from the page bridge or the
 * settings screen, the flag stored in the PNCapture preferences, starting and stopping
 * ListenIncomingService, and what the service does on a ringing call. Through AppRule the tests
 * reach the application, open the main screen and read which services were started or stopped.
 * Steps that post work idle the main looper before asserting. Work done on other threads is
 * awaited with idleUntil.
 */
package com.selsaro.FoodBeverage;

import static com.selsaro.FoodBeverage.AppRule.bridge;
import static com.selsaro.FoodBeverage.AppRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;

import com.beldavio.service.ListenIncomingService;
import com.beldavio.service.UdpHelper;
import com.selsaro.cloudshop.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * The tests read open as the on/off choice here and write broadcast_address as the target of
     * the datagrams.
     */
    private SharedPreferences popup() {
        return app.application().getSharedPreferences("PNCapture", Context.MODE_PRIVATE);
    }

    /** The popup is turned on over a connected Wi-Fi; Robolectric's Wi-Fi starts disconnected. */
    @Before
    public void connectWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.CONNECTED);
    }

    /**
     * Passing true looks for the service among those started; false looks among those stopped.
     */
    private void assertService(boolean started) {
        assertTrue(app.services(started).contains(ListenIncomingService.class.getName()));
    }

    @Test
    public void pageTurnsThePopupOnAndOffAndReadsIt() {
        app.openMain();
        bridge().openIncomingSettingPage();
        // Lets posted work run before the toast and the service are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bridge().getIncomingSettingPage());
        assertEquals("来电弹屏已开启", ShadowToast.getTextOfLatestToast());
        assertService(true);

        bridge().closeIncomingSettingPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge().getIncomingSettingPage());
        assertService(false);
    }

    @Test
    public void settingRadiosShowTheStoredStateAndTurnThePopupOnAndOff() {
        app.openMain();
        // Granting the phone-state permission up front lets the radio choice complete at once; a
        // later test leaves it ungranted so it goes through the request.
        shadowOf(app.application()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With nothing stored yet, the off radio (radio2) is expected to be checked.
        assertTrue(((RadioButton) screen.findViewById(R.id.radio2)).isChecked());
        ((RadioButton) screen.findViewById(R.id.radio1)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The default is false, so only a stored true passes; the later check uses a default of
        // true, so only a stored false passes there.
        assertTrue(popup().getBoolean("open", false));
        assertService(true);
        // Making a choice closes the screen.
        assertTrue(screen.isFinishing());

        // A fresh instance shows the stored choice, which proves the choice came from preferences
        // and not from the old screen.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.radio1)).isChecked());
        ((RadioButton) again.findViewById(R.id.radio2)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup().getBoolean("open", true));
        assertService(false);
    }

    @Test
    public void theOpenChoiceOutlastsThePauseOfThePermissionDialog() {
        app.openMain();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity screen = controller.get();
        ((RadioButton) screen.findViewById(R.id.radio1)).setChecked(true);
        // The permission dialog pauses the activity; the choice must survive that pause without
        // the screen finishing.
        controller.pause();
        assertFalse(screen.isFinishing());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Answers with the request's own code and permissions, as the system would after the user
        // allows it.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup().getBoolean("open", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mainStartsTheServiceFiveSecondsAfterLaunchWhenThePopupIsOn() {
        popup().edit().putBoolean("open", true).commit();
        app.openMain();
        // Advances the paused looper clock by five seconds, so a start posted with that delay gets
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertService(true);
    }

    @Test
    public void ringingSendsTheNumberAsUdpDatagramsToTheBroadcastAddress() throws Exception {
        app.openMain();
        // Loopback, so the datagrams land on the receiver opened below.
        popup().edit().putString("broadcast_address", "127.0.0.1").commit();
        DatagramSocket receiver = new DatagramSocket(53526, InetAddress.getByName("127.0.0.1"));
        // Without a timeout, a lost datagram would block receive forever; after 5000 ms it throws
        // and the test fails instead.
        receiver.setSoTimeout(5000);
        ServiceController<ListenIncomingService> service = Robolectric.buildService(ListenIncomingService.class).create();
        try {
            // The send thread's handler appears asynchronously; ringing before it exists could
            // leave nothing to send the number.
            idleUntil(() -> UdpHelper.getSendThreadHandler() != null);
            TelephonyManager telephony = (TelephonyManager) app.application().getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            receiver.receive(packet);
            // The payload is tel: followed by the number, 15 bytes here, so getLength bounds the
            // string rather than the 64-byte buffer.
            assertEquals("tel:13800138000", new String(packet.getData(), 0, packet.getLength()));
        } finally {
            receiver.close();
            service.destroy();
        }
        // Destroying the service clears the send handler.
        assertNull(UdpHelper.getSendThreadHandler());
        idleUntil(() -> Global.hintPNClose.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSendThreadErrorReachesTheMainScreenAsAToast() {
        app.openMain();
        // An address that cannot be parsed makes the send thread fail; the error is expected to
        // appear as a toast on the main screen.
        popup().edit().putString("broadcast_address", "[not an address").commit();
        ServiceController<ListenIncomingService> service = Robolectric.buildService(ListenIncomingService.class).create();
        // Polls, because the failure comes from another thread.
        idleUntil(() -> "启动来电捕获失败，请重启应用".equals(ShadowToast.getTextOfLatestToast()));
        service.destroy();
    }
}
