/*
 * Builds the list of folders that hold music files, as an AsyncTask. doInBackground reads the file
 * path of every music row, takes each file's parent directory, and adds a FolderObject the first
 * time that directory appears. Each FolderObject gets its song count from a separate full scan of
 * the same rows. Start and finish are reported through FolderLoaderListener on the main thread.
 * musicResolver is assigned in onPreExecute, so it must run before doInBackground.
 */
package com.os.musicplayer.os12.loaders

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.AsyncTask

import com.os.musicplayer.os12.listeners.FolderLoaderListener
import com.os.musicplayer.os12.objects.FolderObject

import java.io.File
import java.util.ArrayList

@SuppressLint("StaticFieldLeak")
class FolderLoader(private val mContext: Context, private val mListener: FolderLoaderListener) : AsyncTask<Void, Void, ArrayList<FolderObject>>() {

    private lateinit var musicResolver: ContentResolver
    private val musicUri: Uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    /**
     * Only the file path column is read, because the folder name, the folder path and the count
     * are all derived from it.
     */
    private val projection : Array<String> = arrayOf(android.provider.MediaStore.Audio.Media.DATA)

    override fun onPreExecute() {
        super.onPreExecute()

        musicResolver = mContext.contentResolver
        mListener.onLoaderStart()
    }

    override fun doInBackground(vararg params: Void?): ArrayList<FolderObject> {
        val mLstFolders = ArrayList<FolderObject>()

        val mCursor = musicResolver.query(musicUri, projection,
            android.provider.MediaStore.Audio.Media.IS_MUSIC + "=1", null, null)

        if(mCursor != null) {
            if(mCursor.moveToFirst()) {
                val pathColumn = mCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA)

                do {
                    val currPath = mCursor.getString(pathColumn)
                    val pathObj = File(currPath)
                    // For example, "/storage/emulated/0/Music/a.mp3" gives the parent
                    // "/storage/emulated/0/Music".
                    val pathStr = pathObj.parent
                    // The count is computed before the duplicate check, so it runs for every row.
                    // With 200 music rows, this means 200 extra queries that each read 200 rows,
                    // including the queries for folders already listed.
                    val songCount = getCountOfSongByPath(mContext, pathStr)

                    if(!checkFolderExists(pathStr, mLstFolders)) {
                        // The display name is the last path segment, for example "Music" for
                        // "/storage/emulated/0/Music".
                        val mObj = FolderObject(File(pathStr).name, pathStr, songCount)
                        mLstFolders.add(mObj)
                    }

                } while (mCursor.moveToNext())
            }
            mCursor.close()
        }

        return mLstFolders
    }

    override fun onPostExecute(result: ArrayList<FolderObject>?) {
        super.onPostExecute(result)

        mListener.onLoaderFinish(result!!)
    }

    /**
     * Checks for an existing entry with a linear scan and an exact string match on folderPath.
     * Only the first row seen for each directory creates an entry, so the list keeps the order in
     * which folders first appear. An empty list returns false.
     */
    private fun checkFolderExists(folderPath: String, mLst: ArrayList<FolderObject>) : Boolean {
        if(mLst.size > 0) {
            for(mObj in mLst) {
                if(mObj.folderPath.equals(folderPath)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Rescans every music row and counts the files whose parent directory is the given path.
     */
    private fun getCountOfSongByPath(pContext: Context, folderPath: String) : Int {
        var songCount = 0

        val songUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val songProjection = arrayOf(android.provider.MediaStore.Audio.Media.DATA)
        val cursor = pContext.contentResolver.query(songUri, songProjection,
            android.provider.MediaStore.Audio.Media.IS_MUSIC + "=1", null, null)
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    // The column index is looked up again for each row, because this query uses
                    // its own cursor.
                    val path = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA))
                    // The comparison uses exact parent equality, so files in subfolders are not
                    // counted. For example, "/Music/Rock/a.mp3" has the parent "/Music/Rock" and
                    // does not add to the count for "/Music".
                    if(File(path).parent == folderPath) {
                        songCount++
                    }
                }while (cursor.moveToNext())
            }
            // The cursor is closed even when there are no rows, in which case the method returns
            // 0.
            cursor.close()
        }

        return songCount
    }

}
