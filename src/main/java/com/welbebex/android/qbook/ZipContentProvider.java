/*
 * Exposes entries of the app's expansion zip through read-only content URIs. buildUri makes the
 * URI, and openFile maps its path to a file in the cache folder. On the first request, extract
 * copies the zip entry to that file; later requests reuse the file without opening the zip. Query,
 * insert, delete and update do nothing.
 */
package com.welbebex.android.qbook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves files out of the book's expansion zip (main.1.&lt;package&gt;.obb in the expansion folder),
 * read-only, by extracting each requested entry once into the cache folder.
 */
public class ZipContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.kiwadigital.android.qbook.zip";

    public static Uri buildUri(String fileName) {
        // Slashes stay unescaped so a nested entry keeps its folders: "video/a b.mp4" becomes
        // .../video/a%20b.mp4, and getPath in openFile decodes it back.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(fileName, "/"));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Drops the leading slash of the path to get the zip entry name, which also serves as the
        // relative path under the cache folder.
        String name = uri.getPath().substring(1);
        File cached = new File(getContext().getCacheDir(), name);
        if (!cached.exists()) {
            extract(name, cached);
        }
        return ParcelFileDescriptor.open(cached, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private void extract(String name, File target) throws FileNotFoundException {
        // Every "/data" in the downloader library's save path is replaced by "/obb" to reach the
        // expansion folder; QbookMainActivity derives the folder the same way.
        String expPath = Helpers.getSaveFilePath(getContext()).replace("/data", "/obb");
        File zip = new File(expPath, "main.1." + getContext().getPackageName() + ".obb");
        if (!zip.exists()) {
            throw new FileNotFoundException("No expansion file " + zip);
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(name);
            if (entry == null) {
                throw new FileNotFoundException("No entry " + name + " in " + zip);
            }
            target.getParentFile().mkdirs();
            // Written to a temporary file first so a reader never sees a half-extracted file.
            File tmp = new File(target.getPath() + ".part" + Thread.currentThread().getId());
            try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // A failed rename is accepted when the target exists by then, for example because
            // another thread finished first; the temporary file is deleted afterwards either way.
            if (!tmp.renameTo(target) && !target.exists()) {
                throw new FileNotFoundException("Could not extract " + name);
            }
            tmp.delete();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // Other I/O errors are wrapped because openFile may only throw FileNotFoundException.
            throw new FileNotFoundException("Could not read " + name + ": " + e);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Guesses the MIME type from the file extension; the result is null when the extension is
        // unknown.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
