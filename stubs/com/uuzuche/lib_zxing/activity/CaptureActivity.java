// Stand-in: the lib_zxing scanner screen (not served by any registry). The camera is a device: its
// frame is the image file scan_frame.png in the app's files folder, decoded with the served zxing
// core. It finishes with result_type 1 and result_string the text, or result_type 2 when the frame
// holds no code (a missing file is such a frame).
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

/**
 * Unlike the library's scanner, which shows a camera preview until it reads a code, this stub
 * decodes once in onCreate and finishes at once.
 */
public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent().putExtra("result_type", 2);
        Bitmap frame = BitmapFactory.decodeFile(new File(getFilesDir(), "scan_frame.png").getPath());
        if (frame != null) {
            int[] pixels = new int[frame.getWidth() * frame.getHeight()];
            frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            try {
                String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels)))).getText();
                result.putExtra("result_type", 1).putExtra("result_string", text);
            } catch (Exception e) {
                // no code in the frame
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
