/*
 * Robolectric tests of MainActivity from the page's side. The helpers start a fully set-up
 * activity, fetch the WebBridge the page sees, flush the main looper to read the last JavaScript
 * run in the page, and strip the app's requested permissions so the permission paths can be
 * reached. The tests in this class and PrintingTest reuse these static helpers.
 */
package com.talvelio.dongxishi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The app's start and its page jobs: splash, web app, page permissions, photo upload, device id,
// network state, push links, permissions at start.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the web view and the bridge exist when this
     * returns.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebBridge bridge(MainActivity activity) {
        // Looks the bridge up by the name the page uses, so a rename on either side fails here.
        return (WebBridge) shadowOf(activity.webView).getJavascriptInterface("android");
    }

    static String pageCall(MainActivity activity) {
        // Page calls are posted to the main looper, so it is idled before the last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * Empties the app's requested-permission list; the tests rely on this making the permissions
     * count as missing, so the activity asks for them again.
     */
    static void denyPermissions() {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[0];
    }

    /**
     * Checks that the only activity started for result is the system permission request with the
     * given request code.
     */
    static void assertOnlyPermissionsAsked(MainActivity activity, int requestCode) {
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
        assertEquals(requestCode, asked.requestCode);
        // A second start would mean something else, such as a chooser or the scanner, was launched
        // alongside.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // the phone state that is checked is asked too
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
    }

    @Test
    public void splashCountsDownThenTapShowsWebApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Button button = activity.findViewById(R.id.button);
        List<String> shown = new ArrayList<>();
        // Samples the button label every 100 ms for 5 s and records each change once, so the list
        // holds the labels in the order they were seen.
        for (int i = 0; i < 50; i++) {
            String text = button.getText().toString();
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) {
                shown.add(text);
            }
            // i == 20 is about 2 s in, while the countdown is still running.
            if (i == 20) {
                // before 跳过 a tap does nothing
                button.performClick();
                assertEquals(View.GONE, activity.mainContainer.getVisibility());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // a last tick under 1 s may show "0"
        assertEquals(Arrays.asList("3", "2", "1"), shown.subList(0, 3));
        // The last label is the skip text, and the tap below acts on it.
        assertEquals("跳过", shown.get(shown.size() - 1));
        button.performClick();
        assertEquals(View.VISIBLE, activity.mainContainer.getVisibility());
        // Showing the web app hides the splash player but leaves it attached until the activity is
        // destroyed.
        assertEquals(View.GONE, activity.playerView.getVisibility());
        assertNotNull(activity.playerView.getPlayer());
        controller.pause().stop().destroy();
        // Destroy detaches the player from its view.
        assertNull(activity.playerView.getPlayer());
    }

    @Test
    public void webAppLoadsIndexAndBackWalksSubPagesOnly() {
        MainActivity activity = start();
        // setup alone loads the index page, with no user action.
        assertEquals("https://www.app.example/wap/index", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(activity));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The shadow web view reports canGoBack only when told to, so it is set here.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.webView.loadUrl("https://www.app.example/wap/shop?id=1");
        // On a sub-page with history, back goes back in the web view and the key is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        activity.webView.loadUrl("https://www.app.example/wap/mine");
        // On the mine page, back doesn't call goBack even though history exists, so the count
        // stays 1.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    }

    @Test
    public void permissionsAskedAtStartOnlyWhenMissing() {
        // With permissions already granted, starting the activity asks for nothing.
        assertNull(shadowOf(start()).getLastRequestedPermission());
        denyPermissions();
        MainActivity activity = start();
        // Missing permissions are asked for at start with request code 1, and only the phone-state
        // permission is asked.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Feeds the web chrome client a camera-capture request from the given origin and reports
     * whether exactly that resource was granted; deny() leaves the flag false.
     */
    static boolean granted(MainActivity activity, String origin) {
        boolean[] granted = {false};
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                granted[0] = Arrays.equals(resources, getResources());
            }

            public void deny() {
            }
        });
        return granted[0];
    }

    @Test
    public void pagePermissionsOnlyForTheAppsOwnSite() {
        MainActivity activity = start();
        // The app's origin matches regardless of letter case or a trailing slash; another host,
        // plain http or another port is refused.
        assertTrue(granted(activity, "https://www.app.example"));
        assertTrue(granted(activity, "HTTPS://WWW.APP.EXAMPLE/"));
        assertFalse(granted(activity, "https://evil.example"));
        assertFalse(granted(activity, "http://www.app.example"));
        assertFalse(granted(activity, "https://www.app.example:8443"));
    }

    @Test
    public void photoUploadGivesThePickedUrisBackToThePage() {
        // public folders under the storage root, as on a phone
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        MainActivity activity = start();
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();

        // The callback collects whatever the activity hands back, one entry per chooser opened;
        // true means the activity took the request.
        assertTrue(chrome.onShowFileChooser(activity.webView, answers::add, null));
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        // Gallery and camera are offered together: a chooser wraps a GET_CONTENT intent, and the
        // camera capture is an extra initial intent whose output URI comes from the app's file
        // provider.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.talvelio.dongxishi.provider", output.getAuthority());
        // the camera's photo
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(Uri.parse(activity.cameraImagePath), answers.get(0)[0]);
        assertTrue(activity.cameraImagePath.endsWith(output.getLastPathSegment()));

        // one picture, then several
        Uri one = Uri.parse("content://media/external/images/1");
        chrome.onShowFileChooser(activity.webView, answers::add, null);
        // A data URI alone gives a one-element answer.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, answers.get(1));
        Uri two = Uri.parse("content://media/external/images/2");
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        // When clip data is present its items are used and the data URI isn't added a second time,
        // which gives {one, two}.
        Intent several = new Intent().setData(one);
        several.setClipData(clip);
        chrome.onShowFileChooser(activity.webView, answers::add, null);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{one, two}, answers.get(2));

        // cancel
        chrome.onShowFileChooser(activity.webView, answers::add, null);
        // Cancelling still answers the callback, with null rather than an empty array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(4, answers.size());
        assertNull(answers.get(3));

        // without the permissions they are asked and the chooser is refused
        shadowOf(activity).clearNextStartedActivities();
        denyPermissions();
        // Without permissions, onShowFileChooser returns false and asks for them with request code
        // 2 instead of opening the chooser.
        assertFalse(chrome.onShowFileChooser(activity.webView, answers::add, null));
        assertOnlyPermissionsAsked(activity, 2);
    }

    @Test
    public void deviceIdIsMd5OfTheWlanMac() throws Exception {
        // The expected id depends on the machine running the tests, so it is computed the same way
        // here.
        NetworkInterface wlan = NetworkInterface.getByName("wlan0");
        String mac = MainActivity.getWifiMacAddress();
        // no wlan0, or one without a hardware address: ""
        String expected = wlan == null || mac.isEmpty() ? "" : MainActivity.md5(mac);
        assertEquals(expected, bridge(start()).getDeviceId());
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MainActivity.md5(""));
    }

    @Test
    public void networkStateKnownToThePage() {
        // The network flag is set from the active network during start; with no active network, a
        // fresh start reports false.
        assertTrue(bridge(start()).getNetworkStatus());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(bridge(start()).getNetworkStatus());
    }

    @Test
    public void pushLinkOpensInThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Delivers a push link to the already running activity as a new intent; the quotes and
        // slashes in the link come out escaped in the page call.
        controller.newIntent(new Intent().putExtra("push_url", "https://www.app.example/wap/order?id=\"7\""));
        assertEquals("onPushUrl(\"https:\\/\\/www.app.example\\/wap\\/order?id=\\\"7\\\"\")", pageCall(controller.get()));
    }

    /**
     * Runs one full scan: the bridge starts the scanner with request code 777, a real
     * CaptureActivity is built from that intent, its result is fed back to the activity, and the
     * page call that follows is returned.
     */
    static String scan(MainActivity activity) {
        bridge(activity).startQrScan();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(777, request.requestCode);
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return pageCall(activity);
    }

    /**
     * Saves a 240x240 picture, blank white or the QR code for text, as scan_frame.png in the app's
     * files directory; the scan test expects this frame to be decoded.
     */
    static void writeFrame(String text) throws Exception {
        Bitmap frame = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        if (text != null) {
            // The matrix is the same size as the frame, so each pixel takes one matrix bit.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan_frame.png"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void qrScanResultReachesThePage() throws Exception {
        MainActivity activity = start();
        writeFrame("hello 1");
        assertEquals("onScanResult(\"hello 1\")", scan(activity));
        writeFrame("https://www.app.example/wap/order?id=42");
        assertEquals("onScanResult(\"https:\\/\\/www.app.example\\/wap\\/order?id=42\")", scan(activity));
        // A blank frame still answers the page, with the failure message.
        writeFrame(null);
        assertEquals("onScanResult(\"扫码失败，请重试\")", scan(activity));

        // closed with no data, or an unknown result type: the page is told nothing
        activity.webView.evaluateJavascript("before()", null);
        Intent request = new Intent(activity, CaptureActivity.class);
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // An unknown result_type is ignored in the same way as a cancel.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result_type", 3));
        assertEquals("before()", pageCall(activity));

        denyPermissions();
        // Scanning without permissions asks for them with request code 2 and doesn't open the
        // scanner.
        bridge(activity).startQrScan();
        assertOnlyPermissionsAsked(activity, 2);
    }
}
