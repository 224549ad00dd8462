/*
 * Checks ID3Parser on generated MP3 files. A GBK-tagged file decodes with GBK and, after
 * Utils.fixID3 with file writing turned on, reads back the same text under another charset, with
 * its raw title stored as UTF-8. An untagged file or an absent one gives the empty defaults.
 */
package com.ixrevo.ID3Fixer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ID3ParserTest {
    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    @Test
    public void fixWritesTheDecodedTagToTheFile() throws Exception {
        File song = Songs.write(music.getRoot(), "song.mp3");
        Context context = RuntimeEnvironment.getApplication();
        // The stored preference turns on writing to the file, which this test relies on for fixID3
        // to change the tag itself.
        context.getSharedPreferences(Utils.PREF_MAIN, Context.MODE_PRIVATE).edit()
                .putBoolean(Utils.PREF_WRITEFILE_KEY, true).commit();

        ID3Parser before = new ID3Parser(song.getPath(), "GBK");
        assertEquals(Songs.TITLE, before.title);
        // The frames are marked ISO-8859-1 but hold GBK bytes, and the parser is expected to
        // report that as an unknown encoding.
        assertTrue(before.IsUnknownEncoding());
        assertTrue(Utils.fixID3(context, context.getContentResolver(), "GBK", "1", song.getPath()));

        ID3Parser after = new ID3Parser(song.getPath(), "Big5");
        assertEquals(Songs.TITLE, after.title);
        assertEquals(Songs.ARTIST, after.artist);
        assertEquals(Songs.ALBUM, after.album);
        assertFalse(after.IsUnknownEncoding());
        assertArrayEquals(Songs.TITLE.getBytes("UTF-8"), after.GetTitleRawBytes());
    }

    @Test
    public void missingTagsAndUnreadableFilesGiveEmptyFields() throws Exception {
        // With every text null, Songs.write puts no ID3 header at all, only MPEG frames, so the
        // file exists without a tag.
        ID3Parser untagged = new ID3Parser(Songs.write(music.getRoot(), "plain.mp3", "GBK", null, null, null).getPath(), "GBK");
        ID3Parser missing = new ID3Parser(new File(music.getRoot(), "missing.mp3").getPath(), "GBK");
        for (ID3Parser parser : new ID3Parser[] {untagged, missing}) {
            assertEquals("", parser.title + parser.artist + parser.album + parser.comment + parser.genre + parser.year);
            assertEquals(0, parser.track);
            assertEquals(0, parser.GetTitleRawBytes().length);
            assertEquals(null, parser.DetectPossibleEncodings());
        }
        // canWriteTag is set only when the native parse succeeds and the file is writable; true
        // here shows the untagged file parsed, while the missing path is not writable.
        assertTrue(untagged.canWriteTag);
        assertFalse(missing.canWriteTag);
    }
}
