/*
 * Starts the app on an empty temporary music folder and checks the first screen: the application
 * class, the ACRA crash-report setup, the wizard's first step, the classic tab's four source
 * buttons after switching tabs, and the about dialog surviving a recreate. A second test checks
 * that Back on the first screen finishes the activity.
 */
package com.ixrevo.ID3Fixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import org.acra.ACRA;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    @Test
    public void startsWithBothTabsAndShowsAbout() throws Exception {
        ID3FixerMain activity = Songs.start(music.getRoot());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // Crash reports are sent without prompting, and only to an https address.
        assertTrue(ACRA.getConfig().mode() == org.acra.ReportingInteractionMode.SILENT);
        assertTrue(ACRA.getConfig().formUri().startsWith("https://"));
        assertEquals("Step 1: choose the songs", ((TextView) activity.findViewById(R.id.step_label)).getText().toString());
        // The wizard tab is the one shown at start, before any tab is chosen.
        assertTrue(activity.findViewById(R.id.wizard_by_allsongs).isShown());

        FragmentTabHost tabs = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        // Back and forth: the classic tab shows its buttons again.
        for (String tab : new String[] {"classic", "wizard", "classic"}) {
            tabs.setCurrentTabByTag(tab);
            Songs.idle();
        }
        for (int id : new int[] {R.id.by_artist, R.id.by_album, R.id.by_folderlist, R.id.by_allsongs}) {
            assertTrue(activity.findViewById(id).isShown());
        }

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
        Songs.idle();
        assertEquals("ID3Fixer 1.0\nRepairs song tags written in a legacy charset.", Songs.message(Songs.dialog()).toString());
        // Rotated: the dialog comes back as it was.
        activity.recreate();
        Songs.idle();
        assertEquals("ID3Fixer 1.0\nRepairs song tags written in a legacy charset.", Songs.message(Songs.dialog()).toString());
    }

    @Test
    public void backIsLeftToTheActivityWhereNoFragmentUsesIt() throws Exception {
        ID3FixerMain activity = Songs.start(music.getRoot());
        // No fragment consumes Back on the starting screen, so the key reaches the activity and
        // finishes it.
        Songs.back(activity);
        assertTrue(activity.isFinishing());
    }
}
