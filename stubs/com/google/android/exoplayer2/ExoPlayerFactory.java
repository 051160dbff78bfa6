// Stand-in for ExoPlayer's old ExoPlayerFactory: builds a player with the served ExoPlayer 2.14.2 builder.
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
