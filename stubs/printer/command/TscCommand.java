// Stand-in: the printer maker's TSC (TSPL) label command builder (no registry serves it). It
// builds real TSPL commands from its arguments.
package printer.command;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class TscCommand {
    public enum Unit {F2}

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    // SIZE: the label in mm
    public void addSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm\r\n");
    }

    // CLS: clear the image buffer
    public void addClear() {
        add("CLS\r\n");
    }

    // BITMAP x,y,width in bytes,height,mode,data: the bitmap scaled to width dots
    public void addBitmap(int x, int y, int width, Bitmap bitmap) {
        Bitmap scaled = EscCommand.scale(bitmap, width);
        add("BITMAP " + x + "," + y + "," + (width + 7) / 8 + "," + scaled.getHeight() + ",0,");
        bytes.writeBytes(EscCommand.raster(scaled, false));
        add("\r\n");
    }

    // PRINT: n copies
    public void addPrint(int n) {
        add("PRINT " + n + "\r\n");
    }

    public byte[] getCommand() {
        return bytes.toByteArray();
    }

    private void add(String command) {
        bytes.writeBytes(command.getBytes(StandardCharsets.US_ASCII));
    }
}
