// Stand-in: ExoPlayer's player under the minified name that MainActivity uses. It hands on to the
// served ExoPlayer 2.19.1; B0() releases it.
package c.a.a.a;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ForwardingPlayer;

public class w0 extends ForwardingPlayer {
    public w0(Context context) {
        super(new ExoPlayer.Builder(context).build());
    }

    public void B0() {
        release();
    }
}
