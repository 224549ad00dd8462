// Stand-in for the device's media library under Robolectric: Android's MediaStore provider
// (authority "media") over SQLite, and its media scanner, which reads tags with mp3agic and, as
// Android does, takes ISO-8859-1 text as it stands. Compiled with the tests and the start, not
// with the app.
package com.ixrevo.ID3Fixer.host;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private static final String TAG = "MediaStoreStandIn";
    private static final String UNKNOWN = "<unknown>";

    private SQLiteDatabase mDatabase;

    /**
     * Registers the provider under "media" and its scanner, then indexes every .mp3 under external
     * storage.
     */
    public static MediaStoreStandIn register(Context context) {
        MediaStoreStandIn provider = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                provider.scan(new File(intent.getData().getPath()));
            }
        }, filter, Context.RECEIVER_EXPORTED);
        provider.scan(Environment.getExternalStorageDirectory());
        return provider;
    }

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so the index is lost with the provider, unlike the
        // device's media library, which keeps its database on disk.
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE songs (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT,"
                + " artist TEXT, album TEXT, album_id INTEGER, year INTEGER, track INTEGER)");
        mDatabase.execSQL("CREATE TABLE album_names (_id INTEGER PRIMARY KEY, album TEXT UNIQUE)");
        mDatabase.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        mDatabase.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, MIN(artist) AS artist"
                + " FROM songs GROUP BY album_id");
        mDatabase.execSQL("CREATE VIEW artists AS SELECT MIN(_id) AS _id, artist FROM songs GROUP BY artist");
        return true;
    }

    /** Indexes a .mp3 file, or every .mp3 under a folder. */
    void scan(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) scan(child);
        } else if (file.getName().toLowerCase().endsWith(".mp3")) {
            try {
                Mp3File mp3 = new Mp3File(file);
                ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
                String name = file.getName();
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                values.put("title", text(tag == null ? null : tag.getTitle(), name.substring(0, name.lastIndexOf('.'))));
                values.put("artist", text(tag == null ? null : tag.getArtist(), UNKNOWN));
                values.put("album", text(tag == null ? null : tag.getAlbum(), UNKNOWN));
                values.put("year", number(tag instanceof ID3v24Tag ? ((ID3v24Tag) tag).getRecordingTime()
                        : tag == null ? null : tag.getYear()));
                values.put("track", number(tag == null ? null : tag.getTrack()));
                String[] path = new String[] {file.getAbsolutePath()};
                if (update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_data=?", path) == 0) {
                    insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not scan " + file + ": " + e);
            }
        }
    }

    private static String text(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /** The leading number of a text such as "3/12"; 0 where there is none. */
    private static int number(String value) {
        try {
            return Integer.parseInt(value.replaceAll("[^0-9].*", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // A table is picked by whether a segment appears anywhere in the path, a looser match than
        // MediaStore's fixed uri patterns, so any uri without these segments falls through to the
        // songs table.
        if (segments.contains("albumart")) return "album_art";
        if (segments.contains("albums")) return "albums";
        if (segments.contains("artists")) return "artists";
        return "songs";
    }

    private static boolean isItem(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    /** An item's id (album_id for album art) goes first, as a parameter, before the caller's own. */
    private static String selection(Uri uri, String selection) {
        if (!isItem(uri)) return selection;
        String key = (table(uri).equals("album_art") ? "album_id" : "_id") + "=?";
        return selection == null ? key : key + " AND (" + selection + ")";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) return selectionArgs;
        List<String> args = new ArrayList<String>();
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    /** As on a device, a song takes the album_id of its album. */
    private void setAlbumId(Uri uri, ContentValues values) {
        if (table(uri).equals("songs") && values.containsKey("album")) {
            ContentValues album = new ContentValues();
            album.put("album", values.getAsString("album"));
            mDatabase.insertWithOnConflict("album_names", null, album, SQLiteDatabase.CONFLICT_IGNORE);
            Cursor cursor = mDatabase.query("album_names", new String[] {"_id"}, "album IS ?",
                    new String[] {values.getAsString("album")}, null, null, null);
            cursor.moveToFirst();
            values.put("album_id", cursor.getLong(0));
            cursor.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDatabase.query(table(uri), projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        setAlbumId(uri, values);
        return ContentUris.withAppendedId(uri, mDatabase.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        setAlbumId(uri, values);
        return mDatabase.update(table(uri), values, selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabase.delete(table(uri), selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, whereas MediaStore answers with a MIME type such as
        // vnd.android.cursor.dir/audio for its audio tables.
        return null;
    }
}
