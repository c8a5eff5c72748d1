// Stand-in for Android's MediaStore audio provider, which Robolectric lacks: rows in SQLite, the
// audio bytes in files; whoever plays the system registers it under the authority "media".
package system;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT,"
            + " relative_path TEXT, is_pending INTEGER DEFAULT 0, _size INTEGER DEFAULT 0,"
            + " duration INTEGER DEFAULT 0, date_added INTEGER, owner_package_name TEXT)");
        return true;
    }

    private File file(Uri uri) {
        return new File(getContext().getFilesDir(), "media-" + ContentUris.parseId(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Another app's entry comes with its owner and time; the app's own gets them here.
        if (!row.containsKey("owner_package_name")) {
            row.put("owner_package_name", getContext().getPackageName());
            row.put("date_added", System.currentTimeMillis() / 1000);
        }
        // MediaStore keeps relative_path with a trailing "/".
        String folder = row.getAsString("relative_path");
        if (folder != null && !folder.endsWith("/")) {
            row.put("relative_path", folder + "/");
        }
        return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** Updates one row; its size follows the file written for it. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        row.put("_size", file(uri).length());
        // The selection is ignored here; MediaStore also applies it to the row.
        return db.update("audio", row, "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    /** Lists the collection as MediaStore does, leaving out entries still pending. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String visible = "is_pending = 0" + (selection == null ? "" : " AND (" + selection + ")");
        return db.query("audio", projection, visible, selectionArgs, null, null, sortOrder);
    }

    /** Deletes one entry; one that another app owns needs the user's confirmation first. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] id = {String.valueOf(ContentUris.parseId(uri))};
        try (Cursor cursor = db.query("audio", new String[]{"owner_package_name"}, "_id = ?", id, null, null, null)) {
            if (cursor.moveToFirst() && !getContext().getPackageName().equals(cursor.getString(0))) {
                throw new SecurityException(getContext().getPackageName() + " has no access to " + uri);
            }
        }
        file(uri).delete();
        return db.delete("audio", "_id = ?", id);
    }

    /** MediaStore.createDeleteRequest: the confirmation the system shows, as a PendingIntent. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any method gets a PendingIntent here; MediaStore rejects methods it does not know.
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
            new Intent(method).putExtras(extras), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets audio/mp4 here; MediaStore answers an item's own mime_type.
        return "audio/mp4";
    }
}
