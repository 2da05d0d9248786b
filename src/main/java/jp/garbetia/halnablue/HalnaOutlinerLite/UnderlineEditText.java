/*
 * Edit text that, while focused and when setDrawUnderline has enabled it, draws a thin line under
 * the text line holding the cursor. It offers spelling suggestions only after setDoSpellCheck has
 * turned them on. Moving the selection triggers a redraw, so the line follows the cursor.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class UnderlineEditText extends androidx.appcompat.widget.AppCompatEditText {
    private boolean drawUnderline = false;
    private int underlineColor = Color.parseColor("#a0ff3333");
    /**
     * False by default, so suggestions stay off until setDoSpellCheck(true) is called.
     */
    private boolean doSpellCheck = false;
    private Paint paint = new Paint();

    public UnderlineEditText(Context context) {
        this(context, null);
    }

    public UnderlineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(underlineColor);
        paint.setStrokeWidth(dpToPx(1));
    }

    /**
     * Rounds to the nearest pixel. For example, 1 dp at density 2.75 gives 2.75 + 0.5 = 3.25,
     * truncated to 3.
     */
    private int dpToPx(float dp) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return  (int)(dp * metrics.density + 0.5f);
    }

    public boolean getDrawUnderline() {
        return drawUnderline;
    }

    public int getUnderlineColor() {
        return underlineColor;
    }

    @Override
    public boolean isSuggestionsEnabled() {
        if (doSpellCheck) {
            return super.isSuggestionsEnabled();
        } else {
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawUnderline && hasFocus()) {
            Layout layout = getLayout();
            if (layout != null) {
                int startX = getPaddingLeft();
                int endX = getWidth() - getPaddingRight();

                int currentLineNo = layout.getLineForOffset(getSelectionEnd());

                // current line
                int cuurentLineBottom = layout.getLineBaseline(currentLineNo);
                // Layout coordinates start at the text area, so the top padding is added to get
                // view coordinates.
                int baseLineY = cuurentLineBottom + getPaddingTop();
                canvas.drawLine(startX, baseLineY, endX, baseLineY, paint);
            }
        }
        // The line is drawn first, so the text is painted over it.
        super.onDraw(canvas);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        invalidate();
    }

    public void setDoSpellCheck(boolean doSpellCheck) {
        this.doSpellCheck = doSpellCheck;

        int inputType = getInputType();
        // Setting the unchanged input type again makes the view re-apply its input setup, which
        // picks up the new isSuggestionsEnabled result.
        setInputType(inputType);
    }

    public void setDrawUnderline(boolean drawUnderline) {
        this.drawUnderline = drawUnderline;

        invalidate();
    }

    public void setUnderlineColor(int underlineColor) {
        this.underlineColor = underlineColor;

        paint.setColor(underlineColor);
    }
}
