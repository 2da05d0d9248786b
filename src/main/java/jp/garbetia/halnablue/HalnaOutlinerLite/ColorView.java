/*
 * A plain View that fills its padded area with one solid color, using a single reused Paint and
 * Rect. setColor updates the paint and invalidates the view so the next onDraw repaints.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ColorView extends View {

	/**
	 * 0 is fully transparent in ARGB, so nothing visible is drawn until setColor is called.
	 */
	private int color = 0;
	private Paint paint = new Paint();
	private Rect bounds;

	public ColorView(Context context) {
		this(context, null);
	}
	public ColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(color);
		bounds = new Rect();
	}

	public int getColor() {
		return color;
	}
	/**
	 * Bounds are recomputed on every draw from the current size and padding, so the rectangle
	 * follows layout changes without any size callback. For example, a 100x40 view with 4 px
	 * padding on each side fills (4,4) to (96,36).
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int left = getPaddingLeft(),
			right = getWidth() - getPaddingRight(),
			top = getPaddingTop(),
			bottom = getHeight() - getPaddingBottom();
		bounds.set(left, top, right, bottom);
		canvas.drawRect(bounds, paint);
	}
	public void setColor(int color) {
		this.color = color;
		paint.setColor(color);
		invalidate();
	}

}
