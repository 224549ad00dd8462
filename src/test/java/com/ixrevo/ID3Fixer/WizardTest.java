/*
 * Walks the wizard tab through its three steps over the same three songs. Step 1 chooses a source
 * and songs, step 2 chooses the charset with a live preview, and step 3 shows the decoded songs
 * for checking and editing before Apply. Tests reach the later steps through toStep2, which
 * selects the Rock album's two GBK songs. Apply results are read back from the media library or
 * the files, and after a successful apply the wizard returns to step 1.
 */
package com.ixrevo.ID3Fixer;

import static com.ixrevo.ID3Fixer.Songs.garbled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * Spinner position of ISO-8859-1 in the step 2 charset spinner; it depends on the spinner's
     * item order.
     */
    private static final int ISO_8859_1 = 17;

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    private ID3FixerMain activity;
    private File song1, song2;

    @Before
    public void start() throws Exception {
        File[] songs = Songs.writeMusic(music.getRoot());
        song1 = songs[0];
        song2 = songs[1];
        activity = Songs.start(music.getRoot());
    }

    /**
     * Idles before the lookup so views changed by the last step are in place.
     */
    private View view(int id) {
        Songs.idle();
        return activity.findViewById(id);
    }

    private ListView list(int id) {
        return (ListView) view(id);
    }

    private String step() {
        return ((TextView) view(R.id.step_label)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void next() {
        Songs.click(view(R.id.next_button));
    }


    /** Step 1 by album, the Rock album's two songs selected, then step 2. */
    private void toStep2() throws Exception {
        Songs.click(view(R.id.wizard_by_album));
        next();
        Songs.tapRow(list(R.id.aa_list), garbled(Songs.ALBUM, "GBK"));
        // In step 1 tapping a song row toggles its check box, so each song is tapped once.
        Songs.tapRow(list(R.id.SongsListView), garbled(Songs.TITLE, "GBK"));
        Songs.tapRow(list(R.id.SongsListView), garbled("甜蜜蜜", "GBK"));
        next();
        assertEquals("Step 2: choose the encoding", step());
    }

    private CheckBox checkBox(String title) {
        return (CheckBox) Songs.row(list(R.id.SongsListView), title).findViewById(R.id.song_checkbox);
    }

    @Test
    public void step1LeadsFromEachSourceToItsSongs() throws Exception {
        // Next with no source picked shows a toast and stays on step 1.
        next();
        assertEquals("Please select an item first.", ShadowToast.getTextOfLatestToast());
        assertEquals("Step 1: choose the songs", step());

        Songs.click(view(R.id.wizard_by_artist));
        next();
        Songs.tapRow(list(R.id.aa_list), garbled("光良", "Big5"));
        assertEquals(1, list(R.id.SongsListView).getCount());
        // The toast is cleared so the next assertion sees only a fresh one.
        ShadowToast.reset();
        // A source opened but no song checked is refused in the same way.
        next();
        assertEquals("Please select an item first.", ShadowToast.getTextOfLatestToast());
        Songs.tapRow(list(R.id.SongsListView), garbled("童話", "Big5"));
        assertTrue(checkBox(garbled("童話", "Big5")).isChecked());
        Songs.tapRow(list(R.id.SongsListView), garbled("童話", "Big5"));
        assertFalse(checkBox(garbled("童話", "Big5")).isChecked());

        // Two Previous clicks leave the song list and then the artist list, back to the choice of
        // source.
        Songs.click(view(R.id.previous_button));
        Songs.click(view(R.id.previous_button));
        Songs.click(view(R.id.wizard_by_folder));
        next();
        Songs.click(Songs.row(list(R.id.aa_list), "Rock").findViewById(R.id.folder_select_button));
        assertEquals(2, list(R.id.SongsListView).getCount());

        Songs.click(view(R.id.previous_button));
        Songs.click(view(R.id.previous_button));
        Songs.click(view(R.id.wizard_by_allsongs));
        next();
        assertEquals(3, list(R.id.SongsListView).getCount());
    }

    @Test
    public void step2OffersTheDetectedEncodingFirstAndOthers() throws Exception {
        toStep2();
        RadioGroup choices = (RadioGroup) view(R.id.charset_container);
        RadioButton first = (RadioButton) choices.getChildAt(0);
        assertTrue(first.isChecked());
        // Either GB18030 or GBK is accepted as the detected charset at the top of the list.
        assertTrue(first.getText().toString(), first.getText().toString().matches("GB(18030|K) .*"));
        assertEquals(Songs.TITLE, text(R.id.preview_title_value));
        assertEquals(Songs.ARTIST, text(R.id.preview_artist_value));
        assertEquals(Songs.ALBUM, text(R.id.preview_album_value));

        // The last two children are a radio button for another charset and the spinner choosing
        // it; picking ISO-8859-1 there leaves the title garbled.
        Songs.click(choices.getChildAt(choices.getChildCount() - 2));
        ((Spinner) choices.getChildAt(choices.getChildCount() - 1)).setSelection(ISO_8859_1);
        Songs.idle();
        assertEquals(garbled(Songs.TITLE, "GBK"), text(R.id.preview_title_value));

        next();
        assertEquals("Step 3: check and edit, then apply", step());
        // Step 3 decodes with the charset now chosen, so its rows are garbled too.
        Songs.row(list(R.id.SongsListView), garbled("甜蜜蜜", "GBK"));
    }

    @Test
    public void step3ShowsTheSongsDecodedAndKeepsEdits() throws Exception {
        toStep2();
        next();
        // On step 3 the Next button becomes Apply.
        assertEquals("Apply", text(R.id.next_button));
        assertEquals(2, list(R.id.SongsListView).getCount());
        Songs.row(list(R.id.SongsListView), "甜蜜蜜");
        Songs.click(view(R.id.ToolsSelectAll));
        assertTrue(checkBox(Songs.TITLE).isChecked() && checkBox("甜蜜蜜").isChecked());
        Songs.click(view(R.id.ToolsUnselectAll));
        assertFalse(checkBox(Songs.TITLE).isChecked() || checkBox("甜蜜蜜").isChecked());

        edit("甜蜜蜜", "Tian Mi Mi");
        Songs.row(list(R.id.SongsListView), "Tian Mi Mi");
        // Unselect all came first, so the check comes from the edit itself: editing a row selects
        // it.
        assertTrue(checkBox("Tian Mi Mi").isChecked());
        Songs.tapRow(list(R.id.SongsListView), "Tian Mi Mi");
        // Tapping the row again opens the editor holding the edited title.
        assertEquals("Tian Mi Mi", ((EditText) Songs.dialog().findViewById(R.id.preview_dialog_title_value)).getText().toString());
    }

    @Test
    public void step3KeepsAnEditOfARowFarDownTheList() throws Exception {
        File many = new File(music.getRoot(), "Many");
        // Thirty more songs by the same artist, scanned into the library, push the list past one
        // screen.
        for (int i = 0; i < 30; i++) Songs.write(many, i + ".mp3", "GBK", Songs.TITLE + i, Songs.ARTIST, Songs.ALBUM);
        Utils.scanFile(activity, many.getPath());
        Songs.click(view(R.id.wizard_by_artist));
        next();
        Songs.tapRow(list(R.id.aa_list), garbled(Songs.ARTIST, "GBK"));
        Songs.click(view(R.id.ToolsSelectAll));
        next();
        next();
        ListView songs = list(R.id.SongsListView);
        // Scrolling to the last row lays it out, since Songs.row only finds rows that are shown.
        songs.setSelection(songs.getCount() - 1);
        Songs.idle();
        View last = songs.getChildAt(songs.getChildCount() - 1);
        edit(((TextView) last.findViewById(R.id.song_title)).getText().toString(), "Tian Mi Mi");
        Songs.row(list(R.id.SongsListView), "Tian Mi Mi");
    }

    @Test
    public void step3ShowsNoSongsWhenTheLibraryCannotBeRead() throws Exception {
        toStep2();
        ShadowContentResolver.reset(); // the media library can no longer be read
        next();
        assertEquals("Step 3: check and edit, then apply", step());
        // With the library unreadable, step 3 still opens and shows its empty view.
        assertTrue(view(R.id.SongsEmptyView).isShown());
    }

    private void edit(String row, String title) {
        // Opens a row's editor, checks that the artist is shown decoded, sets the title and year,
        // and confirms with OK.
        Songs.tapRow(list(R.id.SongsListView), row);
        AlertDialog editor = Songs.dialog();
        assertEquals(Songs.ARTIST, ((EditText) editor.findViewById(R.id.preview_dialog_artist_value)).getText().toString());
        ((EditText) editor.findViewById(R.id.preview_dialog_title_value)).setText(title);
        ((EditText) editor.findViewById(R.id.preview_dialog_year_value)).setText("1979");
        Songs.pressOk(editor);
    }


    @Test
    public void applyUpdatesTheLibraryWithTheEdits() throws Exception {
        toStep2();
        next();
        Songs.click(view(R.id.ToolsSelectAll));
        edit("甜蜜蜜", "Tian Mi Mi");
        assertEquals("All files were fixed.", Songs.message(Songs.apply(view(R.id.next_button), R.id.method_writedatabase)).toString());
        // Both songs are selected: the edited one gets its new title and year, the other its
        // decoded tags.
        assertEquals("Tian Mi Mi", Songs.library(song2, "title"));
        assertEquals("1979", Songs.library(song2, "year"));
        assertEquals(Songs.TITLE, Songs.library(song1, "title"));
        assertEquals(Songs.ALBUM, Songs.library(song1, "album"));
        assertEquals("Step 1: choose the songs", step());
    }

    @Test
    public void applyListsTheSongsThatTheLibraryLost() throws Exception {
        toStep2();
        next();
        Songs.click(view(R.id.ToolsSelectAll));
        // Deleting song1's library row makes its update fail; the message counts it and lists its
        // path, while song2 is still updated.
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] {song1.getPath()});
        assertEquals("1 files could not be fixed:\n" + song1.getPath() + "\n",
                Songs.message(Songs.apply(view(R.id.next_button), R.id.method_writedatabase)).toString());
        assertEquals(Songs.ALBUM, Songs.library(song2, "album"));
    }

    @Test
    public void applyWritesTheEditsToTheFiles() throws Exception {
        toStep2();
        next();
        // There is no select all here: the edit alone checks song2, so song1 is left as it was.
        edit("甜蜜蜜", "Tian Mi Mi");
        assertEquals("All files were fixed.", Songs.message(Songs.apply(view(R.id.next_button), R.id.method_writefile)).toString());
        // Reading with Big5 still gives the edited and decoded values, as in ClassicTest.
        ID3Parser tag = new ID3Parser(song2.getPath(), "Big5");
        assertEquals("Tian Mi Mi", tag.title);
        assertEquals(Songs.ALBUM, tag.album);
        assertEquals("1979", tag.year);
        // Writing the file also updates its library row.
        assertEquals("Tian Mi Mi", Songs.library(song2, "title"));
        assertEquals(garbled(Songs.TITLE, "GBK"), Songs.library(song1, "title"));
        assertEquals("Step 1: choose the songs", step());
    }

    @Test
    public void previousAndBackWalkBackToStep1() throws Exception {
        toStep2();
        next();
        Songs.click(view(R.id.previous_button));
        assertEquals("Step 2: choose the encoding", step());
        Songs.click(view(R.id.previous_button));
        assertEquals("Step 1: choose the songs", step());
        // Song choices made in step 1 are still checked after walking back.
        assertTrue(checkBox(garbled(Songs.TITLE, "GBK")).isChecked());
        // Back steps from the song list to the album list, then to the source choice, and only
        // then finishes the activity.
        Songs.back(activity);
        Songs.row(list(R.id.aa_list), garbled(Songs.ALBUM, "GBK"));
        Songs.back(activity);
        assertTrue(view(R.id.wizard_by_album).isShown());
        assertFalse(activity.isFinishing());
        Songs.back(activity);
        assertTrue(activity.isFinishing());
    }
}
