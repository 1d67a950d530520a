package com.os.musicplayer.os12;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStoreStandIn;
import android.support.v4.content.LocalBroadcastManager;

import com.os.musicplayer.os12.databases.DBManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part for the start and the tests: the media store (MediaStoreStandIn under the
 * `media` authority), the granted storage permission, the song files on external storage, and the
 * media info that ShadowMediaPlayer needs to "play" each of them.
 *
 * Songs file: one song a line, `path|title|artist|album|duration in ms`; the path is relative to
 * external storage (e.g. Music/Rock/song.mp3). Blank lines and lines starting with # are skipped.
 */
public final class Host {
    private Host() {}

    /**
     * Sets the host up with the songs of the given file, or of the shipped songs.txt when null.
     * Returns the absolute paths of the songs, in file order.
     */
    public static List<String> setUp(String songsFile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info);
        // As in a new process: the support library's broadcast manager holds no receivers of earlier tests' services.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // The app keeps its database at the device's fixed path, which outlives a test: each starts empty.
        DBManager m = DBManager.INSTANCE;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(m.getDbPath() + m.getDbName(), null, SQLiteDatabase.OPEN_READWRITE)) {
            for (String table : new String[] {m.getTablePlaylist(), m.getTableFavourite(), m.getTableRecent()}) db.delete(table, null, null);
        }
        // AsyncTasks (the loaders) run their background part at once, so idling the main looper
        // sees their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Map<DataSource, Integer> durations = new HashMap<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            Integer ms = durations.get(ds);
            return ms == null ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
        List<String> paths = new ArrayList<>();
        Reader in = songsFile != null ? new FileReader(songsFile, StandardCharsets.UTF_8)
                : new InputStreamReader(Host.class.getResourceAsStream("/songs.txt"), StandardCharsets.UTF_8);
        try (BufferedReader lines = new BufferedReader(in)) {
            for (String line; (line = lines.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (f.length != 5) throw new IllegalArgumentException("Want path|title|artist|album|ms: " + line);
                File file = new File(Environment.getExternalStorageDirectory(), f[0].trim());
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), new byte[] {'I', 'D', '3', 4, 0});
                int ms = Integer.parseInt(f[4].trim());
                ContentValues v = new ContentValues();
                v.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
                v.put(MediaStore.Audio.Media.TITLE, f[1].trim());
                v.put(MediaStore.Audio.Media.ARTIST, f[2].trim());
                v.put(MediaStore.Audio.Media.ALBUM, f[3].trim());
                v.put(MediaStore.Audio.Media.DURATION, ms);
                app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
                durations.put(DataSource.toDataSource(file.getAbsolutePath()), ms);
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }
}
