/*
 * Loads artists from the external MediaStore audio table as an AsyncTask. onPreExecute picks up
 * the content resolver and calls the listener's start callback on the main thread. doInBackground
 * then queries one row per artist, sorted by name, and builds an ArtistObject for each artist that
 * has songs. onPostExecute hands the list to the listener. musicResolver is lateinit and is only
 * assigned in onPreExecute, so the task must be started through execute so that onPreExecute runs
 * before doInBackground.
 */
package com.os.musicplayer.os12.loaders

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.AsyncTask

import com.os.musicplayer.os12.listeners.ArtistLoaderListener
import com.os.musicplayer.os12.objects.ArtistObject
import com.os.musicplayer.os12.utils.Utils

import java.util.ArrayList

@SuppressLint("StaticFieldLeak")
class ArtistLoader (private val mContext: Context, private val mListener: ArtistLoaderListener) : AsyncTask<Void, Void, ArrayList<ArtistObject>>() {

    private lateinit var musicResolver: ContentResolver
    private val musicUri: Uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    private val projection : Array<String> = arrayOf(
        android.provider.MediaStore.Audio.Media.ALBUM_ID,
        android.provider.MediaStore.Audio.Media.ARTIST_ID,
        android.provider.MediaStore.Audio.Media.ARTIST
    )

    override fun onPreExecute() {
        super.onPreExecute()

        musicResolver = mContext.contentResolver
        mListener.onLoaderStart()
    }

    override fun doInBackground(vararg params: Void?): ArrayList<ArtistObject> {
        val mLstArtists = ArrayList<ArtistObject>()

        // The selection smuggles a GROUP BY clause so each artist is returned once
        val mCursor = musicResolver.query(musicUri, projection,
            "1) GROUP BY (" + android.provider.MediaStore.Audio.Media.ARTIST , null, android.provider.MediaStore.Audio.Media.ARTIST + " COLLATE UNICODE ASC")

        if(mCursor != null) {
            if(mCursor.moveToFirst()) {
                // Column indexes are looked up once before the loop. The same indexes are reused
                // for every row.
                val albumIdColumn = mCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID)
                val artistIdColumn = mCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST_ID)
                val artistColumn = mCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST)

                do {
                    // With GROUP BY, SQLite takes the album id from some row within the artist's
                    // group. The result is one of the artist's albums, not one chosen by any
                    // particular rule.
                    val albumId = mCursor.getLong(albumIdColumn)
                    val artistId = mCursor.getLong(artistIdColumn)
                    val artistName = mCursor.getString(artistColumn)
                    // A separate count call is made for each artist row. For example, 40 artists
                    // means 40 further calls on top of the main query.
                    val songCount = Utils().getCountOfSongByArtist(mContext, artistId)

                    // An artist whose count comes back as 0 is left out of the list even though
                    // the main query returned it.
                    if(songCount > 0) {
                        mLstArtists.add(ArtistObject(artistId, artistName, albumId, songCount))
                    }
                } while (mCursor.moveToNext())
            }
            // The cursor is closed whether or not it had rows. When moveToFirst fails, the loop is
            // skipped and an empty list is returned.
            mCursor.close()
        }

        return mLstArtists
    }

    override fun onPostExecute(result: ArrayList<ArtistObject>?) {
        super.onPostExecute(result)

        // The !! relies on doInBackground always returning a non-null list, which is empty when
        // nothing was found.
        mListener.onLoaderEnd(result!!)
    }

}
