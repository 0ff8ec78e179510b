package vn.vellavel.batteryplugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

/** What the device's content provider answers: the given rows for any query; deletes empty it. */
class RowsProvider extends ContentProvider {
    private final String[] columns;
    /**
     * Tests fill this list themselves; each row needs exactly one value per column, or
     * MatrixCursor.addRow throws IllegalArgumentException.
     */
    final List<Object[]> rows = new ArrayList<>();

    private RowsProvider(String[] columns) {
        this.columns = columns;
    }

    static RowsProvider register(String authority, String... columns) {
        RowsProvider provider = new RowsProvider(columns);
        ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A new cursor is built on every query, so it is a snapshot of the rows at that moment;
        // projection, selection and sort order are ignored.
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) cursor.addRow(row);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The size is taken before clearing, so the result is the number of rows removed; the
        // selection is ignored.
        int count = rows.size();
        rows.clear();
        return count;
    }
}
