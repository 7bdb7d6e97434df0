/*
 * Robolectric tests for billing, the crypt helpers, the overlay window and several framework
 * utilities. setUp maps the market's bind intent to a recording binder, creates the BillingService
 * and idles the main looper so the connection is in place before any request, then clears the
 * started-service list. marketBroadcast runs by hand the service start a broadcast causes, since
 * Robolectric doesn't create started services itself. Each of the other tests builds its own
 * inputs: files in the app's files dir, a loopback HTTP server, a content provider or a database
 * helper.
 */
package net.calretor.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.vending.billing.IMarketBillingService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.calretor.framework.billing.BillingService;
import net.calretor.framework.io.db.DBAccessHelper;
import net.calretor.framework.system.Manager;
import net.calretor.framework.util.Base64;
import net.calretor.framework.util.CryptManager;
import net.calretor.framework.util.ImageUtil;
import net.calretor.framework.util.NumberUtil;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.service.BatteryStatusView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** In-app billing against the market stand-in (unpaid), CryptManager, the BatteryStatusView overlay and the framework utilities. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkPartsTest {
    private Application app;
    /**
     * Every Bundle the market receives, in arrival order, so the tests check requests by index.
     */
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
                // Records the bundle, then returns the base stub's own answer, so recording
                // doesn't change what the caller gets back.
                return super.sendBillingRequest(bundle);
            }
        };
        // The shadow hands this binder to a bindService whose intent matches this action and
        // package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), market);
        caller = new BillingService(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Without this, the first getNextStartedService in marketBroadcast would return the bind
        // instead of the receiver's start.
        shadowOf(app).clearStartedServices(); // the shadow lists the bind among started services
    }

    /** A market broadcast through the manifest's BillingReceiver, handed on to BillingService. */
    private void marketBroadcast(Intent broadcast) {
        // The receiver gets the broadcast only once the main looper idles.
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes and returns the intent the receiver started, and
        // onStartCommand runs it with flags 0 and start id 1.
        Robolectric.buildService(BillingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void callerChecksAndOrdersAreAnsweredUnpaid() throws Exception {
        // The support check comes back false, yet the debug order is still sent, so two requests
        // reach the market.
        assertFalse(caller.sendRequestBillingSuppoted());
        caller.sendRequestOrderDebug();

        assertEquals("CHECK_BILLING_SUPPORTED", requests.get(0).getString("BILLING_REQUEST"));
        assertEquals(app.getPackageName(), requests.get(0).getString("PACKAGE_NAME"));
        assertEquals("REQUEST_PURCHASE", requests.get(1).getString("BILLING_REQUEST"));
        // The debug order asks for the fixed test product id.
        assertEquals("android.test.purchased", requests.get(1).getString("ITEM_ID"));
    }

    @Test
    public void inAppNotifyAsksTheMarketWithAFreshNonce() {
        // Each notification id gets its own GET_PURCHASE_INFORMATION request, so two broadcasts
        // give requests 0 and 1.
        marketBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
        marketBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n2"));

        assertEquals("GET_PURCHASE_INFORMATION", requests.get(0).getString("BILLING_REQUEST"));
        assertArrayEquals(new String[] {"n1"}, requests.get(0).getStringArray("NOTIFY_IDS"));
        assertArrayEquals(new String[] {"n2"}, requests.get(1).getStringArray("NOTIFY_IDS"));
        // The nonce is drawn anew for each request and not reused between them.
        assertTrue(requests.get(0).getLong("NONCE") != requests.get(1).getLong("NONCE"));
    }

    @Test
    public void signedPurchaseIsRefusedByTheSignatureCheck() {
        // The signed data is a JSON with nonce 1 and a single order; the signature is Base64 of
        // three arbitrary bytes.
        String signed = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\",\"productId\":\"p1\","
                + "\"purchaseTime\":1,\"purchaseState\":0}]}";
        Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", signed).putExtra("inapp_signature", Base64.encodeBytes("sig".getBytes()));
        // the placeholder public key cannot verify anything: nothing is confirmed to the market
        RuntimeException refused = assertThrows(RuntimeException.class, () -> marketBroadcast(changed));
        // InvalidKeySpecException as the cause means the key spec itself was rejected, before any
        // signature bytes were compared.
        assertTrue(refused.getCause() instanceof InvalidKeySpecException);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void cryptManagerOutputsDecodeBack() throws Exception {
        CryptManager crypt = new CryptManager("0123456789abcdef");
        // crypt's output decodes straight back to the plain input, so it only Base64-encodes.
        assertEquals("level 57", new String(Base64.decode(crypt.crypt("level 57"))));

        Cipher rc4 = Cipher.getInstance("RC4");
        // This uses the same 16-byte key as the CryptManager, so cryptRC4 is RC4 under that key
        // followed by Base64.
        rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "RC4"));
        assertEquals("level 57", new String(rc4.doFinal(Base64.decode(crypt.cryptRC4("level 57")))));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit pair is made on each run; only its public half, in the X.509 DER form
        // from getEncoded, is written to the file cryptSSL reads.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        File der = new File(app.getFilesDir(), "public_key.der");
        try (FileOutputStream out = new FileOutputStream(der)) {
            out.write(pair.getPublic().getEncoded());
        }
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // Decrypting with the private key restores the text, so cryptSSL encrypts with the file's
        // public key and then Base64-encodes.
        assertEquals("level 57", new String(rsa.doFinal(Base64.decode(crypt.cryptSSL("level 57", der.getPath())))));
    }

    @Test
    public void cryptSSLWithoutItsKeyFileReportsFailure() {
        // A missing key file yields null instead of an exception.
        assertNull(new CryptManager("0123456789abcdef").cryptSSL("level 57", new File(app.getFilesDir(), "none.der").getPath()));
    }

    @Test
    public void entityReadsByAMixedCaseColumnName() {
        BatteryInfoDao battery = new BatteryInfoDao();
        // Temperature is set in tenths of a degree: 315 reads back as 31.5, both as a double and
        // as SQL text, and the mixed-case name still resolves.
        battery.setTemperature(315);
        assertEquals(31.5, battery.getDoubleValue("Temperature"), 0);
        assertEquals("31.5", battery.getSqlParam("Temperature"));
    }

    @Test
    public void frontTaskThatNoLongerResolvesHasAnEmptyName() {
        ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
        // A recent task naming a component from a package that isn't installed; the expected name
        // is then the empty string.
        recent.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.example.removed", "com.example.removed.Main"));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(List.of(recent));
        assertEquals("", Manager.getFrontTaskName(app));
    }

    @Test
    public void sizesKeepTheirFraction() {
        // 1536 × 1024 = 1,572,864 bytes ÷ 1,048,576 = 1.5 MB, and 512 × 1024 gives 0.5, so the
        // division keeps its fraction.
        assertEquals(1.5, NumberUtil.ConvertToMegaByte(1536 * 1024), 0);
        assertEquals(0.5, NumberUtil.ConvertToMegaByte(512 * 1024), 0);
        assertEquals("1.5K", NumberUtil.convertToFileSize(1536));
        // 2300 × 1024 bytes is 2300 ÷ 1024 ≈ 2.246 MB, shown with one decimal as 2.2M; 1536 bytes
        // is 1.5K.
        assertEquals("2.2M", NumberUtil.convertToFileSize(2300 * 1024));
    }

    /** A media store that answers each query with the cursor it is given (null: none). */
    public static class MediaStand extends ContentProvider {
        /**
         * Static, so the instance Robolectric builds reads whatever the test set last; the value
         * carries over between tests unless reset.
         */
        static Cursor answer;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return answer; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contentUriClosesItsQueryAndTakesANullOne() {
        // Registered under the media store authority, so queries from ImageUtil land here.
        Robolectric.buildContentProvider(MediaStand.class).create(MediaStore.AUTHORITY);
        MatrixCursor row = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
        row.addRow(new Object[] {7L});
        MediaStand.answer = row;
        // One row with _ID 7 becomes a URI ending in images/media/7, and the cursor is closed
        // afterwards.
        assertTrue(ImageUtil.getContentUri(app, "/sdcard/photo.png").toString().endsWith("/images/media/7"));
        assertTrue(row.isClosed());

        MediaStand.answer = null;
        // A null cursor from the provider gives a null URI rather than an exception.
        assertNull(ImageUtil.getContentUri(app, "/sdcard/photo.png"));
    }

    @Test
    public void imageFromAUrlIsFetchedOnce() throws Exception {
        byte[] png;
        try (InputStream in = app.getResources().openRawResource(R.drawable.default_user_icon)) {
            png = in.readAllBytes();
        }
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts each hit and answers it with the PNG bytes and a matching length.
        server.createContext("/icon.png", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            // Only the fetch count matters here, not the returned image.
            ImageUtil.resizeFromUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png", 1, false);
        } finally {
            // The server is stopped in finally, so a throwing resize still frees the port.
            server.stop(0);
        }
        assertEquals(1, fetches.get());
    }

    /**
     * Native graphics mode gives real PNG encoding and decoding, which these bitmap checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resizeGivesTheResizedImageAndNullForContentThatIsNoImage() throws Exception {
        File photo = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Text bytes under a .png name, so the content decides and not the extension.
        File text = new File(app.getFilesDir(), "note.png");
        Files.write(text.toPath(), "level 57".getBytes());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resizing to 24×24 gives width 24, while the text file gives null.
        assertEquals(24, new ImageUtil(activity).resize(Uri.fromFile(photo), 24, 24).getWidth());
        assertNull(new ImageUtil(activity).resize(Uri.fromFile(text), 24, 24));
    }

    @Test
    public void schemaFilesEndingInABlankLineCreateEveryTable() {
        // An anonymous helper whose onCreate runs the schema files under sql/create; IOException
        // is rethrown unchecked because onCreate can't throw it.
        DBAccessHelper helper = new DBAccessHelper(app, "blank.db", 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                try {
                    execSql(db, "sql/create");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            protected String readFile(InputStream is) throws IOException {
                return super.readFile(is) + "\n"; // each file ends with a blank line
            }
        };
        // All four table names must appear in sqlite_master, so no statement was lost to the
        // trailing blank lines.
        assertEquals(4, helper.selectCount(new StringBuilder(
                "select count(*) from sqlite_master where name in ('attribute', 'battery_info', 'monitor', 'user')")));
    }

    /**
     * Sends a lone ACTION_MOVE at x and y, with no DOWN before it, timed 500 ms after its down
     * time.
     */
    private static void drag(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    @Test
    public void overlayShowsTheLevelMovesInEditModeAndIsRemoved() {
        BatteryInfoDao battery = new BatteryInfoDao();
        battery.setLevel(64);
        BatteryStatusView overlay = new BatteryStatusView(app);
        // update with level 64 adds the overlay window, whose first child shows the level.
        overlay.update(battery);

        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class));
        ViewGroup root = (ViewGroup) windows.getViews().get(0);
        TextView level = (TextView) root.getChildAt(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals("64", level.getText().toString());
        // The window uses a system alert type, drawn over other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);
        int startX = params.x;

        // Before edit mode, a drag leaves the position alone.
        drag(level, 300, 500);
        assertEquals(startX, params.x);
        level.performLongClick();
        assertEquals("Edit mode start", ShadowToast.getTextOfLatestToast());
        drag(level, 300, 500);
        // In edit mode, x follows the touch less 19: 300 − 19 = 281.
        assertEquals(300 - 19, params.x);
        level.performLongClick(); // leaves edit mode
        // After leaving edit mode, a drag to 100 keeps x at 281.
        drag(level, 100, 500);
        assertEquals(300 - 19, params.x);

        overlay.clean();
        // clean removes the overlay window from the window manager.
        assertTrue(windows.getViews().isEmpty());
    }
}
