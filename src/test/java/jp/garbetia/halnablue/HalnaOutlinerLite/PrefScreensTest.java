/*
 * Opens the preference screens from MainActivity, changes settings in them and checks both the
 * stored preferences and how the outline screen shows them after Ui.comeBack. setUp presses action
 * 7 and builds PrefActivity from the intent MainActivity started, and open does the same for each
 * sub-screen reached from a PrefActivity row. Colours, font size, line spacing, shortcut keys, key
 * conflicts and toolbar sets are covered in turn.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Appearance, shortcut keys and toolbar sets, set in their screens and
 * followed by the outline screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefScreensTest {
    private MainActivity activity;
    private PrefActivity pref;

    @Before
    public void setUp() {
        Ui.prefs().edit().putBoolean("AUTOEDIT", false).commit();
        activity = Ui.start();
        Ui.press(activity, 7);
        // Robolectric only records the started intent, so the screen is built from that intent
        // here.
        pref = Robolectric.buildActivity(PrefActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicks a PrefActivity row and builds the screen it started, and Ui.idle lets that screen's
     * first work finish.
     */
    private <T extends Activity> T open(int row, Class<T> screen) {
        pref.findViewById(row).performClick();
        T started = Robolectric.buildActivity(screen, shadowOf(pref).getNextStartedActivity()).setup().get();
        Ui.idle();
        return started;
    }

    @Test
    public void appearanceIsStoredAndShown() {
        // The sequence pane is shown first so its rows can be checked for the new line spacing.
        Ui.press(activity, 38);                                  // rows made in the sequence pane
        PrefAppearanceActivity screen = open(R.id.pref_appearance, PrefAppearanceActivity.class);
        screen.findViewById(R.id.prefColor_NodeBackColor).performClick();
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        picker.findViewById(7).performClick();                   // the red swatch
        picker.findViewById(R.id.btnOK).performClick();
        assertEquals(0xFFFF0000, ((ColorView) screen.findViewById(R.id.prefColor_NodeBackColor)).getColor());
        screen.findViewById(R.id.prefColor_TextFontColor).performClick();
        picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        picker.findViewById(6).performClick();                   // magenta
        picker.findViewById(R.id.btnOK).performClick();
        ((Spinner) screen.findViewById(R.id.prefColor_TextFontSize)).setSelection(7);     // 24
        ((Spinner) screen.findViewById(R.id.prefColor_LineSpace)).setSelection(3);        // 2.0
        ((EditText) screen.findViewById(R.id.prefColor_SwitchButton_Transparency)).setText("");
        screen.findViewById(R.id.prefColor_btnOk).performClick();
        // An empty transparency field is stored as alpha 0. The >>> 24 shift takes the colour's
        // top byte without sign extension.
        assertEquals(0, Ui.prefs().getInt("SW_BUTTON_COLOR", -1) >>> 24);     // an empty alpha is 0
        assertEquals(0xFFFF0000, Ui.prefs().getInt("COLOR_NODE_BACK", 0));
        assertEquals(24f, Ui.prefs().getFloat("SIZE_TEXT_LINER", 0), 0);
        assertEquals(2f, Ui.prefs().getFloat("LINE_SPACE", 0), 0);

        // Rebuilding applies the stored values to the outline background, the text pane's colour
        // and spacing, the sequence rows and the editor.
        Ui.comeBack();
        OutlineView outline = Ui.outline(activity);
        assertEquals(0xFFFF0000, ((ColorDrawable) outline.getBackground()).getColor());
        TextView paneText = activity.findViewById(R.id.selectableTextView_text);
        assertEquals(0xFFFF00FF, paneText.getCurrentTextColor());
        assertEquals(2f, paneText.getLineSpacingMultiplier(), 0);
        View row = ((SequencePane) activity.findViewById(R.id.outline_sequencePane)).listView.getChildAt(0);
        assertEquals(2f, ((TextView) row.findViewById(R.id.viewMode_textViewText)).getLineSpacingMultiplier(), 0);
        Ui.press(activity, 8);
        EditText editor = activity.findViewById(R.id.edit_text);
        assertEquals(0xFFFF00FF, editor.getCurrentTextColor());
        // The font size is in sp, so the editor's pixel size is 24 times scaledDensity.
        assertEquals(24 * activity.getResources().getDisplayMetrics().scaledDensity, editor.getTextSize(), 0.1);
    }

    @Test
    public void keysAreStoredAndAct() {
        // Checking an action, setting Ctrl and a key and pressing Apply assigns the key in the
        // current mode. The radio group then switches to the editor's actions.
        PrefKeyActivity screen = open(R.id.pref_key, PrefKeyActivity.class);
        ListView actions = screen.findViewById(R.id.listView1);
        actions.setItemChecked(25, true);                        // Mark
        Ui.idle();
        ((android.widget.CheckBox) screen.findViewById(R.id.key_checkBoxCtrl)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.key_spinnerKeys)).setSelection(12);          // M
        screen.findViewById(R.id.key_buttonApply).performClick();
        ((RadioGroup) screen.findViewById(R.id.key_radioGroupMode)).check(R.id.radioButtonEdit);
        Ui.idle();
        actions.setItemChecked(0, true);                         // editor: save
        ((Spinner) screen.findViewById(R.id.key_spinnerKeys)).setSelection(10);          // K
        screen.findViewById(R.id.key_buttonApply).performClick();
        screen.findViewById(R.id.key_buttonOk).performClick();
        // Assignments are stored as modifier+key:action, and the editor's list ends up holding
        // only C+K:0.
        assertTrue(Ui.prefs().getString("SHORTCUT_MAIN", "").contains("C+M:25"));
        assertEquals("C+K:0", Ui.prefs().getString("SHORTCUT_EDIT", ""));

        Ui.comeBack();
        OutlineView outline = Ui.outline(activity);
        // Ctrl+M now marks row 0, and Ctrl+K in the editor saves its text into that row.
        Ui.key(activity, KeyEvent.KEYCODE_M, KeyEvent.META_CTRL_ON);
        assertTrue(outline.itemAt(0).getMark());
        Ui.press(activity, 8);
        ((EditText) activity.findViewById(R.id.edit_text)).setText("kept by key");
        Ui.key(activity, KeyEvent.KEYCODE_K, KeyEvent.META_CTRL_ON);
        assertEquals("kept by key", outline.itemAt(0).getText());
    }

    @Test
    public void aKeyInUseAsksBeforeMoving() {
        PrefKeyActivity screen = open(R.id.pref_key, PrefKeyActivity.class);
        ListView actions = screen.findViewById(R.id.listView1);
        actions.setItemChecked(45, true);                        // Quit
        Ui.idle();
        ((android.widget.CheckBox) screen.findViewById(R.id.key_checkBoxCtrl)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.key_spinnerKeys)).setSelection(13);          // N, used by New
        // Ctrl+N already belongs to action 0, so Apply asks first. Accepting moves the key to
        // action 45 and removes it from action 0.
        screen.findViewById(R.id.key_buttonApply).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        screen.findViewById(R.id.key_buttonOk).performClick();
        String stored = Ui.prefs().getString("SHORTCUT_MAIN", "");
        assertTrue(stored.contains("C+N:45"));
        assertTrue(!stored.contains("C+N:0"));
    }

    @Test
    public void toolbarSetsAreEditedAndShown() {
        // The second radio button edits the set that is stored as TOOLBAR1.
        PrefToolActivity screen = open(R.id.pref_buttonToolbarCustomize, PrefToolActivity.class);
        ((RadioGroup) screen.findViewById(R.id.prefTool_radioGroup)).check(R.id.prefTool_radioButton2);
        screen.findViewById(R.id.prefTool_buttonDefault).performClick();                // sets 1-4 as installed
        ((RadioGroup) screen.findViewById(R.id.prefTool_radioGroup)).check(R.id.prefTool_radioButton2);
        Ui.idle();
        ListView list = screen.findViewById(R.id.prefTool_listView);
        list.setItemChecked(0, true);
        // Remove, Down, Add and Up work on the checked position, and Add takes item 44 from the
        // list dialog.
        screen.findViewById(R.id.prefTool_buttonRemove).performClick();
        screen.findViewById(R.id.prefTool_buttonDown).performClick();
        screen.findViewById(R.id.prefTool_buttonAdd).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 44, 0);   // Full version
        Ui.idle();
        screen.findViewById(R.id.prefTool_buttonUp).performClick();
        screen.findViewById(R.id.prefTool_buttonOk).performClick();
        // The edited set is stored as action numbers separated by commas.
        assertEquals("17,44,16,18,19,28,30,32", Ui.prefs().getString("TOOLBAR1", ""));

        Ui.comeBack();
        // After Ui.comeBack the toolbar has a button for the added action 44 and none for 45.
        assertNotNull(activity.findViewById(R.id.outline_toolbar).findViewWithTag(44));
        assertNull(activity.findViewById(R.id.outline_toolbar).findViewWithTag(45));
    }
}
