/*
 * PrefTest drives the settings screen under Robolectric. setUp starts MainActivity with every
 * toolbar action shown (Ui.start), presses toolbar action 7, and builds PrefActivity from the
 * intent that press started. The tests then click controls and confirm alert dialogs through their
 * positive button. They read the stored values back through Ui.prefs(), and some return to
 * MainActivity (Ui.comeBack, Ui.press) to check that the outline screen follows the new settings.
 * messageView and dialogText reach into a DialogFragment's custom area to read its message.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The settings screen, opened from the outline screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefTest {
    private MainActivity activity;
    private PrefActivity pref;

    @Before
    public void setUp() {
        activity = Ui.start();
        // Ui.start has put all 46 actions on the first toolbar row, so a button tagged 7 exists to
        // be pressed.
        Ui.press(activity, 7);
        // This takes the intent MainActivity started, so PrefActivity is built with the same
        // extras it would get on a device.
        Intent started = shadowOf(activity).getNextStartedActivity();
        pref = Robolectric.buildActivity(PrefActivity.class, started).setup().get();
    }

    /**
     * Idling the main looper runs the work a click posts, such as showing a dialog or committing a
     * fragment, before the test asserts on it.
     */
    private void click(int id) {
        pref.findViewById(id).performClick();
        Ui.idle();
    }

    /**
     * Precondition: an AlertDialog has been shown since the last reset, or getLatestAlertDialog
     * gives null and this throws.
     */
    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    @Test
    public void everyControlStoresItsValue() {
        // boxes and keys are parallel arrays, so index i pairs a check box with its preference
        // key; a new control must go into both at the same position.
        int[] boxes = {R.id.pref_checkBoxCursor, R.id.pref_checkBoxAutoEdit, R.id.pref_checkBoxAutoSave,
                R.id.pref_checkBoxShareDirectly, R.id.pref_checkBoxSaveDirectly, R.id.pref_checkBoxUnderline,
                R.id.pref_checkBoxAutoCapitalization, R.id.checkBox_autosaving, R.id.pref_checkBoxAutoLinkWeb,
                R.id.pref_checkBoxAutoLinkEmail, R.id.pref_checkBoxAutoLinkPhone, R.id.pref_checkBoxAutoLinkMap,
                R.id.pref_checkBoxToolbar, R.id.checkBox_hidebuttons};
        String[] keys = {"SET_CURSOR_AT_END", "AUTOEDIT", "AUTOSAVE", "EDIT_SHARE_DIRECTLY", "EDIT_SAVE_DIRECTLY",
                "EDIT_UNDERLINE", "AUTO_CAPITALIZATION", "AUTO_SAVING", "AUTOLINK_WEB", "AUTOLINK_EMAIL",
                "AUTOLINK_PHONE", "AUTOLINK_MAP", "TOOLBAR_VISIBILITY", "EDIT_HIDE_BUTTONS_LANDSCAPE"};
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = pref.findViewById(boxes[i]);
            boolean before = box.isChecked();
            box.performClick();
            // The default passed to getBoolean is the old state. If the click stored nothing, the
            // read gives back before, not the expected !before, and the assertion names the key
            // that failed.
            assertEquals(keys[i], !before, Ui.prefs().getBoolean(keys[i], before));
        }
        ((RadioGroup) pref.findViewById(R.id.radioGroup_toolbar_size)).check(R.id.radio_toolbar_size_large);
        assertEquals(5, Ui.prefs().getInt("TOOLBAR_SIZE", 0));
        ((RadioGroup) pref.findViewById(R.id.pref_radioGroupStartupAction)).check(R.id.pref_radioButtonStartupActionHistory);
        assertEquals("SHOW_HISTORY", Ui.prefs().getString("STARTUP_OPTION", ""));
        ((RadioGroup) pref.findViewById(R.id.pref_radioGroupButtonsLocation)).check(R.id.pref_radioButtonButtonsLocation_Top);
        assertEquals(2, Ui.prefs().getInt("EDIT_BUTTONS_LOCATION", 0));
        ((RadioGroup) pref.findViewById(R.id.pref_radioGroupBackup)).check(R.id.pref_radioMultipleBackup);
        assertEquals(2, Ui.prefs().getInt("AUTOBACKUP", 0));
        click(R.id.pref_layoutBackupNumber);
        AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) ((ViewGroup) number.findViewById(android.R.id.custom)).getChildAt(0)).setText("250");
        confirm();
        // 250 goes in but 100 comes out, so an entry above the range is stored as 100.
        assertEquals(100, Ui.prefs().getInt("AUTOBACKUP_NUMBER", 0));

        pref.finish();
        // TOOLBAR_VISIBILITY was flipped in the loop above. Pausing and resuming MainActivity lets
        // it act on that setting before the toolbar is checked.
        Ui.comeBack();                                           // the app follows: toolbar hidden
        assertEquals(View.GONE, activity.findViewById(R.id.outline_toolbar).getVisibility());
    }

    /**
     * The layout is assumed to be an appcompat custom frame, holding a group whose first child is
     * the message TextView. Any other shape throws a ClassCastException or NullPointerException.
     */
    private static TextView messageView(DialogFragment dialog) {
        ViewGroup custom = dialog.getDialog().findViewById(androidx.appcompat.R.id.custom);
        return (TextView) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
    }

    private static String dialogText(DialogFragment dialog) {
        return messageView(dialog).getText().toString();
    }

    @Test
    public void aboutAndLicences() {
        click(R.id.pref_about);
        Dialog about = ShadowDialog.getLatestDialog();
        // The about dialog's app-name view must show a version containing 3.0.
        assertTrue(((TextView) about.findViewById(R.id.about_textViewAppName)).getText().toString().contains("3.0"));

        click(R.id.pref_license);
        // Index 0 assumes the licence note is the only fragment PrefActivity has added so far.
        DialogFragment licence = (DialogFragment) pref.getSupportFragmentManager().getFragments().get(0);
        TextView message = messageView(licence);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // One clickable span per licence link: three in all.
        assertEquals(3, links.length);
        // Each [#KEY:label#] markup is replaced by its label, and the span paired with KEY is
        // attached to it. Here the text becomes "kXML, MPL", carrying two spans.
        Spanned oneLine = StringUtils.applyMarkupSpans("[#KXML:kXML#], [#MPL:MPL#]",
                new Pair[] {Pair.create("KXML", links[0]), Pair.create("MPL", links[1])});
        assertEquals("kXML, MPL", oneLine.toString());
        assertEquals(2, oneLine.getSpans(0, oneLine.length(), ClickableSpan.class).length);
        StringBuilder opened = new StringBuilder();
        // Each link opens another DialogFragment on top. The last fragment in the manager's list
        // is the newest one, so its text is appended.
        for (ClickableSpan link : links) {
            link.onClick(message);
            Ui.idle();
            java.util.List<androidx.fragment.app.Fragment> shown = pref.getSupportFragmentManager().getFragments();
            opened.append(dialogText((DialogFragment) shown.get(shown.size() - 1)));
        }
        // Together the three opened notes must name the kXML 2, Apache and Mozilla licences.
        for (String name : new String[] {"kXML 2", "Apache License", "Mozilla Public License"}) {
            assertTrue(name, opened.toString().contains(name));
        }
        message.performClick();                                  // a click on the note closes it
        Ui.idle();
        assertFalse(licence.isAdded());
    }

    @Test
    public void resetsHistoryAndSettings() {
        HistoryStore.HistoryEntry entry = new HistoryStore.HistoryEntry();
        entry.path = "/x.hol";
        // One stored entry gives the reset something to remove.
        new HistoryStore(pref).upsert(entry);
        click(R.id.pref_resetHistory);
        confirm();
        assertTrue(new HistoryStore(pref).loadAll().isEmpty());

        ((CheckBox) pref.findViewById(R.id.pref_checkBoxCursor)).performClick();
        click(R.id.pref_resetPref);
        confirm();
        assertFalse(Ui.prefs().contains("SET_CURSOR_AT_END"));
        assertFalse(((CheckBox) pref.findViewById(R.id.pref_checkBoxCursor)).isChecked());
        // After the reset, AUTOBACKUP_NUMBER is 10 again, the same value a first start writes.
        assertEquals(10, Ui.prefs().getInt("AUTOBACKUP_NUMBER", 0));
    }

    @Test
    public void defaultFolderComesFromTheFolderScreen() {
        // The docs folder is made inside the current default folder so that the folder screen
        // lists it to be picked.
        File sub = new File(new Settings(pref).getDefaultFolder(), "docs");
        sub.mkdir();
        click(R.id.pref_defaultDirectory);
        // Ui.through builds the folder screen from the for-result intent PrefActivity started,
        // runs the lambda on it and returns its result to PrefActivity.
        Ui.through(pref, FolderSelectActivity.class, screen -> {
            FileJobsTest.pick(screen, "docs");
            Ui.tap(screen.okButton, 1);                          // as a finger: the button shows
        });
        // The chosen folder must be both stored and shown on the settings screen.
        assertEquals(sub.getPath(), new Settings(pref).getDefaultFolder());
        assertEquals(sub.getPath(), ((TextView) pref.findViewById(R.id.pref_textViewDefaultFolder)).getText().toString());
        Ui.press(activity, 1);                                   // the app follows: Open starts there
        // The next screen MainActivity starts carries the new folder in its default_directory
        // extra.
        assertEquals(sub.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("default_directory"));
    }

    @Test
    public void externalAppComesFromTheChooser() {
        // This fake editor is registered for a VIEW intent of type text/plain. The chooser's count
        // of 2 depends on the app's query finding it.
        ResolveInfo editor = new ResolveInfo();
        editor.activityInfo = new ActivityInfo();
        editor.activityInfo.packageName = "com.example.editor";
        editor.activityInfo.name = "com.example.editor.Edit";
        editor.nonLocalizedLabel = "Editor";
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse("content://.*\\.txt"), "text/plain");
        shadowOf(pref.getPackageManager()).addResolveInfoForIntent(view, editor);
        click(R.id.pref_buttonSelectExtApp);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView list = (android.widget.ListView) ((ViewGroup) chooser.findViewById(android.R.id.custom)).getChildAt(0);
        // Two entries: position 1 is the registered editor, and it is the one clicked.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 0);
        // Choosing it stores both its package and its activity class name.
        assertEquals("com.example.editor", Ui.prefs().getString("EDIT_SHARE_PACKNAME", null));
        assertEquals("com.example.editor.Edit", Ui.prefs().getString("EDIT_SHARE_CLASSNAME", null));
        assertNotNull(((TextView) pref.findViewById(R.id.pref_textViewExternalApplication)).getText());
    }
}
