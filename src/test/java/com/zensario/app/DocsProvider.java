/*
 * Serves in-memory documents so a picker result can point at them. add stores a type, bytes and a
 * reported size under a name and returns the content URI. query, getType and openFile then look
 * the name up again by the URI's last path segment. The map is static, so documents outlive any
 * provider instance, and the provider must be registered under AUTHORITY for these URIs to
 * resolve.
 */
package com.zensario.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** What the device's documents provider would be: files by name, with their type and size. */
public class DocsProvider extends ContentProvider {

    static final String AUTHORITY = "com.zensario.docs";
    private static final Map<String, Object[]> DOCS = new HashMap<>();

    /**
     * The size is stored apart from the bytes, so the size the app reads from query need not match
     * the data's length.
     */
    static Uri add(String name, String mime, byte[] data, long size) {
        DOCS.put(name, new Object[]{mime, data, size});
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    static byte[] pdf() {
        // The bytes begin with the PDF header marker and end with the end-of-file marker, so they
        // pass as a small PDF.
        return "%PDF-1.4\n% passport\n%%EOF\n".getBytes();
    }

    private static Object[] doc(Uri uri) {
        return DOCS.get(uri.getLastPathSegment());
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{uri.getLastPathSegment(), doc(uri)[2]});
        return c;
    }

    @Override public String getType(Uri uri) {
        return (String) doc(uri)[0];
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            // Copies the bytes to a fresh temp file on every call and returns a read-only
            // descriptor on it.
            File f = File.createTempFile("doc", ".bin");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write((byte[]) doc(uri)[1]);
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
