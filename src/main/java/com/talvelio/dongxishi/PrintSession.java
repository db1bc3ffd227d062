/*
 * Holds one open printer link: its read and write streams, plus the socket behind them, which
 * close() shuts whether it is TCP or Bluetooth.
 */
package com.talvelio.dongxishi;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//与一台打印机的连接（蓝牙或wifi）
public class PrintSession {
    private final Closeable socket;
    public final InputStream in;
    public final OutputStream out;

    public PrintSession(Closeable socket, InputStream in, OutputStream out) {
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // Close failures are logged, not thrown, so callers need no try block.
            Logger.e("PrintSession", "close: " + e);
        }
    }
}
