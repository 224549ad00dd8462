/*
 * Repairs song metadata read through ID3Parser with a chosen charset, either by rewriting the tag
 * in the file or by updating the song's row in the external audio table of MediaStore, and builds
 * the dialogs that drive that flow. The two charset arrays are built lazily from a Context on
 * first use and kept in static fields, so index i of the label list always pairs with index i of
 * the value list. Dialog callbacks report back by sending messages to a caller's Handler, with
 * edited fields packed in a Bundle keyed by the TAG_ constants turned into strings. The method
 * selector stores the write-to-file choice in shared preferences, and fixID3 reads it to pick its
 * path. Native charset detection comes from the icu_wrap library, and its load result is recorded
 * once when the class loads.
 */
package com.ixrevo.ID3Fixer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class Utils {
    private static final String TAG = "ID3Fixer";

    /**
     * PREF_WRITEFILE_KEY is written by the method selector dialog and read by both fixID3 paths,
     * defaulting to false, which means the database path.
     */
    static final String PREF_MAIN = "Preference";
    static final String PREF_CHARSET_KEY = "PrefCharset";
    static final String PREF_WRITEFILE_KEY = "WriteToFile";

    /**
     * Fallback returned by the filename helpers when nothing usable can be derived;
     * getArtistByFileName returns it unconditionally.
     */
    static final String UNKNOWN_VALUE = "<unknown>";

    static final String QUERY_TYPE = "TYPE";
    static final int QUERY_TYPE_BY_ARTIST = 1;
    static final int QUERY_TYPE_BY_ALBUM = 2;
    static final int QUERY_TYPE_BY_FOLDER = 3;
    static final int QUERY_TYPE_ALLSONGS = 4;
    static final String QUERY_EXTRA_DATA = "EXTRA_DATA";
    
    /**
     * data_type values for fixID3 and the dialogs: NONE keeps the parsed values, while ARTIST or
     * ALBUM replaces that single field with the caller's data string.
     */
    static final int MANUAL_SET_NONE = 10;
    static final int MANUAL_SET_ARTIST = 11;
    static final int MANUAL_SET_ALBUM = 12;

    // Handle message
    static final int MSG_PROGRESS_FINISHED = 100;
    static final int MSG_UPDATE_PROGRESS = 99;
    /**
     * MSG_MANUAL_EDIT_FINISHED is sent by the edit dialog's OK button with the edited Bundle;
     * MSG_SELECT_METHOD_FINISHED is sent by the method selector after the preference is saved.
     */
    static final int MSG_MANUAL_EDIT_FINISHED = 40;
    static final int MSG_SELECT_METHOD_FINISHED = 45;
    static final int MSG_FIX_FAILED = 50;

    // Bundle keys
    static final int TAG_POSITION = 20;
    /**
     * These ints key the SparseArray passed to fixID3 and createPreviewEditDialog, and in the
     * Bundle they are used as String.valueOf(key), so TAG_TITLE becomes the key "22".
     */
    static final int TAG_FILE_PATH = 21;
    static final int TAG_TITLE = 22;
    static final int TAG_ARTIST = 23;
    static final int TAG_ALBUM = 24;
    static final int TAG_COMMENT = 25;
    static final int TAG_GENRE = 26;
    static final int TAG_YEAR = 27;
    static final int TAG_TRACK = 28;

    /**
     * Parallel arrays filled once by initCharsetListIfNeeded: mCharsetValue holds the charset
     * names returned by getCharsetValue, mCharsetList the localized labels at the same positions,
     * and entry 0 of each is the choose-charset prompt.
     */
    private static String[] mCharsetValue = null;
    private static String[] mCharsetList = null;

    /**
     * These are implemented in the icu_wrap native library; calling them when the library did not
     * load throws UnsatisfiedLinkError, which is why detectEncodingByAlbum checks hasICUWrap
     * before calling detectCharset.
     */
    public static native boolean hasICU();
    public static native String detectCharset(byte[] src);
    public static native String[] detectPossibleCharsets(byte[] src);

    /**
     * Set once by the static initializer below; it is true only when System.loadLibrary returned
     * normally.
     */
    public static boolean mLoadICUWrap = false;
    static {
        // A missing library raises UnsatisfiedLinkError, which is an Error and not an Exception,
        // so it needs its own catch; either way the class still loads with the flag false.
        try {
            System.loadLibrary("icu_wrap");
            mLoadICUWrap = true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to load icu_wrap");
            mLoadICUWrap = false;
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Failed to load icu_wrap");
            mLoadICUWrap = false;
        }
    }

    /**
     * Each array is built only on the first call and guarded separately; labels are read from the
     * Context's resources at that moment and cached, so later calls reuse them.
     */
    public static void initCharsetListIfNeeded(Context context) {
        if (mCharsetValue == null) {
            // Entry 0 is the localized prompt, not a charset name; the remaining 41 entries are
            // Java charset names in the same order as the labels below, giving 42 in all.
            mCharsetValue = new String[] {
                context.getString(R.string.choose_charset),
                "EUC-JP",
                "Shift_JIS",
                "ISO-2022-JP",
                "windows-31j",
                "GBK",
                "GB18030",
                "ISO-2022-CN",
                "x-EUC-CN",
                "EUC-KR",
                "ISO-2022-KR",
                "x-windows-949",
                "Big5",
                "Big5-HKSCS",
                "x-windows-950",
                "TIS-620",
                "KOI8-R",
                "ISO-8859-1",
                "ISO-8859-2",
                "ISO-8859-3",
                "ISO-8859-4",
                "ISO-8859-5",
                "ISO-8859-6",
                "ISO-8859-7",
                "ISO-8859-8",
                "ISO-8859-9",
                "windows-1250",
                "windows-1251",
                "windows-1252",
                "windows-1253",
                "windows-1254",
                "windows-1255",
                "windows-1256",
                "windows-1257",
                "windows-1258",
                "UTF-8",
                "UTF-16",
                "UTF-16BE",
                "UTF-16LE",
                "UTF-32BE",
                "UTF-32LE",
                "US-ASCII",
            };
        }
        if (mCharsetList == null) {
            // Must keep the same length and order as mCharsetValue, because every lookup finds an
            // index in one array and returns the entry at that index in the other.
            mCharsetList = new String[] {
                context.getString(R.string.choose_charset),
                context.getString(R.string.EUC_JP),
                context.getString(R.string.Shift_JIS),
                context.getString(R.string.ISO_2022_JP),
                context.getString(R.string.windows_31j),
                context.getString(R.string.GBK),
                context.getString(R.string.GB18030),
                context.getString(R.string.ISO_2022_CN),
                context.getString(R.string.x_EUC_CN),
                context.getString(R.string.EUC_KR),
                context.getString(R.string.ISO_2022_KR),
                context.getString(R.string.x_windows_949),
                context.getString(R.string.Big_5),
                context.getString(R.string.Big5_HKSCS),
                context.getString(R.string.x_windows_950),
                context.getString(R.string.TIS_620),
                context.getString(R.string.KOI8_R),
                context.getString(R.string.ISO_8859_1),
                context.getString(R.string.ISO_8859_2),
                context.getString(R.string.ISO_8859_3),
                context.getString(R.string.ISO_8859_4),
                context.getString(R.string.ISO_8859_5),
                context.getString(R.string.ISO_8859_6),
                context.getString(R.string.ISO_8859_7),
                context.getString(R.string.ISO_8859_8),
                context.getString(R.string.ISO_8859_9),
                context.getString(R.string.windows_1250),
                context.getString(R.string.windows_1251),
                context.getString(R.string.windows_1252),
                context.getString(R.string.windows_1253),
                context.getString(R.string.windows_1254),
                context.getString(R.string.windows_1255),
                context.getString(R.string.windows_1256),
                context.getString(R.string.windows_1257),
                context.getString(R.string.windows_1258),
                context.getString(R.string.UTF_8),
                context.getString(R.string.UTF_16),
                context.getString(R.string.UTF_16BE),
                context.getString(R.string.UTF_16LE),
                context.getString(R.string.UTF_32BE),
                context.getString(R.string.UTF_32LE),
                context.getString(R.string.US_ASCII),
            };
        }
    }
    
    /**
     * Returns the cached array itself, so a caller that writes into it changes what every later
     * lookup sees.
     */
    public static String[] getCharsetList(Context context) {
        initCharsetListIfNeeded(context);
        return mCharsetList;
    }
    
    /**
     * Any index at or past the end falls back to entry 0, the prompt text: with 42 entries, index
     * 42 returns the prompt. A negative index is not checked and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getCharsetValue(Context context, int index) {
        initCharsetListIfNeeded(context);
        if (index < mCharsetValue.length) {
            return mCharsetValue[index];
        } else {
            return mCharsetValue[0];
        }
    }
    
    /**
     * Maps a display label back to its charset name by exact, case-sensitive match; an unmatched
     * or null name is returned unchanged, so a raw charset name passes straight through.
     */
    public static String getCharsetValue(Context context, String name) {
        initCharsetListIfNeeded(context);
        for (int i = 0; i < mCharsetList.length; i++) {
            if (mCharsetList[i].equals(name)) {
                return mCharsetValue[i];
            }
        }
        return name;
    }
    
    /**
     * Reverse of the label lookup but case-insensitive: "utf-8" matches the "UTF-8" entry and
     * returns its label. Unmatched or null values come back unchanged.
     */
    public static String getCharsetName(Context context, String value) {
        initCharsetListIfNeeded(context);
        for (int i = 0; i < mCharsetValue.length; i++) {
            if (mCharsetValue[i].equalsIgnoreCase(value)) {
                return mCharsetList[i];
            }
        }
        return value;
    }

    /**
     * The load flag is tested first so the native hasICU is never called when the library is
     * missing.
     */
    public static boolean hasICUWrap() {
        if (mLoadICUWrap == false) {
            return false;
        } else {
            return hasICU();
        }
    }

    /**
     * Automatic fix with no manual override of artist or album.
     */
    public static boolean fixID3(Context context, ContentResolver cr, String charset, String id, String path) {
        return fixID3(context, cr, charset, id, path, MANUAL_SET_NONE, "");
    }

    /**
     * Re-reads the tag with the given charset, fills empty title, artist or album from the path,
     * then takes one of three paths: rewrite the whole tag, rewrite only the ID3v2 tag, or update
     * the MediaStore row whose _ID equals id. The file paths need both the write-to-file
     * preference and the parser's matching capability flag; otherwise the database path runs. Any
     * exception, including one from the parser, is logged and yields false.
     */
    public static boolean fixID3(Context context, ContentResolver cr, String charset, String id, String path, int data_type, String data) {
        try {
            ContentValues values;
            boolean need_update;

            Log.d(TAG, "Use charst: " + charset + ", id: " + id + ", path: " + path);
            ID3Parser id3Parser = new ID3Parser(path, charset);
            // Fallbacks: title from the file name without extension, album from the parent folder,
            // artist as UNKNOWN_VALUE. For /music/Live/track1.mp3 this gives title track1 and
            // album Live.
            if (id3Parser.title.length() <= 0) {
                id3Parser.title = getTitleByFileName(path);
            }
            if (id3Parser.artist.length() <= 0) {
                id3Parser.artist = getArtistByFileName(path);
            }
            if (id3Parser.album.length() <= 0) {
                id3Parser.album = getAlbumByFileName(path);
            }
            SharedPreferences settings = context.getSharedPreferences(PREF_MAIN, Context.MODE_PRIVATE);
            boolean isWriteToFile = settings.getBoolean(PREF_WRITEFILE_KEY, false);

            // canWriteTag is tested before canWriteID3v2, so a file supporting both goes through
            // WriteTag. The manual override is applied after the filename fallback, so it wins
            // over both tag and path.
            if (isWriteToFile && id3Parser.canWriteTag) {
                boolean result = false;
                Log.d(TAG, "Fix by write Tag!");
                if (data_type == MANUAL_SET_ARTIST) {
                    id3Parser.artist = data;
                } else if (data_type == MANUAL_SET_ALBUM) {
                    id3Parser.album = data;
                }
                result = id3Parser.WriteTag();
                // The scan request is sent even when the write failed; the return value comes from
                // the write alone, not from the scan.
                Utils.scanFile(context, path);
                return result;
            } else if (isWriteToFile && id3Parser.canWriteID3v2) {
                boolean result = false;
                Log.d(TAG, "Fix by write ID3v2 Tag!");
                if (data_type == MANUAL_SET_ARTIST) {
                    id3Parser.artist = data;
                } else if (data_type == MANUAL_SET_ALBUM) {
                    id3Parser.album = data;
                }
                result = id3Parser.WriteID3v2();
                Utils.scanFile(context, path);
                return result;
            } else {
                int update_rows;
                Log.d(TAG, "Fix by update database!");
                // By this point title, artist and album are all non-empty because of the fallbacks
                // above, so need_update is always set; a manual override puts ARTIST or ALBUM a
                // second time, replacing the value put just before.
                need_update = false;
                values = new ContentValues();
                if (id3Parser.artist.length() > 0) {
                    values.put(MediaStore.Audio.Media.ARTIST, id3Parser.artist);
                    need_update = true;
                }
                if (id3Parser.album.length() > 0) {
                    values.put(MediaStore.Audio.Media.ALBUM, id3Parser.album);
                    need_update = true;
                }
                if (id3Parser.title.length() > 0) {
                    values.put(MediaStore.Audio.Media.TITLE, id3Parser.title);
                    need_update = true;
                }

                if (data_type == MANUAL_SET_ARTIST) {
                    values.put(MediaStore.Audio.Media.ARTIST, data);
                    need_update = true;
                } else if (data_type == MANUAL_SET_ALBUM) {
                    values.put(MediaStore.Audio.Media.ALBUM, data);
                    need_update = true;
                }

                if (need_update) {
                    // id is bound as a selection argument, so only the row with that _ID is
                    // targeted; the fix counts as successful when at least one row changed.
                    update_rows = cr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + "=?", new String[] {id});
                    Log.d(TAG, "Update rows: " + update_rows);
                    return (update_rows > 0);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error when convert to UTF-8: " + e);
        }
        return false;
    }

    /**
     * Applies user-edited fields from a SparseArray keyed by the TAG_ constants. Unlike the
     * automatic overload it has no ID3v2-only path and no catch around the parser, WriteTag or the
     * update, so their exceptions reach the caller; only a bad track number is handled here.
     */
    public static boolean fixID3(Context context, ContentResolver cr, String charset, String id, String path, SparseArray<String> dataset) {
        Log.d(TAG, "manually set data for id: " + id + ", path: " + path);

        if (dataset == null) {
            Log.d(TAG, "manually dataset is null");
            return false;
        }

        ContentValues values;
        boolean need_update;

        ID3Parser id3Parser = new ID3Parser(path, charset);

        // Every field is overwritten, so values parsed from the file are discarded; a missing key
        // gives an empty string, which clears that field instead of keeping the parsed one.
        id3Parser.title = dataset.get(Utils.TAG_TITLE, "");
        id3Parser.artist = dataset.get(Utils.TAG_ARTIST, "");
        id3Parser.album = dataset.get(Utils.TAG_ALBUM, "");
        id3Parser.comment = dataset.get(Utils.TAG_COMMENT, "");
        id3Parser.genre = dataset.get(Utils.TAG_GENRE, "");
        id3Parser.year = dataset.get(Utils.TAG_YEAR, "");
        try {
            // Integer.valueOf rejects blanks and non-digits, so "" or "3/12" fall back to track 0.
            id3Parser.track = Integer.valueOf(dataset.get(Utils.TAG_TRACK, "0"));
        } catch (NumberFormatException e) {
            id3Parser.track = 0;
        }

        SharedPreferences settings = context.getSharedPreferences(PREF_MAIN, Context.MODE_PRIVATE);
        {
            boolean result = false;
            boolean isWriteToFile = settings.getBoolean(PREF_WRITEFILE_KEY, false);

            if (isWriteToFile && id3Parser.canWriteTag) {
                Log.d(TAG, "Fix by write Tag!");
                result = id3Parser.WriteTag();
                Utils.scanFile(context, path);
                return result;
            } else {
                Log.d(TAG, "Fix by update database!");
                int update_rows;

                need_update = false;
                values = new ContentValues();
                // Title, artist and album are written whenever non-null, so an empty edit stores
                // an empty string. Year is written only when it parses as an integer ("1999-05" is
                // logged and skipped), and track only when positive, so 0 leaves the stored track
                // unchanged.
                if (id3Parser.title != null) {
                    values.put(MediaStore.Audio.Media.TITLE, id3Parser.title);
                    need_update = true;
                }
                if (id3Parser.artist != null) {
                    values.put(MediaStore.Audio.Media.ARTIST, id3Parser.artist);
                    need_update = true;
                }
                if (id3Parser.album != null) {
                    values.put(MediaStore.Audio.Media.ALBUM, id3Parser.album);
                    need_update = true;
                }
                if (id3Parser.year != null && id3Parser.year.length() > 0) {
                    try {
                        values.put(MediaStore.Audio.Media.YEAR, Integer.valueOf(id3Parser.year));
                        need_update = true;
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "invalid year, year: " + id3Parser.year);
                    }
                }
                if (id3Parser.track > 0) {
                    values.put(MediaStore.Audio.Media.TRACK, id3Parser.track);
                    need_update = true;
                }

                Log.v(TAG, "artist: " + id3Parser.artist);
                Log.v(TAG, "album: " + id3Parser.album);
                Log.v(TAG, "title: " + id3Parser.title);
                if (need_update) {
                    update_rows = cr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + "=?", new String[] {id});
                    Log.d(TAG, "Update rows: " + update_rows);
                    return (update_rows > 0);
                }
            }
        }

        return false;
    }

    /**
     * The tag is parsed only to read one field; any exception gives the empty string instead of
     * propagating.
     */
    public static String getArtist(String charset, String path) {
        String artist = "";

        try {
            ID3Parser id3Parser = new ID3Parser(path, charset);
            artist = id3Parser.artist;
        } catch (Exception e) {
            Log.w(TAG, "Error when get artist and convert to UTF-8: " + e);
        }
        return artist;
    }

    /**
     * Same as getArtist, for the album field.
     */
    public static String getAlbum(String charset, String path) {
        String album = "";

        try {
            ID3Parser id3Parser = new ID3Parser(path, charset);
            album = id3Parser.album;
        } catch (Exception e) {
            Log.w(TAG, "Error when get album and convert to UTF-8: " + e);
        }
        return album;
    }

    /**
     * Queries the albumart table row for the album id and returns its DATA column. A negative id,
     * an empty result, a null cursor or a query error all give the empty string.
     */
    public static String getAlbumArt(Context context, long album_id) {
        String album_art = "";

        if (album_id < 0) return "";

        try {
            String[] projection = new String[] {MediaStore.Audio.Media.DATA};
            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(artworkUri, album_id);
            Cursor cur = context.getContentResolver().query(uri, projection, null, null, null);
            if (cur != null) {
                if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
                    // Only the first row is read; on a fresh cursor moveToNext lands on row 0.
                    cur.moveToNext();
                    album_art = cur.getString(0);
                }
                cur.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to query album art, error: " + e);
        }
        return album_art;
    }

    /**
     * Points the album of song id at the artwork file album_art: it reads the song's ALBUM_ID,
     * updates that album's albumart row, and inserts a new row when nothing was updated. It
     * returns true once that update or insert has run, even if the insert returned null, and false
     * for an empty path, a missing song or an error.
     */
    public static boolean repairAlbumArt(Context context, ContentResolver cr, String id, String album_art) {
        if (album_art == null || "".equals(album_art))
            return false;

        try {
            String[] projection = new String[] {MediaStore.Audio.Media.ALBUM_ID};
            Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media._ID + "=?", new String[] {id}, null);

            if (cur == null) {
                return false;
            }

            // Stays -1 when the song row is missing, which skips the artwork step and returns
            // false.
            long new_album_id = -1;
            if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
                cur.moveToNext();
                new_album_id  = cur.getLong(0);
            }
            cur.close();

            if (new_album_id >= 0) {
                Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri uri = ContentUris.withAppendedId(artworkUri, new_album_id);

                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA, album_art);
                int update_rows = context.getContentResolver().update(uri, values, null, null);

                // Zero updated rows means the album had no artwork row yet, so the inserted row
                // carries both the album id and the file path.
                if (update_rows <= 0) {
                    values.clear();
                    values.put(MediaStore.Audio.Media.ALBUM_ID, new_album_id);
                    values.put(MediaStore.Audio.Media.DATA, album_art);
                    uri = context.getContentResolver().insert(artworkUri, values);
                    Log.d(TAG, "Insert new album art, Uri: " + uri);
                }
                return true;
            }

        } catch (Exception e) {
            Log.d(TAG, "Failed to repair album art, error: " + e);
        }
        
        return false;

    }

    /**
     * Finds the MediaStore _ID whose DATA exactly matches path and takes the first row when
     * several match. A null or empty path, no match or a null cursor gives the empty string; query
     * exceptions are not caught here.
     */
    public static String getDatabaseId(Context context, String path) {
        String return_id = "";

        if (path != null && path.length() > 0) {
            String[] projection = new String[] {MediaStore.Audio.Media._ID};
            String selection = MediaStore.Audio.Media.DATA + "=?";
            String[] selectionArgs = new String[] {path};
            Cursor cur = 
                context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

            if (cur != null) {
                // The result of moveToFirst is ignored; the count check below keeps getString off
                // an empty cursor.
                cur.moveToFirst();

                if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
                    return_id = cur.getString(0);
                }

                cur.close();
            }
            Log.d(TAG, "GetDatabaseId, return id: " + return_id);
        }

        return return_id;
    }
    
    public static AlertDialog createPreviewDialog(Context context, String charset, String path) {
        return createPreviewDialog(context, charset, path, MANUAL_SET_NONE, "");
    }

    /**
     * Read-only preview of title, artist and album decoded with the given charset, with an
     * optional manual artist or album override. Unlike fixID3 it applies no filename fallbacks, so
     * an empty tag shows as empty after the label. Returns null when parsing or inflation fails.
     */
    public static AlertDialog createPreviewDialog(Context context, String charset, String path, int data_type, String data) {
        try {
            ID3Parser id3Parser = new ID3Parser(path, charset);

            // Detection is only logged; the text shown still uses the charset passed in.
            if (id3Parser.IsUnknownEncoding()) {
                Log.d(TAG, "Detected encoding: " + id3Parser.DetectEncoding());
            }

            String title = context.getString(R.string.song_title) + ": " + id3Parser.title;
            String artist = context.getString(R.string.song_artist) + ": " + id3Parser.artist;
            String album = context.getString(R.string.song_album) + ": " + id3Parser.album;

            if (data_type == MANUAL_SET_ARTIST) {
                artist = context.getString(R.string.song_artist) + ": " + data;
            } else if (data_type == MANUAL_SET_ALBUM) {
                album = context.getString(R.string.song_album) + ": " + data;
            }

            Log.d(TAG, "preview title: " + title);
            Log.d(TAG, "preview artist: " + artist);
            Log.d(TAG, "preview album: " + album);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.preview);
            View content_view = LayoutInflater.from(context).inflate(R.layout.preview_dialog, null);
            builder.setView(content_view);

            TextView song_title = (TextView)content_view.findViewById(R.id.preview_dialog_song_title);
            song_title.setText(title);

            TextView song_artist = (TextView)content_view.findViewById(R.id.preview_dialog_song_artist);
            song_artist.setText(artist);

            TextView song_album = (TextView)content_view.findViewById(R.id.preview_dialog_song_album);
            song_album.setText(album);

            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            return builder.create();
        } catch (Exception e) {
            Log.w(TAG, "Error when create preview dialog: " + e);
            e.printStackTrace();
        }
        return null;
    }

    public static AlertDialog createPreviewEditDialog(final Context context, final Handler handler, String charset, int position, final String path) {
        return createPreviewEditDialog(context, handler, charset, position, path, MANUAL_SET_NONE, "", null);
    }

    public static AlertDialog createPreviewEditDialog(final Context context, final Handler handler, String charset, int position, final String path, SparseArray<String> dataset) {
        return createPreviewEditDialog(context, handler, charset, position, path, MANUAL_SET_NONE, "", dataset);
    }

    /**
     * Shows seven tag fields in editable boxes and, on OK, sends MSG_MANUAL_EDIT_FINISHED to
     * handler with a Bundle holding position, path and the edited texts. Starting values come from
     * the tag with filename fallbacks, then the manual override, then dataset. Nothing is written
     * to the file or the database here. Returns null when parsing or inflation fails.
     */
    public static AlertDialog createPreviewEditDialog(final Context context, final Handler handler, String charset, final int position, final String path, int data_type, String data, SparseArray<String> dataset) {
        AlertDialog previewEditDialog = null;
        try {
            ID3Parser id3Parser = new ID3Parser(path, charset);

            if (id3Parser.IsUnknownEncoding()) {
                Log.d(TAG, "Detected encoding: " + id3Parser.DetectEncoding());
            }

            String title = id3Parser.title;
            String artist = id3Parser.artist;
            String album = id3Parser.album;
            String comment = id3Parser.comment;
            String genre = id3Parser.genre;
            String year = id3Parser.year;
            int track = id3Parser.track;

            // use filename as default values
            if (title.length() <= 0) {
                title = getTitleByFileName(path);
            }
            if (artist.length() <= 0) {
                artist = getArtistByFileName(path);
            }
            if (album.length() <= 0) {
                album = getAlbumByFileName(path);
            }

            if (data_type == MANUAL_SET_ARTIST) {
                artist = data;
            } else if (data_type == MANUAL_SET_ALBUM) {
                album = data;
            }
            
            // A non-null dataset replaces every field, including any manual override applied
            // above; missing keys show as empty, and a bad track number falls back to 0.
            if (dataset != null) {
                title = dataset.get(Utils.TAG_TITLE, "");
                artist = dataset.get(Utils.TAG_ARTIST, "");
                album = dataset.get(Utils.TAG_ALBUM, "");
                comment = dataset.get(Utils.TAG_COMMENT, "");
                genre = dataset.get(Utils.TAG_GENRE, "");
                year = dataset.get(Utils.TAG_YEAR, "");
                track =  0;
                try {
                    track = Integer.valueOf(dataset.get(Utils.TAG_TRACK, "0"));
                } catch (NumberFormatException e) {
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.preview_edit);

            LayoutInflater inflater = LayoutInflater.from(context);
            final View content_view = inflater.inflate(R.layout.preview_edit_dialog, null);
            builder.setView(content_view);

            EditText title_value = (EditText)content_view.findViewById(R.id.preview_dialog_title_value);
            title_value.setText(title);

            EditText artist_value = (EditText)content_view.findViewById(R.id.preview_dialog_artist_value);
            artist_value.setText(artist);

            EditText album_value = (EditText)content_view.findViewById(R.id.preview_dialog_album_value);
            album_value.setText(album);

            EditText track_value = (EditText)content_view.findViewById(R.id.preview_dialog_track_value);
            // The track is shown as text, so 0 appears as "0", and it goes back in the Bundle as a
            // string under TAG_TRACK, not as an int.
            track_value.setText(String.valueOf(track));

            EditText year_value = (EditText)content_view.findViewById(R.id.preview_dialog_year_value);
            year_value.setText(year);

            EditText genre_value = (EditText)content_view.findViewById(R.id.preview_dialog_genre_value);
            genre_value.setText(genre);

            EditText comment_value = (EditText)content_view.findViewById(R.id.preview_dialog_comment_value);
            comment_value.setText(comment);

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Keys are the TAG_ ints turned into strings, so TAG_POSITION becomes "20";
                    // position is the only int value, and every other entry is a CharSequence.
                    Bundle bundle = new Bundle();
                    bundle.putInt(String.valueOf(TAG_POSITION), position);
                    bundle.putCharSequence(String.valueOf(TAG_FILE_PATH), path);

                    EditText title_edit = (EditText)content_view.findViewById(R.id.preview_dialog_title_value);
                    if (title_edit != null) {
                        bundle.putCharSequence(String.valueOf(TAG_TITLE), title_edit.getText().toString());
                    }
                    EditText artist_edit = (EditText)content_view.findViewById(R.id.preview_dialog_artist_value);
                    if (artist_edit != null) {
                        bundle.putCharSequence(String.valueOf(TAG_ARTIST), artist_edit.getText().toString());
                    }
                    EditText album_edit = (EditText)content_view.findViewById(R.id.preview_dialog_album_value);
                    if (album_edit != null) {
                        bundle.putCharSequence(String.valueOf(TAG_ALBUM), album_edit.getText().toString());
                    }
                    EditText track_edit = (EditText)content_view.findViewById(R.id.preview_dialog_track_value);
                    if (track_edit != null) {
                        bundle.putCharSequence(String.valueOf(TAG_TRACK), track_edit.getText().toString());
                    }
                    EditText year_edit = (EditText)content_view.findViewById(R.id.preview_dialog_year_value);
                    if (year_edit != null) {
                        bundle.putCharSequence(String.valueOf(TAG_YEAR), year_edit.getText().toString());
                    }
                    EditText genre_edit = (EditText)content_view.findViewById(R.id.preview_dialog_genre_value);
                    if (genre_edit != null) {
                        bundle.putCharSequence(String.valueOf(TAG_GENRE), genre_edit.getText().toString());
                    }
                    EditText comment_edit = (EditText)content_view.findViewById(R.id.preview_dialog_comment_value);
                    if (comment_edit != null) {
                        bundle.putCharSequence(String.valueOf(TAG_COMMENT), comment_edit.getText().toString());
                    }
                    // sendMessage queues the message on handler, so its receiver runs on the
                    // handler's thread, not inside this click callback.
                    Message msg = handler.obtainMessage(MSG_MANUAL_EDIT_FINISHED);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    dialog.dismiss();
                }
            });
            previewEditDialog = builder.create();
        } catch (Exception e) {
            Log.w(TAG, "Error when create preview and edit dialog: " + e);
        }
        return previewEditDialog;
    }

    /**
     * Lets the user choose between writing tags to files and updating the database. The write-file
     * option starts checked every time instead of reflecting the stored preference. OK saves the
     * choice with commit, which writes synchronously, before signalling the handler, so code
     * reacting to MSG_SELECT_METHOD_FINISHED already sees the new value; Cancel saves nothing and
     * sends no message.
     */
    public static AlertDialog createFixMethodSelectorDialog(final Context context, final Handler handler) {
        AlertDialog methodSelectorDialog = null;

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.select_method);

            View content_view = LayoutInflater.from(context).inflate(R.layout.method_selector_dialog, null);
            builder.setView(content_view);

            final RadioButton method_writefile = (RadioButton) content_view.findViewById(R.id.method_writefile);
            method_writefile.setChecked(true);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    SharedPreferences settings = context.getSharedPreferences(PREF_MAIN, Context.MODE_PRIVATE);
                    settings.edit().putBoolean(PREF_WRITEFILE_KEY, method_writefile.isChecked()).commit();

                    handler.sendEmptyMessage(MSG_SELECT_METHOD_FINISHED);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            methodSelectorDialog = builder.create();
        } catch (Exception e) {
            Log.w(TAG, "Error when create method selector dialog: " + e);
        }

        return methodSelectorDialog;
    }

    /**
     * Plain dialog with a title resource, a message and a close button; returns null when building
     * fails.
     */
    public static AlertDialog createMessageDialog(Context context, int titleID, String message) {
        AlertDialog messageDialog = null;

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(titleID);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            messageDialog = builder.create();
        } catch (Exception e) {
            Log.w(TAG, "Error when create message dialog: " + e);
        }

        return messageDialog;
    }

    /**
     * Broadcasts a scan request for this one file so the media scanner re-reads it; sendBroadcast
     * returns at once, so the database row changes later, not before this method returns.
     */
    public static void scanFile(Context context, String path) {

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));

    }

    /**
     * Strips only the last extension, and only when the dot is not the first character:
     * "song.v2.mp3" gives "song.v2", while ".hidden" stays ".hidden". An empty path has an empty
     * name and gives UNKNOWN_VALUE.
     */
    public static String getTitleByFileName(String path) {
        String title = UNKNOWN_VALUE;

        File file = new File(path);
        if (file != null && file.getName() != null && file.getName().length() > 0) {
            title = file.getName();
            int i = title.lastIndexOf('.');
            if (i > 0) {
                title = title.substring(0, i);
            }
        }
        return title;
    }

    /**
     * path is not used; the result is UNKNOWN_VALUE for every input.
     */
    public static String getArtistByFileName(String path) {
        String artist = UNKNOWN_VALUE;
        return artist;
    }

    /**
     * Uses the immediate parent folder name, so /music/Live/01.mp3 gives "Live"; a bare file name
     * with no parent gives UNKNOWN_VALUE.
     */
    public static String getAlbumByFileName(String path) {
        String album = UNKNOWN_VALUE;

        File file = new File(path);
        if (file != null && file.getParentFile() != null && file.getParentFile().getName() != null && file.getParentFile().getName().length() > 0) {
            album = file.getParentFile().getName();
        }
        return album;
    }
    
    /**
     * Gathers raw tag bytes from every song whose ALBUM equals album: artist and album bytes from
     * the first file, plus the title bytes of each file, then runs native detection on the
     * combined bytes. The detected encoding is only logged, neither returned nor stored.
     */
    public static void detectEncodingByAlbum(Context context, String album) {
        
        String selection = MediaStore.Audio.Media.ALBUM + "=?";
        String[] selectionArgs = new String[]{album};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor == null) return;
        ByteArrayOutputStream rawBytes = new ByteArrayOutputStream();
        boolean is_first = true;
        // The projection is null, so every column comes back, but only DATA is read, through this
        // index.
        int data_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            
        // The cursor advances at the bottom of the body; the isClosed check ends the loop if the
        // cursor was closed in the meantime.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
            String file = cursor.getString(data_index);
            if (file.length() > 0) {
                Log.d(TAG, "Album: " + album + ", file: " + file);
                ID3Parser id3Parser = new ID3Parser(file, "UTF-16");
                // An IOException for one file is logged and the loop goes on; if the first file
                // fails while writing artist or album, is_first stays true and the next file
                // supplies them.
                try {
                    if (is_first) {
                        rawBytes.write(id3Parser.GetArtistRawBytes());
                        rawBytes.write(id3Parser.GetAlbumRawBytes());
                        is_first = false;
                    }
                    rawBytes.write(id3Parser.GetTitleRawBytes());
                } catch (IOException e) {
                    Log.e(TAG, "Error when append major bytes for " + file + " on detectEncodingByAlbum");
                }
            }
            if (cursor.isClosed()) break;
            cursor.moveToNext();
        }
        cursor.close();
        Log.e(TAG, "All Album Bytes: " + rawBytes.size());
        // Detection runs only when some bytes were gathered and the native library is available;
        // an album with no readable files skips it.
        if (rawBytes.size() > 0 && hasICUWrap()) {
            String encoding = detectCharset(rawBytes.toByteArray());
            Log.e(TAG, "Album encoding: " + encoding);
        }
    }

    /**
     * Calls the native method directly without checking hasICUWrap, so it throws
     * UnsatisfiedLinkError when the library did not load. Equal scores compare as 0 and
     * Arrays.sort on objects is stable, so ties keep the native order.
     */
    public static String[] detectPossibleCharsetsSorted(byte[] src) {
        String[] encodings = detectPossibleCharsets(src);

        // entries start with a numeric confidence before the first '_'; sort highest first
        Arrays.sort(encodings, new Comparator<String>() {
            @Override
            public int compare(String object0, String object1) {
                // A limit of 2 keeps everything after the first '_' in one piece, so only the
                // leading score is parsed: "80_UTF-8" against "35_GBK" compares 80 with 35 and
                // returns -1, putting the first ahead. An entry without a leading integer makes
                // parseInt throw NumberFormatException out of the sort.
                String[] score0 = object0.split("_", 2);
                String[] score1 = object1.split("_", 2);
                int res = 0;
                if (Integer.parseInt(score0[0]) > Integer.parseInt(score1[0])) {
                    res = -1;
                } else if (Integer.parseInt(score0[0]) < Integer.parseInt(score1[0])) {
                    res = 1;
                }
                return res;
            }
        });
        for (int i = 0 ; i < encodings.length; i++) {
            Log.d(TAG, "sorted: " + encodings[i]);
        }
        return encodings;
    }
}
