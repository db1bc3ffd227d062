// Stand-in: the printer maker's ESC/POS command builder (no registry serves it). It builds
// real ESC/POS bytes from its arguments.
package printer.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class EscCommand {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    // ESC @: initialise the printer
    public void addInitialize() {
        add(0x1B, 0x40);
    }

    // GS v 0 m xL xH yL yH: the bitmap scaled to width dots as a raster image
    public void addRasterImage(Bitmap bitmap, int width, int mode) {
        Bitmap scaled = scale(bitmap, width);
        int rowBytes = (width + 7) / 8;
        add(0x1D, 0x76, 0x30, mode, rowBytes & 0xFF, rowBytes >> 8, scaled.getHeight() & 0xFF, scaled.getHeight() >> 8);
        bytes.writeBytes(raster(scaled, true));
    }

    // ESC 3 n: line spacing
    public void addLineSpacing(byte n) {
        add(0x1B, 0x33, n);
    }

    // GS W nL nH: the print area's width
    public void addPrintAreaWidth(TscCommand.Unit unit, byte nL, byte nH) {
        add(0x1D, 0x57, nL, nH);
    }

    // LF: print and feed a line
    public void addLineFeed() {
        add(0x0A);
    }

    public byte[] getCommand() {
        return bytes.toByteArray();
    }

    private void add(int... values) {
        for (int value : values) {
            bytes.write(value);
        }
    }

    static Bitmap scale(Bitmap bitmap, int width) {
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // One bit a dot, rows padded to whole bytes; a dark dot is 1 when inkIsOne, else 0
    static byte[] raster(Bitmap bitmap, boolean inkIsOne) {
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < rowBytes * 8; x++) {
                int pixel = x < width ? pixels[y * width + x] : Color.WHITE;
                boolean dark = Color.alpha(pixel) > 127
                        && Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11 < 12800;
                if (dark == inkIsOne) {
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
