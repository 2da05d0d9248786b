/*
 * Runs document file jobs end to end. Commands are pressed on MainActivity and the file screen
 * they launch is completed inside Ui.through. The files are then checked in Settings' default
 * folder, or the outline after reopening. pick and saveAs are also used by FileScreensTest.
 * AUTOEDIT is switched off before the activity starts.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * New, open, save and save as, through the real file screens.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    private MainActivity activity;
    private OutlineView outline;
    private File folder;

    /**
     * Clicks the first entry that is a File with exactly this name. Other entries are skipped, and
     * a missing name fails the test instead of silently doing nothing.
     */
    static void pick(FileSelectActivity screen, String name) {
        ListAdapter adapter = screen.fileList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof File && ((File) item).getName().equals(name)) {
                screen.fileList.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    static void saveAs(MainActivity activity, String name) {
        // Command 3 opens FileSaveActivity, where the name is typed and OK is pressed.
        Ui.press(activity, 3);
        Ui.through(activity, FileSaveActivity.class, screen -> {
            screen.filenameEdit.setText(name);
            screen.okButton.performClick();
        });
    }

    @Before
    public void setUp() {
        // commit writes synchronously, so the setting is stored before Ui.start creates the
        // activity.
        Ui.prefs().edit().putBoolean("AUTOEDIT", false).commit();
        activity = Ui.start();
        outline = Ui.outline(activity);
        folder = new File(new Settings(activity).getDefaultFolder());
    }

    @Test
    public void savedFileOpensWithTheSameRows() throws Exception {
        outline.setTitleOfSelectedItem(".dot title");
        // The asserts after reopening expect row 1 to be a child of row 0 with check, mark and
        // strikeout all set.
        Ui.press(activity, 11);
        outline.setTitleOfSelectedItem("child");
        outline.setTextOfSelectedItem("line 1\nline 2");
        Ui.press(activity, 24);
        Ui.press(activity, 25);
        Ui.press(activity, 26);
        // The colour goes in as "#FF0000" and reads back as "ff0000", so the check is on
        // lower-case hex with no '#'.
        outline.setSelectedItemColor("#FF0000");
        Ui.press(activity, 36);                                  // auto numbering
        saveAs(activity, "notes");
        // "notes" was typed, and the file and window title get the ".hol" extension.
        File file = new File(folder, "notes.hol");
        assertTrue(file.exists());
        assertEquals("notes.hol", activity.getTitle().toString());

        Ui.press(activity, 0);                                   // new
        assertEquals(1, outline.getItemCount());
        // After "new", the title returns to the app name and one empty row remains.
        assertEquals("Outliner Lite", activity.getTitle().toString());
        Ui.press(activity, 1);                                   // open
        Ui.through(activity, FilePickerActivity.class, screen -> pick(screen, "notes.hol"));
        assertArrayEquals(new int[] {0, 1}, Ui.depths(outline));
        OutlineItem child = outline.itemAt(1);
        assertEquals(".dot title", outline.itemAt(0).getTitle());
        assertEquals("line 1\nline 2", child.getText());
        assertTrue(child.getCheck() && child.getMark() && child.getStrikeOut());
        assertEquals("ff0000", child.getColorString());
        assertTrue(outline.getAutoNumbering());
        // The "1.1 " prefix shows that the auto numbering flag came back from the file's header.
        assertEquals("1.1 child", child.getTitleToShow());
        // A file that was just opened counts as unchanged, and recreating the activity keeps that.
        assertFalse(outline.isChanged());
        assertFalse(Ui.outline(Ui.recreate()).isChanged());     // rotated, still unchanged
    }

    @Test
    public void refusedOpenKeepsTheDocumentsFile() throws Exception {
        Ui.press(activity, 36);                                  // auto numbering
        saveAs(activity, "mine");
        Path newer = new File(folder, "newer.hol").toPath();
        // A file declaring version 3.0 is written directly, and the codec refuses such files.
        Files.write(newer, "VERSION=3.0\n.a\n".getBytes(StandardCharsets.UTF_8));
        Ui.press(activity, 1);
        Ui.through(activity, FilePickerActivity.class, screen -> pick(screen, "newer.hol"));
        // The refused open shows the read-failed toast.
        assertEquals(activity.getString(R.string.main_toast_readfailed), ShadowToast.getTextOfLatestToast());
        Ui.press(activity, 9);
        Ui.press(activity, 2);                                   // save: to mine.hol, not over newer.hol
        // The following save went to mine.hol, so the refused file is byte for byte as written.
        assertEquals("VERSION=3.0\n.a\n", new String(Files.readAllBytes(newer), StandardCharsets.UTF_8));
        String mine = new String(Files.readAllBytes(new File(folder, "mine.hol").toPath()), StandardCharsets.UTF_8);
        assertTrue(mine.contains("AUTO_NUMBERING=ON"));          // the header is kept
    }

    @Test
    public void savesKeepNumberedBackups() {
        // AUTOBACKUP 2 with AUTOBACKUP_NUMBER 3 should keep the numbered backups .b1 to .b3 and no
        // .bak.
        Ui.prefs().edit().putInt("AUTOBACKUP", 2).putInt("AUTOBACKUP_NUMBER", 3).commit();
        saveAs(activity, "kept.hol");
        // Four saves over the file made by saveAs would yield a fourth backup if the count were
        // not capped at 3.
        for (int i = 0; i < 4; i++) {
            Ui.press(activity, 9);
            Ui.press(activity, 2);                               // save
        }
        for (int i = 1; i <= 3; i++) {
            assertTrue(new File(folder, "kept.hol.b" + i).exists());
        }
        assertFalse(new File(folder, "kept.hol.b4").exists());
        assertFalse(new File(folder, "kept.hol.bak").exists());
    }

    @Test
    public void singleBackupByDefault() throws Exception {
        // With the default settings, saving over the file keeps one .bak holding the content from
        // before that save.
        saveAs(activity, "one.hol");
        String first = new String(Files.readAllBytes(new File(folder, "one.hol").toPath()), StandardCharsets.UTF_8);
        Ui.press(activity, 9);
        Ui.press(activity, 2);
        assertEquals(first, new String(Files.readAllBytes(new File(folder, "one.hol.bak").toPath()), StandardCharsets.UTF_8));
    }
}
