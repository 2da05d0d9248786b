/*
 * Drives the outline screen's actions by number through Ui.press, as the trailing comments name
 * them. Results are checked through the rows' depths, titles, visibility and selection. Each test
 * starts from the single row of a new outline. title selects a row before renaming it, and titles
 * joins all titles with spaces so one string can be compared. Structure, folding, row attributes,
 * the clipboard, search and numbering are covered in turn.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The editing of the outline screen, through its toolbar, keys and taps.
 */
@RunWith(RobolectricTestRunner.class)
public class OutlineEditingTest {
    private MainActivity activity;
    private OutlineView outline;

    @Before
    public void setUp() {
        Ui.prefs().edit().putBoolean("AUTOEDIT", false).commit();
        activity = Ui.start();
        outline = Ui.outline(activity);
    }

    /**
     * Leaves the renamed row selected.
     */
    private void title(int index, String title) {
        outline.selectAt(index);
        outline.setTitleOfSelectedItem(title);
    }

    private String titles() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < outline.getItemCount(); i++) sb.append(outline.itemAt(i).getTitle()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void structureEditing() {
        Ui.press(activity, 9);                       // add
        Ui.press(activity, 9);
        assertArrayEquals(new int[] {0, 0, 0}, Ui.depths(outline));
        // Indent makes the selected last row a child of the row above it.
        Ui.press(activity, 13);                      // indent
        assertArrayEquals(new int[] {0, 0, 1}, Ui.depths(outline));
        Ui.press(activity, 14);                      // outdent
        assertArrayEquals(new int[] {0, 0, 0}, Ui.depths(outline));
        Ui.press(activity, 11);                      // add child
        assertArrayEquals(new int[] {0, 0, 0, 1}, Ui.depths(outline));
        title(0, "a");
        title(1, "b");
        title(2, "c");
        title(3, "d");
        outline.selectAt(2);
        // Moving c up carries its child d past b. Moving down then restores the order a b c d.
        Ui.press(activity, 15);                      // move up, with its child
        assertEquals("a c d b", titles());
        Ui.press(activity, 16);                      // move down
        assertEquals("a b c d", titles());
        // The empty row goes in at c's index 2, and c moves down one.
        Ui.press(activity, 10);                      // insert before
        assertEquals(5, outline.getItemCount());
        assertEquals("", outline.itemAt(2).getTitle());
        Ui.press(activity, 12);                      // delete
        Ui.press(activity, 18);                      // next: c
        Ui.press(activity, 12);                      // delete c with d
        assertEquals("a b", titles());
    }

    @Test
    public void navigateAndFold() {
        // This gives row 0 with children at indexes 1 and 2, with 2 selected, so previous moves to
        // 1.
        Ui.press(activity, 11);                      // child of the first row
        Ui.press(activity, 9);                       // its sibling
        Ui.press(activity, 17);                      // previous
        assertEquals(1, outline.getSelectedIndex());
        outline.selectAt(0);
        Ui.press(activity, 19);                      // fold
        assertFalse(outline.itemAt(1).getOIVisibility());
        // Both children are hidden, so there is no visible row below and the selection stays at 0.
        Ui.press(activity, 18);                      // next skips the folded rows
        assertEquals(0, outline.getSelectedIndex());
        // Tapping the tree mark toggles the fold and shows the children again.
        outline.itemAt(0).findViewById(R.id.outlineItem_layoutTreeMark).performClick();   // tree mark
        assertTrue(outline.itemAt(2).getOIVisibility());
        Ui.press(activity, 21);                      // collapse all
        assertFalse(outline.itemAt(1).getOIVisibility());
        Ui.press(activity, 20);                      // expand all
        assertTrue(outline.itemAt(1).getOIVisibility());
        // A single tap on a title selects that row.
        Ui.tap(outline.itemAt(2).findViewById(R.id.outlineItem_layoutTitle), 1);
        assertEquals(2, outline.getSelectedIndex());
    }

    @Test
    public void rowAttributesShow() {
        Ui.press(activity, 24);                      // check
        Ui.press(activity, 25);                      // mark
        Ui.press(activity, 26);                      // strike out
        OutlineItem row = outline.itemAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.outlineItem_imageViewCheck).getVisibility());
        assertTrue(row.getMark() && row.getStrikeOut());
        Ui.press(activity, 27);                      // colour: pick red in the picker
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        picker.findViewById(7).performClick();        // the red swatch
        picker.findViewById(R.id.btnOK).performClick();
        // The colour reaches the title through its strike-through text view.
        assertEquals(0xFFFF0000, ((TextView) row.findViewById(R.id.outlineItem_strikethroughTextView)).getCurrentTextColor());
    }

    @Test
    public void clipboardCopiesSubtrees() {
        Ui.press(activity, 11);                      // row 0 with a child
        outline.selectAt(0);
        Ui.press(activity, 28);                      // copy
        Ui.press(activity, 30);                      // paste as sibling
        // Copy took row 0 together with its child, and the paste lands after that subtree as a
        // second parent at index 2.
        assertArrayEquals(new int[] {0, 1, 0, 1}, Ui.depths(outline));
        Ui.press(activity, 31);                      // paste as child
        // Paste as child puts the copied pair under the pasted parent, ahead of its existing
        // child: depths 1 and 2 at indexes 3 and 4, with the old child moving to 5.
        assertArrayEquals(new int[] {0, 1, 0, 1, 2, 1}, Ui.depths(outline));
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (int i = 0; i < outline.getItemCount(); i++) ids.add(outline.itemAt(i).getItemId());
        // Six distinct ids from six rows show that no pasted row reuses an id.
        assertEquals(6, ids.size());                 // each pasted row has its own id
        outline.selectAt(0);
        Ui.press(activity, 29);                      // cut
        // Cutting row 0 removes its two-row subtree, taking the count from 6 to 4.
        assertEquals(4, outline.getItemCount());
        Ui.press(activity, 0);                       // new, and delete its only row
        Ui.press(activity, 12);
        Ui.press(activity, 30);                      // paste into the empty outline
        // The cut pair keeps its depths at the top of the empty outline.
        assertArrayEquals(new int[] {0, 1}, Ui.depths(outline));
        outline.selectAt(0);
        Ui.press(activity, 19);                      // fold the pasted parent
        // Folding hides the child, so the pasted rows still form a parent and child.
        assertFalse(outline.itemAt(1).getOIVisibility());
    }

    @Test
    public void searchFindsWordsAndMarks() {
        Ui.press(activity, 9);
        Ui.press(activity, 9);
        title(1, "apple pie");
        outline.setTextOfSelectedItem("<b>1 & 2</b>");
        title(2, "plain");
        outline.selectAt(0);
        Ui.press(activity, 32);                      // search forward
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("APPLE");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(1, outline.getSelectedIndex());
        Ui.press(activity, 32);                      // a word that is not there
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(activity.getString(R.string.main_toast_notfound), ShadowToast.getTextOfLatestToast());
        // The text pane shows the row's text literally, with tags and ampersand, not as markup.
        assertEquals("<b>1 & 2</b>", ((TextView) activity.findViewById(R.id.selectableTextView_text)).getText().toString());
        outline.selectAt(2);
        Ui.press(activity, 25);                      // mark row 2
        outline.selectAt(0);
        // Next marked jumps from row 0 to the marked row 2.
        Ui.press(activity, 34);                      // next marked
        assertEquals(2, outline.getSelectedIndex());
    }

    @Test
    public void autoNumberingPrefixesTitles() {
        Ui.press(activity, 11);
        // The Ctrl+Enter shortcut adds a sibling of the child, giving depths 0, 1, 1.
        Ui.key(activity, KeyEvent.KEYCODE_ENTER, KeyEvent.META_CTRL_ON);    // add, by its shortcut
        Ui.press(activity, 36);
        // Row 2 is the second child of the first top-level row, so it is numbered 1.2. Double
        // spaces are collapsed before comparing, and the empty title shows as (no title).
        assertEquals("1.2 (no title)", outline.itemAt(2).getTitleToShow().replace("  ", " "));
        TextView shown = outline.itemAt(0).findViewById(R.id.outlineItem_strikethroughTextView);
        assertTrue(shown.getText().toString().startsWith("1. "));
        Ui.press(activity, 0);                       // New follows the new file: no numbering
        shown = outline.itemAt(0).findViewById(R.id.outlineItem_strikethroughTextView);
        assertFalse(shown.getText().toString().startsWith("1."));
    }
}
