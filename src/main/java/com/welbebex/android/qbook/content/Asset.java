package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

/**
 * An image, audio or video of an element. Images are decoded from the book database; audio and
 * video are files of the book's expansion zip, named by getFilename.
 */
public class Asset implements Serializable {
    private final String bookPath;
    private final int id;
    private final String type;
    private final String filename;
    private final String additionalInfo;
    private final double duration;
    private double extraScale = 0;

    Asset(String bookPath, int id, String type, String filename, String additionalInfo, double duration) {
        this.bookPath = bookPath;
        this.id = id;
        this.type = type;
        this.filename = filename;
        this.additionalInfo = additionalInfo;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getFilename() {
        return filename;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * In seconds.
     */
    public double getDuration() {
        return duration;
    }

    /**
     * The image is drawn that much larger than its element: 0.1 gives 110%.
     */
    public void setExtraScale(double extraScale) {
        this.extraScale = extraScale;
    }

    /**
     * Decodes the image for an element of that size, or returns null when the asset has no image.
     */
    public Bitmap getBitmap(int width, int height) {
        Bitmap bitmap = readBitmap(bookPath, "SELECT data FROM assets WHERE id = ?", id);
        int scaledWidth = (int) Math.round(width * (1 + extraScale));
        int scaledHeight = (int) Math.round(height * (1 + extraScale));
        if (bitmap == null || scaledWidth <= 0 || scaledHeight <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    /**
     * Decodes the image that the query selects for that id from the book database, or returns null.
     */
    static Bitmap readBitmap(String bookPath, String query, int id) {
        byte[] data = null;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(bookPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            Cursor c = db.rawQuery(query, new String[]{String.valueOf(id)});
            if (c.moveToFirst()) {
                data = c.getBlob(0);
            }
            c.close();
        } finally {
            db.close();
        }
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
