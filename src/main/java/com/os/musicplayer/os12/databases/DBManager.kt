/*
 * Stores favourites, recently played songs and playlists in one SQLite database, using a singleton
 * that holds a lazily built SQLiteOpenHelper. `init` must run first, because every method
 * dereferences `dbHelper` with `!!` and throws a NullPointerException while it is null. A playlist
 * is not a table of its own: it is the set of rows in the playlist table that share one
 * `playlistID`. Each row carries one song id and repeats the playlist's name, thumbnail and
 * creation time, all stored as text. Favourites are keyed by song id and recents by file path, and
 * `SongLoader` turns the stored ids or paths back into `Song` objects.
 */
package com.os.musicplayer.os12.databases

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.os.musicplayer.os12.listeners.AddPlaylistListener
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Playlist
import com.os.musicplayer.os12.objects.Song

import java.io.File
import java.io.IOException

object DBManager {
    /**
     * Table and column names are mutable vars interpolated straight into SQL; changing one after
     * the tables exist sends queries to a table or column that was never created.
     */
    var tablePlaylist = "tablePlaylist"
    var tableFavourite = "tableFavourite"
    var tableRecent = "tableRecent"

    var playlistID = "playlistID"
    var playlistName = "playlistName"
    var playlistThumbPath = "playlistThumbPath"
    var playlistSongID = "playlistSongID"
    var playlistTimeCreator = "playlistTimeCreator"
    var favouriteID = "favouriteID"
    var favouriteData = "favouriteData"
    var recentSongPath = "recentSongPath"
    var recentTime = "recentTime"

    /**
     * Stays null until `init` runs; only the first `init` call assigns it.
     */
    private var dbHelper: DBHelper? = null
    /**
     * Filled in by `init` before the helper is built, because `DBHelper` reads `dbPath + dbName`
     * in its constructor.
     */
    var dbPath = ""
    var dbName = "music.db"
    /**
     * Raising this makes `onUpgrade` drop and recreate all three tables, discarding every stored
     * favourite, recent and playlist.
     */
    var dbVersion = 1

    /**
     * Same test as `checkFavourite` but takes the id as a string; it returns true when any
     * favourite row has that id.
     */
    fun checkID(songID: String): Boolean {
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT *FROM $tableFavourite where " + favouriteID + "=?",
            arrayOf(songID)
        )
        if (cursor != null) {
            if (cursor.count > 0) {
                cursor.close()
                return true
            }
            cursor.close()
        }
        return false
    }

    /**
     * Upserts by path: a new path is inserted and returns its row id, or -1 on failure. A known
     * path only gets a fresh timestamp and returns the updated row count, normally 1 because the
     * path is the primary key.
     */
    fun addRecentSong(mPath: String): Long {
        val writableDatabase = dbHelper!!.writableDatabase
        return if (!checkRecentSong(mPath)) {
            val contentValues = ContentValues()
            contentValues.put(recentSongPath, mPath)
            // Milliseconds are stored as text, so the ORDER BY in `getAllRecentSong` compares
            // strings; this matches numeric order only while every value has the same number of
            // digits.
            contentValues.put(recentTime, System.currentTimeMillis().toString())
            writableDatabase.insert(tableRecent, null, contentValues)
        } else {
            val contentValues = ContentValues()
            contentValues.put(recentTime, System.currentTimeMillis().toString())
            writableDatabase.update(
                tableRecent,
                contentValues,
                "recentSongPath=?",
                arrayOf<String?>(mPath)
            ).toLong()
        }
    }

    /**
     * Returns songs newest first, building each from column 0, which is `recentSongPath` by the
     * table's column order.
     */
    fun getAllRecentSong(mContext: Context): ArrayList<Song> {
        val lst = ArrayList<Song>()
        val cursor = dbHelper!!.writableDatabase.rawQuery(
            "SELECT * FROM $tableRecent ORDER by $recentTime DESC",
            null
        )
        // The count check keeps the do-while from reading a row out of an empty cursor.
        if ((cursor != null) && (cursor.count > 0)) {
            cursor.moveToFirst()
            do {
                lst.add(SongLoader.getSongFromPath(mContext, cursor.getString(0)))
            } while (cursor.moveToNext())
            cursor.close()
        } else cursor?.close()
        return lst
    }

    private fun checkRecentSong(mPath: String): Boolean {
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT * FROM $tableRecent WHERE $recentSongPath=?",
            arrayOf(mPath)
        )
        if (cursor != null && cursor.count > 0) {
            cursor.close()
            return true
        }
        cursor?.close()
        return false
    }

    /**
     * The update broadcast is sent only when a row was actually deleted, so a path that was not
     * stored triggers no refresh.
     */
    fun removeRecentSong(mContext: Context, mPath: String) {
        val deleteRow = dbHelper!!.writableDatabase
            .delete(tableRecent, "$recentSongPath=?", arrayOf(mPath))
        if (deleteRow > 0) mContext.sendBroadcast(Intent("com.action.ACTION_UPDATE_RECENT"))
    }

    /**
     * Writes one row per song and reports through the listener: a taken name calls
     * `onPlaylistExists` and writes nothing. Otherwise the id is the given one or max+1, so the
     * first playlist gets 0 (max is -1) and stored ids 0 and 3 give 4. An empty `mLst` inserts no
     * rows yet still calls `onCreateSuccess`.
     */
    fun addPlaylist(
        mID: Int?,
        mPlaylistName: String,
        mPlaylistUri: String,
        mPlaylistCreatorTime: String,
        mLst: ArrayList<Song>,
        mListener: AddPlaylistListener
    ) {
        val writableDatabase = dbHelper!!.writableDatabase
        if (checkPlaylistName(mPlaylistName)) {
            mListener.onPlaylistExists()
            return
        }
        // A non-null `mID` comes from `updateSongOfPlaylist`, which keeps an edited playlist on
        // its old id.
        var id = mID ?: (getMaxID() + 1)
        for (song in mLst) {
            val contentValues = ContentValues()
            contentValues.put(playlistID, id.toString())
            contentValues.put(playlistName, mPlaylistName)
            contentValues.put(playlistThumbPath, mPlaylistUri)
            contentValues.put(playlistSongID, song.id.toString())
            contentValues.put(playlistTimeCreator, mPlaylistCreatorTime)
            writableDatabase.insert(tablePlaylist, null, contentValues)
        }
        mListener.onCreateSuccess()
    }

    /**
     * Replaces a playlist by deleting all its rows and re-adding them under the same id and
     * original creation time, so its place in `getPlaylists` ordering is kept.
     */
    fun updateSongOfPlaylist(
        mID: Long,
        mName: String,
        mPlaylistUri: String,
        newLst: ArrayList<Song>,
        mListener: AddPlaylistListener
    ) {
        // A name held by another playlist is refused before anything is deleted.
        if (getPlaylist(mID)?.name != mName && checkPlaylistName(mName)) {
            mListener.onPlaylistExists()
            return
        }
        // Must be read before `deletePlaylist`, because the time lives only in the rows being
        // deleted; a missing playlist yields 0.
        val timeCreate = getTimeCreatedOfPlaylist(mID)
        deletePlaylist(mID)
        addPlaylist(mID.toInt(), mName, mPlaylistUri, timeCreate.toString(), newLst, mListener)
    }

    /**
     * True when any row holds exactly this name; the default text comparison is case-sensitive, so
     * "Rock" and "rock" are both allowed.
     */
    fun checkPlaylistName(mPlaylistName: String): Boolean {
        val cursor = dbHelper!!.writableDatabase.rawQuery(
            "SELECT * FROM $tablePlaylist WHERE $playlistName=?",
            arrayOf(mPlaylistName)
        )
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close()
            return true
        }
        cursor?.close()
        return false
    }

    private fun getMaxID(): Int {
        // Stays -1 when the table is empty. MAX then yields a null value, its conversion throws,
        // and the catch returns -1. The IDs are stored as text, so they are compared as numbers.
        var id = -1
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT MAX(CAST($playlistID AS INTEGER)) FROM $tablePlaylist", null
        )
        // `getString(0)` returns null for the NULL that MAX gives on an empty table, so `toInt()`
        // throws and the catch path returns -1.
        if (cursor != null) {
            try {
                if (!cursor.moveToFirst()) {
                    cursor.close()
                    return id
                }
                id = cursor.getString(0).toInt()
            } catch (e: Exception) {
                cursor.close()
                return id
            }
            try {
                cursor.close()
            } catch (e: Exception) {
            }
        }
        return id
    }

    /**
     * Counts rows with the id, which equals the number of songs because each row holds one song.
     */
    private fun getSongCount(id: String): Int {
        var count = 0
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT * FROM $tablePlaylist WHERE $playlistID=?", arrayOf(id)
        )
        if (cursor != null) {
            try {
                if (cursor.count > 0) {
                    count = cursor.count
                } else return count
            } catch (e: Exception) {
                return count
            }
            try {
                cursor.close()
            } catch (e: Exception) {
            }
        }
        return count
    }

    /**
     * GROUP BY collapses a playlist's rows to one. Name, thumbnail and time are taken from one row
     * of each group, which works because every row of a playlist carries the same values. Each
     * result also costs one extra `getSongCount` query.
     */
    fun getPlaylists(): ArrayList<Playlist> {
        val readableDatabase = dbHelper!!.readableDatabase
        val lst = ArrayList<Playlist>()
        val cursor = readableDatabase.rawQuery(
            "SELECT * FROM $tablePlaylist GROUP BY $playlistID ORDER BY $playlistTimeCreator DESC",
            null
        )
        if ((cursor != null) && (cursor.count > 0)) {
            cursor.moveToFirst()
            do {
                lst.add(
                    Playlist(
                        cursor.getString(cursor.getColumnIndex(playlistID))
                            .toLong(),
                        cursor.getString(cursor.getColumnIndex(playlistName)),
                        getSongCount(
                            cursor.getString(
                                cursor.getColumnIndex(playlistID)
                            ).toString()
                        ),
                        cursor.getString(cursor.getColumnIndex(playlistThumbPath))
                            .toString()
                    )
                )
            } while (cursor.moveToNext())
            cursor.close()
        }
        return lst
    }

    /**
     * Builds the playlist from its first row, or returns null when no row has the id.
     */
    fun getPlaylist(mID: Long): Playlist? {
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT * FROM $tablePlaylist WHERE $playlistID=?",
            arrayOf(mID.toString())
        )
        if ((cursor != null) && (cursor.count > 0)) {
            cursor.moveToFirst()
            val playlist = Playlist(
                cursor.getString(cursor.getColumnIndex(playlistID)).toLong(),
                cursor.getString(cursor.getColumnIndex(playlistName)),
                getSongCount(cursor.getString(cursor.getColumnIndex(playlistID)).toString()),
                cursor.getString(cursor.getColumnIndex(playlistThumbPath)).toString()
            )
            cursor.close()
            return playlist
        }
        return null
    }

    /**
     * `favouriteID` is the primary key, so adding an id that is already a favourite fails and
     * `insert` returns -1.
     */
    fun addFavourite(song: Song): Long {
        val writableDatabase = dbHelper!!.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(favouriteID, song.id.toString())
        contentValues.put(favouriteData, song.data)
        return writableDatabase.insert(tableFavourite, null, contentValues)
    }

    /**
     * Returns the number of deleted rows, 0 or 1 given the primary key.
     */
    fun removeFavourite(id: Long): Int {
        return dbHelper!!.writableDatabase
            .delete(tableFavourite, "$favouriteID=?", arrayOf(id.toString()))
    }

    fun checkFavourite(id: Long): Boolean {
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT * FROM $tableFavourite WHERE $favouriteID=?",
            arrayOf(id.toString())
        )
        if (cursor != null && cursor.count > 0) {
            cursor.close()
            return true
        }
        cursor?.close()
        return false
    }

    fun getFavourites(mContext: Context): ArrayList<Song> {
        val lst = ArrayList<Song>()
        val cursor = dbHelper!!.readableDatabase.rawQuery("SELECT * FROM $tableFavourite", null)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Column 0 is the text `favouriteID`; `getLong` lets SQLite convert the numeric
                // text to a long.
                lst.add(SongLoader.getSongForID(mContext, cursor.getLong(0)))
            } while (cursor.moveToNext())
            cursor.close()
        }
        return lst
    }

    /**
     * Renames every row of the playlist and returns how many changed, which equals its song count.
     * Unlike `addPlaylist`, it does not check whether the new name is taken.
     */
    fun changeNameOfPlaylistByID(id: Long, newName: String): Int {
        val writableDatabase = dbHelper!!.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(playlistName, newName)
        return writableDatabase.update(
            tablePlaylist,
            contentValues,
            "$playlistID=?",
            arrayOf(id.toString())
        )
    }

    fun deletePlaylist(mID: Long): Int {
        return dbHelper!!.writableDatabase
            .delete(tablePlaylist, "$playlistID=?", arrayOf(mID.toString()))
    }

    /**
     * Removes one song from one playlist; when that was its last row, the playlist itself no
     * longer exists.
     */
    fun removeSongOfPlaylist(mID: Long, songID: Long): Int {
        return dbHelper!!.writableDatabase
            .delete(
                tablePlaylist,
                "$playlistID=? AND $playlistSongID=?",
                arrayOf(mID.toString(), songID.toString())
            )
    }

    /**
     * Removes the song from every playlist that holds it.
     */
    fun removeSongOfPlaylist(songID: Long): Int {
        return dbHelper!!.writableDatabase
            .delete(tablePlaylist, "$playlistSongID=?", arrayOf(songID.toString()))
    }

    /**
     * Each row yields one song through `SongLoader.getSongForID`, using the row's `playlistSongID`
     * parsed as a long.
     */
    fun getSongOfPlaylist(mContext: Context, mID: Long): ArrayList<Song> {
        val lst = ArrayList<Song>()
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT * FROM $tablePlaylist WHERE $playlistID=?",
            arrayOf(mID.toString())
        )
        if (cursor != null && cursor.moveToFirst()) {
            do {
                lst.add(
                    SongLoader.getSongForID(
                        mContext,
                        cursor.getString(cursor.getColumnIndex(playlistSongID)).toLong()
                    )
                )
            } while (cursor.moveToNext())
            cursor.close()
        }
        return lst
    }

    /**
     * Reads the creation time from the playlist's first row, or returns 0 when no row has the id.
     */
    fun getTimeCreatedOfPlaylist(mID: Long): Long {
        val timeCreated: Long
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT $playlistTimeCreator FROM $tablePlaylist WHERE $playlistID=?",
            arrayOf(mID.toString())
        )
        if (cursor != null && cursor.moveToFirst()) {
            timeCreated = cursor.getString(cursor.getColumnIndex(playlistTimeCreator)).toLong()
            cursor.close()
        } else {
            cursor?.close()
            return 0
        }
        return timeCreated
    }

    /**
     * Only the first call does any work. The path is built by hand under the app's data directory,
     * hence the suppressed lint check. IO and SQL errors are printed and swallowed, so `dbHelper`
     * stays set even if opening failed.
     */
    @SuppressLint("SdCardPath")
    fun init(context: Context) {
        if (dbHelper == null) {
            dbPath = "/data/data/" + context.packageName + "/databases/"
            val file = File(dbPath)
            // Creates the directory so SQLite can create the database file at that path.
            if (!file.exists()) {
                file.mkdirs()
            }
            dbHelper = DBHelper(context)
            try {
                dbHelper!!.createDataBase()
                dbHelper!!.openDataBase()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (s: SQLException) {
                s.printStackTrace()
            }
        }
    }

    /**
     * Passes an absolute path as the database name, so the file lives at `dbPath + dbName`.
     */
    class DBHelper(context: Context) : SQLiteOpenHelper(context, dbPath + dbName, null, dbVersion) {
        private var sqLiteDatabase: SQLiteDatabase? = null

        @Throws(IOException::class)
        fun createDataBase() {
            // Reading the property opens the database, which runs `onCreate` when the file is new.
            readableDatabase
        }

        @Throws(SQLException::class)
        fun openDataBase() {
            // Closes the helper's connection and any previous handle, then keeps a separate
            // read-write handle in `sqLiteDatabase`.
            close()
            sqLiteDatabase = SQLiteDatabase.openDatabase(dbPath + dbName, null, SQLiteDatabase.OPEN_READWRITE)
        }

        /**
         * The favourite and recent tables have primary keys, but the playlist table has none, so
         * identical playlist rows can coexist.
         */
        override fun onCreate(db: SQLiteDatabase?) {
            try {
                db!!.execSQL(
                    "CREATE TABLE IF NOT EXISTS $tableFavourite($favouriteID TEXT PRIMARY KEY,$favouriteData TEXT)"
                )
                db!!.execSQL(
                    "CREATE TABLE IF NOT EXISTS $tableRecent($recentSongPath TEXT PRIMARY KEY,$recentTime TEXT)"
                )
                db!!.execSQL(
                    "CREATE TABLE IF NOT EXISTS $tablePlaylist($playlistID TEXT,$playlistName TEXT,$playlistThumbPath TEXT,$playlistSongID TEXT,$playlistTimeCreator TEXT)"
                )
            } catch (e: SQLException) {
                e.printStackTrace()
            }

        }

        /**
         * Ignores both version numbers: any upgrade drops all three tables and rebuilds them
         * empty.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $tableFavourite")
            db.execSQL("DROP TABLE IF EXISTS $tableRecent")
            db.execSQL("DROP TABLE IF EXISTS $tablePlaylist")
            onCreate(db)
        }

        /**
         * Synchronized so concurrent callers do not close the extra handle and the helper's
         * connection at the same time.
         */
        @Synchronized
        override fun close() {
            if (sqLiteDatabase != null) sqLiteDatabase!!.close()
            super.close()
        }
    }
}
