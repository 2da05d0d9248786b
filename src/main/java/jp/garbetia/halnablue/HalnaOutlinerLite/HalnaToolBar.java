/*
 * Builds a toolbar of up to four rows of buttons and decides which rows are on screen. A pool of
 * buttons is created from a resource array. setBarButtons moves pooled buttons into rows by tag.
 * updateLayout then positions and shows rows using the orientation and four shared counters:
 * portraitStartBar, portraitBarCount, landscapeCurrentBar and landscapeBarCount. Gestures on the
 * change-bar button edit those counters. A vertical fling raises or lowers the number of rows
 * shown, kept within 1..2, and a single tap moves on to the next set of rows. The pool exists from
 * construction on, so tag lookups, listeners and placement all work on it.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class HalnaToolBar extends LinearLayout {

    private ImageButton changeBarButton;
    private Context context;

    /**
     * Rows 0-3 from the inflated layout. Every placement and visibility step indexes this array by
     * row number, and a row with no child buttons counts as empty.
     */
    private LinearLayout[] toolbarLayouts = new LinearLayout[4];
    private GestureDetector gestureDetector;
    private Bitmap changeBarBitmap;

    /**
     * Portrait state is the first row shown and how many rows (1 or 2) are shown. Landscape state
     * is which pair of rows is selected (0 for rows 0-1, 1 for rows 2-3, used modulo 2) and
     * whether one or two pairs are shown.
     */
    public int portraitStartBar = 0;
    public int portraitBarCount = 1;
    public int landscapeCurrentBar = 0;
    public int landscapeBarCount = 1;
    /**
     * Every button the toolbar knows, each tagged with an Integer id; rows only ever hold buttons
     * taken from this list.
     */
    private ArrayList<Button> buttons = new ArrayList<Button>(20);
    // Size code: 3 selects the small button set, 5 the large one.
    private int buttonSize = 3;
    /**
     * Dimensions in dp for one button style. textSize is also given in dp and goes through dpToSp,
     * so the rendered text keeps its dp size whatever the user's font scale.
     */
    public static class ButtonSize {
        int height;
        int minWidth;
        int paddingTop;
        int paddingBottom;
        int paddingLeft;
        int paddingRight;
        int textSize;

        public ButtonSize(int height, int minWidth, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, int textSize) {
            this.height = height;
            this.minWidth = minWidth;
            this.paddingTop = paddingTop;
            this.paddingBottom = paddingBottom;
            this.paddingLeft = paddingLeft;
            this.paddingRight = paddingRight;
            this.textSize = textSize;
        }
    }
    public static ButtonSize smallButtonSize = new ButtonSize(40, 38, 0, 0, 5, 5, 12);
    public static ButtonSize largeButtonSize = new ButtonSize(48, 56, 0, 0, 7, 7, 18);

    public HalnaToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor nothing is inflated and the fields stay null, so the preview is an
        // empty view.
        if (isInEditMode()) {
            return;
        }

        this.context = context;

        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.halna_toolbar, this);

        toolbarLayouts[0] = (LinearLayout)findViewById(R.id.toolbar0);
        toolbarLayouts[1] = (LinearLayout)findViewById(R.id.toolbar1);
        toolbarLayouts[2] = (LinearLayout)findViewById(R.id.toolbar2);
        toolbarLayouts[3] = (LinearLayout)findViewById(R.id.toolbar3);

        changeBarButton = (ImageButton)findViewById(R.id.toolbar_buttonChangeBar);

        gestureDetector = new GestureDetector(this.getContext(), gestureListener);

        // Every event is forwarded to the detector, and returning false lets the button's own
        // touch handling still run alongside fling and tap detection.
        changeBarButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                return false;
            }
        });

        // The pool is built after the rows are found, so setBarButtons can place buttons by tag as
        // soon as the view exists.
        loadButtons();
    }

    private int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 5 dp at density 1.5 is
        // 7.5 + 0.5 = 8 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Any size code other than 5 gives the small height, e.g. 40 dp becomes 80 px at density 2.
     */
    private int getButtonHeightPx(int size) {
        return dpToPx(size != 5 ? smallButtonSize.height : largeButtonSize.height);
    }

    /**
     * Picks the small or large style by the same rule as getButtonHeightPx and converts each value
     * for this screen. The height stored in the button's layout params is set separately by the
     * callers.
     */
    private void applyButtonSize(Button button, int size) {
        int height = getButtonHeightPx(size);
        int minWidth;
        int paddingTop;
        int paddingBottom;
        int paddingLeft;
        int paddingRight;
        int textSize;

        if (size != 5) {
            minWidth = dpToPx(smallButtonSize.minWidth);
            paddingTop = dpToPx(smallButtonSize.paddingTop);
            paddingBottom = dpToPx(smallButtonSize.paddingBottom);
            paddingLeft = dpToPx(smallButtonSize.paddingLeft);
            paddingRight = dpToPx(smallButtonSize.paddingRight);
            textSize = dpToSp(smallButtonSize.textSize);
        } else {
            minWidth = dpToPx(largeButtonSize.minWidth);
            paddingTop = dpToPx(largeButtonSize.paddingTop);
            paddingBottom = dpToPx(largeButtonSize.paddingBottom);
            paddingLeft = dpToPx(largeButtonSize.paddingLeft);
            paddingRight = dpToPx(largeButtonSize.paddingRight);
            textSize = dpToSp(largeButtonSize.textSize);
        }
        button.setHeight(height);
        button.setMinimumWidth(minWidth);
        button.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        button.setTextSize(textSize);
    }

    /**
     * A fling changes only the row count for the current orientation, kept within 1..2. Portrait
     * start then snaps to 0 or 2, e.g. start 3 becomes 2. Landscape returns to the first pair.
     */
    private void switchBar(boolean isNext) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isNext) {
                portraitBarCount++;
                if (2 < portraitBarCount) {
                    portraitBarCount = 2;
                }
            } else {
                portraitBarCount--;
                if (portraitBarCount < 1) {
                    portraitBarCount = 1;
                }
            }
            if (portraitStartBar < 2) {
                portraitStartBar = 0;
            } else {
                portraitStartBar = 2;
            }
        } else {
            if (isNext) {
                landscapeBarCount++;
                if (2 < landscapeBarCount) {
                    landscapeBarCount = 2;
                }
            } else {
                landscapeBarCount--;
                if (landscapeBarCount < 1) {
                    landscapeBarCount = 1;
                }
            }
            landscapeCurrentBar = 0;
        }
        updateLayout();
    }

    /**
     * Returns an sp number that renders at the dp size regardless of font scale. For example, 12
     * dp with density 2 and scaledDensity 2.4 gives 24 px, and 24 / 2.4 = 10 sp, which setTextSize
     * scales back to 24 px. Both steps truncate.
     */
    private int dpToSp(int dp) {
        float dpi = context.getResources().getDisplayMetrics().density;
        int px = (int) (dp * dpi);
        dpi = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (px / dpi);
    }

    /**
     * True when two rows (portrait) or two pairs (landscape) are shown in the current orientation;
     * updateLayout uses it to choose the change-bar icon.
     */
    private boolean isSecondBarActive() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return portraitBarCount == 2;
        } else {
            return landscapeBarCount == 2;
        }
    }

    /**
     * Linear search that returns the first pooled button whose tag equals the id, or null. Every
     * pooled tag must be an Integer or the cast fails.
     */
    private Button findButtonByTag(int tag) {
        int index = -1;
        for (int i = 0; i < buttons.size(); i++) {
            if (tag == ((Integer) buttons.get(i).getTag()).intValue()) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return null;
        }
        return buttons.get(index);
    }

    /**
     * Each resource entry is split on commas into an id and a label. The inflated button has no
     * parent and no layout params until setBarButtons adds it to a row.
     */
    private void loadButtons() {
        buttons.clear();
        LayoutInflater inflater = LayoutInflater.from(context);
        String[] string = getResources().getStringArray(R.array.buttonSets);

        for (int i = 0; i < string.length; i++) {
            String[] items = string[i].split(",");
            int tag = StringUtils.parseIntOrZero(items[0], null);
            String text = items[1];

            Button b = (Button) inflater.inflate(R.layout.halna_button, null);
            b.setText(text);
            b.setTag(tag);

            buttons.add(b);
        }
    }

    /**
     * Walks the rows cyclically from start, wrapping at 4, and returns the first row with
     * children, or -1 after a full lap finds none. E.g. start 3, with rows 3 and 0 empty and row 1
     * filled, returns 1. A start of 4 or more begins at row 0.
     */
    private int findNonEmptyLayout(int start) {
        int first = start;
        if (4 <= first) {
            first = 0;
        }
        int offset = first;

        while (0 == toolbarLayouts[offset].getChildCount()) {
            offset++;

            if (4 <= offset) {
                offset = 0;
            }

            if (offset == first) {
                offset = -1;
                break;
            }
        }
        return offset;
    }

    /**
     * Portrait moves the start forward by the number of rows shown, modulo 4: two rows cycle 0, 2,
     * 0 and one row cycles 0, 1, 2, 3. Landscape alternates between the two pairs.
     */
    private void toggleBarSet() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitStartBar += portraitBarCount;
            portraitStartBar %= 4;
        } else {
            landscapeCurrentBar++;
            landscapeCurrentBar %= 2;
        }
        updateLayout();
    }

    /**
     * Indices outside 0..3 are ignored; a row is visible exactly when it holds buttons.
     */
    private void updateLayoutVisibility(int i) {
        if (0 > i || 3 < i) {
            return;
        }
        if (0 == toolbarLayouts[i].getChildCount()) {
            toolbarLayouts[i].setVisibility(View.GONE);
        } else {
            toolbarLayouts[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recomputes row placement and visibility from the orientation and counters, then sizes the
     * change-bar button and sets its icon. The counter setters and setBarButtons each call it
     * after their changes.
     */
    public void updateLayout() {
        Settings settings = new Settings(context);
        // When settings hide the toolbar, the method returns at once and nothing else is updated,
        // the change-bar icon included.
        if (settings.isToolbarVisible() == false) {
            setVisibility(View.GONE);
            return;
        }
        Configuration config = getResources().getConfiguration();

        // Fresh params on each call drop any rules left over from the other orientation.
        RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        params0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params0.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolbarLayouts[0].setLayoutParams(params0);

        // Portrait stacks rows 0-3 vertically, each below the previous one.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params1.addRule(RelativeLayout.BELOW, R.id.toolbar0);
            toolbarLayouts[1].setLayoutParams(params1);

            params2.addRule(RelativeLayout.BELOW, R.id.toolbar1);
            toolbarLayouts[2].setLayoutParams(params2);

            params3.addRule(RelativeLayout.BELOW, R.id.toolbar2);
            toolbarLayouts[3].setLayoutParams(params3);

            // Show the active portraitBarCount rows starting from portraitStartBar;
            // rows with no buttons are silently skipped (findNonEmptyLayout).
            for (int i = 0; i < 4; i++) {
                toolbarLayouts[i].setVisibility(View.GONE);
            }
            // Each pass starts after the row just shown. E.g. start 3 with two rows shows row 3
            // and then, after wrapping, row 0 when both hold buttons. The loop stops early once
            // findNonEmptyLayout returns -1.
            int current = portraitStartBar;
            for (int i = 0; i < portraitBarCount; i++) {
                current = findNonEmptyLayout(current);
                if (current < 0) {
                    break;
                }
                toolbarLayouts[current++].setVisibility(View.VISIBLE);
            }
        } else {
            // Landscape forms two lines of two rows: rows 0 and 1 side by side on top, rows 2 and
            // 3 side by side below them.
            params1.addRule(RelativeLayout.RIGHT_OF, R.id.toolbar0);
            toolbarLayouts[1].setLayoutParams(params1);

            params2.addRule(RelativeLayout.BELOW, R.id.toolbar0);
            toolbarLayouts[2].setLayoutParams(params2);

            params3.addRule(RelativeLayout.RIGHT_OF, R.id.toolbar2);
            params3.addRule(RelativeLayout.BELOW, R.id.toolbar0);
            toolbarLayouts[3].setLayoutParams(params3);

            switch (landscapeBarCount) {
                case 2: // two-bar layout: show every row that has buttons, ignoring landscapeCurrentBar
                    for (int i = 0; i < 4; i++) {
                        updateLayoutVisibility(i);
                    }
                    break;

                case 1: // one-bar layout: landscapeCurrentBar selects rows 0-1 or rows 2-3
                    {
                        // base1 is 0 for an even landscapeCurrentBar and 2 for an odd one. If the
                        // selected pair has no buttons, the other pair is made visible instead;
                        // e.g. current 1 with rows 2 and 3 empty shows rows 0 and 1. Otherwise the
                        // other pair is hidden.
                        int base1 = ((landscapeCurrentBar % 2) * 2);
                        updateLayoutVisibility(base1);
                        updateLayoutVisibility(base1 + 1);
                        if (toolbarLayouts[base1].getVisibility() == View.GONE && toolbarLayouts[base1 + 1].getVisibility() == View.GONE) {
                            base1 = (((landscapeCurrentBar + 1) % 2) * 2);
                            toolbarLayouts[base1].setVisibility(View.VISIBLE);
                            toolbarLayouts[base1 + 1].setVisibility(View.VISIBLE);
                        } else {
                            base1 = (((landscapeCurrentBar + 1) % 2) * 2);
                            toolbarLayouts[base1].setVisibility(View.GONE);
                            toolbarLayouts[base1 + 1].setVisibility(View.GONE);
                        }
                        break;
                    }
            }
        }

        // Size code 3 gives 50x40 dp and any other code 60x48 dp, matching the small and large
        // button heights.
        ViewGroup.LayoutParams params = changeBarButton.getLayoutParams();
        if (buttonSize == 3) {
            params.width = dpToPx(50);
            params.height = dpToPx(40);
        } else {
            params.width = dpToPx(60);
            params.height = dpToPx(48);
        }

        // The previous bitmap is recycled before a new one is decoded on each call. The down icon
        // shows while the second row or pair is active.
        if (changeBarBitmap != null) {
            changeBarBitmap.recycle();
        }
        changeBarBitmap = BitmapFactory.decodeResource(context.getResources(),
                isSecondBarActive() ? R.drawable.toolbar_down : R.drawable.toolbar_up);
        changeBarButton.setImageBitmap(changeBarBitmap);

        // The whole toolbar hides when no row holds a button, whatever the counters say.
        int childCount = 0;
        for (int i = 0; i < 4; i++) {
            childCount += toolbarLayouts[i].getChildCount();
        }
        if (0 == childCount) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unknown ids are ignored. The change applies to the pooled button whether or not it sits in a
     * row.
     */
    public void setButtonEnabled(int type, boolean b) {
        Button button = findButtonByTag(type);
        if (null == button) {
            return;
        }

        button.setEnabled(b);
    }

    /**
     * Each string lists the comma-separated button ids for one row. Only the first four strings
     * are used, and only those rows are cleared, so rows beyond the array keep their buttons. An
     * empty array changes nothing.
     */
    public void setBarButtons(String[] stringArray) {
        if (0 == stringArray.length) {
            return;
        }

        int count = stringArray.length;
        if (4 < count) {
            count = 4;
        }

        for (int i = 0; i < count; i++) {
            toolbarLayouts[i].removeAllViews();
        }

        for (int i = 0; i < count; i++) {
            String[] items = stringArray[i].split(",");

            for (int k = 0; k < items.length; k++) {
                if (0 == items[k].length()) {
                    continue;
                }

                // Three cases are skipped: tokens for which the parser leaves ocf[0] false,
                // unknown ids, and buttons already in a row. So each button appears once at most:
                // {"1,2", "2,3"} puts 1 and 2 in row 0 and only 3 in row 1.
                boolean[] ocf = new boolean[1];
                int value = StringUtils.parseIntOrZero(items[k], ocf);

                if (ocf[0] == false) {
                    continue;
                }

                Button button = findButtonByTag(value);
                if (button == null) {
                    continue;
                }

                if (button.getParent() != null) {
                    continue;
                }

                // The row params carry the exact pixel height, so every button added here matches
                // the current size code.
                applyButtonSize(button, buttonSize);
                toolbarLayouts[i].addView(button, new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, getButtonHeightPx(buttonSize)));
            }
        }

        // Start positions return to the first row and the first pair before the layout is redone;
        // the counts are kept.
        landscapeCurrentBar = 0;
        portraitStartBar = 0;

        updateLayout();
    }

    /**
     * Returns {portrait, landscape}, the order setCountBar reads back; getCurrentBar and
     * setCurrentBar use the same order.
     */
    public int[] getCountBar() {
        return new int[]{portraitBarCount, landscapeBarCount};
    }

    public int[] getCurrentBar() {
        return new int[]{portraitStartBar, landscapeCurrentBar};
    }

    /**
     * Resizes only buttons already in rows; other pooled buttons get the stored size when
     * setBarButtons places them. The change-bar button keeps its old size until the next
     * updateLayout.
     */
    public void setButtonSize(int value) {
        if (value == buttonSize) {
            return;
        }
        for (int i = 0; i < toolbarLayouts.length; i++){
            for (int k = 0; k < toolbarLayouts[i].getChildCount(); k++) {
                Button button = (Button)toolbarLayouts[i].getChildAt(k);
                // The row's layout params hold the exact height, so they take the new one too.
                button.getLayoutParams().height = getButtonHeightPx(value);
                applyButtonSize(button, value);
            }
        }
        buttonSize = value;
    }

    /**
     * Replaces the pool used by tag lookup and listener setup without touching the rows. The new
     * buttons need Integer tags for findButtonByTag.
     */
    public void setButtons(ArrayList<Button> buttons) {
        this.buttons = buttons;
    }

    /**
     * Expects at least two entries; each count is kept within 1..2 before the layout is redone.
     */
    public void setCountBar(int[] counts) {
        portraitBarCount = counts[0];
        landscapeBarCount = counts[1];

        if (portraitBarCount < 1) {
            portraitBarCount = 1;
        }
        if (2 < portraitBarCount) {
            portraitBarCount = 2;
        }

        if (landscapeBarCount < 1) {
            landscapeBarCount = 1;
        }
        if (2 < landscapeBarCount) {
            landscapeBarCount = 2;
        }

        updateLayout();
    }

    /**
     * Both values are kept within 0..3. updateLayout uses the landscape value modulo 2, so 3 acts
     * like 1.
     */
    public void setCurrentBar(int[] currents) {
        portraitStartBar = currents[0];
        landscapeCurrentBar = currents[1];

        if (portraitStartBar < 0) {
            portraitStartBar = 0;
        }
        if (3 < portraitStartBar) {
            portraitStartBar = 3;
        }

        if (landscapeCurrentBar < 0) {
            landscapeCurrentBar = 0;
        }
        if (3 < landscapeCurrentBar) {
            landscapeCurrentBar = 3;
        }

        updateLayout();
    }

    /**
     * Applies to every pooled button at the time of the call, in a row or not. Buttons brought in
     * later through setButtons need another call.
     */
    public void setOnButtonClickListener(View.OnClickListener listener) {
        for (Button button: buttons) {
            button.setOnClickListener(listener);
        }
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        // Vertical travel under 5 px is ignored. An upward fling (ending above its start) adds a
        // row, and a downward one removes a row.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            if (Math.abs(e1.getY() - e2.getY()) < 5.0f) {
                return true;
            }

            switchBar(0 < (e1.getY() - e2.getY()));
            return true;
        }

        // Fires only when the tap is not the first of a double tap, so a double tap does not move
        // to the next rows.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleBarSet();
            return super.onSingleTapConfirmed(e);
        }

    };
}
