// Stand-in: the printer maker's TSC (TSPL) label command builder under the minified name that
// MainActivity uses (no registry serves it). It builds real TSPL commands from its arguments.
package c.b.a;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class c_2 {
    public enum b_2 {F2}

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    // SIZE: the label in mm
    public void d(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm\r\n");
    }

    // CLS: clear the image buffer
    public void b() {
        add("CLS\r\n");
    }

    // BITMAP x,y,width in bytes,height,mode,data: the bitmap scaled to width dots
    public void a(int x, int y, int width, Bitmap bitmap) {
        Bitmap scaled = a_2.scale(bitmap, width);
        add("BITMAP " + x + "," + y + "," + (width + 7) / 8 + "," + scaled.getHeight() + ",0,");
        bytes.writeBytes(a_2.raster(scaled, false));
        add("\r\n");
    }

    // PRINT: n copies
    public void c(int n) {
        add("PRINT " + n + "\r\n");
    }

    public byte[] f() {
        return bytes.toByteArray();
    }

    private void add(String command) {
        bytes.writeBytes(command.getBytes(StandardCharsets.US_ASCII));
    }
}
