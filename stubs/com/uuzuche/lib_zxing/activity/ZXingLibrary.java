// Stand-in: the set-up of the lib_zxing scanner library (not served by any registry). The stand-in
// CaptureActivity uses nothing of the screen, so there is nothing to keep.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {
    /**
     * The body is empty here; the library's version records the screen's display metrics for its
     * scanner.
     */
    public static void initDisplayOpinion(Context context) {
    }
}
