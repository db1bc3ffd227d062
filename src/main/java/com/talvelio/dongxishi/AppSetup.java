/*
 * Configures the single MainActivity instance: initialize() readies its web view (JavaScript, DOM
 * storage, in-view navigation, the WebBridge as window.android) and crash reporting, and start()
 * builds the splash player. Both assume getInstance() returns an activity whose views already
 * exist.
 */
package com.talvelio.dongxishi;

import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.google.android.exoplayer2.ExoPlayer;
import com.tencent.bugly.crashreport.CrashReport;

//主页面的网页和启动页播放器设置
public class AppSetup {
    public static void initialize() {
        MainActivity activity = MainActivity.getInstance();
        WebSettings settings = activity.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // 站内链接在WebView中打开 返回键可回退
        activity.webView.setWebViewClient(new WebViewClient());
        // The page reaches every WebBridge method through the global named "android".
        activity.webView.addJavascriptInterface(new WebBridge(activity), "android");
        CrashReport.initCrashReport(activity.getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    public static void start() {
        MainActivity activity = MainActivity.getInstance();
        activity.playerController = new ExoPlayer.Builder(activity).build();
        activity.playerView.setPlayer(activity.playerController);
    }
}
