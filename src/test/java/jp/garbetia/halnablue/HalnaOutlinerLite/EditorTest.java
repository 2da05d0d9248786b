/*
 * Drives the row editor through MainActivity. setUp gives the single starting row a title and
 * text. Each test opens the editor by a command number or a double tap, edits its fields, and
 * closes it by button or shortcut. It then checks isEditing and the row. Clicks are followed by
 * Ui.idle before the state is read.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The row editor and the edition's gate on split and share.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private MainActivity activity;
    private OutlineView outline;

    @Before
    public void setUp() {
        activity = Ui.start();
        outline = Ui.outline(activity);
        outline.setTitleOfSelectedItem("Plan");
        outline.setTextOfSelectedItem("first line");
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void okAppliesTitleAndText() {
        // Command 8 opens the editor on the selected row, as the next asserts show.
        Ui.press(activity, 8);
        assertTrue(activity.isEditing());
        assertEquals("Plan", field(R.id.edit_title).getText().toString());
        assertEquals("first line", field(R.id.edit_text).getText().toString());
        field(R.id.edit_title).setText("Plan B");
        field(R.id.edit_text).setText("second line");
        activity.findViewById(R.id.edit_buttonOk).performClick();
        Ui.idle();
        assertFalse(activity.isEditing());
        assertEquals("Plan B", outline.itemAt(0).getTitle());
        assertEquals("second line", outline.itemAt(0).getText());
    }

    @Test
    public void cancelAfterChangeAsksBeforeDiscarding() {
        // A double tap on the title area opens the same editor.
        Ui.tap(outline.itemAt(0).findViewById(R.id.outlineItem_layoutTitle), 2);    // double tap
        assertTrue(activity.isEditing());
        field(R.id.edit_text).setText("changed");
        activity.findViewById(R.id.edit_buttonCancel).performClick();
        // With changed text, Cancel does not close the editor; it shows a dialog first.
        Ui.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertTrue(activity.isEditing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertFalse(activity.isEditing());
        // Confirming the dialog closes without applying, so the row keeps its old text.
        assertEquals("first line", outline.itemAt(0).getText());
    }

    @Test
    public void editorShortcutSaves() {
        Ui.press(activity, 8);
        field(R.id.edit_text).setText("by key");
        // Ctrl+S applies and closes like OK, and no Ui.idle is needed before the check.
        Ui.key(activity, KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON);
        assertFalse(activity.isEditing());
        assertEquals("by key", outline.itemAt(0).getText());
    }

    @Test
    public void splitAndShareAreBlockedInThisEdition() {
        Ui.press(activity, 8);
        shadowOf(activity).clickMenuItem(R.id.edit_menu_split);
        // Split is refused with the edition toast.
        assertEquals(activity.getString(R.string.edit_NotInSupermode), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.edit_buttonOk).performClick();
        Ui.idle();
        // After OK there is still one row, so nothing was split.
        assertEquals(1, outline.getItemCount());
        // Clearing the toasts keeps the next check from passing on the split toast.
        ShadowToast.reset();
        Ui.press(activity, 42);                                  // share
        assertEquals(activity.getString(R.string.edit_NotInSupermode), ShadowToast.getTextOfLatestToast());
        // No share intent is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
