/*
 * Downloads a logo image in the background and records its URL in the "bitmapInfo" preferences
 * only when the copy succeeds. params[0] is the image URL and params[1] the file name under the
 * external storage root, and an existing file of that name is overwritten.
 */
package com.talvelio.dongxishi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

//下载logo图片 存入外部存储并记录其地址 参数(imageUrl, logoInfoKey)
public class BitmapLoadTask extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... params) {
        File file = new File(Environment.getExternalStorageDirectory(), params[1]);
        try (InputStream in = new URL(params[0]).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Logger.e("BitmapLoadTask", "download failed: " + e);
            return null;
        }
        MainActivity.getInstance().getSharedPreferences("bitmapInfo", Context.MODE_PRIVATE)
                .edit().putString("imgUrl", params[0]).apply();
        return null;
    }
}
