/*
 * Sharing helpers: one turns a bitmap into JPEG bytes at quality 85 and can recycle the bitmap
 * afterwards, the other makes a unique transaction id by appending a random UUID to a type prefix.
 */
package com.talvelio.dongxishi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

//微信分享工具
public class WxUtils {
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    public static String buildTransaction(String type) {
        return type + UUID.randomUUID();
    }
}
