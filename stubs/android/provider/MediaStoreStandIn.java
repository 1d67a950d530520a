/*
 * Stands in for the device's media store: the system provider behind the `media` authority that
 * MediaStore.Audio.Media.EXTERNAL_CONTENT_URI names. A device ships it; Robolectric has none, so the
 * start and the tests register this one. It serves only what the app's loaders and Utils ask for:
 * query, insert and delete on content://media/external/audio/media, backed by an in-memory SQLite
 * table. Queries are built as "SELECT <projection> FROM audio WHERE (<selection>) ORDER BY <sort>",
 * as on a device, so the callers' `1) GROUP BY (artist` selections, COLLATE UNICODE and LIKE work.
 * Album art (content://media/external/audio/albumart/<id>) is never present: openFile throws
 * FileNotFoundException, which the app handles as "no art".
 */
package android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileNotFoundException;

public class MediaStoreStandIn extends ContentProvider {
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER,"
                + " duration INTEGER, track INTEGER DEFAULT 0, year INTEGER DEFAULT 0,"
                + " is_music INTEGER DEFAULT 1, date_added INTEGER)");
        return true;
    }

    private static void check(Uri uri) {
        if (!AUDIO.equals(uri)) throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM audio"
                + (TextUtils.isEmpty(selection) ? "" : " WHERE (" + selection + ")")
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        Cursor c = db.rawQuery(sql, selectionArgs);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** The same artist (album) name always gets the same artist_id (album_id), counting from 1. */
    private long idFor(String column, String name) {
        return DatabaseUtils.longForQuery(db, "SELECT COALESCE((SELECT " + column + "_id FROM audio WHERE "
                + column + " = ? LIMIT 1), (SELECT COALESCE(MAX(" + column + "_id), 0) + 1 FROM audio))",
                new String[] {name == null ? "" : name});
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        ContentValues v = new ContentValues(values);
        String artist = v.getAsString("artist");
        v.put("artist_id", idFor("artist", artist));
        v.put("album_id", idFor("album", v.getAsString("album")));
        v.put("artist_key", artist == null ? "" : artist.toLowerCase());
        if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
        long id = db.insertOrThrow("audio", null, v);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        int n = db.delete("audio", selection, selectionArgs);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app never updates the media store");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("No album art in the stand-in media store: " + uri);
    }
}
