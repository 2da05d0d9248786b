/*
 * Pans an oversized child by dragging. onInterceptTouchEvent records where the finger lands and
 * takes the gesture once it moves beyond the touch slop. onTouchEvent then scrolls by each move's
 * delta through scrollToPosition, which clamps to the child's size. lastX and lastY are shared by
 * the two handlers, so every gesture must pass ACTION_DOWN through the intercept first.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose child may be wider and taller than the view; a drag scrolls both ways.
 */
public class TwoDScrollView extends FrameLayout {
    /**
     * Pixels a move must exceed on either axis before the gesture is taken from the children.
     */
    private final int touchSlop;
    private float lastX;
    private float lastY;
    /**
     * Cleared on every ACTION_DOWN and, once set, stays set for the rest of that gesture.
     */
    private boolean dragging = false;

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // The child takes the size it wants in both directions.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /**
     * Scrolls to (x, y), kept within the child's size.
     */
    public void scrollToPosition(int x, int y) {
        View child = getChildAt(0);
        // If the child is smaller than the view, the limit is 0 and nothing scrolls. For a child
        // 1500 wide in a view 1000 wide, x is held between 0 and 500.
        int maxX = child == null ? 0 : Math.max(0, child.getWidth() - getWidth());
        int maxY = child == null ? 0 : Math.max(0, child.getHeight() - getHeight());
        scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastX = event.getX();
            lastY = event.getY();
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // lastX and lastY are not updated while under the slop, so the first scroll in
            // onTouchEvent also covers the distance moved before the drag began.
            if (Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop) {
                dragging = true;
            }
            break;
        }
        // Once true, the rest of the gesture comes to onTouchEvent instead of the child.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moving the finger left lowers x, which gives a positive delta and scrolls right, so
            // the content follows the finger.
            scrollToPosition(getScrollX() + (int) (lastX - event.getX()),
                    getScrollY() + (int) (lastY - event.getY()));
            lastX = event.getX();
            lastY = event.getY();
        }
        // Always true so that the view keeps receiving the gesture's moves.
        return true;
    }
}
