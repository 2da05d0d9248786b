/*
 * Checks the panes beside the outline and the toolbar by pressing actions and reading views and
 * stored preferences. The text pane follows the selected row, and the sequence pane lists the rows
 * and takes taps. The split view's style and the toolbar's rows and size are stored under keys
 * such as VIEW_MODE, STYLE_PORT and TOOLBAR_COUNT_PORT and are shown again after Ui.comeBack.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The panes beside the outline and the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class PanesToolbarTest {
    private MainActivity activity;
    private OutlineView outline;

    @Before
    public void setUp() {
        Ui.prefs().edit().putBoolean("AUTOEDIT", false).commit();
        activity = Ui.start();
        outline = Ui.outline(activity);
    }

    @Test
    public void panesShowTheRowsAndFollowTheLayout() {
        outline.setTextOfSelectedItem("first text");
        Ui.press(activity, 9);
        outline.setTextOfSelectedItem("second text");
        // The pane shows the selected row's text and changes when previous moves the selection up.
        TextView paneText = activity.findViewById(R.id.selectableTextView_text);
        assertEquals("second text", paneText.getText().toString());
        Ui.press(activity, 17);
        assertEquals("first text", paneText.getText().toString());

        // Action 38 shows the sequence pane and stores VIEW_MODE 1, with one list entry per row.
        Ui.press(activity, 38);                                  // sequence pane
        SequencePane sequence = activity.findViewById(R.id.outline_sequencePane);
        assertEquals(View.VISIBLE, sequence.getVisibility());
        assertEquals(1, Ui.prefs().getInt("VIEW_MODE", 0));
        assertEquals(2, sequence.listView.getAdapter().getCount());
        // Paging then runs with no rows left, and the test only passes if that throws nothing.
        Ui.press(activity, 12);                                  // delete both rows, then page
        Ui.press(activity, 12);
        Ui.press(activity, 41);
        Ui.press(activity, 40);

        HalnaSplitView split = activity.findViewById(R.id.outline_splitView);
        // Action 39 steps the split style, first to 1 and then to 2. Style 2 is stored as
        // STYLE_PORT and hides the second pane until action 37 switches panes.
        Ui.press(activity, 39);
        assertEquals(1, split.getStyle());
        Ui.press(activity, 39);                                  // one pane
        assertEquals(2, Ui.prefs().getInt("STYLE_PORT", 0));
        View secondPane = (View) activity.findViewById(R.id.outline_singlePane).getParent();
        assertEquals(View.INVISIBLE, secondPane.getVisibility());
        Ui.press(activity, 37);                                  // switch pane
        assertEquals(View.VISIBLE, secondPane.getVisibility());
    }

    @Test
    public void paneTapsSelectAndEdit() {
        // The link setting is stored before Ui.comeBack so the screen picks it up, and the second
        // row's text then carries one URLSpan.
        Ui.prefs().edit().putBoolean("AUTOLINK_WEB", true).commit();
        Ui.comeBack();
        Ui.press(activity, 9);
        outline.setTextOfSelectedItem("see https://example.com");
        Ui.press(activity, 38);
        SequencePane sequence = activity.findViewById(R.id.outline_sequencePane);
        ListView list = sequence.listView;
        TextView linked = list.getChildAt(1).findViewById(R.id.viewMode_textViewText);
        assertEquals(1, ((Spanned) linked.getText()).getSpans(0, linked.length(), URLSpan.class).length);
        // A single tap on a sequence row selects it. The selected row's bar takes COLOR_SELECTED,
        // or the default colour when none is stored.
        Ui.tap(list.getChildAt(0), 1);
        assertEquals(0, outline.getSelectedIndex());
        View bar = list.getChildAt(outline.getSelectedIndex()).findViewById(R.id.viewMode_viewSelection);
        assertEquals(Ui.prefs().getInt("COLOR_SELECTED", activity.getResources().getColor(R.color.default_selectednode)),
                ((android.graphics.drawable.ColorDrawable) bar.getBackground()).getColor());
        // Pressing 38 again leaves the sequence pane, and a double tap on the text pane opens the
        // editor.
        Ui.press(activity, 38);                                  // single pane
        outline.setTextOfSelectedItem("abc");
        View text = activity.findViewById(R.id.selectableTextView_text);
        Ui.tap(text, 2);
        assertTrue(activity.isEditing());
    }

    @Test
    public void toolbarRowsFollowFlingsTapsAndSize() {
        // With TOOLBAR0 removed the toolbar uses its default sets, and only the first row shows at
        // first.
        Ui.prefs().edit().remove("TOOLBAR0").commit();          // the four sets of a new install
        Ui.comeBack();
        View change = activity.findViewById(R.id.toolbar_buttonChangeBar);
        View row0 = activity.findViewById(R.id.toolbar0);
        View row1 = activity.findViewById(R.id.toolbar1);
        assertEquals(View.GONE, row1.getVisibility());
        long t = SystemClock.uptimeMillis();
        // A drag from y 100 up to y 0 over the change button, within 20 ms, counts as a fling and
        // shows a second row.
        change.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 100, 0));
        change.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5, 50, 0));
        change.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 0, 0));
        Ui.idle();
        assertEquals(View.VISIBLE, row1.getVisibility());       // two rows
        // A single tap moves on to the next sets, hiding the first row and showing the third.
        Ui.tap(change, 1);                                       // next sets
        assertEquals(View.GONE, row0.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar2).getVisibility());

        // The button tagged 8 is measured before and after TOOLBAR_SIZE 5. The rebuilt screen
        // keeps the sets that were shown and keeps the stored row count of 2.
        int small = activity.findViewById(R.id.outline_toolbar).findViewWithTag(8).getLayoutParams().height;
        Ui.prefs().edit().putInt("TOOLBAR_SIZE", 5).commit();
        Ui.comeBack();
        int large = activity.findViewById(R.id.outline_toolbar).findViewWithTag(8).getLayoutParams().height;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar2).getVisibility());   // still the sets shown
        assertTrue(large > small);
        assertEquals(2, Ui.prefs().getInt("TOOLBAR_COUNT_PORT", 0));
    }
}
