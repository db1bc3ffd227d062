/*
 * End-to-end printing tests. A loopback HTTP server serves a one-colour PNG card, and the bridge
 * asks the activity to print it. A fake printer, either a pipe behind a paired Robolectric
 * Bluetooth device or a loopback ServerSocket, captures the bytes, which are checked against the
 * ESC or TSC command layout. printed() collects bytes until the activity's toast appears, which
 * marks the end of a print.
 */
package com.talvelio.dongxishi;

import static com.talvelio.dongxishi.MainActivityTest.bridge;
import static com.talvelio.dongxishi.MainActivityTest.pageCall;
import static com.talvelio.dongxishi.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

// Bluetooth and Wi-Fi printing of a card picture served on loopback, and the printer list.
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    HttpServer server;

    @After
    public void stopServer() {
        // Every test assigns server, and stop(0) ends it without waiting for open exchanges.
        server.stop(0);
    }

    // a 200x100 picture of one colour at the returned URL
    static HttpServer serve(int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/card.png", exchange -> {
            // The content length is the exact PNG size, so the body is sent without chunking.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/card.png";
    }

    // what the printer got until the app's toast shows
    static byte[] printed(InputStream in) throws Exception {
        ShadowToast.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Polls up to 300 rounds of 50 ms, about 15 s, and idles the main looper each round so the
        // activity's posted toast can appear.
        for (int i = 0; i < 300; i++) {
            // the toast follows the last byte sent
            boolean shown = ShadowToast.getTextOfLatestToast() != null;
            // A null stream is used for failed prints, where only the toast is waited for.
            while (in != null && in.available() > 0) {
                // available() sizes each chunk, so read never blocks on the pipe or the socket.
                byte[] chunk = new byte[in.available()];
                out.write(chunk, 0, in.read(chunk));
            }
            if (shown) {
                break;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return out.toByteArray();
    }

    static BluetoothDevice pair(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Adds the device to the bonded set without dropping earlier ones, so several printers can
        // be listed.
        HashSet<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    static InputStream bluetoothPrinter(BluetoothDevice device) throws Exception {
        // a pipe that holds a whole print
        PipedInputStream printer = new PipedInputStream(1 << 20);
        // Whatever the activity writes to this device's socket lands in the pipe, and the returned
        // end reads it.
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(new PipedOutputStream(printer));
        return printer;
    }

    @Test
    public void bluetoothListMarksThePrinterLastUsed() throws Exception {
        MainActivity activity = start();
        bridge(activity).sendBluetoothDeviceList();
        // With nothing paired the list is empty and the mode is ESC.
        assertEquals("onBluetoothDevices(\"[]\",\"ESC\")", pageCall(activity));

        BluetoothDevice used = pair("00:11:22:33:44:55", "Printer A");
        pair("66:77:88:99:AA:BB", "Printer B");
        server = serve(Color.BLACK);
        InputStream printer = bluetoothPrinter(used);
        bridge(activity).printViaBluetooth(used.getAddress(), "TSC", url(server), "72");
        String commands = new String(printed(printer), StandardCharsets.ISO_8859_1);
        assertEquals("打印成功！", ShadowToast.getTextOfLatestToast());
        // The 200x100 card is scaled to 72 bytes (576 dots) wide, so it has 100 * 576 / 200 = 288
        // rows, which BITMAP 0,0,72,288 carries.
        assertTrue(commands.startsWith("SIZE 70 mm,40 mm\r\nCLS\r\nBITMAP 0,0,72,288,0,"));
        assertTrue(commands.endsWith("\r\nPRINT 1\r\n"));

        bridge(activity).sendBluetoothDeviceList();
        String list = pageCall(activity);
        // After a print, the printer used is flagged true in its name;address;flag entry, and the
        // last printer type used replaces ESC as the mode.
        assertTrue(list, list.contains("Printer A;00:11:22:33:44:55;true"));
        assertTrue(list, list.contains("Printer B;66:77:88:99:AA:BB;false"));
        assertTrue(list, list.endsWith(",\"TSC\")"));
    }

    @Test
    public void escPrintOverBluetooth() throws Exception {
        MainActivity activity = start();
        // no printer in the slot yet: nothing is printed or told
        PrinterManager.getPrinters()[0] = null;
        ShadowToast.reset();
        // printReceipt with an empty slot must neither throw nor show a toast.
        activity.printReceipt("ESC", "48");
        assertNull(ShadowToast.getTextOfLatestToast());
        BluetoothDevice device = pair("00:11:22:33:44:55", "Printer A");
        server = serve(Color.BLACK);
        InputStream printer = bluetoothPrinter(device);
        bridge(activity).printViaBluetooth(device.getAddress(), "ESC", url(server), "48");
        byte[] bytes = printed(printer);
        assertEquals("打印成功！", ShadowToast.getTextOfLatestToast());
        // ESC @, then GS v 0 at 48 bytes (384 dots) by 192 rows, all black
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, (byte) 192, 0, (byte) 0xFF},
                Arrays.copyOf(bytes, 11));
        // 10 bytes come before the image, then 48 * 192 = 9216 image bytes, then 3 + 4 + 1
        // trailing bytes, which makes 9234 in all.
        assertEquals(10 + 48 * 192 + 3 + 4 + 1, bytes.length);

        // An invalid address fails to connect, and the Bluetooth failure message is shown.
        bridge(activity).printViaBluetooth("not-an-address", "ESC", url(server), "48");
        printed(null);
        assertEquals("连接失败，请连接打印机的蓝牙", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printOverWifi() throws Exception {
        MainActivity activity = start();
        server = serve(Color.WHITE);
        try (ServerSocket printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // accept waits at most 10 s, so a print that never connects fails the test instead of
            // hanging.
            printer.setSoTimeout(10000);
            String port = String.valueOf(printer.getLocalPort());
            bridge(activity).printViaWifi("127.0.0.1", port, "ESC", url(server), "72");
            try (Socket link = printer.accept()) {
                byte[] bytes = printed(link.getInputStream());
                assertEquals("打印成功！", ShadowToast.getTextOfLatestToast());
                // 72 bytes (576 dots) by 288 rows, all white
                assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 72, 0, 32, 1, 0}, Arrays.copyOfRange(bytes, 2, 11));
            }

            // a picture that fails is not replaced by the last print's
            bridge(activity).printViaWifi("127.0.0.1", port, "ESC", url(server).replace("card", "missing"), "72");
            printed(null);
            assertEquals("打印失败！！指令集错误", ShadowToast.getTextOfLatestToast());
        }

        int closed;
        // Binds a server socket and closes it at once to get a port on which nothing listens.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = gone.getLocalPort();
        }
        bridge(activity).printViaWifi("127.0.0.1", String.valueOf(closed), "ESC", url(server), "48");
        printed(null);
        // A refused connection gives the Wi-Fi failure message.
        assertEquals("连接失败， 请填写正确的ip和端口", ShadowToast.getTextOfLatestToast());
    }
}
