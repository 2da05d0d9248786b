/*
 * Drives MainActivity under Robolectric to check three things. The history list reopens a saved
 * outline with its folding and selection. The start-up option and view intents decide what opens
 * at launch. Edits are written on pause, or at once when AUTOSAVE is on. setUp builds one small
 * document that every test reuses: rows A, B and C, with B under A and folded, and C selected,
 * saved as h.hol in the default folder.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * History, the start-up option, files sent by other apps,
 * and saving on pause or after an edit.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryStartupTest {
    private MainActivity activity;
    private OutlineView outline;
    private File folder;

    @Before
    public void setUp() {
        // Stored before Ui.start so the setting is already in place when the activity is created.
        Ui.prefs().edit().putBoolean("AUTOEDIT", false).commit();
        activity = Ui.start();
        outline = Ui.outline(activity);
        folder = new File(new Settings(activity).getDefaultFolder());
        outline.setTitleOfSelectedItem("A");
        Ui.press(activity, 11);
        outline.setTitleOfSelectedItem("B");
        outline.selectAt(0);
        Ui.press(activity, 9);
        outline.setTitleOfSelectedItem("C");
        outline.selectAt(0);
        Ui.press(activity, 19);                                  // fold A
        outline.selectAt(2);
        // The saved file records row 1 as hidden and row 2 as selected, and
        // historyReopensWithFoldingAndSelection checks both after reopening.
        FileJobsTest.saveAs(activity, "h");
    }

    /**
     * The history dialog holds its list as the first child of its content view. This reads the
     * dialog Robolectric saw last, so it only works right after the press that opens the history.
     */
    private ListView historyList() {
        HistoryDialog dialog = (HistoryDialog) ShadowDialog.getLatestDialog();
        return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void historyReopensWithFoldingAndSelection() {
        // New empties the outline first, so the three rows checked below can only come from
        // reopening h.hol.
        Ui.press(activity, 0);
        Ui.press(activity, 6);
        ListView list = historyList();
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.textViewName);
        assertEquals("h.hol", name.getText().toString());
        // Clicking the first entry opens h.hol, and Ui.idle lets the load finish before the rows
        // are counted.
        list.performItemClick(null, 0, 0);
        Ui.idle();
        assertEquals(3, outline.getItemCount());
        assertFalse(outline.itemAt(1).getOIVisibility());
        assertEquals(2, outline.getSelectedIndex());
    }

    @Test
    public void startUpOptionsAndIncomingFiles() {
        // With no intent and the default start-up option, a new activity reopens the last
        // document, titled by its file name.
        MainActivity again = Ui.launch(null);                    // last document (default)
        assertEquals("h.hol", again.getTitle().toString());
        assertEquals(3, Ui.outline(again).getItemCount());

        // SHOW_HISTORY opens the history dialog instead and leaves a fresh one-row outline.
        Ui.prefs().edit().putString("STARTUP_OPTION", "SHOW_HISTORY").commit();
        MainActivity history = Ui.launch(null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof HistoryDialog);
        assertEquals(1, Ui.outline(history).getItemCount());

        // A view intent for the file wins over NEW_DOCUMENT at launch. onNewIntent loads the same
        // file into an activity that is already running, after New has cleared it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(folder, "h.hol")));
        Ui.prefs().edit().putString("STARTUP_OPTION", "NEW_DOCUMENT").commit();
        assertEquals(3, Ui.outline(Ui.launch(view)).getItemCount());
        Ui.press(activity, 0);
        activity.onNewIntent(view);
        Ui.idle();
        assertEquals(3, outline.getItemCount());
    }

    @Test
    public void changesAreSavedOnPauseAndAfterEdits() {
        outline.setTitleOfSelectedItem("C2");
        // Calling onPause directly stands in for leaving the screen. The file is written with
        // h.hol.bak beside it, and the changed flag is cleared.
        activity.onPause();                                      // AUTO_SAVING, on by default
        assertTrue(new File(folder, "h.hol.bak").exists());
        assertFalse(outline.isChanged());

        // With AUTOSAVE on, confirming the text editor saves at once, so the changed flag clears
        // without a pause.
        Ui.prefs().edit().putBoolean("AUTOSAVE", true).commit();
        Ui.press(activity, 8);
        ((TextView) activity.findViewById(R.id.edit_text)).setText("saved at once");
        activity.findViewById(R.id.edit_buttonOk).performClick();
        Ui.idle();
        assertFalse(outline.isChanged());
    }
}
