/*
 * Stand-in for the device media store (MediaStore images, authority "media"): not the real
 * MediaStore provider. Runs and tests register it for MediaStore.Images.Media.EXTERNAL_CONTENT_URI
 * (for instance Robolectric.setupContentProvider(MediaStoreStandInProvider.class, "media")) and
 * insert rows for image files they made; it serves those rows and notifies changes.
 */
package com.wellebex.imageacquisition.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaStoreStandInProvider extends ContentProvider {

    private static final String[] ALL_COLUMNS = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED
    };

    private static final class Row {
        long id;
        String data;
        String displayName;
        long size;
        int orientation;
        String bucket;
        long dateAdded;

        Object get(String column) {
            switch (column) {
                case MediaStore.Images.Media._ID:
                    return id;
                case MediaStore.Images.Media.DATA:
                    return data;
                case MediaStore.Images.Media.DISPLAY_NAME:
                    return displayName;
                case MediaStore.Images.Media.SIZE:
                    return size;
                case MediaStore.Images.Media.ORIENTATION:
                    return orientation;
                case MediaStore.Images.Media.BUCKET_DISPLAY_NAME:
                    return bucket;
                case MediaStore.Images.Media.DATE_ADDED:
                    return dateAdded;
                default:
                    return null;
            }
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Adds one image row. DATA is the image file; DISPLAY_NAME, SIZE and BUCKET_DISPLAY_NAME default
     * to the file's name, length and parent folder name; DATE_ADDED defaults to now (seconds).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Row row = new Row();
        synchronized (rows) {
            row.id = nextId++;
            String data = values == null ? null : values.getAsString(MediaStore.Images.Media.DATA);
            File file = data == null ? null : new File(data);
            row.data = data;
            row.displayName = valueOr(values, MediaStore.Images.Media.DISPLAY_NAME, file == null ? null : file.getName());
            Long size = values == null ? null : values.getAsLong(MediaStore.Images.Media.SIZE);
            row.size = size != null ? size : (file == null ? 0 : file.length());
            Integer orientation = values == null ? null : values.getAsInteger(MediaStore.Images.Media.ORIENTATION);
            row.orientation = orientation == null ? 0 : orientation;
            row.bucket = valueOr(values, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    file == null || file.getParentFile() == null ? null : file.getParentFile().getName());
            Long dateAdded = values == null ? null : values.getAsLong(MediaStore.Images.Media.DATE_ADDED);
            row.dateAdded = dateAdded != null ? dateAdded : System.currentTimeMillis() / 1000;
            rows.add(row);
        }
        Uri rowUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.id);
        notifyChange(rowUri);
        return rowUri;
    }

    private static String valueOr(ContentValues values, String key, String fallback) {
        String value = values == null ? null : values.getAsString(key);
        return value != null ? value : fallback;
    }

    /**
     * Serves all rows (selection is not applied). Sort order "date_added DESC" or "date_added ASC";
     * otherwise insertion order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? ALL_COLUMNS : projection;
        List<Row> snapshot;
        synchronized (rows) {
            snapshot = new ArrayList<>(rows);
        }
        if (sortOrder != null && sortOrder.trim().startsWith(MediaStore.Images.Media.DATE_ADDED)) {
            final boolean desc = sortOrder.toUpperCase().contains("DESC");
            Collections.sort(snapshot, (a, b) -> desc ? Long.compare(b.dateAdded, a.dateAdded) : Long.compare(a.dateAdded, b.dateAdded));
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Row row : snapshot) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * This never removes a row and always returns 0 in this stub, unlike the platform media
     * provider, which deletes the matching rows and returns how many it deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * This never changes a row and always returns 0 here, unlike the platform media provider,
     * which updates the matching rows and returns their count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
