/*
 * Links the page in MainActivity's web view with native code in both directions. Methods marked
 * @JavascriptInterface are called by page scripts and hand the work to the activity. The static
 * send methods go the other way: they build a JavaScript call and run it in the page. The network
 * flag is static so it can be set without holding a bridge.
 */
package com.talvelio.dongxishi;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

//网页与app的桥 网页中为window.android
public class WebBridge {
    private static boolean networkStatus;
    private final MainActivity activity;

    public WebBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void startQrScan() {
        // JavaScript interface calls don't arrive on the UI thread, so the scan is started there.
        activity.runOnUiThread(activity::startQrScan);
    }

    @JavascriptInterface
    public boolean sendWechatPay(String partnerId, String prepayId, String packageValue,
                                 String nonceStr, String timeStamp, String sign) {
        return activity.sendWechatPay(partnerId, prepayId, packageValue, nonceStr, timeStamp, sign);
    }

    @JavascriptInterface
    public boolean shareWebpage(String webpageUrl, String title, String description, String iconUrl) {
        return activity.shareWebpage(webpageUrl, title, description, iconUrl);
    }

    @JavascriptInterface
    public void sendBluetoothDeviceList() {
        activity.sendBluetoothDeviceList();
    }

    @JavascriptInterface
    public void printViaBluetooth(String macAddress, String printerType, String pictureUrl, String picWidth) {
        activity.printViaBluetooth(macAddress, printerType, pictureUrl, picWidth);
    }

    @JavascriptInterface
    public void printViaWifi(String ip, String port, String printerType, String pictureUrl, String picWidth) {
        activity.printViaWifi(ip, port, printerType, pictureUrl, picWidth);
    }

    @JavascriptInterface
    public String getDeviceId() {
        return MainActivity.getWifiDeviceId();
    }

    @JavascriptInterface
    public boolean getNetworkStatus() {
        // Returns whatever setNetworkStatus last stored, and false until it is first called.
        return networkStatus;
    }

    public static void setNetworkStatus(boolean available) {
        networkStatus = available;
    }

    public static void sendScanResult(String text) {
        callPage("onScanResult", text);
    }

    public static void sendBluetoothDevices(String list, String mode) {
        callPage("onBluetoothDevices", list, mode);
    }

    public static void sendPushUrl(String url) {
        callPage("onPushUrl", url);
    }

    //在网页中执行function(args) 参数为js字符串
    private static void callPage(String function, String... args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            // JSONObject.quote wraps each argument in double quotes and escapes quotes,
            // backslashes and slashes, with commas between arguments; for example
            // sendBluetoothDevices("[]", "ESC") becomes onBluetoothDevices("[]","ESC").
            script.append(i > 0 ? "," : "").append(JSONObject.quote(args[i]));
        }
        script.append(')');
        MainActivity activity = MainActivity.getInstance();
        // evaluateJavascript must run on the UI thread, so the built script is posted there, and
        // the null callback drops its result.
        activity.runOnUiThread(() -> activity.webView.evaluateJavascript(script.toString(), null));
    }
}
