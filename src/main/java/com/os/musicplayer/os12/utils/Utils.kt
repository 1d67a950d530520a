/*
 * Stateless helpers for a music player: decoding and reshaping bitmaps, formatting durations and
 * dates, reading and writing the clipboard, dimming popups, opening the store page, checking
 * permissions and sharing a file. Several methods query the MediaStore audio table through the
 * ContentResolver and reduce the cursor to a row count. getArtistFromArtistID combines one of
 * those counts with the first matching row to build an ArtistObject. Apart from two constant
 * fields no state is kept, so the methods can be called in any order on any instance, as
 * getArtistFromArtistID does by creating a fresh Utils.
 */
package com.os.musicplayer.os12.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow

import com.os.musicplayer.os12.objects.ArtistObject

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class Utils {

    /**
     * Decodes the image through a read-only file descriptor; if opening throws an IOException,
     * such as for an album with no art, the drawable resource defImage is decoded instead.
     */
    fun uriToBitmap(mContext: Context, selectedFileUri: Uri, defImage: Int): Bitmap {
        var image: Bitmap
        try {
            val parcelFileDescriptor = mContext.contentResolver.openFileDescriptor(selectedFileUri, "r")
            val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
            parcelFileDescriptor!!.close()
        } catch (e: IOException) {
            e.printStackTrace()
            image = BitmapFactory.decodeResource(mContext.resources, defImage)
        }

        return image
    }

    val appPermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    val permissionRequestCode = 1

    fun getAlbumArtUri(albumId: Long): Uri {
        val contentUri: Uri? = Uri.parse("content://media/external/audio/albumart")
        return ContentUris.withAppendedId(contentUri!!, albumId)
    }

    /**
     * Subtracts the whole minutes from the whole seconds: 125000 ms gives 2 and 125 - 120 = 5, so
     * "02:05". Minutes are not wrapped into hours, so 3725000 ms gives "62:05".
     */
    fun convertMillisecond(mills: Long): String {
        return String.format(
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(mills),
            TimeUnit.MILLISECONDS.toSeconds(mills) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(
                    mills
                )
            )
        )
    }

    /**
     * Truncates toward zero, e.g. 10 dp at density 2.75 is 27.5, returned as 27.
     */
    fun convertDpToPixel(dp: Float, context: Context): Int {
        val resources: Resources = context.resources
        val metrics: DisplayMetrics = resources.displayMetrics
        return (dp * (metrics.density)).toInt()
    }

    /**
     * The rounded rectangle is painted first as a mask; with SRC_IN the source is kept only where
     * the mask was painted, so the corners keep the transparent fill from drawARGB. pixels is the
     * corner radius.
     */
    fun getRoundedCornerBitmap(bitmap: Bitmap, pixels: Int): Bitmap {
        val output = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val color = 0xFF424242.toInt()
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        val roundPx = pixels.toFloat()
        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * Same masking as getRoundedCornerBitmap, with a circle whose radius is half the width. A
     * 200x100 bitmap gets radius 100, which reaches past its top and bottom edges, so only the
     * left and right ends are rounded.
     */
    fun getCircularCroppedBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val color = 0xFF424242.toInt()
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawCircle(
            (bitmap.width / 2).toFloat(),
            (bitmap.height / 2).toFloat(),
            (bitmap.width / 2).toFloat(),
            paint
        )
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * Compares fully qualified class names against every running service; Int.MAX_VALUE requests
     * the whole list rather than a capped number.
     */
    fun isMyServiceRunning(
        mContext: Context,
        serviceClass: Class<*>
    ): Boolean {
        val manager =
            mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * time is milliseconds since the epoch, formatted with the SimpleDateFormat pattern in the
     * default locale and time zone; an invalid pattern throws IllegalArgumentException.
     */
    fun convertLongToDate(
        dateFormat: String,
        time: Long
    ): String {
        val date = Date(time)
        val format = SimpleDateFormat(dateFormat)
        return format.format(date)
    }

    /**
     * Each loop repeats until no match is left, so four spaces become one after two passes.
     * Newlines are then turned into spaces.
     */
    private fun stringStandardized(content: String): String {
        var content = content
        while (content.indexOf("  ") != -1) {
            content = content.replace("  ", " ")
        }
        while (content.indexOf("\n") != -1) {
            content = content.replace("\n", " ")
        }
        return content
    }

    /**
     * Counts a word each time a non-letter follows a letter, plus one if the text ends in a
     * letter. In "ab c", a and b set the flag, the space counts 1 and clears it, and c as the last
     * index counts 2. Empty text gives 0.
     */
    fun getWordCountOfString(content: String): Int {
        val refinedContent = stringStandardized(content)
        var isPreviousLetter = false
        var wordCount = 0
        val lastAlphabetIndex = refinedContent.length - 1
        for (i in 0 until refinedContent.length) {
            if (Character.isLetter(refinedContent[i]) && i != lastAlphabetIndex) isPreviousLetter =
                true else if (!Character.isLetter(refinedContent[i]) && isPreviousLetter) {
                wordCount++
                isPreviousLetter = false
            } else if (Character.isLetter(refinedContent[i]) && i == lastAlphabetIndex) wordCount++
        }
        return wordCount
    }

    /**
     * An item without text compares as null and yields false.
     */
    fun checkCurrentClipping(
        mContext: Context,
        content: String
    ): Boolean {
        val clipboard =
            mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return if (clipboard.hasPrimaryClip()) {
            val data = clipboard.primaryClip!!.getItemAt(0)
            data.text?.toString() == content
        } else false

    }

    /**
     * Returns "" both when there is no clip and when the item has no text, because the catch block
     * handles the failing !!.
     */
    fun getCurrentClipping(mContext: Context): String {
        val clipboard =
            mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (clipboard.hasPrimaryClip()) {
            try {
                val data = clipboard.primaryClip!!.getItemAt(0)
                return data.text!!.toString()
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }
        }
        return ""

    }

    /**
     * mTitle becomes the clip's label, and mContent becomes the text that the two methods above
     * read back from item 0.
     */
    fun setCurrentClipping(
        mContext: Context,
        mTitle: String,
        mContent: String
    ) {
        val clipboard =
            mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Creates a new text clip to put on the clipboard
        val clip: ClipData =
            ClipData.newPlainText(mTitle, mContent)
        // Set the clipboard's primary clip.
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Finds the popup's window root by walking up from the content view. It takes one more parent
     * when a background wraps the content, and one more again on Android M and later. Call this
     * only after the popup is shown, since only then do these parents and window LayoutParams
     * exist.
     */
    fun dimBehind(popupWindow: PopupWindow) {
        val container: View
        container = if (popupWindow.getBackground() == null) {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) popupWindow.getContentView().getParent() as View else popupWindow.getContentView())
        } else {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) popupWindow.getContentView().getParent().getParent() as View else popupWindow.getContentView().getParent()) as View
        }
        val context: Context = popupWindow.getContentView().getContext()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val p = container.getLayoutParams() as WindowManager.LayoutParams
        // The dim flag is added to the flags the window already has.
        p.flags = p.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        // dimAmount runs from 0, no dimming, to 1, fully dark.
        p.dimAmount = 0.5f
        wm.updateViewLayout(container, p)
    }

    /**
     * Opens the app's store page in the market app; if no activity handles market:, the catch
     * branch opens the same page on the web.
     */
    fun rateApp(context: Context) {
        val uri: Uri = Uri.parse("market://details?id=" + context.getPackageName())
        val goToMarket: Intent = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
        try {
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())
                )
            )
        }
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so 0 means all are granted. One denial
     * out of two gives -1, and an empty array gives 0.
     */
    fun checkPermissions(permissions: Array<String>, context: Context): Int {
        var result = 0
        for (p in permissions) {
            result += ContextCompat.checkSelfPermission(context, p)
        }
        return result
    }

    /**
     * getRealSize includes system decorations such as the navigation bar.
     */
    fun getRealScreenSize(context: Context): Point {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.getDefaultDisplay()
        val size = Point()
        display.getRealSize(size)
        return size
    }

    /**
     * The selection becomes "artist_id=? AND is_music=?" with the id and "1" bound in order. Each
     * matching row is one song, and a null cursor gives 0.
     */
    fun getCountOfSongByArtist(pContext: Context, artistID: Long): Int {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val contentResolver: ContentResolver? = pContext.contentResolver
        val projection = arrayOf<String?>("artist_id")
        val where = ("artist_id=?" + " AND " + MediaStore.Audio.Media.IS_MUSIC) + "=?"
        val whereVal = arrayOf<String?>((artistID).toString(), "1")
        val cursor: Cursor? = contentResolver!!.query(uri, projection, where, whereVal, null)
        var count = 0
        if (cursor != null) {
            count = cursor.getCount()
            cursor.close()
        }
        return count
    }

    /**
     * Counts the files directly in folderPath, as SongLoader.getSongInFolder lists them.
     */
    fun getCountOfSongByFolder(pContext: Context, folderPath: String): Int {
        val contentResolver: ContentResolver? = pContext.getContentResolver()
        val uri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // LIKE folder/% matches files at any depth, and NOT LIKE folder/%/% drops deeper ones. For
        // /sdcard/Music, /sdcard/Music/a.mp3 counts but /sdcard/Music/Rock/b.mp3 does not.
        val songCursor: Cursor? = contentResolver?.query(
            uri,
            null,
            MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.MediaColumns.DATA + " LIKE ? AND " + MediaStore.MediaColumns.DATA + " NOT LIKE ?",
            arrayOf(folderPath + "/%", folderPath + "/%/%"),
            null
        )
        var count = 0
        if (songCursor != null && songCursor.moveToFirst()) {
            count = songCursor.getCount()
        }
        songCursor?.close()
        return count
    }

    /**
     * The selection closes and reopens the surrounding parentheses so GROUP BY album_id follows
     * the condition. Each album yields one row, so seven songs on two albums give 2.
     */
    fun getCountOfAlbumByArtist(pContext: Context, artistID: Long): Int {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val contentResolver: ContentResolver? = pContext.contentResolver
        val projection = arrayOf<String?>("album_id")
        val where = ("artist_id=?" + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=?) GROUP BY (album_id")
        val whereVal = arrayOf<String?>((artistID).toString(), "1")
        val cursor: Cursor? = contentResolver!!.query(uri, projection, where, whereVal, null)
        var count = 0
        if (cursor != null) {
            count = cursor.getCount()
            cursor.close()
        }
        return count
    }

    /**
     * Takes the id, name and album id from the first matching row and adds a song count from a
     * second query. Returns null when no row matches or no cursor comes back.
     */
    @SuppressLint("Range")
    fun getArtistFromArtistID(
        mContext: Context,
        artistID: Long
    ): ArtistObject? {
        val contentResolver: ContentResolver? = mContext.getContentResolver()
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf<String?>(
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_KEY,
            MediaStore.Audio.Media.ALBUM_ID
        )
        val selection = "artist_id" + "=?"
        val selectionArgs = arrayOf<String?>((artistID).toString())
        val cursor: Cursor? =
            contentResolver?.query(uri, projection, selection, selectionArgs, null)
        var artistObject: ArtistObject? = null
        if (cursor != null && cursor.moveToFirst()) {
            val artist_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID))
            val artist_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))
            val album_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))
            val songs_count = Utils().getCountOfSongByArtist(mContext, artistID)
            artistObject = ArtistObject(artist_id, artist_name, album_id, songs_count)
        }
        cursor?.close()
        return artistObject
    }

    /**
     * data is a file path. FileProvider throws IllegalArgumentException when the authority or path
     * does not match its configuration. NEW_TASK lets the chooser start from a non-Activity
     * context.
     */
    fun shareAudio(mContext: Context, data: String) {
        val fileModel = File(data)
        val uri = FileProvider.getUriForFile(
            mContext,
            "com.os.musicplayer.os12.provider",
            fileModel
        )
        val intent = Intent(Intent.ACTION_SEND)
            .setType("audio/*")
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        mContext.startActivity(Intent.createChooser(intent, "Share to").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
