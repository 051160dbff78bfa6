// Stand-in for ExoPlayer's old ExoPlayerFactory: builds a player with the served ExoPlayer 2.14.2 builder,
// on the main looper, where its callers use it and show it.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Looper;

public final class ExoPlayerFactory {

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).setLooper(Looper.getMainLooper()).build();
    }
}
