/*
 * Shows outline items as a scrolling list with one row per item, and turns taps on rows into
 * ItemTapListener callbacks. A touch listener on the list passes every event to a GestureDetector.
 * The detector maps the tap point to a row position with pointToPosition and, for double taps, to
 * a character offset through the row's body TextView layout. The inner adapter reads the styling
 * fields (sizes, colours, spacing, link mask, check size) each time it binds a row, so setters
 * only affect rows bound afterwards, for example after refresh. Page and offset scrolling move the
 * list with setSelectionFromTop.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class SequencePane extends LinearLayout {

    /**
     * Created in the constructor: a plain ListView below Honeycomb, otherwise a
     * ScrollAwareListView.
     */
    public ListView listView;
    /**
     * Set by setOnActionListener. The gesture callbacks call it whenever a tap lands on a row.
     */
    private ItemTapListener listener;

    private OutlineAdapter adapter;
    private float titleSize = 20;
    private float bodySize = 14;
    private float lineSpacing = 1.0f;
    private int fontColor = Color.BLACK;
    private int selectionColor = Color.CYAN;
    private int autoLinkMask = 0;
    /**
     * Pixel size given to the check view of checked rows. setFontSize keeps the width at two
     * thirds of the height.
     */
    private int checkWidth;
    private int checkHeight;
    private Context context;

    /**
     * Shared with ScrollAwareListView so the fast-scroll bar is forced visible only once per
     * scroll burst.
     */
    private boolean fastScrollShown = false;

    public SequencePane(Context ctx) {
        this(ctx, null);
    }

    public SequencePane(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        //　リストビューを追加
        context = ctx;

        // Integer division truncates before doubling. For example, at density 2, dpToPx(20) is 40,
        // and (40/3)*2 gives 26.
        checkWidth = dpToPx(20);
        checkWidth = (checkWidth / 3) * 2;
        checkHeight = dpToPx((int) titleSize);

        // gestureListener is already set here because field initializers run after super() and
        // before the rest of this constructor.
        gestureDetector = new GestureDetector(context, gestureListener);
        // On older platforms the fast-scroll bar stays on. Otherwise it starts off and
        // ScrollAwareListView shows it only while scrolling.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            listView = new ListView(context);
            listView.setFastScrollEnabled(true);
        } else {
            listView = new ScrollAwareListView(context);
            listView.setFastScrollEnabled(false);
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The selector is transparent because the adapter tints each row's selection view itself.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false leaves the event to the list, so scrolling and clicks still work
                // alongside gesture detection.
                return false;
            }
        });

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(listView, listParams);
    }

    /**
     * Rounds to the nearest pixel. For example, 20 dp at density 1.5 gives 30 + 0.5 = 30.5, which
     * truncates to 30.
     */
    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * The double-tap callback also carries a character offset into the tapped row's body text.
     */
    public interface ItemTapListener {

        void onDoubleTap(int position, int offset);

        void onSingleTap(int position);
    }

    private GestureDetector gestureDetector;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();
            // Event coordinates come from the list's own touch listener, so they are already
            // relative to the list, as pointToPosition needs.
            int position = listView.pointToPosition(x, y);
            if (position != ListView.INVALID_POSITION) {
                int offset = getOffsetAt(x, y);
                listener.onDoubleTap(position, offset);
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
            if (position != ListView.INVALID_POSITION) {
                listener.onSingleTap(position);
            }
            return super.onSingleTapConfirmed(event);
        }
    };

    /**
     * Converts list coordinates to coordinates inside the row's body TextView. It subtracts the
     * row's left and top plus a fixed 6 px, then the TextView's left, left padding and top. It
     * then picks the line at that height and the character nearest that x. Returns 0 while the
     * text has no layout yet.
     */
    private int getOffsetAt(int x, int y) {
        View child = findChildAtY(y);
        //*** マジックナンバー ***
        x -= child.getLeft() + 6;
        y -= child.getTop() + 0;
        // Relies on the row's tag being the ViewHolder set by the adapter's getView.
        TextView textView = ((OutlineAdapter.ViewHolder) child.getTag()).text;

        x -= textView.getLeft() + textView.getPaddingLeft();
        y -= textView.getTop();

        Layout layout = textView.getLayout();
        if (layout == null) {
            return 0;
        }
        return layout.getOffsetForHorizontal(
                layout.getLineForVertical(y), x
        );
    }

    /**
     * Searches only the rows currently attached to the list, so it returns null for a row scrolled
     * out of view. Matching works for recycled views because getView rewrites holder.position on
     * every bind.
     */
    private View findViewByPosition(int position) {
        for (int childIndex = 0; childIndex < listView.getChildCount(); childIndex++) {
            View child = listView.getChildAt(childIndex);
            if (((OutlineAdapter.ViewHolder) child.getTag()).position == position) {
                return child;
            }
        }
        return null;
    }

    /**
     * Both row edges are inclusive, so a y on the border between two rows matches the upper row
     * first.
     */
    private View findChildAtY(int y) {
        int childCount = listView.getChildCount();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            View child = listView.getChildAt(childIndex);
            int top = child.getTop();
            int h = child.getHeight();
            if (top <= y && y <= top + h) {
                return child;
            }
        }
        return null;
    }

    /**
     * onScrollStateChanged forces the fast-scroll bar visible once, and every onScroll posts a
     * hide one second later. Earlier posts are not cancelled, so the bar hides about a second
     * after each onScroll callback. It then shows again on the next state change, because
     * fastScrollShown has been reset.
     */
    private class ScrollAwareListView extends ListView {

        public ScrollAwareListView(final Context context) {
            super(context);
            // スクロール時のみフレキシブルにスクロールバーを表示・非表示
            setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                @SuppressLint("NewApi")
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // after 1sec
                            listView.setFastScrollAlwaysVisible(false);
                            fastScrollShown = false;
                        }
                    }, 1000);

                }

                @Override
                @SuppressLint("NewApi")
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    //スクロールが始まった時だけ表示させる
                    if (fastScrollShown == false) {
                        listView.setFastScrollAlwaysVisible(true);
                        fastScrollShown = true;
                    }
                }
            });
        }
    }

    /**
     * Moves the content up by one list height less about one body line, so the old bottom line
     * stays visible. For example, bodySize 14 and lineSpacing 1.0 give lineHeight (int) 33.6 = 33.
     * With a list height of 800, scrollY is 767, and a first row at top -10 is placed at -777.
     */
    public void scrollPageDown() {
        int lineHeight = (int) ((bodySize * 2.4f) * lineSpacing);

        // An empty or not yet laid out list has no row to move.
        if (listView.getChildCount() == 0) return;
        //直接上下にスクロール
        int firstVisible = listView.getFirstVisiblePosition();
        int firstVisibleTop = listView.getChildAt(0).getTop();
        //少し重ねるので高さを調整
        int scrollY = listView.getHeight() - lineHeight;

        // Keeps the same first row but places its top scrollY pixels higher.
        listView.setSelectionFromTop(firstVisible, firstVisibleTop - scrollY);
    }

    public void scrollToOffset(final int position, int offset) {
        View view = findViewByPosition(position);
        if (view == null) {
            return;
        }

        TextView textView = ((OutlineAdapter.ViewHolder) view.getTag()).text;

        Layout layout = textView.getLayout();
        if (layout == null) {
            return;
        }
        int line = layout.getLineForOffset(offset);
        //*** マジックナンバー ***
        final int scrollY = textView.getTop() + 0 + (line + 2) * textView.getLineHeight() - listView.getHeight();
        // With the row's own top added, a value of zero or less means the target line and the one
        // after it already fit above the bottom edge, so no scroll is needed.
        if (view.getTop() + scrollY <= 0) {
            return;
        }

        // The runnable runs half a second later on this thread's looper, using position and
        // scrollY captured now.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                listView.setSelectionFromTop(position, -scrollY);
            }
        }, 500);
    }

    /**
     * The mirror of scrollPageDown: the first row's top moves down by one list height less about
     * one body line.
     */
    public void scrollPageUp() {
        int lineHeight = (int) ((bodySize * 2.4f) * lineSpacing);

        // An empty or not yet laid out list has no row to move.
        if (listView.getChildCount() == 0) return;
        //直接上下にスクロール
        int firstVisible = listView.getFirstVisiblePosition();
        int firstVisibleTop = listView.getChildAt(0).getTop();
        //少し重ねるので高さを調整
        int scrollY = listView.getHeight() - lineHeight;

        listView.setSelectionFromTop(firstVisible, firstVisibleTop + scrollY);
    }

    /**
     * Needs an adapter already set through setAdapter or a non-null setOutlineView.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void setAdapter(OutlineAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    /**
     * Stored only; each row picks it up the next time getView binds it.
     */
    public void setAutoLinkMask(int autoLinkMask) {
        this.autoLinkMask = autoLinkMask;
    }

    /**
     * Also draws the row dividers, 2 px high, in the inverted background colour.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        int border = StringUtils.invertColor(color);
        listView.setDivider(new ColorDrawable(border));
        listView.setDividerHeight(2);
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * Clamps the size to 8 to 48. For example, 10 gives titleSize 12 and checkHeight dpToPx((int)
     * 21.6) = dpToPx(21), which is 42 at density 2, so checkWidth is 28. No row is rebound here.
     */
    public void setFontSize(float fontSize) {
        //フォントサイズの最小値・最大値を網羅
        if (fontSize < 8) {
            fontSize = 8;
        }
        if (fontSize > 48) {
            fontSize = 48;
        }
        bodySize = fontSize;
        titleSize = fontSize * 1.2f;
        checkHeight = dpToPx((int) (titleSize * 1.8));
        checkWidth = (checkHeight / 3) * 2;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setOnActionListener(ItemTapListener listener) {
        this.listener = listener;
    }

    /**
     * A null view detaches the list's adapter. Otherwise each call builds a new adapter over the
     * given view.
     */
    public void setOutlineView(final OutlineView outlineView) {
        if (outlineView == null) {
            adapter = null;
        } else {
            adapter = new OutlineAdapter(context, outlineView);
        }
        listView.setAdapter(adapter);
    }

    public void setSelection(int position) {
        listView.setSelection(position);
    }

    public void setSelectionColor(int selectionColor) {
        this.selectionColor = selectionColor;
    }

    /**
     * Items come from outlineView by position. getItem and getItemId return fixed null and 0, so
     * callers look items up through the outline view instead.
     */
    private class OutlineAdapter extends BaseAdapter {

        private Context context;
        private OutlineView outlineView;

        public OutlineAdapter(Context context, OutlineView outlineView) {
            this.context = context;
            this.outlineView = outlineView;
        }

        @Override
        public int getCount() {
            return outlineView.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.sequence_pane_item, null);

                holder = new ViewHolder();
                holder.title = (StrikethroughTextView) view.findViewById(R.id.viewMode_textViewTitle);
                holder.text = (TextView) view.findViewById(R.id.viewMode_textViewText);
                holder.check = view.findViewById(R.id.viewMode_viewCheck);
                holder.selection = view.findViewById(R.id.viewMode_viewSelection);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Stored on every bind so findViewByPosition still matches after the view is recycled
            // for another position.
            holder.position = position;

            OutlineItem item = outlineView.itemAt(position);
            holder.title.setText(item.getTitleToShow());
            // TextView applies the mask when text is set, so it is set first.
            holder.text.setAutoLinkMask(autoLinkMask);
            holder.text.setText(item.getText());
            holder.title.setTextSize(titleSize);
            holder.text.setTextSize(bodySize);
            holder.text.setLineSpacing(0, lineSpacing);

            // Zero means the item has no colour, and the title falls back to fontColor. This means
            // a fully transparent item colour cannot be shown. The body always uses fontColor.
            int color = item.getColor();
            if (color == 0) {
                color = fontColor;
            }
            holder.title.setTextColor(color);
            holder.text.setTextColor(fontColor);

            // The selection view is reset to transparent on the other branch because recycled
            // views may carry an earlier tint.
            if (item.isCurrentItem()) {
                holder.selection.setBackgroundColor(selectionColor);
            } else {
                holder.selection.setBackgroundColor(Color.TRANSPARENT);
            }

            holder.title.setStrikeout(item.getStrikeOut());
            // The check is resized on every bind because setFontSize can change checkWidth and
            // checkHeight between binds.
            if (item.getCheck()) {
                ViewGroup.LayoutParams params = holder.check.getLayoutParams();
                params.width = checkWidth;
                params.height = checkHeight;
                holder.check.setLayoutParams(params);
                holder.check.setVisibility(VISIBLE);
            } else {
                holder.check.setVisibility(GONE);
            }

            return view;
        }

        /**
         * position is the adapter position this view was last bound to.
         */
        public class ViewHolder {
            StrikethroughTextView title;
            TextView text;
            View check;
            View selection;
            int position;
        }
    }
}
