/*
 * Builds ID3v2.3-tagged MP3 files whose text frames carry legacy-charset bytes, starts the app
 * through Launcher on a music folder, and drives it with Robolectric. Every action idles the main
 * looper so that posted work runs before the next check. Rows are found by the text they show,
 * dialogs are taken as the latest one shown, and library values are read from the media store by
 * file path.
 */
package com.ixrevo.ID3Fixer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrevo.ID3Fixer.host.Launcher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Test helpers: MP3 files with legacy-charset tags, and driving the app started as Android does. */
class Songs {
    static final String TITLE = "月亮代表我的心", ARTIST = "邓丽君", ALBUM = "岛国之情歌", YEAR = "1999";

    /**
     * An ID3v2.3 tag whose text frames hold the charset's bytes as ISO-8859-1, with YEAR where there
     * is a title, then MPEG frames.
     */
    static File write(File dir, String name, String charset, String title, String artist, String album)
            throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] texts = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {"TYER", title == null ? null : YEAR}};
        for (String[] text : texts) {
            // A null text leaves its frame out.
            if (text[1] == null) continue;
            // Each frame is its four-letter id, a four-byte big-endian size counting the text plus
            // one encoding byte, two flag bytes and the zero encoding byte, then the text; the
            // seven-character title in GBK is 14 bytes, so the size field is 15 and the frame 25
            // bytes in all.
            byte[] bytes = text[1].getBytes(charset);
            frames.write(text[0].getBytes("ISO-8859-1"));
            frames.write(ByteBuffer.allocate(4).putInt(bytes.length + 1).array());
            frames.write(new byte[3]);
            frames.write(bytes);
        }
        // When every text is null the size is zero and no ID3 header is written.
        int size = frames.size();
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (size > 0) {
                // The tag size is split into four 7-bit groups with the top bit clear; a size of
                // 200 gives 0, 0, 1, 72.
                out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
                        (byte) (size >> 21 & 127), (byte) (size >> 14 & 127), (byte) (size >> 7 & 127), (byte) (size & 127)});
                frames.writeTo(out);
            }
            // MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417 bytes a frame.
            for (int i = 0; i < 5; i++) {
                out.write(new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0});
                // Four header bytes plus 413 zero bytes make up the 417 bytes of each frame.
                out.write(new byte[413]);
            }
        }
        return file;
    }

    static File write(File dir, String name) throws IOException {
        return write(dir, name, "GBK", TITLE, ARTIST, ALBUM);
    }

    /** Rock/song1.mp3 and Rock/song2.mp3 of one artist and album in GBK, Pop/song3.mp3 in Big5. */
    static File[] writeMusic(File root) throws IOException {
        return new File[] {write(new File(root, "Rock"), "song1.mp3"),
                write(new File(root, "Rock"), "song2.mp3", "GBK", "甜蜜蜜", ARTIST, ALBUM),
                write(new File(root, "Pop"), "song3.mp3", "Big5", "童話", "光良", "童話")};
    }

    static ID3FixerMain start(File music) throws Exception {
        return (ID3FixerMain) Launcher.start(music);
    }

    static void idle() {
        // Runs the tasks queued on the main looper, including results posted there from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        // Fails when a user could not tap the view, then clicks and idles so the click's effects
        // are done before the caller checks.
        assertTrue(view + " is shown and enabled", view.isShown() && view.isEnabled());
        view.performClick();
        idle();
    }

    /** The first row that shows this text. */
    static View row(ListView list, String text) {
        idle();
        // Only children currently laid out are searched, so a row scrolled off screen is not found
        // until the list is scrolled to it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    static void tapRow(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        // Passing the row's adapter position and item id gives the list's item-click listener the
        // same arguments a real tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Text as the library shows it: the legacy bytes taken as ISO-8859-1. */
    static String garbled(String text, String charset) throws IOException {
        // Each byte becomes one character, so a two-byte GBK character shows as two Latin-1
        // characters.
        return new String(text.getBytes(charset), "ISO-8859-1");
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    static void pressOk(AlertDialog dialog) {
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    static void back(Activity activity) {
        // Back is acted on at key-up after a tracked key-down, so both events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Apply, then OK on the method dialog with that method; returns the result dialog, once the
     * fix's worker thread has reported.
     */
    static AlertDialog apply(View applyButton, int method) throws InterruptedException {
        click(applyButton);
        AlertDialog methods = dialog();
        click(methods.findViewById(method));
        pressOk(methods);
        // Polls every 20 ms for up to 20 s until the latest dialog is neither the method dialog
        // nor a progress dialog and is showing, idling each round so the worker thread's posted
        // result is delivered.
        for (long end = System.currentTimeMillis() + 20000; dialog() == methods || dialog() instanceof ProgressDialog
                || !dialog().isShowing(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        return dialog();
    }

    /** One column of the library's song at that path. */
    static String library(File song, String column) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] {song.getPath()}, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(column));
        }
    }
}
