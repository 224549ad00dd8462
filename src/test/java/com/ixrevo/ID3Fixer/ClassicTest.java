/*
 * Drives the classic tab end to end over the three songs from Songs.writeMusic: two GBK songs in
 * one folder with the same artist and album, and one Big5 song in another folder. Each test picks
 * a source (artist, album, folder or all songs), picks a charset in the spinner, checks rows and
 * applies the decoded tags to the files or to the media library. It then reads the result back
 * from the library or with ID3Parser. List rows show tags as the library holds them, so expected
 * texts go through garbled.
 */
package com.ixrevo.ID3Fixer;

import static com.ixrevo.ID3Fixer.Songs.garbled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ClassicTest {
    /**
     * Spinner position of the GBK charset; the tests depend on the spinner's item order.
     */
    private static final int GBK = 5;

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    private ID3FixerMain activity;
    private File song1, song2;

    @Before
    public void startOnTheClassicTab() throws Exception {
        File[] songs = Songs.writeMusic(music.getRoot());
        song1 = songs[0];
        song2 = songs[1];
        activity = Songs.start(music.getRoot());
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("classic");
        Songs.idle();
    }

    private ListView list(int id) {
        Songs.idle();
        return (ListView) activity.findViewById(id);
    }


    private void chooseCharset(int position) {
        ((Spinner) activity.findViewById(R.id.CharsetSpinner)).setSelection(position);
        Songs.idle();
    }

    /**
     * The lookup goes through Songs.row, which throws when no laid-out row shows the title, so
     * this also acts as an assertion.
     */
    private CheckBox checkBox(String title) {
        return (CheckBox) Songs.row(list(R.id.SongsListView), title).findViewById(R.id.song_checkbox);
    }

    private String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }


    @Test
    public void byArtistListsItsSongsAndBackReturnsToTheListThenTheButtons() throws Exception {
        Songs.click(activity.findViewById(R.id.by_artist));
        // Two artists: the Rock folder's GBK artist and the Pop folder's Big5 one.
        assertEquals(2, list(R.id.aa_list).getCount());
        Songs.tapRow(list(R.id.aa_list), garbled(Songs.ARTIST, "GBK"));
        assertEquals(2, list(R.id.SongsListView).getCount());
        // Songs.row throws when the row is absent, so this line asserts that the artist's second
        // song is listed.
        Songs.row(list(R.id.SongsListView), garbled("甜蜜蜜", "GBK"));

        // The first Back returns from the song list to the artist list, the second from the artist
        // list to the source buttons.
        Songs.back(activity);
        assertEquals(2, list(R.id.aa_list).getCount());
        Songs.back(activity);
        assertTrue(activity.findViewById(R.id.by_artist).isShown());
    }

    @Test
    public void byAlbumListsItsSongs() throws Exception {
        Songs.click(activity.findViewById(R.id.by_album));
        assertEquals(2, list(R.id.aa_list).getCount());
        Songs.tapRow(list(R.id.aa_list), garbled("童話", "Big5"));
        assertEquals(1, list(R.id.SongsListView).getCount());
        Songs.row(list(R.id.SongsListView), garbled("童話", "Big5"));
    }

    @Test
    public void byFolderDescendsGoesUpAndSelectsAFolder() throws Exception {
        Songs.click(activity.findViewById(R.id.by_folderlist));
        assertEquals(3, list(R.id.aa_list).getCount());
        Songs.tapRow(list(R.id.aa_list), "Rock");
        assertEquals(1, list(R.id.aa_list).getCount());
        // Inside Rock the single row is "..", and tapping it goes back to the three-row top
        // listing.
        Songs.tapRow(list(R.id.aa_list), "..");
        assertEquals(3, list(R.id.aa_list).getCount());

        // The select button on a folder row lists that folder's songs, whereas tapping the row
        // itself descends into the folder.
        Songs.click(Songs.row(list(R.id.aa_list), "Pop").findViewById(R.id.folder_select_button));
        assertEquals(1, list(R.id.SongsListView).getCount());
        Songs.row(list(R.id.SongsListView), garbled("童話", "Big5"));
        Songs.back(activity);
        Songs.row(list(R.id.aa_list), "Pop");
    }

    @Test
    public void allSongsListsEverySong() throws Exception {
        Songs.click(activity.findViewById(R.id.by_allsongs));
        assertEquals(3, list(R.id.SongsListView).getCount());
    }

    @Test
    public void charsetIsKeptAndPreviewDecodesWithIt() throws Exception {
        Songs.click(activity.findViewById(R.id.by_allsongs));
        // Tapping a row before any charset is chosen only brings up this prompt.
        Songs.tapRow(list(R.id.SongsListView), garbled(Songs.TITLE, "GBK"));
        assertEquals("Please choose the charset of the tags first.", Songs.message(Songs.dialog()).toString());

        chooseCharset(GBK);
        Songs.click(Songs.row(list(R.id.SongsListView), garbled(Songs.TITLE, "GBK")).findViewById(R.id.song_prview_button));
        AlertDialog preview = Songs.dialog();
        // With GBK chosen, the preview decodes the garbled bytes back to the original texts.
        assertEquals("Title: " + Songs.TITLE, text(preview, R.id.preview_dialog_song_title));
        assertEquals("Artist: " + Songs.ARTIST, text(preview, R.id.preview_dialog_song_artist));
        assertEquals("Album: " + Songs.ALBUM, text(preview, R.id.preview_dialog_song_album));

        Songs.back(activity);
        Songs.click(activity.findViewById(R.id.by_album));
        Songs.tapRow(list(R.id.aa_list), garbled(Songs.ALBUM, "GBK"));
        // The charset choice survives leaving the song list and opening another source.
        assertEquals(GBK, ((Spinner) activity.findViewById(R.id.CharsetSpinner)).getSelectedItemPosition());
    }

    @Test
    public void manualArtistIsPreviewedAndWritten() throws Exception {
        Songs.click(activity.findViewById(R.id.by_artist));
        Songs.tapRow(list(R.id.aa_list), garbled(Songs.ARTIST, "GBK"));
        chooseCharset(GBK);
        // Ticking the input box opens an edit field filled with the artist as decoded with the
        // chosen charset.
        Songs.click(activity.findViewById(R.id.InputCheckBox));
        EditText name = (EditText) activity.findViewById(R.id.InputEdit);
        assertEquals(Songs.ARTIST, name.getText().toString());

        // The typed name replaces the decoded artist in the preview and, after apply, in the
        // library rows of every selected song.
        name.setText("Teresa Teng");
        Songs.click(Songs.row(list(R.id.SongsListView), garbled(Songs.TITLE, "GBK")).findViewById(R.id.song_prview_button));
        assertEquals("Artist: Teresa Teng", text(Songs.dialog(), R.id.preview_dialog_song_artist));

        Songs.click(activity.findViewById(R.id.ToolsSelectAll));
        assertEquals("All files were fixed.", Songs.message(Songs.apply(activity.findViewById(R.id.ApplyButton), R.id.method_writedatabase)).toString());
        assertEquals("Teresa Teng", Songs.library(song1, "artist"));
        assertEquals("Teresa Teng", Songs.library(song2, "artist"));
        assertEquals(Songs.TITLE, Songs.library(song1, "title"));
    }

    @Test
    public void selectAllUnselectAllAndOneRow() throws Exception {
        Songs.click(activity.findViewById(R.id.by_allsongs));
        chooseCharset(GBK);
        Songs.click(activity.findViewById(R.id.ToolsSelectAll));
        for (String title : new String[] {garbled(Songs.TITLE, "GBK"), garbled("甜蜜蜜", "GBK"), garbled("童話", "Big5")}) {
            assertTrue(checkBox(title).isChecked());
        }
        Songs.click(activity.findViewById(R.id.ToolsUnselectAll));
        assertFalse(checkBox(garbled(Songs.TITLE, "GBK")).isChecked());

        // With nothing checked, Apply opens no dialog, so the latest dialog stays the same object.
        AlertDialog before = Songs.dialog();
        Songs.click(activity.findViewById(R.id.ApplyButton));
        assertSame(before, Songs.dialog());

        Songs.click(checkBox(garbled("童話", "Big5")));
        Songs.click(activity.findViewById(R.id.ApplyButton));
        // One checked row is enough for Apply to open the method dialog.
        assertTrue(Songs.dialog().findViewById(R.id.method_writefile) != null);
    }

    @Test
    public void fixWritesTheFileAndTheLibraryRescansIt() throws Exception {
        Songs.click(activity.findViewById(R.id.by_allsongs));
        chooseCharset(GBK);
        // Only the first song is checked, so the second must stay garbled in the library.
        Songs.click(checkBox(garbled(Songs.TITLE, "GBK")));
        assertEquals("All files were fixed.", Songs.message(Songs.apply(activity.findViewById(R.id.ApplyButton), R.id.method_writefile)).toString());
        assertEquals(Songs.TITLE, Songs.library(song1, "title"));
        assertEquals(Songs.ALBUM, Songs.library(song1, "album"));
        assertEquals(Songs.YEAR, Songs.library(song1, "year"));
        // The tag was written from UTF-8 bytes by ID3Parser.WriteTag, and the test expects the
        // Big5 argument not to change how the title reads back.
        assertEquals(Songs.TITLE, new ID3Parser(song1.getPath(), "Big5").title);
        assertEquals(garbled("甜蜜蜜", "GBK"), Songs.library(song2, "title"));
    }

    @Test
    public void fixReportsTheSelectedSongsWhenTheLibraryCannotBeRead() throws Exception {
        Songs.click(activity.findViewById(R.id.by_allsongs));
        chooseCharset(GBK);
        Songs.click(activity.findViewById(R.id.ToolsSelectAll));
        // Resetting the shadow resolver drops its registered providers, so every selected song
        // fails; the message carries the count of all three and, here, no paths.
        ShadowContentResolver.reset(); // the media library can no longer be read
        assertEquals("3 files could not be fixed:\n", Songs.message(Songs.apply(activity.findViewById(R.id.ApplyButton), R.id.method_writedatabase)).toString());
    }

    @Test
    public void fixUpdatesTheLibraryAndTheAlbumArtFollows() throws Exception {
        Context context = activity.getApplicationContext();
        // Album art rows are keyed by album_id, so an art row is inserted for the song's current
        // album before the tags are applied.
        Uri art = Uri.parse("content://media/external/audio/albumart");
        ContentValues values = new ContentValues();
        values.put("album_id", Songs.library(song1, "album_id"));
        values.put("_data", "/covers/rock.jpg");
        context.getContentResolver().insert(art, values);

        Songs.click(activity.findViewById(R.id.by_album));
        Songs.tapRow(list(R.id.aa_list), garbled(Songs.ALBUM, "GBK"));
        chooseCharset(GBK);
        Songs.click(activity.findViewById(R.id.ToolsSelectAll));
        assertEquals("All files were fixed.", Songs.message(Songs.apply(activity.findViewById(R.id.ApplyButton), R.id.method_writedatabase)).toString());
        assertEquals(Songs.ALBUM, Songs.library(song1, "album"));
        // Opening the whole album and selecting all checks both Rock songs, so the second song's
        // title is rewritten too.
        assertEquals("甜蜜蜜", Songs.library(song2, "title"));
        // The database method changes only the library; the file still holds the GBK bytes, read
        // back here as ISO-8859-1.
        assertEquals(garbled(Songs.TITLE, "GBK"), new ID3Parser(song1.getPath(), "ISO-8859-1").title);

        String newAlbumId = Songs.library(song1, "album_id");
        // Renaming the album gives the library a new album_id, and the art row must have followed
        // it to that id.
        assertFalse(newAlbumId.equals(values.getAsString("album_id")));
        try (Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(art, newAlbumId), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("/covers/rock.jpg", cursor.getString(cursor.getColumnIndex("_data")));
        }
    }
}
