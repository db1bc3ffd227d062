/*
 * Exercises MainActivity's JavaScript bridge against a fake WeChat. Each WeChat test swaps the
 * static MainActivity.wxApi for a dynamic proxy that appends every sendReq request to sent, then
 * reads those requests back by position. The share test serves an icon built from Color.RED by
 * PrintingTest.serve and tells which thumbnail was used by its colour: green-leaning before the
 * icon is cached, red after. The last test only checks that a finished page load makes the WebView
 * load a javascript: URL.
 */
package com.talvelio.dongxishi;

import static com.talvelio.dongxishi.MainActivityTest.bridge;
import static com.talvelio.dongxishi.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

// WeChat pay and share, with a recording IWXAPI in WeChat's place, and Bugly's page monitor.
@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    /**
     * JUnit builds a new test-class instance for each test, so this list starts empty every time
     * and index 0, 1, 2 are the requests in the order they were sent.
     */
    final List<BaseReq> sent = new ArrayList<>();

    MainActivity startWithWechat() {
        MainActivity activity = start();
        // This is set after start(), so it replaces whatever the activity holds. For sendReq the
        // handler records the request and returns true, because add returns true, so the bridge
        // sees a successful send; the && short-circuits, so no other method records anything.
        MainActivity.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> method.getName().equals("sendReq") && sent.add((BaseReq) args[0]));
        return activity;
    }

    @Test
    public void payCarriesTheOrder() {
        // The arguments go into partnerId, prepayId, packageValue, nonceStr, timeStamp and sign,
        // the order joined below.
        assertTrue(bridge(startWithWechat()).sendWechatPay("p1", "wx201", "Sign=WXPay", "n0nce", "1700000000", "s1gn"));
        PayReq pay = (PayReq) sent.get(0);
        // The app supplies appId; none of the bridge arguments carries it.
        assertEquals("YOUR_WECHAT_APP_ID", pay.appId);
        // Joining the six fields with spaces checks every value and its field in one assertion.
        assertEquals("p1 wx201 Sign=WXPay n0nce 1700000000 s1gn", String.join(" ",
                pay.partnerId, pay.prepayId, pay.packageValue, pay.nonceStr, pay.timeStamp, pay.sign));
    }

    // the thumbnail's colour, after checking its size
    int thumbnail(int share) {
        // share is the request's position in sent, so the first share is 0.
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(share);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The thumbnail must be under 32 * 1024 = 32768 bytes.
        assertTrue(req.message.thumbData.length < 32 * 1024);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
        // The centre of a 150 x 150 thumbnail is pixel (75, 75).
        return thumb.getPixel(75, 75);
    }

    @Test
    public void shareUsesTheCachedIconElseWxShare() throws Exception {
        MainActivity activity = startWithWechat();
        HttpServer server = PrintingTest.serve(Color.RED);
        String icon = PrintingTest.url(server);
        try {
            assertTrue(bridge(activity).shareWebpage("https://www.app.example/wap/card?id=1", "会员卡", "领取", icon));
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
            assertEquals("https://www.app.example/wap/card?id=1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals("会员卡", req.message.title);
            assertEquals("领取", req.message.description);
            // The icon is not cached yet, so the thumbnail is the fallback, whose centre is
            // strongly green and therefore cannot be the red icon.
            assertTrue(Color.green(thumbnail(0)) > 128);

            // the icon is cached in the background, then shared
            for (int i = 0; i < 100 && !activity.getSharedPreferences("bitmapInfo", Context.MODE_PRIVATE).contains("imgUrl"); i++) {
                // Polls at most 100 times at 50 ms, about 5 seconds. Idling the main looper runs
                // callbacks the background work posted, which is what lets imgUrl appear in the
                // bitmapInfo preferences.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            bridge(activity).shareWebpage("https://www.app.example/wap/card?id=1", "会员卡", "领取", icon);
            // High red with low green shows that the served red icon, now cached, became the
            // thumbnail.
            assertTrue(Color.red(thumbnail(1)) > 200 && Color.green(thumbnail(1)) < 60);
            // another icon is not the cached one
            bridge(activity).shareWebpage("https://www.app.example/wap/card?id=1", "会员卡", "领取", icon + "?v=2");
            assertTrue(Color.green(thumbnail(2)) > 128);
        } finally {
            // stop(0) runs even when an assertion fails, so the server is always shut down.
            server.stop(0);
        }
    }

    @Test
    public void crashReportsWatchThePages() {
        MainActivity activity = start();
        // Calls the chrome client directly with progress 100, as a finished load would, and
        // expects the activity to answer by loading a javascript: URL.
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().startsWith("javascript:"));
    }
}
