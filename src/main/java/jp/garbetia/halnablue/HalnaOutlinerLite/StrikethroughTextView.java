/*
 * Single-line TextView that can draw a line through its vertical middle after the normal text. The
 * line colour follows setTextColor, and its thickness is one eighth of the text size in pixels,
 * rounded down.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 打ち消し線付きテキストボックスTextView
 */
public class StrikethroughTextView extends TextView {
    /**
     * Reused for every draw instead of being created per frame.
     */
    private final Paint paint = new Paint();
    /**
     * Line thickness in pixels, recomputed whenever the text size is set.
     */
    private int strokeWidth;
    private boolean strikeout = false;
    private int strikeColor = Color.argb(255, 0, 0, 0);

    public StrikethroughTextView(Context context) {
        this(context, null);
    }

    public StrikethroughTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Forces one line with 6 px left and right padding.
        setLines(1);
        setPadding(6, 0, 6, 0);

        // Starts with the default text colour.
        strikeColor = getTextColors().getDefaultColor();
        updateStrokeWidth();
    }

    private void updateStrokeWidth() {
        // getTextSize is in pixels, and setLineWidth takes the size in scaled points.
        setLineWidth(getTextSize() / getContext().getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Takes the size in scaled points, converts it to pixels, rounds, then divides by 8 with
     * integer division. For example, 20 sp at scaledDensity 2 gives 40.5, then 40, then a 5 px
     * line.
     */
    private void setLineWidth(float textSize) {
        //文字サイズから線の太さを算出
        double strokeWidth = textSize * getContext().getResources().getDisplayMetrics().scaledDensity;
        this.strokeWidth = (int) (0.5 + strokeWidth) / 8;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line is drawn after the text so it lies on top.
        super.onDraw(canvas);

        if (strikeout) {
            // 中心位置Yに線を引く
            int startY = getHeight() / 2;
            int endX = getWidth();
            paint.setColor(strikeColor);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawLine(0, startY, endX, startY, paint);
        }
    }

    /**
     * No redraw is requested here; the change shows on the next onDraw.
     */
    public void setStrikeout(boolean strikeout) {
        this.strikeout = strikeout;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        strikeColor = color;
    }

    /**
     * Both the superclass and setLineWidth treat size as scaled points, so the line thickness
     * tracks the text size.
     */
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        setLineWidth(size);
    }
}
