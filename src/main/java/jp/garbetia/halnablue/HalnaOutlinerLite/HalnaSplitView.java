/*
 * Arranges two child panes side by side, stacked, or one at a time, where a slide animation
 * switches between them. onFinishInflate makes sure two children exist, adds a draggable Divider
 * and a floating SwitchButton, and starts in the side-by-side layout. onSizeChanged then sets size
 * limits and fills in any unset pane sizes, and applies the stored size after a delay. Pane sizes
 * are kept per orientation in paneWidths and paneHeights, indexed by orientationIndex, and the
 * layout methods, the drag listener and the Divider all share them. A confirmed tap on the switch
 * button calls toggle, which only acts in single-pane style.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class HalnaSplitView extends RelativeLayout {

	/**
	 * maxWidth and maxHeight stay 0 until onSizeChanged sets them to the view size minus the
	 * minimum, which leaves at least 60 px for the second pane.
	 */
	private int maxWidth    = 0;
	private int minWidth    = 60;
	private int maxHeight   = 0;
	private int minHeight   = 60;
	/**
	 * Raw screen coordinates and the first pane's size, captured on ACTION_DOWN of the separator;
	 * each ACTION_MOVE measures finger travel from these.
	 */
	private int touchStartX;
	private int touchStartY;
	private int startWidth  = 0;
	private int startHeight = 0;
	/**
	 * Last size seen by onSizeChanged; SwitchButton clamps its position inside it and converts
	 * between bottom offsets and top margins with it.
	 */
	private int viewWidth   = 0;
	private int viewHeight   = 0;

	private View firstPane   = null;
	private View secondPane  = null;
	/**
	 * Id of the first pane, used as the anchor for the second pane's RIGHT_OF and BELOW rules.
	 */
	private int  paneId = 0;

	private int separatorColor  = Color.parseColor("#FFAAAAAA");
	private int highlightColor  = Color.parseColor("#AAAAAAAA");

	/**
	 * Index 0 holds the portrait size and index 1 the landscape size; -1 means unset until
	 * onSizeChanged fills in a default.
	 */
	private int[]    paneWidths  = new int[2];
	private int[]    paneHeights = new int[2];

	//  0 : 縦表示時
	//  1 : 横表示時
	private int        orientationIndex = 0;

	/**
	 * separator stays in place; dragSeparator is a highlighted copy that is added only while a
	 * drag is in progress and removed on release.
	 */
	private Divider    separator;
	private Divider    dragSeparator;
	private SwitchButton switchButton;

	/**
	 * Only layoutSinglePane and the show methods change this, and toggle reads it to pick the
	 * slide direction.
	 */
	private int        animState        = 0;    //  0 : front,  1 : back
	//  0 : 2ペイン: 横表示
	//  1 : 2ペイン: 縦表示
	//  2 : 1ペイン
	private int        style            = 0;

	public HalnaSplitView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// In the layout editor no divider, button or listeners are created, so onFinishInflate and
		// onSizeChanged must return early there too.
		if(isInEditMode()) {
			return;
		}

		// Any negative entry is replaced with half a view dimension in onSizeChanged, unless
		// setPaneSizes stores a value first.
		paneWidths[0]  = -1;  //  DefaultValues
		paneHeights[0] = -1;  //  DefaultValues
		paneWidths[1]  = -1;  //  DefaultValues
		paneHeights[1] = -1;  //  DefaultValues

		separator = new Divider(getContext());
		separator.setOnTouchListener(paneTouchListener);
		// The drag copy gets no touch listener; the separator's listener moves it.
		dragSeparator = new Divider(getContext());
		dragSeparator.highlight();

		switchButton = new SwitchButton(getContext());

	}

	/**
	 * Rounds to the nearest pixel: 30 dp at density 1.5 gives (int)(45.5) = 45, and at density 2.0
	 * gives (int)(60.5) = 60.
	 */
	private int dpToPixels(float dp)
	{
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

		return  (int)(dp * metrics.density + 0.5f);
	}

	/**
	 * Clamps the stored size for the current orientation, writes the clamped value back, then
	 * moves the separator and resizes the first pane to match. Single-pane style also takes the
	 * height branch. For a 1080-wide view maxWidth is 1020, so a stored 1200 becomes 1020.
	 */
	private void applyPaneSize()
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)firstPane.getLayoutParams();

		if(style == 0) {
			// The minimum is checked last, so it wins on tiny views: at width 100, maxWidth is 40,
			// and the size is set to 40 and then raised to 60.
			if(paneWidths[orientationIndex] > maxWidth) {
				paneWidths[orientationIndex] = maxWidth;
			}
			if(paneWidths[orientationIndex] < minWidth) {
				paneWidths[orientationIndex] = minWidth;
			}

			separator.moveTo(paneWidths[orientationIndex]);
			params.width = paneWidths[orientationIndex];

		}
		else {
			if(paneHeights[orientationIndex] > maxHeight) {
				paneHeights[orientationIndex] = maxHeight;
			}
			if(paneHeights[orientationIndex] < minHeight) {
				paneHeights[orientationIndex] = minHeight;
			}

			separator.moveTo(paneHeights[orientationIndex]);
			params.height = paneHeights[orientationIndex];
		}
		firstPane.setLayoutParams(params);
		switchButton.updatePosition();
	}

	/**
	 * Both panes fill the parent and overlap, so visibility and the slide animations decide which
	 * one is seen.
	 */
	private void layoutSinglePane()
	{
		style = 2;

		separator.setVisibility(GONE);

		/*****************************************************************************/
		RelativeLayout.LayoutParams firstParams =
		    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		firstParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		firstParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		firstParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		firstPane.setLayoutParams(firstParams);

		// bringToFront puts the first pane after the separator and the button in drawing order, so
		// updatePosition below lifts the button back on top.
		firstPane.bringToFront();

		firstPane.setVisibility(VISIBLE);
		/*****************************************************************************/
		RelativeLayout.LayoutParams secondParams =
		    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		secondParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		secondParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		firstParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		secondPane.setLayoutParams(secondParams);

		secondPane.setVisibility(INVISIBLE);

		animState  = 0;   //  first pane

		switchButton.setVisibility(VISIBLE);
		switchButton.updatePosition();
	}

	/**
	 * The first pane takes the stored width at the left, and the second pane spans from its right
	 * edge to the parent's right edge.
	 */
	private void layoutHorizontal()
	{
		style = 0;
		// style is assigned before setDirection because Divider.moveTo and onDraw branch on this
		// field.
		separator.setDirection(0);

		/*****************************************************************************/
		RelativeLayout.LayoutParams firstParams =
		    new RelativeLayout.LayoutParams(paneWidths[orientationIndex], LayoutParams.FILL_PARENT);

		firstParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		firstParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		firstPane.setLayoutParams(firstParams);

		firstPane.setVisibility(VISIBLE);
		/*****************************************************************************/
		RelativeLayout.LayoutParams secondParams =
		    new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);

		// RIGHT_OF needs a real id for the first pane, which onFinishInflate guarantees.
		secondParams.addRule(RelativeLayout.RIGHT_OF, paneId);
		secondParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		secondParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		secondPane.setLayoutParams(secondParams);

		secondPane.setVisibility(VISIBLE);

		switchButton.setVisibility(INVISIBLE);
	}

	/**
	 * Any orientation other than portrait, including square or undefined, counts as landscape (1).
	 */
	private int getPortLand()
	{
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return  0;   //  縦
		}

		return  1;   //  横
	}

	/**
	 * Stacked layout: the first pane is on top with the stored height for the current orientation,
	 * and the second pane fills the rest below it.
	 */
	private void layoutVertical()
	{
		style = 1;
		separator.setDirection(1);

		/*****************************************************************************/
		RelativeLayout.LayoutParams firstParams =
		    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, paneHeights[orientationIndex]);

		firstParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		firstParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		firstPane.setLayoutParams(firstParams);

		firstPane.setVisibility(VISIBLE);

		/*****************************************************************************/
		RelativeLayout.LayoutParams secondParams =
		    new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		secondParams.addRule(RelativeLayout.BELOW, paneId);
		secondParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		secondParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		secondPane.setLayoutParams(secondParams);

		secondPane.setVisibility(VISIBLE);

		switchButton.setVisibility(INVISIBLE);
	}

	//  1ペイン (style 2) 時のみ有効
	public void showSecondPane()
	{
		// Slides the first pane out to the left by the full view width while the second slides in
		// from the right, each over 100 ms. Because fill-after is off, both views end at their
		// layout positions, and hideFirstPaneListener hides the first pane when its slide ends.
		// animState changes at once, so a toggle during the slide reverses the direction.
		if(style != 2)
			return;

		int dx = getWidth();

		final TranslateAnimation fromAnima= new TranslateAnimation(0, -dx, 0, 0);
		fromAnima.setDuration(100);
		fromAnima.setFillAfter(false);
		fromAnima.setAnimationListener(hideFirstPaneListener);

		final TranslateAnimation toAnima= new TranslateAnimation(dx, 0, 0, 0);
		toAnima.setDuration(100);
		toAnima.setFillAfter(false);

		secondPane.setVisibility(VISIBLE);
		firstPane.setAnimation(fromAnima);
		secondPane.setAnimation(toAnima);

		animState = 1;
	}

	/**
	 * Only non-negative arguments are stored; passing -1 keeps the current value. Nothing is
	 * relaid out here, so the values show at the next applyPaneSize or layout call.
	 */
	public void setPaneSizes(int p_width, int p_height, int l_width, int l_height)
	{
		if(p_width >= 0) {
			paneWidths[0] = p_width;
		}
		if(l_width >= 0) {
			paneWidths[1] = l_width;
		}
		if(p_height >= 0) {
			paneHeights[0] = p_height;
		}
		if(l_height >= 0) {
			paneHeights[1] = l_height;
		}
	}

	//  1ペイン (style 2) 時のみ有効:  First pane 表示
	public void showFirstPane()
	{
		// Mirror of showSecondPane: the first pane slides in from the left, the second slides out
		// to the right, and hideSecondPaneListener hides the second pane when the first pane's
		// slide ends.
		if(style != 2)
			return;

		int dx = getWidth();

		final TranslateAnimation fromAnima= new TranslateAnimation(-dx, 0, 0, 0);
		fromAnima.setDuration(100);
		fromAnima.setFillAfter(false);
		fromAnima.setAnimationListener(hideSecondPaneListener);

		final TranslateAnimation toAnima= new TranslateAnimation(0, dx, 0, 0);
		toAnima.setDuration(100);
		toAnima.setFillAfter(false);

		firstPane.setVisibility(VISIBLE);
		firstPane.setAnimation(fromAnima);
		secondPane.setAnimation(toAnima);

		animState = 0;
	}

	//  1ペイン (style 2) 時のみ有効: First pane のみ表示
	public void showFirstPaneOnly()
	{
		// Switches at once, with no animation.
		if(style != 2)
			return;

		firstPane.setVisibility(VISIBLE);
		secondPane.setVisibility(INVISIBLE);
		animState = 0;
	}

	//  1ペイン (style 2) 時のみ有効
	public void toggle()
	{
		if(style != 2)
			return;

		// 0 means the first pane is showing, so the second slides in; otherwise the first comes
		// back.
		if(animState == 0) {
			showSecondPane();
		}
		else {
			showFirstPane();
		}

	}

	public int getPaneHeight()
	{
		return  paneHeights[orientationIndex];
	}

	public int[] getPaneHeights()
	{
		// Returns the live array rather than a copy, so a caller writing to it changes the stored
		// sizes.
		return  paneHeights;
	}

	public int getPaneWidth()
	{
		return  paneWidths[orientationIndex];
	}

	public int[] getPaneWidths()
	{
		return  paneWidths;
	}

	public int getSeparatorColor()
	{
		return  separatorColor;
	}

	public int getStyle()
	{
		return  style;
	}

	public int getSwitchButtonColor()
	{
		return  switchButton.color;
	}

	public int[] getSwitchButtonXY()
	{
		// The result is ordered portraitX, portraitY, landscapeX, landscapeY, the same layout
		// setSwitchButtonXY expects.
		return  switchButton.getPositions();
	}
	/**************************************************************************/
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		if(isInEditMode()) {
			return;
		}

		//  Make sure there are two panes
		int childCount = getChildCount();
		// Missing panes become empty LinearLayouts so children 0 and 1 always exist; any children
		// beyond two stay in place but are not treated as panes.
		if(childCount == 0) {
			addView(new LinearLayout(getContext()));
			addView(new LinearLayout(getContext()));
		}
		else if(childCount == 1) {
			addView(new LinearLayout(getContext()));
		}

		firstPane  = getChildAt(0);
		secondPane = getChildAt(1);

		paneId = firstPane.getId();
		// -1 is View.NO_ID; the layout rules need an id, so 1 is assigned.
		if(paneId == -1) {
			paneId = 1;
			firstPane.setId(paneId);
		}

		// Added after the panes so they draw above them.
		addView(separator);
		addView(switchButton);
		switchButton.bringToFront();

		// Called directly because setStyle(0) would return early while style still holds its
		// initial 0.
		layoutHorizontal();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if(isInEditMode()) {
			return;
		}

		viewWidth  = w;
		viewHeight = h;

		// The orientation comes from the configuration, not from comparing w and h.
		orientationIndex = getPortLand();

		//  reset max size.
		maxWidth  = w - minWidth;
		maxHeight = h - minHeight;

		//  Set value for the first time.
		int p_width   = Math.min(w, h);
		int p_height  = Math.max(w, h);
		if(paneWidths[0] < 0) {
			paneWidths[0] = p_width / 2;
		}
		if(paneHeights[0] < 0) {
			paneHeights[0] = p_height / 2;
		}
		if(paneWidths[1] < 0) {
			paneWidths[1] = p_height / 2;
		}
		if(paneHeights[1] < 0) {
			paneHeights[1] = p_width / 2;
		}

		//  apply the pane size after a delay.
		Handler  handler  = new Handler();

		// The Handler belongs to the thread that called onSizeChanged, so applyPaneSize runs on
		// that thread about 500 ms after the worker posts it.
		Thread   thread   = new Thread(new Runnable() {
			@Override
			public void run() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						applyPaneSize();
					}
				}, 500);
			}
		});
		thread.start();
	}

	public void setSeparatorColor(final int color)
	{
		separatorColor = color;
		// The highlight keeps the RGB and uses alpha 170: 0xFF336699 gives 0xAA336699. The null
		// checks cover edit mode, where the constructor creates no dividers.
		highlightColor = Color.argb(170, Color.red(color), Color.green(color), Color.blue(color));

		if(separator != null) {
			separator.updateColor();
		}
		if(dragSeparator != null) {
			dragSeparator.updateColor();
		}
	}

	public void setStyle(int s)
	{
		// Unknown values fall through the switch and change nothing.
		if(style == s) {
			return;
		}   //  遷移する style が同じ場合処理しない。

		switch(s) {
			case  0:
				layoutHorizontal();
				break;

			case  1:
				layoutVertical();
				break;

			case  2:
				layoutSinglePane();
				break;
		}
	}

	public void setSwitchButtonColor(int color)
	{
		switchButton.setColor(color);
	}

	public void setSwitchButtonSize(int s)
	{
		switchButton.setSizeIndex(s);
	}

	public void setSwitchButtonXY(final int[] xy)
	{
		// The button is hidden, and 1000 ms later it moves to the new positions on this thread. It
		// reappears only if the style is then single-pane. xy holds portraitX, portraitY,
		// landscapeX, landscapeY as bottom offsets.
		switchButton.setVisibility(INVISIBLE);

		Handler  handler  = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				switchButton.setPositions(xy);
				if(style == 2) {
					switchButton.setVisibility(VISIBLE);
				}
			}
		}, 1000);
	}

	/**
	 * Handles separator drags. The new size is the start size plus finger travel, clamped: a start
	 * width of 540 with the finger moving from x=540 to x=400 gives 400, kept within 60..maxWidth.
	 */
	private OnTouchListener paneTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if((firstPane.getVisibility() == GONE) || (secondPane.getVisibility() == GONE)) {
				return  false;
			}

			int action = event.getAction();

			int touchX = (int)event.getRawX();
			int touchY = (int)event.getRawY();

			switch(action) {
				case MotionEvent.ACTION_OUTSIDE:
					break;

				case MotionEvent.ACTION_DOWN:
					touchStartX = touchX;
					startWidth  = firstPane.getWidth();
					touchStartY = touchY;
					startHeight = firstPane.getHeight();

					if(style == 1) {
						dragSeparator.setDirection(1);
						dragSeparator.moveTo(startHeight);
					}
					else {
						dragSeparator.setDirection(0);
						dragSeparator.moveTo(startWidth);
					}

					// The copy may still be attached from an earlier gesture; addView throws for a
					// view that already has a parent.
					ViewGroup parent = (ViewGroup)dragSeparator.getParent();
					if(parent != null) {
						parent.removeView(dragSeparator);
					}
					addView(dragSeparator);

					return  true;

				case MotionEvent.ACTION_MOVE:
					// Both axes are computed each time, and the style decides which one is used.
					int _newWidth = startWidth - (touchStartX - touchX);
					if(_newWidth > maxWidth) {
						_newWidth = maxWidth;
					}
					if(_newWidth < minWidth) {
						_newWidth = minWidth;
					}

					int _newHeight = startHeight - (touchStartY - touchY);
					if(_newHeight > maxHeight) {
						_newHeight = maxHeight;
					}
					if(_newHeight < minHeight) {
						_newHeight = minHeight;
					}

					if(style == 0) {
						dragSeparator.moveTo(_newWidth);
					}
					else {
						dragSeparator.moveTo(_newHeight);
					}

					return  true;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)firstPane.getLayoutParams();

					if(style == 0) {
						// Commits the copy's center. moveTo sets the margin to size minus
						// length/2, and getCenter adds half the width back: with length 60, a size
						// of 400 gives margin 370 and center 400.
						paneWidths[orientationIndex] = dragSeparator.getCenter();
						params.width = paneWidths[orientationIndex];
						separator.moveTo(paneWidths[orientationIndex]);
					}
					else {
						paneHeights[orientationIndex] = dragSeparator.getCenter();
						params.height = paneHeights[orientationIndex];
						separator.moveTo(paneHeights[orientationIndex]);
					}
					firstPane.setLayoutParams(params);

					removeView(dragSeparator);

					return  false;
			}

			return  true;
		}
	};

	/***************************************************************************************/
	//  Inner Classes
	/***************************************************************************************/
	class Divider extends View {
		/**
		 * The constructor replaces both with 6 dp and 30 dp in pixels. length is the view's extent
		 * across the line, which is its touch area, and thickness is the stroke width.
		 */
		private       int  thickness   = 6;
		private       int  length      = 40;
		private       boolean  highlighted;
		Paint paint     = new Paint();
		private       int  color;

		public Divider(Context context) {
			super(context);
			this.highlighted = false;
			color = separatorColor;

			thickness = dpToPixels(6);
			length    = dpToPixels(30);

			RelativeLayout.LayoutParams params;
			// The initial params depend on the style at construction time; setDirection later
			// replaces them.
			if(style == 0) {
				params = new RelativeLayout.LayoutParams(length, LayoutParams.FILL_PARENT);
			}
			else {
				params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, length);
			}

			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			setLayoutParams(params);

			bringToFront();
		}

		protected int getCenter() {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();

			if(style == 0) {
				return  params.leftMargin + getWidth() / 2;
			}
			else {
				return  params.topMargin + getHeight() / 2;
			}
		}

		/**
		 * Positions by margin so the line is centered on dx: with length 60, dx 540 gives
		 * leftMargin 510.
		 */
		protected void moveTo(int dx) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();

			if(style == 0) {
				params.leftMargin = dx - (length / 2);
				params.topMargin  = 0;
			}
			else {
				params.leftMargin = 0;
				params.topMargin  = dx - (length / 2);
			}

			setLayoutParams(params);
		}

		protected void updateColor() {
			// Reads the outer color fields, so setSeparatorColor must change them before calling
			// this.
			color = highlighted ? highlightColor : separatorColor;
			invalidate();
		}

		protected void setDirection(int horizontalOrVertical) {
			int  dx = 0;

			// Fresh params drop the alignment rules and the old margins, so moveTo then sets the
			// margin from the stored size.
			if(horizontalOrVertical == 0) {
				setLayoutParams(new RelativeLayout.LayoutParams(length, LayoutParams.FILL_PARENT));
				dx = paneWidths[orientationIndex];
			}
			else {
				setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, length));
				dx = paneHeights[orientationIndex];
			}
			moveTo(dx);

			setVisibility(VISIBLE);
			bringToFront();
		}

		protected void highlight() {
			// No invalidate is needed because this runs before the view is attached.
			color = highlightColor;
			highlighted = true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int startX = 0;
			int startY = 0;
			int stopX  = 0;
			int stopY  = 0;

			paint.setColor(color);
			paint.setStrokeWidth(thickness);

			// Draws a line through the middle of the view along its long axis.
			if(style == 0) {
				startX = (getWidth() / 2);
				stopY  = getHeight();
				stopX  = startX;
			}
			else {
				startY = (getHeight() / 2);
				stopX  = getWidth();
				stopY  = startY;
			}

			canvas.drawLine(startX, startY, stopX, stopY, paint);
		}
	}
	/******************************************************************************************/
	class SwitchButton extends View {
		/**
		 * Sizes in dp for big, middle and small; the constructor overwrites the pixel arrays'
		 * initial values from these.
		 */
		private int[] sizeWidthsDp  = {84, 60, 42};
		private int[] sizeHeightsDp = {63, 45, 32};
		private int[] sizeWidths    = {112, 80, 56};
		private int[] sizeHeights   = {84, 60, 42};
		/**
		 * Each position is stored as a left margin and a distance from the bottom, kept separately
		 * for portrait and landscape.
		 */
		private int   portraitX = 0;
		private int   portraitY = 0;
		private int   landscapeX = 0;
		private int   landscapeY = 0;
		private int   color = Color.parseColor("#22FF0000");
		private int   sizeIndex = 1;       //  0:Big,  1:Middle,  2:Small

		public SwitchButton(Context context)
		{
			super(context);

			for(int i = 0; i < sizeWidths.length; i++) {
				sizeWidths[i]  = dpToPixels(sizeWidthsDp[i]);
				sizeHeights[i] = dpToPixels(sizeHeightsDp[i]);
			}

			RelativeLayout.LayoutParams params =
			    new RelativeLayout.LayoutParams(sizeWidths[sizeIndex], sizeHeights[sizeIndex]);
			setLayoutParams(params);
			setColor(color);

			final GestureDetector detector = new GestureDetector(context, gestureListener);

			// Drags the button by its margins, clamped inside the view, and on release saves the
			// left and bottom offsets for the current orientation. Every event also goes to the
			// detector, so a tap triggers toggle.
			setOnTouchListener(new OnTouchListener() {
				int startLeftMargin = 0;
				int startTopMargin  = 0;
				int startY          = 0;
				int startX          = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();

					int touchX = (int)event.getRawX();
					int touchY = (int)event.getRawY();

					switch(action) {
						case MotionEvent.ACTION_OUTSIDE:
							break;

						case MotionEvent.ACTION_DOWN:
							RelativeLayout.LayoutParams startP = (RelativeLayout.LayoutParams)getLayoutParams();
							startLeftMargin = startP.leftMargin;
							startTopMargin = startP.topMargin;
							startX = touchX;
							startY = touchY;
							break;

						case MotionEvent.ACTION_MOVE:
							int leftMargin = startLeftMargin + (touchX - startX);
							int topMargin  = startTopMargin + (touchY - startY);
							// Keeps the button inside the view: with viewWidth 1080 and a button
							// 160 wide, left stays within 0..920.
							if((viewWidth - sizeWidths[sizeIndex]) < leftMargin) {
								leftMargin = viewWidth - sizeWidths[sizeIndex];
							}
							if(leftMargin < 0) {
								leftMargin = 0;
							}
							if((viewHeight - sizeHeights[sizeIndex]) < topMargin) {
								topMargin = viewHeight - sizeHeights[sizeIndex];
							}
							if(topMargin < 0) {
								topMargin = 0;
							}

							RelativeLayout.LayoutParams moveP = (RelativeLayout.LayoutParams)getLayoutParams();
							moveP.leftMargin = leftMargin;
							moveP.topMargin  = topMargin;
							setLayoutParams(moveP);

							detector.onTouchEvent(event);
							return  true;

						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							RelativeLayout.LayoutParams endP = (RelativeLayout.LayoutParams)getLayoutParams();
							int leftMargin_r = endP.leftMargin;
							// Converts the top margin to a bottom offset: viewHeight 1920, top
							// 1700 and height 120 give 100.
							int topMargin_r = viewHeight - (endP.topMargin + sizeHeights[sizeIndex]);

							if(getPortLand() == 0) {
								portraitX = leftMargin_r;
								portraitY = topMargin_r;
							}
							else {
								landscapeX = leftMargin_r;
								landscapeY = topMargin_r;
							}

					}

					detector.onTouchEvent(event);
					return  true;
				}
			});
		}

		public void setColor(int c) {
			color = c;
			BitmapDrawable d = (BitmapDrawable)getResources().getDrawable(R.drawable.switch_button);
			// SRC_IN keeps the drawable's alpha shape and fills it with the given color.
			d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
			this.setBackgroundDrawable(d);
		}

		public void moveTo(int left, int bottom) {
			// If either coordinate is negative, both reset to 0. Then each is clamped, the bottom
			// offset becomes a top margin, and the final values are saved for the current
			// orientation.
			if((left < 0) || (bottom < 0)) {
				left    = 0;
				bottom  = 0;
			}

			if((viewWidth - sizeWidths[sizeIndex]) < left) {
				left = viewWidth - sizeWidths[sizeIndex];
			}
			if(left < 0) {
				left = 0;
			}
			if((viewHeight - sizeHeights[sizeIndex]) < bottom) {
				bottom = viewHeight - sizeHeights[sizeIndex];
			}
			if(bottom < 0) {
				bottom = 0;
			}

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
			params.leftMargin = left;
			params.topMargin  = viewHeight - (bottom + sizeHeights[sizeIndex]);
			setLayoutParams(params);

			if(getPortLand() == 0) {
				portraitX = left;
				portraitY = bottom;
			}
			else {
				landscapeX = left;
				landscapeY = bottom;
			}
		}

		/****************************************************************************************/
		public void setPositions(final int[] p)
		{
			// Needs at least four entries, in the getPositions order.
			portraitX  = p[0];
			portraitY  = p[1];
			landscapeX = p[2];
			landscapeY = p[3];

			int left;
			int bottom;

			if(getPortLand() == 0) {
				left    = portraitX;
				bottom  = portraitY;
			}
			else {
				left    = landscapeX;
				bottom  = landscapeY;
			}

			moveTo(left, bottom);
		}

		public int[] getPositions()
		{
			final int[] p  = {portraitX, portraitY, landscapeX, landscapeY};
			return  p;
		}

		public void updatePosition()
		{
			// Reapplies the saved position for the current orientation and keeps the button above
			// the panes; it runs after pane resizes and style changes.
			bringToFront();

			int left;
			int bottom;

			if(getPortLand() == 0) {
				left    = portraitX;
				bottom  = portraitY;
			}
			else {
				left    = landscapeX;
				bottom  = landscapeY;
			}

			moveTo(left, bottom);
		}

		public void setSizeIndex(final int i) {
			sizeIndex = i;
			// Clamps to 0..2, replaces the params, then reapplies the position so the new size is
			// clamped again.
			if(i < 0) {
				sizeIndex = 0;
			}
			if(2 < sizeIndex) {
				sizeIndex = 2;
			}

			setLayoutParams(new RelativeLayout.LayoutParams(sizeWidths[sizeIndex], sizeHeights[sizeIndex]));
			updatePosition();
		}

		/***************************************************************************/
		GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				// toggle does nothing unless the style is single-pane.
				toggle();
				return  super.onSingleTapConfirmed(event);
			}
		};
	}

	/*******************************************************************************************/
	private final Animation.AnimationListener hideSecondPaneListener =
	    new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Runs when the first pane's slide-in ends, leaving only the first pane visible.
			secondPane.setVisibility(View.INVISIBLE);
		}
	};

	private final Animation.AnimationListener hideFirstPaneListener =
	    new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Runs when the first pane's slide-out ends; the second pane is made visible again in
			// case anything hid it during the slide.
			secondPane.setVisibility(View.VISIBLE);

			firstPane.setVisibility(View.INVISIBLE);
		}
	};
}
