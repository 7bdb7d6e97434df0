package net.calretor.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.vending.billing.IMarketBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.calretor.framework.billing.BillingService;
import net.calretor.framework.util.Base64;
import net.calretor.framework.util.CryptManager;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.service.BatteryStatusView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Issue 8: in-app billing against the market stand-in (unpaid), CryptManager and the BatteryStatusView overlay. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkPartsTest {
    private Application app;
    private final List<Bundle> requests = new ArrayList<>();
    private BillingService caller;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // see Idle
        app = RuntimeEnvironment.getApplication();
        // the market stand-in (unpaid), seen through a recorder of what reaches it
        IMarketBillingService.Stub market = new IMarketBillingService.Stub() {
            @Override
            public Bundle sendBillingRequest(Bundle bundle) {
                requests.add(bundle);
                return super.sendBillingRequest(bundle);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), market);
        caller = new BillingService(app);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // the shadow lists the bind among started services
    }

    /** A market broadcast through the manifest's BillingReceiver, handed on to BillingService. */
    private void marketBroadcast(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(BillingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void callerChecksAndOrdersAreAnsweredUnpaid() throws Exception {
        assertFalse(caller.sendRequestBillingSuppoted());
        caller.sendRequestOrderDebug();

        assertEquals("CHECK_BILLING_SUPPORTED", requests.get(0).getString("BILLING_REQUEST"));
        assertEquals(app.getPackageName(), requests.get(0).getString("PACKAGE_NAME"));
        assertEquals("REQUEST_PURCHASE", requests.get(1).getString("BILLING_REQUEST"));
        assertEquals("android.test.purchased", requests.get(1).getString("ITEM_ID"));
    }

    @Test
    public void inAppNotifyAsksTheMarketWithAFreshNonce() {
        marketBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
        marketBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n2"));

        assertEquals("GET_PURCHASE_INFORMATION", requests.get(0).getString("BILLING_REQUEST"));
        assertArrayEquals(new String[] {"n1"}, requests.get(0).getStringArray("NOTIFY_IDS"));
        assertArrayEquals(new String[] {"n2"}, requests.get(1).getStringArray("NOTIFY_IDS"));
        assertTrue(requests.get(0).getLong("NONCE") != requests.get(1).getLong("NONCE"));
    }

    @Test
    public void signedPurchaseIsRefusedByTheSignatureCheck() {
        String signed = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\",\"productId\":\"p1\","
                + "\"purchaseTime\":1,\"purchaseState\":0}]}";
        Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", signed).putExtra("inapp_signature", Base64.encodeBytes("sig".getBytes()));
        // the placeholder public key cannot verify anything: nothing is confirmed to the market
        RuntimeException refused = assertThrows(RuntimeException.class, () -> marketBroadcast(changed));
        assertTrue(refused.getCause() instanceof InvalidKeySpecException);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void cryptManagerOutputsDecodeBack() throws Exception {
        CryptManager crypt = new CryptManager("0123456789abcdef");
        assertEquals("level 57", new String(Base64.decode(crypt.crypt("level 57"))));

        Cipher rc4 = Cipher.getInstance("RC4");
        rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "RC4"));
        assertEquals("level 57", new String(rc4.doFinal(Base64.decode(crypt.cryptRC4("level 57")))));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        File der = new File(app.getFilesDir(), "public_key.der");
        try (FileOutputStream out = new FileOutputStream(der)) {
            out.write(pair.getPublic().getEncoded());
        }
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("level 57", new String(rsa.doFinal(Base64.decode(crypt.cryptSSL("level 57", der.getPath())))));
    }

    private static void drag(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    @Test
    public void overlayShowsTheLevelMovesInEditModeAndIsRemoved() {
        BatteryInfoDao battery = new BatteryInfoDao();
        battery.setLevel(64);
        BatteryStatusView overlay = new BatteryStatusView(app);
        overlay.update(battery);

        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class));
        ViewGroup root = (ViewGroup) windows.getViews().get(0);
        TextView level = (TextView) root.getChildAt(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals("64", level.getText().toString());
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);
        int startX = params.x;

        drag(level, 300, 500);
        assertEquals(startX, params.x);
        level.performLongClick();
        assertEquals("Edit mode start", ShadowToast.getTextOfLatestToast());
        drag(level, 300, 500);
        assertEquals(300 - 19, params.x);
        level.performLongClick(); // leaves edit mode
        drag(level, 100, 500);
        assertEquals(300 - 19, params.x);

        overlay.clean();
        assertTrue(windows.getViews().isEmpty());
    }
}
