/*
 * Shows one outline item as a title and a scrollable body, both SelectableTextView instances
 * inflated from a layout. A GestureDetector on the body alone reports double taps, with a
 * character offset, and confirmed single taps to a TextTapListener. The offset and scroll helpers
 * convert between character offsets and the ScrollView's vertical scroll through the body's
 * Layout. They do nothing, or return 0, until the text is laid out. Most other methods forward to
 * one or both text views.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * シングルペーン画面
 */
public class SinglePane extends LinearLayout {

    /**
     * Written by setOutlineItem and read only there.
     */
    private OutlineItem outlineItem;

    private SelectableTextView titleView;
    private SelectableTextView textView;
    private ScrollView scrollView;
    private View separator;
    private HorizontalScrollView titleScroll;

    private TextTapListener listener;
    private Context context;

    private GestureDetector gestureDetector;

    public SinglePane(Context context) {
        this(context, null);
    }

    public SinglePane(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated and every view field stays null.
        if (isInEditMode()) {
            return;
        }
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.single_pane, this);

        titleView = (SelectableTextView) findViewById(R.id.selectableTextView_title);
        titleScroll = (HorizontalScrollView) findViewById(R.id.scrollview_title);
        textView = (SelectableTextView) findViewById(R.id.selectableTextView_text);
        // The title starts at the body's pixel size; setTextSize later makes it 1.3 times the body
        // size.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize());
        gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                int offset = offsetAt(x, y);
                if (listener != null) {
                    listener.onDoubleTap(offset);
                }
                // Returning true consumes the double tap; the listener is optional.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (listener != null) {
                    listener.onSingleTap();
                }
                return true;
            }
        });
        textView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // When the detector reports an event as handled, such as the second touch of a
                // double tap, the body's own touch handling is skipped for it.
                return gestureDetector.onTouchEvent(event);
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        textView.setScrollView(scrollView);
        separator = findViewById(R.id.viewSeparator);
    }

    /**
     * x and y are already relative to the body TextView because the touch listener sits on it, and
     * no padding is subtracted. Returns 0 before layout.
     */
    private int offsetAt(int x, int y) {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return 0;
        }
        return layout.getOffsetForHorizontal(
                layout.getLineForVertical(y), x
        );
    }

    public void scrollPageDown() {
        textView.scrollPageDown();
    }

    public void highlightRange(int start, int end) {
        textView.highlightRange(start, end);
    }

    public void scrollPageUp() {
        textView.scrollPageUp();
    }

    public int getOffsetOfDisplayedEnd() {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return 0;
        }

        // The line found here is the one at scroll + half a line + the visible height; the offset
        // at its right edge is returned.
        int line = layout.getLineForVertical(getScroll() + textView.getLineHeight() / 2 + scrollView.getHeight());
        return layout.getOffsetForHorizontal(line, textView.getWidth());
    }

    /**
     * Looks half a line below the scroll position. This way a top line scrolled more than halfway
     * out of view is skipped in favour of the next one. For example, scroll 100 and line height 40
     * look at y = 120. Returns the offset at the start of that line.
     */
    public int getOffsetOfDisplayedTop() {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return 0;
        }
        int line = layout.getLineForVertical(getScroll() + textView.getLineHeight() / 2);
        return layout.getOffsetForHorizontal(line, 0);
    }

    public int getScroll() {
        return scrollView.getScrollY();
    }

    public int getSelectionEnd() {
        return textView.getSelectionEnd();
    }

    public int getSelectionStart() {
        return textView.getSelectionStart();
    }

    public float getTextSize() {
        return textView.getTextSize();
    }

    public CharSequence getText_Note() {
        return textView.getText();
    }

    public CharSequence getText_Title() {
        return titleView.getText();
    }

    public void setAutoLinkMask(int autoLinkMask) {
        textView.setAutoLinkMask(autoLinkMask);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        int border = StringUtils.invertColor(color);
        separator.setBackgroundColor(border);
    }

    public void setLineSpacing(float multiple) {
        textView.setLineSpacing(0, multiple);
    }

    /**
     * Scrolls so the line holding offset ends at the bottom edge. For example, line top 1000, view
     * height 600 and line height 40 give scroll 440, which shows 440 to 1040.
     */
    public void setOffsetToEnd(int offset) {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return;
        }
        int top = layout.getLineTop(layout.getLineForOffset(offset));
        setScroll(top - scrollView.getHeight() + textView.getLineHeight());
    }

    /**
     * Scrolls so the top of the line holding offset is at the top edge. Does nothing before
     * layout.
     */
    public void setOffsetToTop(int offset) {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return;
        }
        int top = layout.getLineTop(layout.getLineForOffset(offset));
        setScroll(top);
    }

    public void setOnActionListener(TextTapListener listener) {
        this.listener = listener;
    }

    /**
     * A null item clears both texts. The title's horizontal scroll is reset only when an item is
     * shown. The cursor is hidden in both cases.
     */
    public void setOutlineItem(OutlineItem outlineItem) {
        this.outlineItem = outlineItem;
        if (outlineItem != null) {
            titleView.setText(outlineItem.getTitleToShow());
            textView.setCursorVisible(false);
            textView.setText(this.outlineItem.getText());
            titleScroll.scrollTo(0, 0);
        } else {
            titleView.setText("");
            textView.setCursorVisible(false);
            textView.setText("");
        }
    }

    public void setScroll(int y) {
        scrollView.scrollTo(0, y);
    }

    public void setSearchWord(String keyword) {
        titleView.setSearchWord(keyword);
        textView.setSearchWord(keyword);
    }

    public void setTextColor_Note(int color) {
        textView.setTextColor(color);
    }

    public void setTextColor_Title(int color) {
        titleView.setTextColor(color);
    }

    /**
     * Both sizes are in scaled pixels, the unit of TextView.setTextSize(float), with the title 1.3
     * times the body.
     */
    public void setTextSize(float size) {
        titleView.setTextSize(size * 1.3f);
        textView.setTextSize(size);
    }

    /**
     * The double-tap offset is a character index into the body text, or 0 before layout.
     */
    public interface TextTapListener {
        void onDoubleTap(int offset);

        void onSingleTap();
    }
}
