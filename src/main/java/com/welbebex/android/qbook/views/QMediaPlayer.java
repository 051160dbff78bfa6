/*
 * Only the first asset whose type contains "audio" is used; with none, the player is left without
 * a data source.
 */
package com.welbebex.android.qbook.views;

import android.media.MediaPlayer;

import com.welbebex.android.qbook.ZipContentProvider;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.Element;

import java.io.IOException;

/**
 * A media player set to its element's first audio asset, from the book's expansion zip.
 */
public class QMediaPlayer extends MediaPlayer {

    public QMediaPlayer(QbookMainActivity activity, Element element) throws IOException {
        for (Asset asset : element.getAssets()) {
            if (asset.getType().contains("audio")) {
                setDataSource(activity, ZipContentProvider.buildUri(asset.getFilename()));
                // prepare is synchronous, so start can follow the constructor at once; a source
                // that can't be read throws IOException to the caller.
                prepare();
                break;
            }
        }
    }
}
