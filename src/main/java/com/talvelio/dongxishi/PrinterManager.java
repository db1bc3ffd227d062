/*
 * Keeps up to four printers in a static array indexed by slot. A caller fills a PrinterConfig, and
 * apply() puts a new manager for it into printers[index], replacing any earlier one. connect()
 * then opens a Wi-Fi TCP socket or a Bluetooth RFCOMM socket from that config and stores it as
 * connection. sendData and pollStatus write to and read from that connection, so they need a
 * successful connect() first.
 */
package com.talvelio.dongxishi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

//打印机管理 每个位置一台打印机
public class PrinterManager {
    public enum ConnectionType {WIFI, BLUETOOTH}

    // 蓝牙串口服务
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Four slots, 0 to 3; an index outside that range makes apply() throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final PrinterManager[] printers = new PrinterManager[4];
    public PrintSession connection;
    private final PrinterConfig config;

    private PrinterManager(PrinterConfig config) {
        this.config = config;
    }

    /**
     * Returns the live array, so callers can read or clear slots directly.
     */
    public static PrinterManager[] getPrinters() {
        return printers;
    }

    //连接打印机 失败时connection为null
    public void connect() {
        try {
            if (config.connectionType == ConnectionType.WIFI) {
                Socket socket = new Socket();
                // Gives up after 3000 ms if the printer doesn't accept the connection.
                socket.connect(new InetSocketAddress(config.ip, config.port), 3000);
                connection = new PrintSession(socket, socket.getInputStream(), socket.getOutputStream());
            } else {
                // An invalid address makes getRemoteDevice throw IllegalArgumentException, which
                // is caught below and leaves connection null.
                BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(config.address)
                        .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
                connection = new PrintSession(socket, socket.getInputStream(), socket.getOutputStream());
            }
        } catch (Exception e) {
            // Drops any earlier session so isConnected() reports false after a failed attempt.
            connection = null;
            Logger.e("PrinterManager", "connect: " + e);
        }
    }

    public boolean isConnected() {
        return connection != null;
    }

    public void sendData(byte[] data) {
        try {
            connection.out.write(data);
            connection.out.flush();
        } catch (IOException e) {
            Logger.e("PrinterManager", "sendData: " + e);
        }
    }

    //查询打印机状态 (DLE EOT 1) 返回状态字节 失败为-1
    public int pollStatus(int index) {
        try {
            sendData(new byte[]{0x10, 0x04, 0x01});
            // Reads a single status byte and blocks until the printer answers; -1 from read means
            // the stream ended.
            int status = connection.in.read();
            Logger.d("PrinterManager", "printer " + index + " status: " + status);
            return status;
        } catch (IOException e) {
            Logger.e("PrinterManager", "pollStatus: " + e);
            return -1;
        }
    }

    //打印机配置 apply()后放入对应位置
    public static class PrinterConfig {
        private ConnectionType connectionType;
        private String ip;
        private int port;
        private String address;
        private int index;

        public void setConnectionType(ConnectionType connectionType) {
            this.connectionType = connectionType;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void apply() {
            printers[index] = new PrinterManager(this);
        }
    }
}
