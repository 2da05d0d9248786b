/*
 * Tests FilePickerActivity and FileSaveActivity as MainActivity launches them. setUp seeds the
 * default folder with two documents, two backups of a.hol, a text file and a subfolder. listed
 * reads a screen's adapter in order, so the tests can check filtering and sorting. The last test
 * installs CardShadow so StorageManager lists an added volume, then checks the SD card tree
 * request and the lookup of the card's root.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The file screens, opened from the outline screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FileScreensTest {
    private MainActivity activity;
    private File folder;

    @Before
    public void setUp() throws Exception {
        Ui.prefs().edit().putBoolean("AUTOEDIT", false).commit();
        activity = Ui.start();
        folder = new File(new Settings(activity).getDefaultFolder());
        // The names are created out of order so the listings show the screen's own sorting, and
        // createNewFile leaves them empty.
        for (String name : new String[] {"b.hol", "a.hol", "a.hol.bak", "a.hol.b2", "note.txt"}) {
            new File(folder, name).createNewFile();
        }
        new File(folder, "sub").mkdir();
    }

    private static String listed(FileSelectActivity screen) {
        ListAdapter adapter = screen.fileList.getAdapter();
        StringBuilder names = new StringBuilder();
        // Every entry is cast to File, and names are joined with spaces.
        for (int i = 0; i < adapter.getCount(); i++) names.append(((File) adapter.getItem(i)).getName()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void pickerListsFilesAndReturnsTheChosenOne() {
        Ui.press(activity, 1);
        FilePickerActivity picker = Ui.through(activity, FilePickerActivity.class, screen -> {
            // The folder comes first, then .hol files by name, and the backups and note.txt are
            // hidden.
            assertEquals("sub a.hol b.hol", listed(screen));
            screen.includeBackupCheckBox.performClick();
            // Backups show once included, sorted by name: "a.hol.b2" comes before "a.hol.bak"
            // because '2' sorts before 'a'.
            assertEquals("sub a.hol a.hol.b2 a.hol.bak b.hol", listed(screen));
            screen.dirUpButton.performClick();
            assertTrue(listed(screen).contains(folder.getName()));
            screen.homeButton.performClick();
            // The home button shows the folder's parent with a trailing '/', so the folder is then
            // entered by picking its name.
            assertEquals(folder.getParent() + "/", screen.dirText.getText().toString());
            FileJobsTest.pick(screen, folder.getName());
            FileJobsTest.pick(screen, "b.hol");
        });
        // The picker returns the full path under "filename", and the outline screen then takes the
        // file name as its title.
        assertEquals(new File(folder, "b.hol").getPath(), shadowOf(picker).getResultIntent().getStringExtra("filename"));
        assertEquals("b.hol", activity.getTitle().toString());
    }

    @Test
    public void saveScreenChecksTheNameAndAsksBeforeOverwriting() {
        Ui.press(activity, 3);
        FileSaveActivity save = Ui.through(activity, FileSaveActivity.class, screen -> {
            // A name with '/' disables OK.
            screen.filenameEdit.setText("bad/name");
            assertFalse(screen.okButton.isEnabled());
            screen.makeDirButton.performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("made");
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Ui.idle();
            assertTrue(new File(folder, "made").isDirectory());
            FileJobsTest.pick(screen, "a.hol");                  // copies the name
            // Picking an existing file fills in a valid name, which enables OK again.
            assertTrue(screen.okButton.isEnabled());
            screen.okButton.performClick();
            AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(overwrite);
            // Since a.hol exists, OK asks before overwriting and the screen stays open until the
            // answer.
            assertFalse(screen.isFinishing());
            overwrite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Ui.idle();
        });
        // The save screen returns the directory and the bare file name separately, unlike the
        // picker.
        assertEquals(folder.getPath(), shadowOf(save).getResultIntent().getStringExtra("directory"));
        assertEquals("a.hol", shadowOf(save).getResultIntent().getStringExtra("filename"));
        // a.hol was created empty, so a non-zero length shows the document was written over it.
        assertTrue(new File(folder, "a.hol").length() > 0);
    }

    /**
     * What the screens do when the SD card is chosen: ask for the whole card, then find its root.
     */
    @Test
    @Config(shadows = CardShadow.class)
    public void sdCardAccessCoversTheWholeCard() {
        // A mounted volume that is not primary is added, which is how the screens tell an SD card
        // apart.
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("1234-5678", new File("/storage/1234-5678"), "SD card",
                        android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).build());
        // The request must be ACTION_OPEN_DOCUMENT_TREE started for a result.
        DocumentAccessUtils.requestTreeAccess(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A document id of the volume id followed by ':' with nothing after is the card's root.
        // resolveDocumentByPath must find a document for it.
        Uri whole = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:");
        assertNotNull(DocumentAccessUtils.resolveDocumentByPath(activity, whole));
    }

    /**
     * Robolectric keeps the volumes that a test adds but lists none of them; a device lists them.
     */
    @Implements(StorageManager.class)
    public static class CardShadow extends ShadowStorageManager {
        @Implementation
        protected List<StorageVolume> getStorageVolumes() {
            // getVolumeList holds the volumes the test added, and they are returned as a list.
            return Arrays.asList(getVolumeList());
        }
    }
}
