/*
 * A view row for one outline node. It keeps the node's state in an OutlineItemData and redraws
 * icons, title, colors, check mark and indentation from that state in refresh. Most setters change
 * the data and call refresh; suspendRefresh and resumeRefresh let a caller batch several setters
 * into one redraw. Touches on the title go through a gesture detector that forwards double tap,
 * long press and single tap to the owning OutlineView. Clicks on the tree mark switch the folding
 * state and tell the view to fold or unfold. treeStatus 0 means no children, and only 1 counts as
 * expanded in isExpanded.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class OutlineItem extends LinearLayout implements View.OnClickListener {
    private OutlineItemData data;

    private OutlineView outlineView = null;
    private GestureDetector gestureDetector;

    private LinearLayout itemLayout;

    private View treeMarkView;
    private LinearLayout treeMarkLayout;
    private LinearLayout titleLayout;
    private ImageView checkView; //チェックマークを表示
    private View markView;
    private StrikethroughTextView titleView;

    /**
     * Shared by all instances; computed once from the first context that asks, and -1 means not
     * yet computed.
     */
    private static int maxWidth = -1;

    // 暫定措置フラグ
    private boolean refreshEnabled = true;

    // ジェスチャー検出
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Double tap selects this item through the view and notifies its listener.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            outlineView.selectAndNotifyListener(OutlineItem.this);
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            outlineView.selectAndNotifyMoved(OutlineItem.this);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            outlineView.focusItem(OutlineItem.this);
            return super.onSingleTapConfirmed(e);
        }
    };

    /**
     * Brings the tree mark in line with whether the view reports children: an item with children
     * and status 0 (or below) becomes 2, a childless item becomes 0, and an item already at 1 or 2
     * with children is left alone. It redraws only when the status changes.
     */
    public void toggleTreeStatus(){
        if(outlineView.hasChildren(this)) {
            if(data.treeStatus <= 0) {
                data.treeStatus = 2;
                this.refresh();
            }
        }
        else {
            if(data.treeStatus != 0) {
                data.treeStatus = 0;
                this.refresh();
            }
        }
    }

    public OutlineItem(Context context, final OutlineView ol, int itemId) {
        super(context);

        outlineView = ol;
        data = new OutlineItemData();
        data.itemId = itemId;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.outline_item, this);

        itemLayout = (LinearLayout)this.findViewById(R.id.outlineItem);

        treeMarkView = this.findViewById(R.id.outlineItem_viewTreeMark);
        treeMarkLayout = (LinearLayout)this.findViewById(R.id.outlineItem_layoutTreeMark);
        titleLayout = (LinearLayout)this.findViewById(R.id.outlineItem_layoutTitle);
        checkView = (ImageView) this.findViewById(R.id.outlineItem_imageViewCheck);
        markView = this.findViewById(R.id.outlineItem_mark);
        titleView = (StrikethroughTextView)this.findViewById(R.id.outlineItem_strikethroughTextView);
        // The title can be as wide as the larger screen side, and never less than 1000 pixels.
        titleView.setMaxWidth(computeMaxWidth(context));

        gestureDetector = new GestureDetector(context, gestureListener);

        titleLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);

                // Returning false leaves the touch unconsumed, so normal click handling still runs
                // after the gesture detector sees it.
                return false;
            }
        });

        // Only the tree mark area reaches onClick; title touches go through the gesture detector.
        treeMarkLayout.setOnClickListener(this);

        // Draws the initial state from the default data, so a new item starts visible with the
        // no-children icon and zero indent.
        refresh();
    }

    /**
     * Example: a 720x1280 display gives 1280, and a 480x800 display gives 1000 because of the
     * floor.
     */
    private static int computeMaxWidth(Context context) {
        if(maxWidth < 0) {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            maxWidth = Math.max(
                    windowManager.getDefaultDisplay().getWidth(),
                    windowManager.getDefaultDisplay().getHeight()
            );

            if(maxWidth < 1000) {
                maxWidth = 1000;
            }
        }

        return maxWidth;
    }

    /**
     * Copies the content fields only; itemId, treeStatus, visible and mark keep this item's
     * values. Each string is copied, and a null source string would throw here.
     */
    public void copyFrom(OutlineItemData itemData) {
        data.title = new String(itemData.title);
        data.text = new String(itemData.text);
        data.depth = itemData.depth;
        data.check = itemData.check;
        data.strikeOut = itemData.strikeOut;
        data.color = itemData.color;
        data.otherBlock = new String(itemData.otherBlock);

        this.refresh();
    }

    /**
     * Case-insensitive substring match on title or text, lowercasing with a fixed English locale.
     * A null needle never matches; an empty needle matches every item because contains("") is
     * true.
     */
    public boolean matchesSearch(String needle) {
        if(needle == null) {
            return false;
        }

        String needle_lower = needle.toLowerCase(Locale.ENGLISH);

        // タイトルでの一致
        boolean is_match = false;
        is_match |= data.title.toLowerCase(Locale.ENGLISH).contains(needle_lower);

        // テキストでの一致
        is_match |= data.text.toLowerCase(Locale.ENGLISH).contains(needle_lower);

        return is_match;
    }

    // 表示用データを複製した新しいオブジェクトを作る
    public OutlineItemData cloneData() {
        // The same field set as copyFrom, so the clone keeps the default itemId (-1), treeStatus,
        // visible and mark.
        OutlineItemData result = new OutlineItemData();

        result.title = new String(data.title);
        result.text = new String(data.text);
        result.depth = data.depth;
        result.check = data.check;
        result.strikeOut = data.strikeOut;
        result.color = data.color;
        result.otherBlock = new String(data.otherBlock);

        return result;
    }

    /**
     * Only status 1 is expanded; 0 (no children) and 2 both return false.
     */
    public boolean isExpanded()
    {
        boolean result = true;
        if(data.treeStatus != 1) {
            result = false;
        }
        return result;
    }

    public boolean isCurrentItem() {
        // Identity comparison with the view's selected item; this drives the highlight in refresh.
        return outlineView.selectedItem == this;
    }

    /**
     * Redraws everything from data: visibility, tree icon, sizes, decorations, title text,
     * selection highlight and indentation. The view's current font and icon sizes are read on each
     * call, so a size change shows after the next refresh.
     */
    public void refresh() {
        if (!refreshEnabled) {
            // ワークアラウンド
            return;
        }

        if (data.visible) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }

        // Any status other than 0, 1 or 2 leaves the previous icon in place.
        switch (data.treeStatus) {
            case 0:
                treeMarkView.setBackgroundDrawable(outlineView.noChildIcon);
                break;
            case 1:
                treeMarkView.setBackgroundDrawable(outlineView.expandIcon);
                break;
            case 2:
                treeMarkView.setBackgroundDrawable(outlineView.collapseIcon);
                break;
        }

        final float titleSize = outlineView.getNodeFontSize();
        final int sizeIconDrawable = outlineView.getIconSize();
        titleView.setTextSize(titleSize);

        ViewGroup.LayoutParams layoutParams = treeMarkView.getLayoutParams();
        layoutParams.width = sizeIconDrawable;
        layoutParams.height = sizeIconDrawable;
        treeMarkView.setLayoutParams(layoutParams);


        // Without a listener on the view, strike-through, mark, custom color and check are all
        // drawn off, whatever the data holds.
        if(outlineView.hasListener()) {
            titleView.setStrikeout(data.strikeOut);

            if(data.mark) {
                markView.setBackgroundColor(outlineView.getMarkColor());
            } else {
                markView.setBackgroundColor(Color.TRANSPARENT); // 色なし
            }

            if (data.color.length() == 0) {
                titleView.setTextColor(outlineView.getNodeFontColor());
            } else {
                titleView.setTextColor(this.getColor());
            }

            if(data.check) {
                // サイズの変更のみ
                ViewGroup.LayoutParams check_params = checkView.getLayoutParams();
                // Integer division happens first: with 40-pixel icons the width is 40 / 3 * 2 =
                // 26.
                check_params.width = sizeIconDrawable / 3 * 2;
                check_params.height = sizeIconDrawable;
                checkView.setLayoutParams(check_params);

                checkView.setVisibility(View.VISIBLE);
            } else {
                checkView.setVisibility(View.GONE);
            }
        } else {
            markView.setBackgroundColor(Color.TRANSPARENT); // 色なし
            titleView.setTextColor(outlineView.getNodeFontColor());
            titleView.setStrikeout(false);

            checkView.setVisibility(View.GONE);
        }
        // ここから共通処理
        titleView.setText(getTitleToShow(), TextView.BufferType.SPANNABLE);

        // Selected
        if(isCurrentItem()) {
            titleLayout.setBackgroundColor(outlineView.getSelectedNodeColor());
        } else {
            titleLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // Indentation is depth times icon size; depth 2 with 40-pixel icons gives 80 pixels of
        // left padding, which getItemX reads back.
        itemLayout.setPadding(sizeIconDrawable * data.depth, 0, 0, 0);
    }

    /**
     * Updates only the title text and ignores refreshEnabled.
     */
    public void refreshTitle(){
        titleView.setText(getTitleToShow(), TextView.BufferType.SPANNABLE);
    }

    public void suspendRefresh(){
        refreshEnabled = false;
    }

    public boolean getCheck(){
        return data.check;
    }

    /**
     * The color is stored as hex digits without '#'; an empty string means no color and returns 0,
     * which setColor also treats as no color.
     */
    public int getColor() {
        if (data.color.length() == 0) {
            return 0;
        }

        return StringUtils.parseColorOrZero("#" + data.color, null);
    }

    public String getColorString(){
        return data.color;
    }

    public int getDepth(){
        return data.depth;
    }

    public int getItemId(){
        return data.itemId;
    }

    /**
     * Width of the row after the indentation, using the layout's current measured width.
     */
    public int getItemWidth(){
        final int w = getItemX();

        return itemLayout.getWidth() - w;
    }

    public int getItemX(){
        return itemLayout.getPaddingLeft();
    }

    public boolean getMark(){
        return data.mark;
    }

    /**
     * Returns the live data object, not a copy, so changes through it skip refresh.
     */
    public OutlineItemData getOIClass(){
        return this.data;
    }

    public boolean getOIVisibility(){
        return data.visible;
    }

    public String getOtherBlock(){
        return data.otherBlock;
    }

    public boolean getStrikeOut(){
        return data.strikeOut;
    }

    public String getText(){
        return data.text;
    }

    public String getTitle(){
        return data.title;
    }

    public int getTitleHeight(){
        return titleView.getHeight();
    }

    /**
     * With a stored title, the result is whatever the view's displayTitle returns. Without one,
     * that result is followed by the first-line preview of the text, or by the default title
     * string when the text is empty too.
     */
    public String getTitleToShow(){
        if(getTitle().isEmpty()){
            String num_text ="";
            num_text += outlineView.displayTitle(this);
            if(data.text.isEmpty()){
                num_text += getResources().getString(R.string.default_title);
            }else{
                num_text += StringUtils.firstLinePreview(data.text);
            }
            return num_text;
        }else{
            return outlineView.displayTitle(this);
        }
    }

    public int getTreeStatus(){
        return data.treeStatus;
    }

    /**
     * Re-enables refresh and redraws once, applying every change made while suspended.
     */
    public void resumeRefresh(){
        refreshEnabled = true;
        refresh();
    }

    /**
     * On the tree mark, 1 and 2 swap, the row redraws, and then the view folds or unfolds. Status
     * 0 does nothing. Any other view just focuses the item.
     */
    @Override
    public void onClick(View v) {
        final int VID = v.getId();
        if(VID == R.id.outlineItem_layoutTreeMark) {
            switch(data.treeStatus) {
            case 1:
                data.treeStatus = 2;
                this.refresh();

                outlineView.toggleFolding(this);
                break;
            case 2:
                data.treeStatus = 1;
                this.refresh();

                outlineView.toggleFolding(this);
                break;
            }
        } else {
            outlineView.focusItem(this);
        }
    }

    public void setCheck(boolean check){
        if(data.check != check){
            data.check = check;
            this.refresh();
        }
    }

    /**
     * Comparing with the parsed current color skips the update when nothing changes. The stored
     * string is the hex form of the int, cut by takeLast to 6 characters, and 0 clears the color.
     */
    public void setColor(int newColor) {
        if(newColor == this.getColor()) {
            return;
        }

        if(newColor == 0) { // 色なし
            data.color = "";
        } else {
            data.color = StringUtils.takeLast(Integer.toHexString(newColor), 6);
        }

        this.refresh();
    }

    /**
     * The string is cut by takeLast to 6 characters and parsed with a '#' prefix. The one-element
     * array receives whether parsing succeeded, and a failed parse clears the color.
     */
    public void setColor(String newColor) {
        boolean[] has_color_temp = new boolean[1];
        newColor = StringUtils.takeLast(newColor, 6);

        int color = StringUtils.parseColorOrZero("#" + newColor, has_color_temp);

        if(has_color_temp[0]) {
            setColor(color);
        } else {
            setColor(0); // 色なし
        }
    }

    public void setDepth(int newDepth){
        // Negative depths are clamped to 0; OPML import relies on this for outlines outside
        // opml/body.
        data.depth = newDepth;

        if (data.depth < 0) {
            data.depth = 0;
        }

        this.refresh();
    }

    public void setItemId(int id) {
        data.itemId = id;
    }

    public void setMark(boolean mark){
        if(data.mark != mark){
            data.mark = mark;
            this.refresh();
        }
    }

    /**
     * Adopts the given object without copying, so the caller and this item share it afterwards.
     */
    public void setOIClass(OutlineItemData newData){
        data = newData;
        this.refresh();
    }

    /**
     * Sets the view visibility directly instead of through refresh, so it applies even while
     * refresh is suspended.
     */
    public void setOIVisibility(boolean newVisibility) {
        if (newVisibility) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }

        data.visible = newVisibility;
    }

    /**
     * No redraw is needed here, since refresh never draws otherBlock.
     */
    public void setOtherBlock(String newOtherBlock){
        data.otherBlock = newOtherBlock;
    }

    public void setStrikeOut(boolean strikeOut){
        if(data.strikeOut != strikeOut){
            data.strikeOut = strikeOut;
            this.refresh();
        }
    }

    public void setText(String newText){
        // Line endings are normalized before storing, and the row always redraws, even if the text
        // did not change.
        newText = TextUtils.convertNewlines(newText, 0);

        data.text = newText;
        this.refresh();
    }

    /**
     * A null title becomes "", newlines are normalized, and tabs become spaces before the title is
     * stored.
     */
    public void setTitle(String newTitle){
        if (newTitle == null) {
            newTitle = "";
        }
        newTitle = TextUtils.convertNewlines(newTitle, 0);

        newTitle = newTitle.replaceAll("\t", " ");

        data.title = newTitle;
        this.refresh();
    }

    /**
     * Childless items (status 0) are left untouched; otherwise true sets 2 and false sets 1.
     */
    public void setTreeStatus(boolean visible){
        if(data.treeStatus == 0) {
            return;
        }

        data.treeStatus = visible ? 2 : 1;
        this.refresh();
    }
}
