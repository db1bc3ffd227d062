/*
 * Fetches one image URL in the background and decodes it into the shared static
 * MainActivity.printBitmap, which stays null if the download or the decoding fails.
 */
package com.talvelio.dongxishi;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

//下载要打印的图片到MainActivity.printBitmap
public class ImageDownloadTask extends AsyncTask<String, Void, Void> {
    @Override
    protected void onPreExecute() {
        // 清除上一次打印的图片 打印只等待本次的图片
        MainActivity.printBitmap = null;
    }

    @Override
    protected Void doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            // decodeStream gives null for data that isn't an image, so the field stays cleared.
            MainActivity.printBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.e("ImageDownloadTask", "download failed: " + e);
        }
        return null;
    }
}
