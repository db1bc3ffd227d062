/*
 * Hosts the app's web pages in a WebView and links them to native features: a splash countdown
 * over a video view, photo picking and QR scanning through activity results, WeChat payment and
 * sharing, and printing a bitmap to a Bluetooth or network printer. Printing uses PrinterManager's
 * static printer array at slot deviceIndex. A PrinterConfig is built and applied, then connect
 * runs on a TaskExecutor, a task waits for the static printBitmap to become non-null, and
 * printReceipt sends TSC or ESC commands. Results reach the page through WebBridge static calls,
 * and the static instance lets other classes reach this activity once onCreate has run.
 */
package com.talvelio.dongxishi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talvelio.dongxishi.PrinterManager.ConnectionType;
import com.talvelio.dongxishi.PrinterManager.PrinterConfig;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import printer.command.EscCommand;
import printer.command.TscCommand;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    public static String pendingMessage;
    /**
     * Set in onCreate and returned by getInstance, so it is null until the first onCreate;
     * startQrScan and sendBluetoothDeviceList go through it.
     */
    @SuppressLint("StaticFieldLeak")
    private static MainActivity instance;
    /**
     * Created in registerWechatApi from onCreate; sendWechatPay and shareWebpage call sendReq on
     * it, so both need onCreate to have run first.
     */
    public static IWXAPI wxApi;
    /**
     * Assigned in onCreate before tabUrls and the first loadUrl are built from it; isAppOrigin
     * returns false while it is still null.
     */
    public static String baseUrl;
    public WebView webView;
    public ExoPlayer playerController;
    public PlayerView playerView;
    /**
     * Static and read from worker threads: the wait loops in printViaBluetooth and printViaWifi
     * stop as soon as it is non-null, and printReceipt prints whatever it holds at that moment.
     */
    public static Bitmap printBitmap;
    public LinearLayout mainContainer;
    /**
     * Reassigned from TaskExecutor.getDefault() in each print path before tasks are queued.
     */
    private TaskExecutor worker;
    /**
     * Closed and set to null when message 162 arrives.
     */
    private PrintSession printSession;
    /**
     * Stored by onShowFileChooser and answered in onActivityResult for request code 1.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Holds a "file:"-prefixed path so that Uri.parse turns it into a file URI when the camera
     * result carries no data.
     */
    public String cameraImagePath = null;
    /**
     * The four tab root pages; onKeyDown does not step back through WebView history while one of
     * these exact strings is showing.
     */
    String[] tabUrls = new String[4];
    /**
     * Used both as the file name under the external storage root that loadBitmap decodes and as
     * the second argument to BitmapLoadTask.
     */
    String logoInfoKey = "companyLogoInfo";
    /**
     * Request code that onActivityResult matches to route the scanner result to
     * WebBridge.sendScanResult.
     */
    int scanRequestCode = 777;
    /**
     * Printer slot used in every PrinterManager.getPrinters() lookup; the shown code never changes
     * it from 0.
     */
    private int deviceIndex = 0;
    /**
     * Dispatches printer events by msg.what on the thread whose looper the Handler was created
     * with.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PrinterManager printer;
            switch (msg.what) {
                case 7:
                    //查询打印机状态
                    printer = PrinterManager.getPrinters()[deviceIndex];
                    if (printer != null) {
                        if (printer.isConnected()) {
                            PrinterManager.getPrinters()[deviceIndex].pollStatus(deviceIndex);
                        }
                    }
                    break;
                case 8:
                case 9:
                case 18:     //wifi配置信息 需要IP Port
                    // Cases 8, 9 and 18 all expect a Bundle with "Ip" and "Port" strings;
                    // Integer.parseInt throws if the port is missing or not a number.
                    String ip = msg.getData().getString("Ip");
                    String port = msg.getData().getString("Port");
                    PrinterConfig config = new PrinterConfig();
                    config.setConnectionType(ConnectionType.WIFI);
                    config.setIp(ip);
                    config.setIndex(deviceIndex);
                    config.setPort(Integer.parseInt(port));
                    // The config is applied on this thread before connect is queued, so the task
                    // opens the new address rather than the previous one.
                    config.apply();

                    worker = TaskExecutor.getDefault();
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            PrinterManager.getPrinters()[deviceIndex].connect();
                        }
                    });


                    break;
                // Messages 16 and 161 are accepted and ignored.
                case 16:
                    break;

                case 161:
                    break;
                case 162:
                    // Closes the session and then posts a 7 to this same handler, so a status poll
                    // follows each 162.
                    printSession.close();
                    printSession = null;
                    Message pollMessage = messageHandler.obtainMessage(7);
                    pollMessage.sendToTarget();
                    break;
                // Any other what value configures a fixed network printer on port 9100 at the same
                // slot and queues a connect, like cases 8, 9 and 18.
                default:
                    //默认的wifi打印机地址
                    PrinterConfig defaultConfig = new PrinterConfig();
                    defaultConfig.setConnectionType(ConnectionType.WIFI);
                    defaultConfig.setIp("192.168.2.227");
                    defaultConfig.setIndex(deviceIndex);
                    defaultConfig.setPort(9100);
                    defaultConfig.apply();
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            PrinterManager.getPrinters()[deviceIndex].connect();
                        }
                    });
                    break;
            }
        }
    };

    //重复连接时先断开之前连接
    private void disconnectPrinter() {
        // Closes and clears the slot's connection so the following connect opens a new one instead
        // of reusing the old link.
        if (PrinterManager.getPrinters()[deviceIndex] != null
                && PrinterManager.getPrinters()[deviceIndex].connection != null) {
            PrinterManager.getPrinters()[deviceIndex].connection.close();
            PrinterManager.getPrinters()[deviceIndex].connection = null;
        }
    }

    //调用相册
    private void openImageChooser() {
        // The capture intent gets EXTRA_OUTPUT, so the camera writes the photo to the created file
        // and usually returns no data in the result Intent.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 调用相机拍照
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            // 创建一个文件来保存图像发生错误
            Logger.e("MainActivity", "创建图片失败" + ex);
        }

        // 当相机文件已被创建成功

        if (photoFile != null) {
            // Recorded before the chooser starts because onActivityResult falls back to this path
            // when the result has neither ClipData nor a data string.
            cameraImagePath = "file:" + photoFile.getAbsolutePath();
            Uri uri;
            // From Android N a file URI cannot be passed to another app, so a FileProvider content
            // URI is used; the authority must match the app's declared provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                uri = FileProvider.getUriForFile(this, "com.talvelio.dongxishi.provider", photoFile);
            } else {
                uri = Uri.fromFile(photoFile);
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    uri);
        } else {
            // When the file cannot be created the camera option is dropped and the path is
            // cleared, so a later result cannot pick up a stale photo path.
            takePictureIntent = null;
            cameraImagePath = null;

        }


// 从图库选择
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        // Multiple selection lets the result arrive as ClipData, which onActivityResult turns into
        // several URIs.
        contentSelectionIntent
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
// Create the chooser intent
        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        // Gallery selection is the main intent and the camera is offered as an extra initial
        // intent; request code 1 is what onActivityResult matches.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT,
                contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择照片");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                intentArray);

        startActivityForResult(chooserIntent, 1);
    }

    //判断网页来源是否为app主站
    private static boolean isAppOrigin(Uri origin) {
        if (origin == null || baseUrl == null) {
            return false;
        }
        Uri base = Uri.parse(baseUrl);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(origin.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(origin.getHost())
                && base.getPort() == origin.getPort();
    }

    //返回主页面的实例
    public static MainActivity getInstance() {
        return instance;
    }

    //获取设备WifiMac地址
    public static String getWifiMacAddress() {
        // Builds "0A:1B:2C:3D:4E:5F" for bytes 0A 1B 2C 3D 4E 5F, drops the trailing colon, then
        // removes all colons, giving "0A1B2C3D4E5F".
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is read, and the first match returns at once.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                // An empty string here is separate from the sentinel returned when wlan0 is absent
                // or an exception occurs.
                if (macBytes == null) {
                    return "";
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    mac.append(String.format("%02X:", b));
                }
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString().replaceAll(":", "").toUpperCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getWifiDeviceId compares against this exact string. A MAC read successfully never contains
        // colons, so it cannot equal the sentinel.
        return "02:00:00:00:00:00";
    }

    //返回设备ID 将wifiMac地址md5加密
    public static String getWifiDeviceId() {
        // Returns "" when wlan0 is not found, has no hardware address, or MD5 is unavailable.
        String result = "";
        String wifiMac = getWifiMacAddress();
        if (!wifiMac.equals("02:00:00:00:00:00") && !wifiMac.isEmpty()) {
            // The input is 12 uppercase hex digits, so a successful result is a 32-character
            // lowercase hex digest.
            result = md5(wifiMac);
            if (!result.equals("")) {
                return result;
            }
        }
        return "";
    }

    //检测网络是否可用 可用为true 不可用在false
    private boolean isNetworkAvailable() {

        // Called once in onCreate and the result is handed to WebBridge; it is not rechecked when
        // connectivity changes.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            // 获取NetworkInfo对象
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                // 判断当前网络是否已经能够正常使用
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    //md5加密
    public static String md5(String string) {
        // getBytes uses the platform default charset, which is UTF-8 on Android, so the same text
        // always hashes the same way.
        byte[] hash;
        try {
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(string.getBytes());
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An empty result means failure, and getWifiDeviceId maps it to "".
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff"; a byte of
            // 5 gives "5", which the loop pads to "05".
            StringBuilder hexString = new StringBuilder(Integer.toHexString(0xFF & b));
            while (hexString.length() < 2)
                hexString.insert(0, "0");
            hex.append(hexString);
        }
        return hex.toString();
    }

    //启动页倒计时 结束后可点击跳过
    private void startSplashCountdown() {
        Button button = findViewById(R.id.button);
        try {
            // Runs 4000 ms with 1000 ms ticks; integer division means 3999 ms remaining shows as
            // 3.
            CountDownTimer countDownTimer = new CountDownTimer(4000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    button.setText(String.valueOf(millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // The skip listener is attached only after the countdown ends, so taps on the
                    // button before that do nothing in this code.
                    button.setText("跳过");
                    button.setOnClickListener(view -> {
                        // Skipping shows the main container holding the WebView and hides the
                        // video player.
                        mainContainer.setVisibility(View.VISIBLE);
                        playerView.setVisibility(View.GONE);
                    });
                }
            };
            countDownTimer.start();
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    //扫码
    public void startQrScan() {
        // If any of the three permissions is missing, it requests with code 2 and returns without
        // scanning; onRequestPermissionsResult only logs, so the page must ask to scan again after
        // the user grants.
        String pkgName = this.getPackageName();
        //得到包管理器
        PackageManager pkgManager = this.getPackageManager();

        // 检查权限
        boolean readPhoneStatePermission =
                pkgManager.checkPermission(Manifest.permission.READ_PHONE_STATE,
                        pkgName) == PackageManager.PERMISSION_GRANTED;
        boolean cameraPermission =
                pkgManager.checkPermission(Manifest.permission.CAMERA,
                        pkgName) == PackageManager.PERMISSION_GRANTED;
        boolean bluetoothPermission =
                pkgManager.checkPermission(Manifest.permission.BLUETOOTH,
                        pkgName) == PackageManager.PERMISSION_GRANTED;
        if (!readPhoneStatePermission || !cameraPermission || !bluetoothPermission) {
            // 请求权限

            requestPermissions(
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_PHONE_STATE},
                    2);
        } else {
            // The scanner result comes back through onActivityResult under scanRequestCode.
            Intent intentScan = new Intent(getInstance(), CaptureActivity.class);
            this.startActivityForResult(intentScan, scanRequestCode);
        }

    }

    //微信支付
    public boolean sendWechatPay(
            String partnerId,
            String prepayId,

            String packageValue,

            String nonceStr,
            String timeStamp,

            String sign) {
        // All payment fields except appId come from the caller; the return value is the result of
        // wxApi.sendReq, which needs registerWechatApi to have run.
        PayReq request = new PayReq();
        request.appId = "YOUR_WECHAT_APP_ID";
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;
        return wxApi.sendReq(request);
    }

    //  检查权限 代码执行时请求权限
    public boolean checkPermissions(int needAuthCode) {
        // Only codes 1 and 2 check anything; any other code returns true. The request is
        // asynchronous, so false means a prompt was shown and the caller should abandon this
        // attempt, as onShowFileChooser does.
        boolean granted = true;
        //得到当前应用包名
        String pkgName = this.getPackageName();
        //得到包管理器
        PackageManager pkgManager = this.getPackageManager();

        // 检查各项权限
        boolean readSdCardPermission =
                pkgManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        pkgName) == PackageManager.PERMISSION_GRANTED;
        boolean readPhoneStatePermission =
                pkgManager.checkPermission(Manifest.permission.READ_PHONE_STATE,
                        pkgName) == PackageManager.PERMISSION_GRANTED;
        boolean cameraPermission =
                pkgManager.checkPermission(Manifest.permission.CAMERA,
                        pkgName) == PackageManager.PERMISSION_GRANTED;
        boolean bluetoothPermission =
                pkgManager.checkPermission(Manifest.permission.BLUETOOTH,
                        pkgName) == PackageManager.PERMISSION_GRANTED;
        if (needAuthCode == 1) {
            if (!readSdCardPermission ||
                    !readPhoneStatePermission ||
                    !cameraPermission ||
                    !bluetoothPermission) {
                // 请求权限
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        needAuthCode);
                granted = false;
            }
        } else if (needAuthCode == 2) {
            if (!readPhoneStatePermission
                    || !cameraPermission || !bluetoothPermission) {
                // 请求权限
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE},
                        needAuthCode);
                granted = false;
            }
        }
        return granted;
    }

    /*********************************************
     * description：连接蓝牙打印机并打印会员卡
     ********************************************/
    public void printViaBluetooth(final String macAddress, final String printerType,
                                  final String pictureUrl, final String picWidth) {
        // Drops any earlier connection so the slot connects to the new Bluetooth address.
        disconnectPrinter();
        PrinterConfig config = new PrinterConfig();
        config.setIndex(deviceIndex);
        config.setConnectionType(ConnectionType.BLUETOOTH);
        config.setAddress(macAddress);//蓝牙地址
        config.apply();
        worker = TaskExecutor.getDefault();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Starts ImageDownloadTask for pictureUrl; the next task does not wait on this
                // task and instead polls printBitmap.
                new ImageDownloadTask().execute(pictureUrl);
            }
        });


        worker.execute(new Runnable() {
            @Override
            public void run() {
                PrinterManager.getPrinters()[deviceIndex].connect();

                // repeat goes from 8 down to 1, so the loop checks up to seven times with a
                // one-second sleep after each miss, about seven seconds at most before it gives up
                // waiting.
                int repeat = 8;
                while (repeat > 1) {
                    repeat--;
                    if (printBitmap != null) {
                        break;
                    }
                    //延迟1s
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // Even when the bitmap never arrived, a connected printer still leads to
                // printReceipt, where TSC returns silently and ESC shows the failure toast.
                if (PrinterManager.getPrinters()[deviceIndex].isConnected()) {
                    //记录曾用的蓝牙打印机
                    getSharedPreferences("bluetoothInfo", Context.MODE_PRIVATE).edit().putString("address", macAddress)
                            .putString("name", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress).getName())
                            .putString("mode", printerType).apply();
                    printReceipt(printerType, picWidth);
                } else {
                    // Toasts must be shown on the main thread, so the failure message is posted
                    // there from the worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "连接失败，请连接打印机的蓝牙", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

    }

    /*********************************************
     * description：连接wifi打印机并打印会员卡
     ********************************************/
    public void printViaWifi(final String ip, final String port, final String printerType,
                             final String pictureUrl, final String picWidth) {
        // Unlike the Bluetooth path, this does not call disconnectPrinter first and does not save
        // the printer to preferences.
        PrinterConfig config = new PrinterConfig();
        config.setConnectionType(ConnectionType.WIFI);
        config.setIp(ip);
        config.setIndex(deviceIndex);
        // Throws before any task is queued if port is not a decimal integer.
        config.setPort(Integer.parseInt(port));
        config.apply();

        worker = TaskExecutor.getDefault();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                new ImageDownloadTask().execute(pictureUrl);
            }
        });

        worker.execute(new Runnable() {
            @Override
            public void run() {
                PrinterManager.getPrinters()[deviceIndex].connect();
                // Same wait as the Bluetooth path: up to seven one-second sleeps until printBitmap
                // is non-null.
                int repeat = 8;
                while (repeat > 1) {
                    repeat--;
                    if (printBitmap != null) {
                        break;
                    }
                    //延迟1s
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                if (PrinterManager.getPrinters()[deviceIndex].isConnected()) {
                    printReceipt(printerType, picWidth);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "连接失败， 请填写正确的ip和端口", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

    }


    /**
     * createTempFile adds random digits between the prefix and ".jpg", so two photos taken in the
     * same second still get distinct files in the public Pictures folder.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timestamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    //获取蓝牙打印机列表及曾用打印机名字
    public void sendBluetoothDeviceList() {
        // Each bonded device becomes "name;address;true" or "name;address;false", and
        // List.toString sends, for example, "[P1;AA:BB;false, P2;CC:DD;true]" along with the mode.
        List<String> bluetoothDevices = new ArrayList<>();
        String printName = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // "ESC" is the mode sent when no printer has been saved yet.
        String mode = "ESC";
        //获取缓存中的蓝牙设备信息
        SharedPreferences bluetoothInfo = MainActivity.getInstance().getSharedPreferences("bluetoothInfo", Context.MODE_PRIVATE);
        if (bluetoothInfo != null) {
            if (bluetoothInfo.contains("address")) {
                printName = bluetoothInfo.getString("name",null);
                mode = bluetoothInfo.getString("mode","ESC");
            }
        }
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // 如果有配对的设备
            if (pairedDevices.size() > 0) {
                //判断蓝牙设备列表中有无曾经使用的蓝牙设备
                for (BluetoothDevice device : pairedDevices) {
                    // The last-used printer is matched by name, not address, so every bonded
                    // device with that saved name is marked true.
                    if (printName!=null&&device.getName().equals(printName.trim())) {
                        bluetoothDevices.add(device.getName() + ";" + device.getAddress()+";true");
                    }else {
                        bluetoothDevices.add(device.getName() + ";" + device.getAddress()+";false");
                    }
                }
            }
        }


        WebBridge.sendBluetoothDevices(bluetoothDevices.toString(),mode);
    }

    //加载logo图片 缓存中没有时下载
    public Bitmap loadBitmap(String imageUrl) {
        // Returns the cached file only when the stored "imgUrl" equals imageUrl; otherwise it
        // starts BitmapLoadTask and returns null right away, so callers must handle null.
        Bitmap bitmap = null;
        SharedPreferences bitmapInfo = this.getSharedPreferences("bitmapInfo", Context.MODE_PRIVATE);
        if (bitmapInfo != null && bitmapInfo.contains("imgUrl")) {
            String tempUrl = bitmapInfo.getString("imgUrl", "aa");
            if (tempUrl != null && tempUrl.equals(imageUrl)) {
                // decodeFile returns null if the file is missing or cannot be decoded, which
                // shareWebpage then replaces with its fallback image.
                bitmap = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory().toString(), logoInfoKey).getAbsolutePath());
            } else {
                new BitmapLoadTask().execute(imageUrl, logoInfoKey);
            }
        } else {
            new BitmapLoadTask().execute(imageUrl, logoInfoKey);
        }
        return bitmap;
    }

    // 打印小票
    public void printReceipt(final String printerType, final String picWidth) {
        // Returns without any message if the slot is empty or not connected; otherwise the print
        // runs on the executor.
        PrinterManager printerManager = PrinterManager.getPrinters()[deviceIndex];
        if (printerManager == null || !printerManager.isConnected()) {
            return;
        }

        worker = TaskExecutor.getDefault();

        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Only "TSC" and "ESC" print; any other printerType ends the task without a toast.
                if (printerType.equals("TSC")) {
                    // With no bitmap the TSC path returns without telling the user, unlike the ESC
                    // path.
                    if (printBitmap == null) {
                        return;
                    }
                    TscCommand command = new TscCommand();
                    command.addSize(70, 40);
                    command.addClear();
                    // Only the exact string "48" selects a 384-dot image; any other value, such as
                    // "80", uses 576.
                    if (picWidth.equals("48")) {
                        command.addBitmap(0, 0, 384, printBitmap);
                    } else {
                        command.addBitmap(0, 0, 576, printBitmap);
                    }
                    command.addPrint(1);
                    PrinterManager.getPrinters()[deviceIndex].sendData(command.getCommand());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "打印成功！", Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (printerType.equals("ESC")) {
                    EscCommand command = new EscCommand();
                    //1.初始化
                    command.addInitialize();
                    // ESC needs a bitmap too; without one it shows the failure toast and sends
                    // nothing.
                    if (printBitmap != null) {
                        //2.设置打印图片（居中）
                        if (picWidth.equals("48")) {
                            command.addRasterImage(printBitmap, 384, 0);
                        } else {
                            command.addRasterImage(printBitmap, 576, 0);
                        }
                        //2.1设置行间距
                        command.addLineSpacing((byte) 4);
                        //3.设置打印区域大小
                        command.addPrintAreaWidth(TscCommand.Unit.F2, (byte) 0xFF, (byte) 0xFF);
                        //4.打印并走纸
                        command.addLineFeed();
                        PrinterManager.getPrinters()[deviceIndex].sendData(command.getCommand());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "打印成功！", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "打印失败！！指令集错误", Toast.LENGTH_LONG).show();
                            }
                        });
                    }


                } else {
                    return;
                }

            }
        });
    }

    //微信API初始化
    public void registerWechatApi() {
        // createWXAPI and registerApp use the same app id; both must complete before any sendReq
        // call.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }


    // 封装分享至微信好友消息体
    public boolean shareWebpage(String webpageUrl,
                                String title,
                                String description,
                                String iconUrl) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        Bitmap thumb = null;
        // loadBitmap can return null the first time a URL is seen because the download has only
        // started, so the bundled wx_share image is used in that case.
        if (iconUrl != null) {
            thumb = loadBitmap(iconUrl);
        }
        if (thumb == null) {
            thumb = BitmapFactory.decodeResource(getInstance().getResources(), R.drawable.wx_share);
        }
        //compress and recycle
        Bitmap middle = Bitmap.createScaledBitmap(thumb, 150, 150, true);
        // The source bitmap is recycled here, so it must not be drawn or read again after this
        // line.
        thumb.recycle();
        msg.thumbData = WxUtils.bitmapToByteArray(middle, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = WxUtils.buildTransaction("webpage");
        req.message = msg;
        // WXSceneSession sends the page to a single chat.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return wxApi.sendReq(req);
    }


    //处理onActivityResult回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("MainActivity", "onActivityResult");
        // Request code 1 is the image chooser started by openImageChooser.
        if (requestCode == 1) {
            if (filePathCallback == null) {
                return;
            }
            if (resultCode == RESULT_CANCELED) {
                // Answering with null lets the WebView open another chooser later; it waits for a
                // reply on each callback.
                filePathCallback.onReceiveValue(null);
                return;
            }
            if (resultCode == RESULT_OK) {
                ClipData clipData = null;
                try {
                    // The camera may return a null Intent; the try blocks turn the resulting
                    // exception into a null so the camera-path branch below is taken.
                    clipData = data.getClipData();
                } catch (Exception e) {
                }

                String dataString = null;
                try {
                    dataString = data.getDataString();
                } catch (Exception e) {
                }

                Uri[] results = null;
                // No ClipData and no data string means the camera wrote the photo to
                // cameraImagePath; ClipData means several gallery picks; otherwise it is a single
                // picked URI.
                if (clipData == null && dataString == null &&cameraImagePath!=null) {
                    results = new Uri[]{Uri.parse(cameraImagePath)};
                } else if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                } else {
                    results = new Uri[]{Uri.parse(dataString)};
                }
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }

        } else if (requestCode == scanRequestCode) {
            if (data == null) {
                return;
            }
            //处理扫描结果（在界面上显示）
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            String content = "";
            // result_type 1 carries the decoded text and 2 sends a failure message; any other
            // value returns without notifying the page.
            if (bundle.getInt("result_type") == 1) {
                content = bundle.getString("result_string");
            } else if (bundle.getInt("result_type") == 2) {
                content = "扫码失败，请重试";
            } else {
                return;
            }
            WebBridge.sendScanResult(content);
        }


    }


    //设置app主页面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("MainActivity", "onCreate");
        // Locks portrait before the layout is set, then inflates main_layout so the findViewById
        // calls below can find their views.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main_layout);
        ZXingLibrary.initDisplayOpinion(this);
        // Asks for permissions at startup but carries on whatever the outcome, because the request
        // is asynchronous.
        checkPermissions(1);
        registerWechatApi();
        baseUrl = "https://www.app.example/";
        playerView = this.findViewById(R.id.player_view);
        webView = this.findViewById(R.id.webView);
        mainContainer = this.findViewById(R.id.linear);
        // The countdown runs on the main thread while the page loads behind the player view.
        startSplashCountdown();
        instance = this;
        // Built from baseUrl, so it must follow its assignment; these strings must match exactly
        // what webView.getUrl reports for onKeyDown to treat them as roots.
        tabUrls = new String[]{baseUrl + "wap/index", baseUrl + "wap/analysis", baseUrl + "wap/message", baseUrl + "wap/mine"};
        WebBridge.setNetworkStatus(isNetworkAvailable());
        webView.loadUrl(baseUrl + "wap/index");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Pages from the app's own scheme, host and port get every resource they ask for;
                // all other origins are denied.
                if (isAppOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            //开启bugly的js异常监控
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Set on every progress change so the monitor stays on for each page the WebView
                // loads.
                CrashReport.setJavascriptMonitor(webView, true);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // When permissions are missing, the callback is not stored and false tells the
                // WebView the chooser was not handled.
                if (checkPermissions(2)) {
                    MainActivity.this.filePathCallback = filePathCallback;
                    openImageChooser();
                    return true;
                } else return false;
            }

        });
        // Called in this order on each onCreate.
        AppSetup.initialize();
        AppSetup.start();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d("MainActivity", "onDestroy");
        // Detaches the player from its view before releasing it, so the view no longer holds a
        // released player.
        this.playerView.setPlayer(null);
        this.playerController.release();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String url = this.webView.getUrl();
        // Back steps through WebView history except on the four tab root pages, where the default
        // Activity handling applies. The match is on the exact string, so a tab URL with a query or
        // fragment counts as a sub-page.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack() || Arrays.asList(this.tabUrls).contains(url)) {
            return super.onKeyDown(keyCode, event);
        } else {
            this.webView.goBack();
            return true;
        }
    }
//获取推送消息

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; without it, the extra would be read
        // from the intent that first started the activity.
        setIntent(intent);
        // Null when the intent has no "push_url" extra, and it is passed to WebBridge as is.
        String url = getIntent().getStringExtra("push_url");
        Logger.d("MainActivity", "onNewIntent push_url: " + url);
        WebBridge.sendPushUrl(url);
    }


    @Override
    protected void onPause() {
        // onPause, onResume and onStart only log the lifecycle step.
        super.onPause();
        Logger.d("MainActivity", "onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs each permission with its result and takes no action, so the action that asked for
        // the permission has to be started again.
        for (int i = 0; i < permissions.length; i ++) {
            Logger.d("MainActivity", "onRequestPermissionsResult: " + permissions[i] + "\t" + grantResults[i]);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("MainActivity", "onResume");
    }


    @Override
    protected void onStart() {
        super.onStart();
        Logger.d("MainActivity", "onStart");
    }


}
