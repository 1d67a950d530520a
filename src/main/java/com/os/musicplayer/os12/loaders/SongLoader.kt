/*
 * Reads audio rows from the device's external MediaStore table and turns them into Song objects.
 * Most lookups build a query through makeSongCursor, which adds the music and non-empty-title
 * filter and a sort order. getSongsForCursor or getSongForCursor then reads the columns by
 * position, following the order of the shared projection, and closes the cursor. Next and previous
 * navigation loads the whole title-sorted list and finds the current file path in it, wrapping
 * around at either end. Deletion removes the file from disk first, and only then removes the
 * matching MediaStore row.
 */
package com.os.musicplayer.os12.loaders

import android.content.Context
import android.database.Cursor
import android.provider.BaseColumns
import android.provider.MediaStore
import android.text.TextUtils

import com.os.musicplayer.os12.objects.Song

import java.io.File
import java.util.ArrayList

object SongLoader {
    /**
     * The column order matters: both cursor readers fetch values by index 0 to 8, so reordering or
     * inserting columns here means changing those indexes too.
     */
    private val projection = arrayOf(
        BaseColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST,
        MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.DURATION,
        MediaStore.Audio.AudioColumns.TRACK, MediaStore.Audio.AudioColumns.ARTIST_ID,
        MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.DATA
    )
    /**
     * Builds one Song per row in cursor order and closes the cursor in every case, so a null or
     * empty cursor gives an empty list.
     */
    private fun getSongsForCursor(cursor: Cursor?): ArrayList<Song> {
        val arrayList = ArrayList<Song>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val id = cursor.getLong(0)
                val title = cursor.getString(1)
                val artist = cursor.getString(2)
                val album = cursor.getString(3)
                val duration = cursor.getInt(4)
                val trackNumber = cursor.getInt(5)
                val artistId = cursor.getInt(6).toLong()
                val albumId = cursor.getLong(7)
                val data = cursor.getString(8)
                arrayList.add(Song(id, albumId, artistId, title, artist, album, duration, trackNumber, data))
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return arrayList
    }

    /**
     * Reads only the first row. A null or empty cursor returns the default Song (id -1, empty
     * strings) rather than null, so callers cannot test for null to detect no match.
     */
    private fun getSongForCursor(cursor: Cursor?): Song {
        var song = Song()
        if (cursor != null && cursor.moveToFirst()) {
            val id = cursor.getLong(0)
            val title = cursor.getString(1)
            val artist = cursor.getString(2)
            val album = cursor.getString(3)
            val duration = cursor.getInt(4)
            val trackNumber = cursor.getInt(5)
            val artistId = cursor.getInt(6).toLong()
            val albumId = cursor.getLong(7)
            val data = cursor.getString(8)
            song = Song(
                id,
                albumId,
                artistId,
                title,
                artist,
                album,
                duration,
                trackNumber,
                data
            )
        }
        cursor?.close()
        return song
    }

    /**
     * This one zero-length array is returned for every null cursor, so it is shared between
     * callers.
     */
    private val sEmptyList = LongArray(0)

    /**
     * Collects the song id of each row, in cursor order, into an array sized by the row count, and
     * closes the cursor.
     */
    fun getSongListForCursor(cursor: Cursor?): LongArray {
        if (cursor != null) {
            val len = cursor.count
            val list = LongArray(len)
            cursor.moveToFirst()
            var columnIndex: Int
            // Playlist member cursors expose audio_id; plain song cursors only have _id
            try {
                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)
            } catch (ignore: IllegalArgumentException) {
                columnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID)
            }
            // The loop is bounded by the count taken up front, not by the result of moveToNext.
            for (i in 0 until len) {
                list[i] = cursor.getLong(columnIndex)
                cursor.moveToNext()
            }
            cursor.close()
            return list
        }
        return sEmptyList
    }

    /**
     * Matches the exact stored file path, and queries the resolver directly, so the music and
     * title filter is not applied here. When no row matches, the default Song is returned.
     */
    fun getSongFromPath(context: Context, songPath: String): Song {
        var mSong = Song()
        val contentResolver = context.contentResolver
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val selection = "${MediaStore.Audio.Media.DATA}=?"
        val selArgs = arrayOf(songPath)
        val cursor = contentResolver.query(uri, projection, selection, selArgs, "title ASC")
        if (cursor != null && cursor.count > 0) {
            mSong = getSongForCursor(cursor)
            cursor.close()
        } else cursor?.close()
        return mSong
    }

    fun getAllSongsByTitle(context: Context): ArrayList<Song> {
        // Uses the UNICODE collation so titles sort by their letters rather than by raw byte
        // order.
        return getSongsForCursor(makeSongCursor(context, null, null, "title COLLATE UNICODE ASC"))
    }
    fun getAllSongsByArtist(context: Context): ArrayList<Song> {
        return getSongsForCursor(makeSongCursor(context, null, null, "artist COLLATE UNICODE ASC"))
    }
    fun getSongInFolder(context: Context, folderPath: String): ArrayList<Song>{
        // Files directly in the folder, not in its subfolders; % or _ inside folderPath act as
        // wildcards.
        return getSongsForCursor(makeSongCursor(context, "_data LIKE ? AND _data NOT LIKE ?", arrayOf("$folderPath/%", "$folderPath/%/%"), "title COLLATE UNICODE ASC"))
    }
    /**
     * The artist id is passed as a bound string argument for the single placeholder.
     */
    fun getSongsOfArtist(context: Context, artistID: Long): ArrayList<Song> {
        return getSongsForCursor(makeSongCursor(context, MediaStore.Audio.Media.ARTIST_ID + "=?", arrayOf(artistID.toString()), "title COLLATE UNICODE ASC"))
    }
    fun getSongsOfAlbum(context: Context, albumID: Long): ArrayList<Song> {
        return getSongsForCursor(makeSongCursor(context, MediaStore.Audio.Media.ALBUM_ID + "=?", arrayOf(albumID.toString()), "title COLLATE UNICODE ASC"))
    }
    fun getSongForID(context: Context, id: Long): Song {
        // The id is written into the selection text rather than bound, and the three-argument
        // overload supplies the title sort.
        return getSongForCursor(makeSongCursor(context, BaseColumns._ID + "=" + id.toString(), null))
    }

    /**
     * Excludes the current path. "LIMIT 1" rides inside the sort-order string, so the provider
     * returns one random row, and null comes back when no other song qualifies.
     */
    fun getSongRandom(mContext: Context, mCurrentPath: String): Song? {
        var mObj: Song? = null
        val cursor = makeSongCursor(
            mContext, MediaStore.Audio.Media.DATA + "!=?", arrayOf(mCurrentPath),
            "RANDOM() LIMIT 1"
        )
        if (cursor?.moveToFirst() == true) {
            mObj = getSongForCursor(cursor)
            cursor.close()
        } else cursor?.close()
        return mObj
    }

    /**
     * With three songs and the current path at index 2, this returns index 0. A path not in the
     * list gives null. Each call reloads the full library.
     */
    fun getNextSongByPath(mContext: Context, mCurrentPath: String): Song? {
        val mLst = getAllSongsByTitle(mContext)
        val pos = getPosForPath(mLst, mCurrentPath)
        return if (pos == -1) {
            null
        } else if (pos == mLst.size - 1) {
            mLst[0]
        } else {
            mLst[pos + 1]
        }
    }

    /**
     * Mirrors getNextSongByPath: index 0 wraps to the last song.
     */
    fun getPrevSongByPath(mContext: Context, mCurrentPath: String): Song? {
        val mLst = getAllSongsByTitle(mContext)
        val pos = getPosForPath(mLst, mCurrentPath)
        return if (pos == -1) {
            null
        } else if (pos == 0) {
            mLst[mLst.size - 1]
        } else {
            mLst[pos - 1]
        }
    }

    /**
     * Compares each song's file path in list order, so the first duplicate wins. Returns -1 for an
     * empty list or no match.
     */
    fun getPosForPath(mLst: ArrayList<Song>, mPath: String): Int {
        if (mLst.size > 0) {
            val length = mLst.size
            for (i in 0 until length) {
                if (mLst[i].data == mPath)
                    return i
            }
        } else {
            return -1
        }
        return -1
    }

    /**
     * Matches titles that start with the term, or contain it after at least one character, so
     * "love" finds both "Lovely" and "Endless Love". An empty term returns an empty list without
     * querying.
     */
    fun searchSongs(context: Context, searchString: String): ArrayList<Song> {
        return if (searchString != "") {
            getSongsForCursor(
                makeSongCursor(
                    context, MediaStore.Audio.AudioColumns.TITLE + " LIKE ? OR " +
                            MediaStore.Audio.AudioColumns.TITLE + " LIKE ?", arrayOf("$searchString%", "%_$searchString%"))
            )
        } else
            ArrayList()
    }

    /**
     * Returns -1 when the file cannot be deleted, leaving MediaStore untouched. Otherwise it
     * returns the resolver's count of rows removed that match both id and path.
     */
    fun deleteSong(mContext: Context, mObj: Song): Int {
        val mFile = File(mObj.data)
        return if (mFile.delete()) {
            mContext.contentResolver.delete(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                BaseColumns._ID + "=? AND " + MediaStore.Audio.Media.DATA + "=?", arrayOf(
                    mObj.id.toString(),
                    mObj.data
                )
            )
        } else -1
    }

    /**
     * Convenience overload for callers that want the default title ordering.
     */
    private fun makeSongCursor(context: Context, selection: String?, selectionArgs: Array<String>?): Cursor? {
        return makeSongCursor(context, selection, selectionArgs, "title COLLATE UNICODE ASC")
    }

    /**
     * Every query is limited to music entries with a non-empty title; a caller's selection is
     * bracketed and ANDed onto that filter.
     */
    private fun makeSongCursor(context: Context, selection: String?, selectionArgs: Array<String>?, sortOrder: String): Cursor? {
        // A null or empty selection uses the filter alone. selectionArgs pass through unchanged,
        // so their count must equal the ? placeholders in the caller's selection.
        val mSelection: String = if (!TextUtils.isEmpty(selection)) {
            (MediaStore.Audio.AudioColumns.IS_MUSIC + "=1"
                    + " AND " + MediaStore.Audio.AudioColumns.TITLE + "!=''"
                    + " AND (" + selection + ")")
        } else {
            (MediaStore.Audio.AudioColumns.IS_MUSIC + "=1"
                    + " AND " + MediaStore.Audio.AudioColumns.TITLE + "!=''")
        }
        // May return null when the provider gives no cursor; every reader above checks for that.
        return context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, mSelection, selectionArgs, sortOrder)
    }
}
