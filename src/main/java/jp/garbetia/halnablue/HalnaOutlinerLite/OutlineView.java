/*
 * A LinearLayout-based editor that keeps an outline as a flat, ordered list of OutlineItem views
 * inside an inner container. Each item's depth alone defines the tree: parents, siblings and
 * subtrees are found by scanning neighbouring indices and comparing depths. Selection, folding,
 * visibility, automatic numbering and structural edits (insert, remove, indent, outdent, move) all
 * change that list, then renumber, scroll the selection into view and notify an OutlineListener.
 * File operations read or write text asynchronously through FileDisplayUtil with several codecs,
 * then rebuild the list and record the file in currentFile and fileHeader. Instance state is saved
 * by serializing item data to a private file whose name travels in the Bundle.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * アウトラインを表示・編集する view
 */
public class OutlineView extends LinearLayout {
  /**
   * 選択されているアイテム。
   * null なら何も選択されていない。
   */
  public OutlineItem selectedItem = null;

  /**
   * Unsaved-modification flag read by isChanged. It is set by markChanged and setAutoNumbering and
   * cleared by successful saves. openFile, the imports, newDocument and state restore overwrite it
   * directly.
   */
  private boolean changed = false;

  /**
   * 部分木の移動時に使う作業用の配列
   */
  public ArrayList<OutlineItem> clipboard = new ArrayList<>();

  /**
   * アウトライン項目の文字のサイズ
   */
  private float nodeFontSize = 10;

  /**
   * アウトライン項目の文字の色
   */
  private int nodeFontColor = 0;

  /**
   * アイコンサイズ
   */
  private int iconSize = dpToPx(10);

  /**
   * 選択されたノードの色
   */
  private int selectedNodeColor = 0;

  /**
   * 印の色
   */
  private int markColor = 0;

  /**
   * Holds the name, charset, line-feed code, type code and ordinal type of the file shown. Saves
   * and openFile update its fields in place. Each import replaces it with a fresh FileState, so
   * any field an import does not set falls back to FileState's defaults.
   */
  public FileState currentFile = new FileState();

  /**
   * 自動番号表示
   */
  private boolean autoNumbering = false;

  /**
   * 構造を変えた後にツリー状態を更新するアイテムのリスト
   */
  public ArrayList<OutlineItem> pendingItems = new ArrayList<>();

  /**
   * リスナー。既定では何もしない。
   */
  private OutlineListener listener = new OutlineListener() {
    // Every callback of the default listener is a no-op. isEnabled answers true, so
    // setAutoNumbering works before a real listener is installed. getVersion supplies the version
    // text that exportVersionedText writes.
    @Override
    public void onItemSelected() { }

    @Override
    public String getVersion() { return "0.0"; }

    @Override
    public boolean isEnabled() { return true; }

    @Override
    public void onSelectionChanged() { }

    @Override
    public void onContentChanged() { }

    @Override
    public void onItemMoved() { }
  };

  /**
   * アウトライン項目の表示に使うコンテナ
   */
  private LinearLayout itemContainer;

  /**
   * 表示範囲を指定するスクロールビュー
   */
  private TwoDScrollView scrollView;

  /**
   * Icons for the three folding states, shared by all items. They are loaded once in the
   * constructor and read through these public fields.
   */
  public Drawable noChildIcon;
  public Drawable collapseIcon;
  public Drawable expandIcon;

  /**
   * 現在読み込んでいるファイルのプロパティ
   */
  private OutlineCodec.FileHeader fileHeader;

  /*
   * コンストラクタ
   */
  public OutlineView(Context context) {
    // Passes null attributes so both constructors share the inflation and icon loading below.
    this(context, null);
  }

  public OutlineView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // デザイン時には何もしない
    if (isInEditMode()) {
      // In a layout-editor preview nothing is inflated, so itemContainer, scrollView, the icons
      // and fileHeader stay null, and the other methods cannot be used on such an instance.
      return;
    }

    // レイアウトをインフレート
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.outline_view, this);
    // This container is the only store of items: order, count and index all come from its
    // children, so adding or removing child views is how the outline itself changes.
    itemContainer = (LinearLayout) findViewById(R.id.outlineview_layout);

    scrollView = (TwoDScrollView) findViewById(R.id.outlineview_twscrollview);

    // アイコンを読み込む
    noChildIcon = getResources().getDrawable(R.drawable.nochild);
    collapseIcon = getResources().getDrawable(R.drawable.collapse);
    expandIcon = getResources().getDrawable(R.drawable.expand);

    // ファイルのプロパティ
    fileHeader = new OutlineCodec.FileHeader();
  }

  /**
   * 隠れている項目の親を、上の階層から順に開く。
   *
   * @param item アウトライン項目
   */
  private void ensureVisible(OutlineItem item) {
    // 見えているなら何もしない。
    if (item.getOIVisibility()) return;

    // Ancestors are collected from the nearest parent upward. parentOf returns null above a
    // depth-0 item, which ends the loop.
    ArrayList<OutlineItem> stack = new ArrayList<OutlineItem>(10);

    // 一階層ずつさかのぼって親を集める。
    while (true) {
      item = parentOf(item);
      if (item == null) break;
      stack.add(item);
    }

    // 上の階層から順に開いていく。
    for (int i = stack.size() - 1; i >= 0; i--) {
      // Ancestors are expanded from the root downward because revealChildren only shows a node's
      // direct children and recurses only into children already open. Example: a hidden item at
      // depth 2 gives the stack [parent at depth 1, root at depth 0]. The root is expanded first,
      // which shows the depth-1 parent; expanding the parent then shows the item.
      expandNode(stack.get(i));
    }
  }

  /**
   * 保留されたアイテムのツリー状態を更新する
   */
  private void toggleTreeStatusPending() {
    // Calls toggleTreeStatus on each item queued by the last structural edit. Null entries are
    // skipped; parentOf puts them there for depth-0 items.
    for (OutlineItem item : pendingItems) {
      if (item != null) item.toggleTreeStatus();
    }
  }

  /**
   * 内容の変更を通知
   */
  private void markChanged() {
    // The flag is set before the callback, so a listener that calls isChanged from
    // onContentChanged already sees true.
    changed = true;
    OutlineListener current = listener;
    if (current != null) current.onContentChanged();
  }

  /**
   * 選択アイテムが変更されたことを通知
   */
  private void notifySelectionChanged() {
    OutlineListener current = listener;
    if (current != null) {
      current.onSelectionChanged();
    }
  }

  /**
   * アウトライン全体の自動番号を計算し直し、表示更新。
   */
  private void refreshAllMarks() {
    // Starts at index 0, so every item is renumbered. Used after edits that can shift numbers
    // anywhere, such as removing or moving a subtree.
    refreshMarksFrom(0);
  }

  /**
   * プレーンテキスト生成
   *
   * @param showTabs タブで階層表示するかどうか
   * @param wrapWidth 折り返し幅。負なら折り返さない。
   * @return テキスト
   */
  private String buildPlainText(boolean showTabs, int wrapWidth) {
    // Emits one block per item in list order, hidden items included: the title, a blank line, then
    // the text. Blocks are joined by two blank lines. Example with tabs, for a depth-1 item titled
    // "A" with text "x\ny": "\tA\n\n\tx\n\ty".
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < getItemCount(); i++) {
      String title = itemAt(i).getTitleToShow();
      String text = itemAt(i).getText();

      // 折り返し幅指定してれば折り返す
      if (0 <= wrapWidth) {
        // Wrapping runs before the tab prefix is added, so the width counts only the item's own
        // text. A width of 0 still wraps; only negative values skip wrapping.
        text = StringUtils.wrapText(text, wrapWidth);
      }

      // タブ表示で階層を表すなら、その通りにする。
      if (showTabs) {
        String prefix = StringUtils.repeat("\t", itemAt(i).getDepth());
        title = prefix + title;
        // Every line break in the text gets the prefix, so each text line is indented, not only
        // the first.
        text = prefix + text.replace("\n", "\n" + prefix);
      }

      if (buf.length() > 0) buf.append("\n\n\n");
      buf.append(title + "\n\n" + text);
    }
    return buf.toString();
  }

  private void removeItemViews(int index, int count) {
    // Removes count consecutive items starting at index. Callers pass a whole subtree range as
    // index_min and index_max - index_min + 1.
    itemContainer.removeViews(index, count);
  }

  private void addItemView(OutlineItem item, int index) {
    itemContainer.addView(item, index);
  }

  /**
   * dp 値を px 値に変換
   *
   * @param dp dp 値
   * @return px 値
   */
  private int dpToPx(int dp) {
    float scale = getContext().getResources().getDisplayMetrics().density;
    // Adding 0.5 before truncating rounds to the nearest pixel. Example: 10 dp at density 1.75 is
    // 17.5, plus 0.5 is 18.0, giving 18. At density 1.5 it is 15.5, truncated to 15.
    return (int) (dp * scale + 0.5f);
  }

  /**
   * index 以降の自動番号を計算し直し、表示更新。
   *
   * @param index インデクス
   */
  private void refreshMarksFrom(int index) {
    // Nothing is done while numbering is off. Items before index are skipped because numberAtDepth
    // and parentOf only look at earlier items, so an edit at index cannot change their numbers.
    if (!autoNumbering) return;

    for (int i = index; i < getItemCount(); i++) {
      itemAt(i).refreshTitle();
    }
  }

  private void appendItemView(OutlineItem child) {
    itemContainer.addView(child);
  }

  /**
   * 開いている項目の直接の子を表示し、開いている子については再帰的に表示する。
   *
   * @param item アウトライン項目
   */
  private void revealChildren(OutlineItem item) {
    // ツリー状態 2 は開いている状態
    if (item.getTreeStatus() != 2) return;

    // An item with no descendants has nothing to show.
    if (lastDescendant(item) == null) return;

    // 直接の子項目を収集。
    ArrayList<OutlineItem> children = new ArrayList<OutlineItem>();
    {
      // Scans the whole subtree but keeps only items exactly one level deeper, which are the
      // direct children. Example: under a depth-0 item whose descendants have depths [1,2,1], the
      // two depth-1 items are collected and the depth-2 item is left to the recursion.
      int begin = indexOfItem(item) + 1;
      int end = indexOfItem(lastDescendant(item));
      int parent_level = item.getDepth();
      for (int i = begin; i <= end; i++) {
        OutlineItem cur = itemAt(i);
        if (cur.getDepth() == parent_level + 1) children.add(cur);
      }
    }

    // 子項目を表示する
    for (OutlineItem child : children) {
      child.setOIVisibility(true);

      // 開いている子は、再帰的に開く
      if (child.getTreeStatus() == 2) {
        // Children that are not open keep their own descendants hidden, so each subtree keeps its
        // folding state.
        revealChildren(child);
      }
    }
  }

  /**
   * 指定した項目の開始位置までの、表示されている項目の合計高さを返す。
   *
   * @param item アウトライン項目
   * @return 表示位置
   */
  private int heightBefore(OutlineItem item) {
    // The item's vertical offset in the container is the sum of the heights of the visible items
    // before it; hidden items add nothing. Example: visible items of 40, 60 and 40 px before it
    // give 140. Heights come from the last layout pass, so an item not yet laid out counts as 0. A
    // null item gives 0.
    if (item == null) return 0;

    int end = indexOfItem(item);
    int r = 0;
    for (int i = 0; i < end; i++) {
      if (itemAt(i).getOIVisibility()) r += itemAt(i).getHeight();
    }
    return r;
  }

  /**
   * 各アウトライン項目の表示を更新する。
   */
  public void refreshItems() {
    for (int i = 0; i < getItemCount(); i++) {
      itemAt(i).refresh();
    }
  }

  /**
   * 選択されたアイテムが見える位置にくるようにスクロール。
   */
  public void scrollToSelected() {
    if (selectedItem == null) return;

    // 余白
    final int px = dpToPx(20);
    final int mx = dpToPx(80);
    final int py = dpToPx(20);

    // 横スクロールの計算。
    int left = scrollView.getScrollX();
    final int view_width = scrollView.getWidth();
    final int item_x = selectedItem.getItemX();

    // 選択アイテムが左にはみ出すか、右端に近すぎるなら横スクロールする。
    // ただし 20dp 分余裕を持たせる。
    if (left > item_x || mx + item_x >= view_width + left) {
      // Example at density 1: scrollX 0, width 300, item x 250. Since 80 + 250 = 330 ≥ 300, left
      // becomes 230, which puts the item 20 px from the left edge. An item already within range
      // keeps the current horizontal scroll.
      left = item_x - px;
    }

    // 縦スクロールの計算。
    final int view_height = scrollView.getHeight();
    int new_top = scrollView.getScrollY();
    final int item_top = heightBefore(selectedItem);

    // Example: scrollY 0, item top 500, title height 40, view height 400 at density 1. The bottom
    // is 560, and 560 - 0 ≥ 400, so the new top is 160. If the title still fits, the vertical
    // scroll is kept.
    if (new_top < item_top) {
      // 選択項目が下側にはみ出す場合は、下端に合わせる。
      final int item_bottom = item_top + selectedItem.getTitleHeight() + py;
      if (item_bottom - new_top >= view_height) {
        new_top = item_bottom - view_height;
      }
    } else {
      // 選択項目が上側にある場合は、20dp 分余裕を持たせて上端に合わせる。
      new_top = item_top - py;
    }

    scrollView.scrollToPosition(left, new_top);
  }

  /**
   * 選択されている項目を、一つ上の表示されている項目にする。
   */
  public void selectPreviousVisible() {
    int position = getSelectedIndex();
    // No selection (-1) and the first item (0) both stop here. If no earlier item is visible,
    // position keeps the current index and the same item is selected again, which still notifies
    // the listener.
    if (position <= 0) return;

    // position より前で最初に表示されている項目を探す。
    for (int i = position - 1; i >= 0; i--) {
      if (itemAt(i).getOIVisibility()) {
        position = i;
        break;
      }
    }

    selectAt(position);

    // 必要なら、表示範囲の調整。
    scrollToSelected();
  }

  /**
   * 選択されている項目を一つ上の項目にする。
   */
  public void selectPrevious() {
    int position = getSelectedIndex();
    if (position <= 0) return;

    // Steps back one index even onto a hidden item. selectItem then opens that item's ancestors
    // through ensureVisible.
    position--;

    selectAt(position);

    // 必要なら、表示範囲の調整。
    scrollToSelected();
  }

  /**
   * 選択されている項目を、一つ下の表示されている項目にする。
   */
  public void selectNextVisible() {
    // 選択されている項目がなければ何もしない。
    if (selectedItem == null) return;

    int position = getSelectedIndex();

    final int n = getItemCount();
    if (position >= n) return;

    // position より後で最初に表示されている項目を探す。
    for (int i = position + 1; i < n; i++) {
      if (itemAt(i).getOIVisibility()) {
        position = i;
        break;
      }
    }

    // If no later item is visible, position is unchanged and the current item is selected again.
    selectAt(position);

    // 必要なら、表示範囲の調整。
    scrollToSelected();
  }

  /**
   * 選択されている項目を一つ下の項目にする。
   */
  public void selectNext() {
    // 選択されている項目がなければ何もしない。
    if (selectedItem == null) return;

    int position = getSelectedIndex();

    if (position >= getItemCount()) return;

    // 隠されているかどうかは判定しない
    position++;

    // On the last item, position becomes getItemCount(). selectIndex clamps it back to the last
    // index, so the selection stays where it was.
    selectAt(position);

    // 必要なら、表示範囲の調整。
    scrollToSelected();
  }

  /**
   * 選択アイテムのチェックマークをトグルする。
   */
  public void toggleCheck() {
    if (selectedItem == null) {
      // 選択アイテムがないので、何もせず終了。
      return;
    } else {
      // The flag is inverted, then the view scrolls to the item and markChanged fires. The same
      // pattern holds for marks and strike-out below.
      selectedItem.setCheck(!selectedItem.getCheck());
    }
    scrollToSelected();
    markChanged();
  }

  /**
   * 選択アイテムのマークをトグルする。
   */
  public void toggleMark() {
    if (selectedItem == null) {
      // 選択アイテムがないので、何もせず終了。
      return;
    } else {
      selectedItem.setMark(!selectedItem.getMark());
    }
    scrollToSelected();
    markChanged();
  }

  /**
   * 選択アイテムの取り消し線をトグルする。
   */
  public void toggleStrikeOut() {
    if (selectedItem == null) {
      // 選択アイテムがないので、何もせず終了。
      return;
    } else {
      selectedItem.setStrikeOut(!selectedItem.getStrikeOut());
    }
    scrollToSelected();
    markChanged();
  }

  /**
   * id から項目を探す。
   *
   * @param id 項目の id
   * @return アウトライン項目。なければ null
   */
  public OutlineItem findItemById(int id) {
    // Linear scan in list order. If ids repeat, the first match wins. Returns null when no item
    // has the id.
    for (int i = 0; i < getItemCount(); i++) {
      OutlineItem item = itemAt(i);
      if (item.getItemId() == id) {
        return item;
      }
    }
    return null;
  }

  /**
   * 選択項目以降から前方に検索する。
   *
   * @param searchString 検索文字列
   * @param skipSelected 選択されている項目をスキップするなら true
   * @return 見つけたアウトライン項目
   */
  public OutlineItem searchForward(String searchString, boolean skipSelected) {
    // 文字列のないときは何もせず終了。
    if (searchString == null) return null;
    if (searchString.length() == 0) return null;

    // アウトライン項目が空のときは何もせず終了。
    if (getItemCount() == 0) return null;

    // 選択されたアイテムがないときはトップ
    if (selectedItem == null) {
      // With no selection, the first item is selected and the listener notified before searching.
      // That selection remains even if nothing is found.
      selectAt(0);
      scrollToSelected();
    }

    // 検索開始位置。
    int index = indexOfItem(selectedItem);

    if (skipSelected) {
      // Skipping starts the scan after the selected item, so repeating a search moves on to the
      // next match. There is no wrap-around: matches before the start are not found.
      index++;
    }

    for (int i = index; i < getItemCount(); i++) {
      OutlineItem item = itemAt(i);

      // matchesSearch decides what a match is. A hit becomes the selection, so the returned value
      // is the new selectedItem.
      if (item.matchesSearch(searchString)) {
        selectAt(i);
        scrollToSelected();
        return selectedItem;
      }
    }

    // 項目が見つからないなら null 返す。
    return null;
  }

  /**
   * 全項目を削除する。
   */
  public void clear() {
    // changed is set to false and then back to true by markChanged, which also fires
    // onContentChanged. Callers that need an unmodified state, such as newDocument, reset the flag
    // afterwards.
    itemContainer.removeAllViews();
    selectedItem = null;
    changed = false;
    markChanged();
    notifySelectionChanged();
  }

  /**
   * 指定したインデクスの項目を選択する。
   * index < 0 なら最初のアイテムを選択。
   * index >= getItemCount() なら最後のアイテムを選択。
   *
   * @param index インデクス
   * @param notify リスナーに通知するなら true
   */
  public void selectIndex(int index, boolean notify) {
    // Clamping example with 5 items: 9 becomes 4 and -3 becomes 0. With no items the index ends at
    // 0, getChildAt returns null, and the selection is cleared.
    if (index >= getItemCount()) index = getItemCount() - 1;
    if (index < 0) index = 0;
    selectItem(itemAt(index), notify);
  }

  /**
   * OutlineCodec の指定形式でエクスポートする。
   */
  public void exportOutlineFormat(String folder, String file_name, String charset, int format,
                                  BooleanCallback callback) {
    // A null name or null encoded content both lead to callback(false) below. Otherwise the result
    // arrives later: true when the write reports a non-null result.
    if (file_name != null) {
      List<OutlineItem> items = new ArrayList<>();
      for (int i = 0; i < getItemCount(); i++) {
        items.add(itemAt(i));
      }

      // format is passed to toDisplayText unchanged, together with every item in list order.
      String content = new OutlineCodec(this).toDisplayText(items, format);

      if (content != null) {
        FileDisplayUtil util = new FileDisplayUtil(getContext());
        util.writeFile(folder, file_name, content, charset, new FileDisplayUtil.WriteCallback() {
          @Override
          public void onWrite(FileDisplayUtil.FileResult result) {
            if (callback != null) {
              callback.onChanged(result != null);
            }
          }
        });
        return;
      }
    }
    if (callback != null) {
      callback.onChanged(false);
    }
  }

  /**
   * アプリ名とバージョンを付けたテキスト形式でエクスポートする。
   *
   * @param folder 保存先
   * @param file_name ファイル名
   * @param version 形式
   * @param charset 文字エンコード
   */
  public void exportVersionedText(String folder, String file_name, String version, String charset,
                                  BooleanCallback callback) {
    List<OutlineItem> items = new ArrayList<>();
    for (int i = 0; i < getItemCount(); i++) {
      items.add(itemAt(i));
    }

    OutlineTextCodec codec = new OutlineTextCodec(this);
    String app_name = getResources().getString(R.string.app_EnglishName);
    // The header joins the app's English name, " version " and the listener's getVersion, so with
    // the default listener it ends in "version 0.0". The version parameter is passed as the
    // codec's third argument.
    String content = codec.serialize(items, app_name + " version " + listener.getVersion(), version);

    if (content != null) {
      FileDisplayUtil util = new FileDisplayUtil(getContext());
      util.writeFile(folder, file_name, content, charset, new FileDisplayUtil.WriteCallback() {
        @Override
        public void onWrite(FileDisplayUtil.FileResult result) {
          if (callback != null) {
            callback.onChanged(result != null);
          }
        }
      });
      return;
    }
    if (callback != null) {
      callback.onChanged(false);
    }
  }

  /**
   * タイトルのみの OPML 形式でエクスポートする。
   *
   * @param folder 保存先
   * @param file_name ファイル名
   * @param charset 文字エンコード
   */
  public void exportOpmlTitle(String folder, String file_name, String charset, BooleanCallback callback) {
    List<OutlineItem> items = new ArrayList<>();
    for (int i = 0; i < getItemCount(); i++) {
      items.add(itemAt(i));
    }

    OpmlTitleTextFormat format = new OpmlTitleTextFormat(this);
    // The exporter receives the title derived from file_name and the charset.
    String content = format.exportOpml(items, FileDisplayUtil.fileTitle(file_name), charset);

    if (content != null) {
      FileDisplayUtil util = new FileDisplayUtil(getContext());
      util.writeFile(folder, file_name, content, charset, new FileDisplayUtil.WriteCallback() {
        @Override
        public void onWrite(FileDisplayUtil.FileResult result) {
          if (callback != null) {
            callback.onChanged(result != null);
          }
        }
      });
      return;
    }
    if (callback != null) {
      callback.onChanged(false);
    }
  }

  /**
   * CSV を読み込む。
   * 各行の 0 列目を title、14 列目を text、3 列目を depth とみなす。
   *
   * @param path ファイル
   * @param charset 文字エンコード
   */
  public void importCsv(String path, String charset, BooleanCallback callback) {
    FileDisplayUtil util = new FileDisplayUtil(getContext());
    util.readFile(path, charset, new FileDisplayUtil.ReadCallback() {
      @Override
      public void onRead(String content, FileDisplayUtil.FileResult result) {
        // The outline is replaced only after a successful read, so a failed read leaves the
        // current items untouched and reports false.
        if (content != null) {
          content = FileDisplayUtil.skipLeading(content, 0);
          currentFile = new FileState();
          currentFile.fileName = result.fileName;
          currentFile.ordinalType = result.ordinal_type;
          currentFile.fileType = 3;
          clear();
          // Lines are split with quote awareness, so a newline inside a quoted field stays in one
          // record. Each record is then split on commas the same way. Records with fewer than 15
          // columns are skipped, because column 14 is read.
          for (String line : StringUtils.splitQuoted(content, '\n')) {
            final String[] csv = StringUtils.splitQuoted(line, ',');
            if (csv.length < 15) {
              continue;
            }
            final String title = StringUtils.unquote(csv[0]);
            final String text = StringUtils.unquote(csv[14]);
            final int depth = StringUtils.parseIntOrZero(StringUtils.unquote(csv[3]), null);
            OutlineItem item = newItem();
            item.setTitle(title);
            item.setText(text);
            item.setDepth(depth);
            addItem(item);
          }
          // Selection is made once all items exist. With no usable rows the list is empty,
          // selectAt clears the selection, and callback(true) is still sent.
          selectAt(0);
          scrollToSelected();
          // The header is reset to defaults. changed stays true from clear and addItem, so the
          // imported outline counts as modified.
          fileHeader.reset();
          if (callback != null) {
            callback.onChanged(true);
          }
        }
        else {
          if (callback != null) {
            callback.onChanged(false);
          }
        }
      }
    });
  }

  /**
   * 保存先と名前を指定してファイル保存。
   */
  public void saveFileNamed(String folderUrl, String fileName, FileDisplayUtil.WriteCallback callback) {
    // 保存対象ファイル名がなければ保存できない。
    if (fileName == null) {
      if (callback != null) {
        callback.onWrite(null);
      }
      return;
    }

    List<OutlineItem> items = new ArrayList<>();
    for (int i = 0; i < getItemCount(); i++) {
      items.add(itemAt(i));
    }
    // Items are encoded with the current fileHeader, so header fields such as the auto-numbering
    // flag written by setAutoNumbering are saved with them.
    String content = new OutlineCodec(this).toFileText(items, fileHeader);

    FileDisplayUtil util = new FileDisplayUtil(getContext());
    util.writeFile(folderUrl, fileName, content, "UTF-8", new FileDisplayUtil.WriteCallback() {
      @Override
      public void onWrite(FileDisplayUtil.FileResult result) {
        // Only a successful write clears changed and records the written file. On failure the
        // previous file state is kept and the callback receives null.
        if (result != null) {
          changed = false;
          currentFile.fileName = result.fileName;

          // UTF-8 で書き込んだ
          currentFile.charset = "UTF-8";

          currentFile.lineFeed = 0;
          currentFile.fileType = 1;
          currentFile.ordinalType = result.ordinal_type;
          if (callback != null) {
            callback.onWrite(result);
          }
        } else {
          if (callback != null) {
            callback.onWrite(null);
          }
        }
      }
    });
  }

  /**
   * テキスト ファイル形式としてエクスポートする。
   *
   * @param folder 保存先
   * @param file_name ファイル名
   * @param withTabs "\t"による簡易整形なら true。
   * @param foldLength 折り返し幅。折り返さないなら負。
   * @param charset 文字エンコード
   * @param lineFeed 1: "\r\n", 2: "\r", それ以外: "\n"
   */
  public void exportText(String folder, String file_name, boolean withTabs, int foldLength, String charset,
                         int lineFeed, BooleanCallback callback) {
    if (file_name == null) {
      if (callback != null) {
        callback.onChanged(false);
      }
      return;
    }

    String buffer = buildPlainText(withTabs, foldLength);

    // Plain text is built with "\n" only, so line feeds are converted in one pass afterwards.
    // Example with lineFeed 1: "a\nb" becomes "a\r\nb". Other values keep "\n".
    switch (lineFeed) {
    case 1:
      buffer = buffer.replace("\n", "\r\n");
      break;
    case 2:
      buffer = buffer.replace("\n", "\r");
      break;
    default:
      break;
    }

    FileDisplayUtil util = new FileDisplayUtil(getContext());
    util.writeFile(folder, file_name, buffer, charset, new FileDisplayUtil.WriteCallback() {
      @Override
      public void onWrite(FileDisplayUtil.FileResult result) {
        if (callback != null) {
          callback.onChanged(result != null);
        }
      }
    });
  }

  /**
   * ファイルのオープン
   *
   * @param file_name ファイル
   */
  public void openFile(String file_name, FileDisplayUtil.ReadCallback callback) {
    FileDisplayUtil util = new FileDisplayUtil(getContext());
    // The file is read as UTF-8. The accessibility check runs after the read; if it fails, the
    // callback gets nulls and the outline is not touched.
    util.readFile(file_name, "UTF-8", new FileDisplayUtil.ReadCallback() {
      @Override
      public void onRead(String content, FileDisplayUtil.FileResult file_info) {
        if (file_info != null) {
          if (!FileDisplayUtil.isAccessible(getContext(), file_name)) {
            if (callback != null) {
              callback.onRead(null, null);
            }
            return;
          }

          // A fresh header is filled during parsing and adopted only if parsing yields items, so a
          // failed parse keeps the current header and items.
          OutlineCodec.FileHeader header = new OutlineCodec.FileHeader();
          List<OutlineItem> items = new OutlineCodec(OutlineView.this).parseOutline(content, true, header);
          if (items != null) {
            fileHeader = header;
            // Unlike the imports, currentFile is updated in place rather than replaced.
            currentFile.fileName = file_info.fileName;
            currentFile.charset = "UTF-8";
            currentFile.lineFeed = 0;
            currentFile.fileType = 1;
            currentFile.ordinalType = file_info.ordinal_type;

            // 既存項目の抹消
            clear();
            // Items are appended in file order. addItem neither renumbers nor selects, and nothing
            // is selected here.
            for (int i = 0; i < items.size(); i++) {
              addItem(items.get(i));
            }

            // ファイル内の自動番号設定を適用
            setAutoNumbering(fileHeader.autoNumbering);

            // 既定の形式のファイルなら未変更、それ以外は変更ありとする。
            if (FileDisplayUtil.getExtension(FileDisplayUtil.fileTitle(currentFile.fileName))
                .equalsIgnoreCase(Settings.holKey)) {
              // This runs after clear, addItem and setAutoNumbering, which all set changed, so
              // this choice is final. A file whose extension matches Settings.holKey, ignoring
              // case, opens unmodified; any other opens as modified.
              changed = false;
            } else {
              changed = true;
            }

            if (callback != null) {
              callback.onRead(content, file_info);
            }

            return;
          }
        }

        // 失敗の通知をする。
        if (callback != null) {
          callback.onRead(null, null);
        }
      }
    });
  }

  /**
   * ファイル保存。
   */
  public void saveFile(String file_name, FileDisplayUtil.WriteCallback callback) {
    // 保存対象ファイル名がなければ保存できない。
    if (file_name == null) {
      if (callback != null) {
        callback.onWrite(null);
      }
      return;
    }

    List<OutlineItem> items = new ArrayList<>();
    for (int i = 0; i < getItemCount(); i++) {
      items.add(itemAt(i));
    }

    String content = new OutlineCodec(this).toFileText(items, fileHeader);

    FileDisplayUtil util = new FileDisplayUtil(getContext());
    // Same flow as saveFileNamed, but the target is given only by file_name, through the writeFile
    // overload without a folder.
    util.writeFile(file_name, content, "UTF-8", new FileDisplayUtil.WriteCallback() {
      @Override
      public void onWrite(FileDisplayUtil.FileResult result) {
        if (result != null) {
          changed = false;
          currentFile.fileName = result.fileName;

          // UTF-8 で書き込んだ
          currentFile.charset = "UTF-8";

          currentFile.lineFeed = 0;
          currentFile.fileType = 1;
          currentFile.ordinalType = result.ordinal_type;
          if (callback != null) {
            callback.onWrite(result);
          }
        } else {
          if (callback != null) {
            callback.onWrite(null);
          }
        }
      }
    });
  }

  /**
   * 項目を末尾に一括追加
   * @param items 各項目
   */
  public void appendItems(ArrayList<OutlineItemData> items) {
    // 追加する項目が空なら何もしない。
    if (items.size() == 0) return;

    // createItem is used because these items are not in the container yet: getLastId alone would
    // give every item in the batch the same id, while createItem counts on from its own last id.
    OutlineItem[] new_items = new OutlineItem[items.size()];

    for (int i = 0; i < new_items.length; i++) {
      new_items[i] = createItem();
      new_items[i].copyFrom(items.get(i));
    }

    int root_depth = new_items[0].getDepth();
    // Depths are shifted so the first item lands at depth 0 and relative depths are kept. Example:
    // data depths [2,3,2] become [0,1,0].
    final int depth_difference = -root_depth;

    // 追加された各アイテムの深さを計算
    for (int i = 0; i < new_items.length; i++) {
      new_items[i].setDepth(new_items[i].getDepth() + depth_difference);
    }

    int position = getItemCount();

    pendingItems.clear();

    // 末尾へ挿入
    for (int i = new_items.length - 1; i >= 0; i--) {
      // Inserting each item at the same position from last to first keeps the original order.
      // Example: for A, B, C at position 5, C goes to 5, then B to 5 (pushing C to 6), then A.
      addItemView(new_items[i], position);
      pendingItems.add(new_items[i]);
    }

    // アウトライン全体に対して自動番号を再計算して更新
    markChanged();
    toggleTreeStatusPending();
    refreshAllMarks();

    // 追加された最初のアイテムを選択
    selectAndNotify(new_items[0]);

    // 必要なスクロールを実行する。
    scrollToSelected();
  }

  /**
   * 選択されている項目の子として、部分木の最後に追加。
   *
   * @param item 項目
   */
  public void addChild(OutlineItem item) {
    if (selectedItem == null) return;

    // この subtree の一番最後
    OutlineItem last_item = lastInSubtree(selectedItem);
    if (item == null) item = newItem();
    // Inserting after the last item of the selected subtree, one level deeper, makes the new item
    // the selected item's last child. Its parent, found after insertion, is the selected item,
    // because every item in between is deeper than it.
    item.setDepth(selectedItem.getDepth() + 1);

    addItemView(item, indexOfItem(last_item) + 1);

    markChanged();

    pendingItems.clear();
    pendingItems.add(parentOf(item));
    toggleTreeStatusPending();

    // Only items from the new one onward can change number.
    refreshMarksFrom(indexOfItem(item));

    // 追加されたアイテムを選択
    selectAndNotify(item);

    // 必要なスクロールを実行する。
    scrollToSelected();
  }

  /**
   * 指定したアイテムを選択。
   *
   * @param item アウトライン項目
   * @param notify リスナーに通知するなら true
   */
  public void selectItem(OutlineItem item, boolean notify) {
    // The old and new selections are both refreshed, so each redraws with or without the selection
    // color. A null item clears the selection.
    OutlineItem previous = selectedItem;
    selectedItem = item;
    if (previous != null) previous.refresh();

    if (selectedItem != null) {
      selectedItem.refresh();
      if (!selectedItem.getOIVisibility()) {
        // 選択項目を見えるようにする。
        ensureVisible(selectedItem);
      }
    }

    // If the parent reports isExpanded, expandNode opens it again so its children, the item's
    // siblings, are shown along with the item.
    OutlineItem parent = parentOf(item);
    if (parent != null && parent.isExpanded()) {
      expandNode(parent);
    }

    if (notify) {
      notifySelectionChanged();
    }
  }

  /**
   * インデクスに対応する項目を返す。
   * @param index インデクス
   * @return アウトライン項目
   */
  public OutlineItem itemAt(int index) {
    // getChildAt returns null for an index outside the container, so an out-of-range index gives
    // null.
    return (OutlineItem) itemContainer.getChildAt(index);
  }

  /**
   * 選択項目以前から後方に検索する。
   *
   * @param searchString 検索文字列
   * @param skipSelected 選択されている項目をスキップするなら true
   * @return 見つけた項目
   */
  public OutlineItem searchBackward(String searchString, boolean skipSelected) {
    // 文字列のないときは何もせず終了。
    if (searchString == null) {
      return null;
    }

    if (searchString.length() == 0) {
      return null;
    }

    // アウトライン項目が空のときは何もせず終了。
    if (getItemCount() == 0) {
      return null;
    }

    // 選択されたアイテムがないときは末尾
    if (selectedItem == null) {
      // With no selection the last item is selected first. The search then runs toward index 0
      // without wrap-around.
      selectAt(getItemCount() - 1);
      scrollToSelected();
    }

    int index = indexOfItem(selectedItem);

    if (skipSelected) {
      index--;
    }

    for (int i = index; i >= 0; i--) {
      OutlineItem item = itemAt(i);

      if (item.matchesSearch(searchString)) {
        selectAt(i);
        scrollToSelected();
        return selectedItem;
      }
    }

    // 項目が見つからないなら
    return null;
  }

  /**
   * 全項目を畳み、選択項目のルートを選択する。
   */
  public void collapseAll() {
    // The selection moves to its depth-0 ancestor, which stays visible because only deeper items
    // are hidden below. With no selection, rootOf gives null and nothing is selected.
    OutlineItem root = rootOf(selectedItem);
    for (int i = 0; i < getItemCount(); i++) {
      OutlineItem item = itemAt(i);

      // 畳む
      item.setTreeStatus(false);

      // 最上位以外は非表示にする
      if (item.getDepth() > 0) {
        item.setOIVisibility(false);
      }
    }

    selectAndNotify(root);
    scrollToSelected();
  }

  /**
   * ノート付きの OPML 形式でエクスポートする。
   *
   * @param folder 保存先
   * @param file_name ファイル名
   * @param charset 文字エンコード
   */
  public void exportOpmlNote(String folder, String file_name, String charset, BooleanCallback callback) {
    List<OutlineItem> items = new ArrayList<>();
    for (int i = 0; i < getItemCount(); i++) {
      items.add(itemAt(i));
    }

    OpmlTextNoteFormat format = new OpmlTextNoteFormat(this);
    String content = format.exportOpml(items, FileDisplayUtil.fileTitle(file_name), charset);

    if (content != null) {
      FileDisplayUtil util = new FileDisplayUtil(getContext());
      util.writeFile(folder, file_name, content, charset, new FileDisplayUtil.WriteCallback() {
        @Override
        public void onWrite(FileDisplayUtil.FileResult result) {
          if (callback != null) {
            callback.onChanged(result != null);
          }
        }
      });
      return;
    }
    if (callback != null) {
      callback.onChanged(false);
    }
  }

  /**
   * タイトルのみの OPML 形式を読み込む。
   *
   * @param path ファイル
   * @param charset 文字エンコード
   */
  public void importOpmlTitle(String path, String charset, BooleanCallback callback) {
    FileDisplayUtil util = new FileDisplayUtil(getContext());
    util.readFile(path, charset, new FileDisplayUtil.ReadCallback() {
      @Override
      public void onRead(String content, FileDisplayUtil.FileResult file_info) {
        if (content != null) {
          // Parsing comes first; only a non-null list replaces currentFile and the items. changed
          // is then forced to true and the first item selected.
          OpmlTitleTextFormat format = new OpmlTitleTextFormat(OutlineView.this);
          List<OutlineItem> items = format.importOpml(content);
          if (items != null) {
            currentFile = new FileState();
            currentFile.fileName = file_info.fileName;
            currentFile.ordinalType = file_info.ordinal_type;
            currentFile.fileType = 4;
            clear();
            for (int i = 0; i < items.size(); i++) {
              addItem(items.get(i));
            }
            changed = true;
            selectAt(0);
            scrollToSelected();
            fileHeader.reset();
            if (callback != null) {
              callback.onChanged(true);
            }
            return;
          }
        }
        if (callback != null) {
          callback.onChanged(false);
        }
      }
    });
  }

  /**
   * 選択項目の子として、先頭に項目を一括追加
   * @param items アウトライン項目
   */
  public void addItems(ArrayList<OutlineItemData> items) {
    if (selectedItem == null) return;

    // 追加する項目が空なら何もしない。
    if (items.size() == 0) return;

    OutlineItem[] new_items = new OutlineItem[items.size()];

    for (int i = 0; i < new_items.length; i++) {
      new_items[i] = createItem();
      new_items[i].copyFrom(items.get(i));
    }

    int root_depth = new_items[0].getDepth();
    // Depths are shifted so the first item sits one level under the selection. Example: the
    // selected item at depth 1 with data depths [0,1] gives difference 2 and depths [2,3].
    final int depth_difference = selectedItem.getDepth() - root_depth + 1;

    // 追加された各アイテムの深さを計算
    for (int i = 0; i < new_items.length; i++) {
      new_items[i].setDepth(new_items[i].getDepth() + depth_difference);
    }

    pendingItems.clear();
    // The selected item is queued with the new items because it gains children.
    pendingItems.add(selectedItem);

    // Inserting right after the selected item makes the new items its first children, before any
    // children it already has.
    int position = indexOfItem(selectedItem) + 1;

    // 選択アイテムの子要素の最初のアイテムとして挿入
    for (int i = new_items.length - 1; i >= 0; i--) {
      addItemView(new_items[i], position);
      pendingItems.add(new_items[i]);
    }

    // アウトライン全体に対して自動番号を再計算して更新
    markChanged();
    toggleTreeStatusPending();
    refreshAllMarks();

    // 追加された最初のアイテムを選択
    selectAndNotify(new_items[0]);

    // 必要なスクロールを実行する。
    scrollToSelected();
  }

  /**
   * 項目を末尾に追加。
   */
  public void addItem(OutlineItem item) {
    // The item is appended with its depth unchanged. Unlike the insert methods it neither
    // renumbers, selects nor scrolls, so loaders can add many items and select once at the end.
    if (item == null) item = newItem();

    appendItemView(item);

    pendingItems.clear();
    pendingItems.add(parentOf(item));
    toggleTreeStatusPending();

    markChanged();
  }

  /**
   * 選択アイテムのサブツリーを畳む
   */
  public void collapseSubtree() {
    if (selectedItem == null) return;

    if (!hasChildren(selectedItem)) return;

    // サブツリーの最初と最後
    int begin = indexOfItem(selectedItem);
    int end = indexOfItem(lastInSubtree(selectedItem));

    // Every subtree item, the selected one included, gets setTreeStatus(false). Only the
    // descendants are hidden, so the selected item stays in view.
    for (int i = begin; i <= end; i++) {
      OutlineItem item = itemAt(i);

      // 畳む
      item.setTreeStatus(false);

      // 最初のアイテムは、畳むだけで非表示化しない。
      if (i > begin) item.setOIVisibility(false);
    }

    scrollToSelected();
  }

  /**
   * 指定したインデクスの項目を選択し、リスナーに通知する。
   *
   * @param index インデクス
   */
  public void selectAt(int index) {
    // The listener is always notified; selectIndex gives the clamping.
    selectIndex(index, true);
  }

  /**
   * ノート付きの OPML 形式を読み込む。
   *
   * @param path ファイル
   * @param charset 文字エンコード
   */
  public void importOpmlNote(String path, String charset, BooleanCallback callback) {
    // Same flow as importOpmlTitle, but parsing uses the format that also carries notes.
    FileDisplayUtil util = new FileDisplayUtil(getContext());
    util.readFile(path, charset, new FileDisplayUtil.ReadCallback() {
      @Override
      public void onRead(String content, FileDisplayUtil.FileResult file_info) {
        if (content != null) {
          OpmlTextNoteFormat format = new OpmlTextNoteFormat(OutlineView.this);
          List<OutlineItem> items = format.importOpml(content);
          if (items != null) {
            currentFile = new FileState();
            currentFile.fileName = file_info.fileName;
            currentFile.ordinalType = file_info.ordinal_type;
            currentFile.fileType = 4;
            clear();
            for (int i = 0; i < items.size(); i++) {
              addItem(items.get(i));
            }
            changed = true;
            selectAt(0);
            scrollToSelected();
            fileHeader.reset();
            if (callback != null) {
              callback.onChanged(true);
            }
            return;
          }
        }
        if (callback != null) {
          callback.onChanged(false);
        }
      }
    });
  }

  /**
   * 選択項目の部分木の直後に、同じ深さで項目を一括追加
   * @param items アウトライン項目
   */
  public void insertItemsAfter(ArrayList<OutlineItemData> items) {
    if (selectedItem == null) return;

    // 追加する項目が空なら何もしない。
    if (items.size() == 0) return;

    OutlineItem[] new_items = new OutlineItem[items.size()];

    for (int i = 0; i < new_items.length; i++) {
      new_items[i] = createItem();
      new_items[i].copyFrom(items.get(i));
    }

    // Example: the selected item at depth 2 with data depths [0,1] gives difference 2 and depths
    // [2,3], so the first new item is a sibling of the selection.
    final int depth_difference = selectedItem.getDepth() - new_items[0].getDepth();

    // 追加された各アイテムの深さを計算
    for (int i = 0; i < new_items.length; i++) {
      new_items[i].setDepth(new_items[i].getDepth() + depth_difference);
    }

    pendingItems.clear();
    pendingItems.add(selectedItem);

    // The position follows the selected item's whole subtree, so the new items do not split the
    // subtree.
    int position = indexOfItem(lastInSubtree(selectedItem)) + 1;

    for (int i = new_items.length - 1; i >= 0; i--) {
      addItemView(new_items[i], position);
      pendingItems.add(new_items[i]);
    }

    markChanged();
    toggleTreeStatusPending();
    refreshAllMarks();

    // 追加された最初のアイテムを選択
    selectAndNotify(new_items[0]);

    scrollToSelected();
  }

  /**
   * 選択されている項目の直前に、同じ深さで項目を追加。
   */
  public void insertBefore(OutlineItem item) {
    // The item takes the selected item's index, pushing the selected item down by one. Equal depth
    // makes the new item its previous sibling.
    if (item == null) item = newItem();

    if (selectedItem == null) return;

    item.setDepth(selectedItem.getDepth());
    addItemView(item, indexOfItem(selectedItem));

    pendingItems.clear();
    pendingItems.add(parentOf(item));

    markChanged();
    toggleTreeStatusPending();
    refreshMarksFrom(indexOfItem(item));

    selectAndNotify(item);

    scrollToSelected();
  }

  /**
   * 選択されている項目の子を隠す。
   */
  public void collapseSelected() {
    // hideChildren returns at once for null, so this does nothing when nothing is selected.
    hideChildren(selectedItem);
  }

  /**
   * アプリ名とバージョンを付けたテキスト形式を読み込む。
   *
   * @param path ファイル
   * @param charset 文字エンコード
   */
  public void importVersionedText(String path, String charset, BooleanCallback callback) {
    FileDisplayUtil util = new FileDisplayUtil(getContext());
    util.readFile(path, charset, new FileDisplayUtil.ReadCallback() {
      @Override
      public void onRead(String content, FileDisplayUtil.FileResult file_info) {
        if (content != null) {
          // Uses the same codec as exportVersionedText, so files written there can be read back
          // here.
          List<OutlineItem> items = new OutlineTextCodec(OutlineView.this).parse(content);
          if (items != null) {
            currentFile = new FileState();
            currentFile.fileName = file_info.fileName;
            currentFile.ordinalType = file_info.ordinal_type;
            currentFile.fileType = 5;
            clear();
            for (int i = 0; i < items.size(); i++) {
              addItem(items.get(i));
            }
            changed = true;
            selectAt(0);
            scrollToSelected();
            fileHeader.reset();
            if (callback != null) {
              callback.onChanged(true);
            }
            return;
          }
        }
        if (callback != null) {
          callback.onChanged(false);
        }
      }
    });
  }

  /**
   * 選択されている項目の部分木の直後に、同じ深さで項目を追加。
   * 選択項目がなければ末尾に追加する。
   */
  public void insertSibling(OutlineItem item) {
    // With no selection, addItem appends the item at the end with its own depth; the item is then
    // selected below.
    if (item == null) item = newItem();

    if (selectedItem == null) {
      addItem(item);
    } else {
      // この subtree の一番最後
      OutlineItem last_item = lastInSubtree(selectedItem);
      item.setDepth(selectedItem.getDepth());

      // subtree の直後に挿入
      addItemView(item, indexOfItem(last_item) + 1);

      pendingItems.clear();
      pendingItems.add(parentOf(item));

      // 自動番号を再計算して更新
      markChanged();
      toggleTreeStatusPending();
      refreshMarksFrom(indexOfItem(item));
    }

    selectAndNotify(item);

    // 必要なスクロールを実行する。
    scrollToSelected();
  }

  /**
   * 選択項目の部分木のデータを複製して返す。
   *
   * @return 項目データ。選択項目がなければ null
   */
  public ArrayList<OutlineItemData> copySubtree() {
    if (selectedItem == null) return null;

    ArrayList<OutlineItemData> clone = new ArrayList<>();

    // The range runs from the selected item to the last item of its subtree, inclusive. Each item
    // adds the result of its cloneData.
    for (int i = indexOfItem(selectedItem); i <= indexOfItem(lastInSubtree(selectedItem)); i++) {
      OutlineItem current = itemAt(i);
      clone.add(current.cloneData());
    }

    return clone;
  }

  /**
   * OutlineCodec 形式を読み込む。
   *
   * @param path ファイル
   * @param charset 文字エンコード
   */
  public void importOutline(String path, String charset, BooleanCallback callback) {
    FileDisplayUtil util = new FileDisplayUtil(getContext());
    util.readFile(path, charset, new FileDisplayUtil.ReadCallback() {
      @Override
      public void onRead(String content, FileDisplayUtil.FileResult file_info) {
        if (content != null) {
          // Parsing runs without a header. currentFile records the charset reported by the read,
          // and unlike the other imports no item is selected afterwards.
          List<OutlineItem> items = new OutlineCodec(OutlineView.this).parseOutline(content, false, null);
          if (items != null) {
            currentFile = new FileState();
            currentFile.fileName = file_info.fileName;
            currentFile.charset = file_info.charset;
            currentFile.fileType = 2;
            currentFile.ordinalType = file_info.ordinal_type;
            clear();
            for (int i = 0; i < items.size(); i++) {
              addItem(items.get(i));
            }
            changed = true;
            fileHeader.reset();
            if (callback != null) {
              callback.onChanged(true);
            }
            return;
          }
        }
        if (callback != null) {
          callback.onChanged(false);
        }
      }
    });
  }

  /**
   * 指定した項目を畳み、子孫を非表示にする。
   *
   * @param item アウトライン項目
   */
  public void hideChildren(OutlineItem item) {
    // A null item, or one without descendants, returns here.
    if (lastDescendant(item) == null) {
      return;
    }

    int begin = indexOfItem(item) + 1;
    int end = indexOfItem(lastDescendant(item));
    item.setTreeStatus(false);
    // Descendants are hidden whatever their own folding state, and their statuses are left
    // unchanged. A later revealChildren from this item therefore reopens nested subtrees that were
    // open before.
    for (int i = begin; i <= end; i++) {
      itemAt(i).setOIVisibility(false);
    }

    // 選択アイテムが非表示になるなら、畳んだ項目を選択し直す。
    if (selectedItem != null && !selectedItem.getOIVisibility()) {
      selectAndNotify(item);
      scrollToSelected();
    }
  }

  /**
   * 選択項目の部分木を切り取る。
   *
   * @return 切り取った項目データ。選択項目がなければ null
   */
  public ArrayList<OutlineItemData> cutSelected() {
    if (selectedItem == null) return null;

    ArrayList<OutlineItemData> list = new ArrayList<>();
    // The subtree data is copied before removeSelected deletes the views and moves the selection.
    list = copySubtree();

    removeSelected();
    return list;
  }

  /**
   * 指定した項目を開き、子を表示する。
   *
   * @param node ノード項目
   */
  public void expandNode(OutlineItem node) {
    if (node == null) return;

    // The status is set before revealChildren, which reads getTreeStatus and returns early unless
    // it is 2.
    node.setTreeStatus(true);

    revealChildren(node);
  }

  /**
   * 同じ親の中で、何番目の兄弟かを数える。
   *
   * @param item アウトライン項目
   * @return 1 から始まる番号
   */
  public int numberAtDepth(OutlineItem item) {
    final int depth = item.getDepth();

    int counter = 1;

    int ii = indexOfItem(item);
    // Walks backward, counting items of equal depth and stopping at the first shallower item, the
    // parent. Example: for depths [0,1,1,0,1], index 2 counts index 1 and stops at index 0, giving
    // 2. Index 4 stops at once at index 3, giving 1.
    for (int i = ii - 1; i >= 0; i--) {
      int d = itemAt(i).getDepth();
      if (d < depth) break;

      if (depth == d) counter++;
    }

    return counter;
  }

  /**
   * 選択されている項目を部分木ごと削除し、親、前の兄弟、次の兄弟の順で選択し直す。
   */
  public void removeSelected() {
    // サブツリーの最後を取得
    OutlineItem last_item = lastInSubtree(selectedItem);
    // With no selection, lastInSubtree gives null and nothing is removed.
    if (last_item == null) return;

    pendingItems.clear();
    pendingItems.add(parentOf(selectedItem));

    // The replacement is chosen before removal, while parent and sibling lookups still see the
    // subtree. A depth-0 item with no siblings leaves next_node null, and the selection ends
    // empty.
    OutlineItem next_node = parentOf(selectedItem);
    if (next_node == null) {
      next_node = previousSibling(selectedItem);
      if (next_node == null) next_node = nextSibling(selectedItem);
    }

    int index_min = indexOfItem(selectedItem);
    int index_max = indexOfItem(last_item);

    removeItemViews(index_min, index_max - index_min + 1);

    // アウトライン全体に対して自動番号を再計算して更新
    refreshAllMarks();

    markChanged();

    selectAndNotify(next_node);

    scrollToSelected();

    // Tree status is updated last, after removal, so the parent is checked with only its remaining
    // children.
    toggleTreeStatusPending();
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    // Children added without layout params get wrap-content width and full height.
    return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
  }

  public boolean getAutoNumbering() {
    return autoNumbering;
  }

  public int getIconSize() {
    return iconSize;
  }

  /**
   * 総項目数を返す
   * @return 総項目数
   */
  public int getItemCount() {
    return itemContainer.getChildCount();
  }

  /**
   * 項目の id の最大値を返す。
   *
   * @return 最大の id
   */
  public int getLastId() {
    // An empty outline gives 0, so newItem then assigns id 1.
    int mx = 0;
    for (int i = 0; i < getItemCount(); i++) {
      int id = itemAt(i).getItemId();
      if (mx < id) mx = id;
    }

    return mx;
  }

  public int getMarkColor() {
    return markColor;
  }

  public int getNodeFontColor() {
    return nodeFontColor;
  }

  public float getNodeFontSize() {
    return nodeFontSize;
  }

  public int getScroll() {
    return scrollView.getScrollY();
  }

  /**
   * 選択アイテムのインデクスを返す。選択アイテムがなければ -1 。
   * @return インデクス
   */
  public int getSelectedIndex() {
    if (selectedItem == null) return -1;
    return indexOfItem(selectedItem);
  }

  public int getSelectedNodeColor() {
    return selectedNodeColor;
  }

  /**
   * isExpanded() が true の項目の id をカンマ区切りで返す。
   */
  public String getTreesStatus() {
    // Example: if items 3 and 7 report isExpanded, the result is "3,7". An outline with none gives
    // an empty string.
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < getItemCount(); i++) {
      OutlineItem item = itemAt(i);

      if (item.isExpanded()) {
        if (buf.length() > 0) {
          buf.append(',');
        }
        buf.append(item.getItemId());
      }
    }

    return buf.toString();
  }

  /**
   * 自動番号の文字列を返す。最上位なら末尾に "." を付ける。
   *
   * @param item アウトライン項目
   * @return 番号の文字列
   */
  public String formatNumber(OutlineItem item) {
    final int[] numbers = numberPath(item);
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < numbers.length; i++) {
      // Numbers are joined with dots. A single top-level number gets a trailing dot: [2] gives
      // "2." and [2,3] gives "2.3".
      if (buf.length() > 0) buf.append(".");
      buf.append(numbers[i]);
    }

    if (numbers.length == 1) buf.append(".");

    return buf.toString();
  }

  /**
   * ファイルの自動番号設定を適用して再表示。
   */
  public void applyAutoNumbering() {
    // Unlike setAutoNumbering, these two skip the listener check and neither set changed nor write
    // to fileHeader.
    autoNumbering = fileHeader.autoNumbering;
    refreshItems();
  }

  /**
   * 自動番号をオフにして再表示。
   */
  public void disableAutoNumbering() {
    autoNumbering = false;
    refreshItems();
  }

  /**
   * 最上位から項目までの、各階層での番号の配列を返す。
   *
   * @param concerned 目的項目
   * @return 番号の配列
   */
  public int[] numberPath(OutlineItem concerned) {
    Stack<Integer> stack = new Stack<Integer>();

    OutlineItem current = concerned;
    do {
      // The item's own number is pushed first, then each ancestor's, so popping yields root-first
      // order. Example: for depths [0,1,1], the third item pushes 2, then its parent pushes 1, and
      // the result is [1,2]. The do-while runs at least once.
      stack.push(numberAtDepth(current));
      current = parentOf(current);
    } while (current != null);

    int n = stack.size();
    if (n > 0) {
      int[] result = new int[n];

      for (int i = 0; i < n; i++) {
        result[i] = stack.pop();
      }
      return result;
    } else {
      return new int[] { 0 };
    }
  }

  /**
   * 表示用のタイトルを返す。
   * 自動番号が有効で深さが 3 未満なら番号を付ける。
   * @param item アウトライン項目
   * @return 表示文字列
   */
  public String displayTitle(OutlineItem item) {
    // 数字無しでそのまま表示。
    if (!autoNumbering) return item.getTitle();

    // Depths 0 to 2 get a number prefix, as in "1.2 Title". Deeper items show the plain title.
    if (3 <= item.getDepth()) return item.getTitle();

    // 数字を入れて表示。
    return formatNumber(item) + " " + item.getTitle();
  }

  /**
   * 全項目を開いて表示する。
   */
  public void expandAll() {
    for (int i = 0; i < getItemCount(); i++) {
      OutlineItem item = itemAt(i);
      item.setTreeStatus(true);
      item.setOIVisibility(true);
    }
    scrollToSelected();
  }

  /**
   * 子孫の最後の項目を返す。
   * @param item アウトライン項目
   * @return 最後の子孫。子がなければ null
   */
  public OutlineItem lastDescendant(OutlineItem item) {
    if (item == null) return null;

    int depth = item.getDepth();

    int i = indexOfItem(item) + 1;
    int last = -1;

    // The scan continues while items are deeper than the given one; the first item at equal or
    // smaller depth ends the subtree. Example: for depths [0,1,2,0], index 0 gives the item at
    // index 2.
    while (i < getItemCount() && itemAt(i).getDepth() > depth) {
      last = i;
      i++;
    }

    if (last < 0) return null;

    return itemAt(last);
  }

  /**
   * 選択アイテムのサブツリーを開く。
   */
  public void expandSubtree() {
    if (selectedItem == null) return;

    if (!hasChildren(selectedItem)) return;

    // サブツリーの最初と最後
    int begin = indexOfItem(selectedItem);
    int end = indexOfItem(lastInSubtree(selectedItem));

    for (int i = begin; i <= end; i++) {
      OutlineItem item = itemAt(i);

      item.setTreeStatus(true);
      item.setOIVisibility(true);
    }

    scrollToSelected();
  }

  /**
   * 部分木の最後の項目を返す。子がなければ項目そのもの。
   * @param item ノード項目
   * @return 最後の項目
   */
  public OutlineItem lastInSubtree(OutlineItem item) {
    if (item == null) return null;

    int i = indexOfItem(item);
    int depth = item.getDepth();

    // The index first moves past the subtree to the first item outside it, then steps back one. An
    // item with no descendants therefore returns itself.
    i++;

    while (i < getItemCount() && itemAt(i).getDepth() > depth) {
      i++;
    }

    i--;

    return itemAt(i);
  }

  /**
   * 選択アイテムを開く。
   */
  public void expandSelected() {
    expandNode(selectedItem);
  }

  /**
   * 前の兄弟を返す。
   * @param item ノード項目
   * @return 前の兄弟。なければ null
   */
  public OutlineItem previousSibling(OutlineItem item) {
    if (item == null) return null;

    int i = indexOfItem(item);
    int depth = item.getDepth();
    // Walks backward: an equal depth is the sibling, and a smaller depth is the parent, meaning no
    // earlier sibling exists. Example: for depths [0,1,2,1], index 3 skips the depth-2 item and
    // returns index 1.
    for (i--; i >= 0; i--) {
      int current_depth = itemAt(i).getDepth();
      if (current_depth == depth) break;
      if (current_depth < depth) {
        i = -1;
        break;
      }
    }

    if (i < 0) return null;

    return itemAt(i);
  }

  /**
   * 選択された項目に、次の兄弟があるかを返す。
   */
  public boolean hasNextSibling() {
    return (nextSibling(selectedItem) != null);
  }

  /**
   * 親を返す。
   *
   * @param node ノード項目
   * @return 親ノード。なければ null
   */
  public OutlineItem parentOf(OutlineItem node) {
    if (node == null) return null;
    int i = indexOfItem(node);
    int depth = node.getDepth();

    // The nearest earlier item exactly one level shallower is taken as the parent. A depth-0 item
    // looks for depth -1, finds none and returns null.
    for (i--; i >= 0; i--) {
      int current_depth = itemAt(i).getDepth();
      if (current_depth == depth - 1) break;
    }

    if (i < 0) return null;
    return itemAt(i);
  }

  /**
   * 選択された項目の親が存在するかを返す。
   */
  public boolean hasParent() {
    if (selectedItem == null) return false;
    // Decided by depth alone, without searching for the parent item.
    return (selectedItem.getDepth() > 0);
  }

  /**
   * 最上位の祖先を返す。見つからなければ項目そのもの。
   *
   * @param node ノード項目
   * @return 最上位の項目
   */
  public OutlineItem rootOf(OutlineItem node) {
    if (node == null) {
      return null;
    }

    OutlineItem r = node;

    int i = indexOfItem(node);
    // Walks backward to the nearest depth-0 item. If the scan reaches the start without one, the
    // node itself is returned.
    for (; i >= 0; i--) {
      final OutlineItem cur = itemAt(i);
      if (cur.getDepth() == 0) {
        r = cur;
        break;
      }
    }

    return r;
  }

  /**
   * 選択された項目に、前の兄弟があるかを返す。
   */
  public boolean hasPreviousSiblingOfSelected() {
    return (previousSibling(selectedItem) != null);
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      Parcelable superState = bundle.getParcelable("instanceState");
      clear();

      // 退避したファイルから項目データを読み込む
      String saved = bundle.getString("savedfile");
      ArrayList<?> items;
      if (saved != null) {
        items = null;
        try (FileInputStream stream = getContext().openFileInput(saved);
            ObjectInputStream in = new ObjectInputStream(stream)) {
          items = (ArrayList<?>) in.readObject();
        } catch (Exception e) {
          e.printStackTrace();
        }
        // The temporary file is deleted whether reading succeeded or not. If reading failed, the
        // outline is restored empty.
        getContext().deleteFile(saved);
        if (items == null) {
          items = new ArrayList<>();
        }
      } else {
        items = new ArrayList<>();
      }
      for (int i = 0; i < items.size(); i++) {
        // Each saved OutlineItemData is wrapped in a new item from newItem, and setOIClass loads
        // the data into it.
        OutlineItem item = newItem();
        item.setOIClass((OutlineItemData) items.get(i));
        addItem(item);
      }
      // Restored after the items are added and the numbering is set, because addItem, clear and
      // setAutoNumbering all set changed.
      selectAndNotify(findItemById(bundle.getInt("selected_item_id")));
      setAutoNumbering(bundle.getBoolean("autonumbering"));
      changed = bundle.getBoolean("changed");
      currentFile = (FileState) bundle.getSerializable("currentfile");
      fileHeader = (OutlineCodec.FileHeader) bundle.getSerializable("fileproperty");
      refreshItems();
      // The superclass receives the parcelable it produced during saving, not this bundle.
      state = superState;
    }
    super.onRestoreInstanceState(state);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    // The superclass state is nested under "instanceState", so restore can hand it back.
    bundle.putParcelable("instanceState", super.onSaveInstanceState());
    ArrayList<OutlineItemData> items = new ArrayList<>();
    for (int i = 0; i < getItemCount(); i++) {
      items.add(itemAt(i).getOIClass());
    }
    bundle.putBoolean("changed", changed);
    if (selectedItem != null) {
      bundle.putInt("selected_item_id", selectedItem.getItemId());
    } else {
      // 0 is written when nothing is selected. On restore, findItemById(0) then matches only an
      // item with id 0; otherwise the selection stays empty.
      bundle.putInt("selected_item_id", 0);
    }
    bundle.putBoolean("autonumbering", getAutoNumbering());
    bundle.putSerializable("currentfile", currentFile);
    bundle.putSerializable("fileproperty", fileHeader);

    // 項目データはファイルに退避する
    try {
      // Item data is written with Java serialization to the private file "SaveData.dat". The name
      // goes into the bundle only after writing finishes, so if an exception occurs "savedfile" is
      // absent and restore yields an empty outline.
      FileOutputStream stream = getContext().openFileOutput("SaveData.dat", Context.MODE_PRIVATE);
      ObjectOutputStream out = new ObjectOutputStream(stream);
      out.writeObject(items);
      out.close();
      stream.close();
      bundle.putString("savedfile", "SaveData.dat");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return bundle;
  }

  /**
   * 次の兄弟を返す。
   *
   * @param item ノード項目
   * @return 次の兄弟。なければ null
   */
  public OutlineItem nextSibling(OutlineItem item) {
    if (item == null) return null;

    int i = indexOfItem(item);
    int depth = item.getDepth();
    // Walks forward: an equal depth is the next sibling, and a shallower item ends the parent's
    // subtree. Example: for depths [0,1,2,1,0], index 1 gives index 3, and index 3 gives null
    // because index 4 is at depth 0.
    for (i++; i < getItemCount(); i++) {
      int current_depth = itemAt(i).getDepth();
      if (current_depth == depth) break;
      if (current_depth < depth) {
        i = getItemCount();
        break;
      }
    }

    if (i >= getItemCount()) return null;

    return itemAt(i);
  }

  /**
   * 選択された項目に、前の兄弟があるかを返す。
   */
  public boolean hasPreviousSibling() {
    return (previousSibling(selectedItem) != null);
  }

  public int indexOfItem(OutlineItem current_item) {
    return itemContainer.indexOfChild(current_item);
  }

  public boolean isChanged() {
    return changed;
  }

  /**
   * リスナーが有効かを返す。
   */
  public boolean hasListener() {
    if (listener == null) return false;
    // A null listener, possible after setOnActionListener(null), counts as disabled.
    return listener.isEnabled();
  }

  /**
   * 子項目があるかを返す。
   *
   * @param item アウトライン項目
   * @return 子要素があるなら true
   */
  public boolean hasChildren(OutlineItem item) {
    // True when at least one following item is deeper.
    return lastDescendant(item) != null;
  }

  /**
   * 選択項目を部分木ごと、次の兄弟の部分木の後ろへ移動する。
   */
  public void moveDown() {
    // Needs a next sibling; a subtree that is last among its siblings stays put.
    OutlineItem swapped = nextSibling(selectedItem);
    if (swapped == null) return;

    int index_min = indexOfItem(selectedItem);
    int index_max = indexOfItem(lastInSubtree(selectedItem));

    clipboard.clear();

    for (int i = index_min; i <= index_max; i++) {
      clipboard.add(itemAt(i));
    }

    removeItemViews(index_min, index_max - index_min + 1);

    // 取り除いた後の位置で挿入先を求める。
    int insert_position = indexOfItem(lastInSubtree(swapped));

    // The insertion point is found after removal, in the shortened list, and each item is inserted
    // there last to first to keep its order. Example: for depths A0 A1 B0 B1 with A selected,
    // removal leaves B0 B1, B's subtree ends at index 1, and insertion at 2 gives B0 B1 A0 A1.
    for (int i = clipboard.size() - 1; i >= 0; i--) {
      addItemView(clipboard.get(i), insert_position + 1);
    }

    refreshAllMarks();

    scrollToSelected();

    markChanged();

    // The selected item is the same object, but its index has changed, so a selection change is
    // reported.
    notifySelectionChanged();
  }

  public void focusItem(OutlineItem item) {
    selectAndNotify(item);
  }

  public void setAutoNumbering(boolean autoNumbering) {
    // Does nothing while the listener is disabled or the value is already set. The flag is
    // mirrored into fileHeader so the next save stores it. changed is set directly, without
    // onContentChanged.
    if (!listener.isEnabled()) return;

    if (this.autoNumbering == autoNumbering) return;

    this.autoNumbering = autoNumbering;
    fileHeader.autoNumbering = autoNumbering;

    changed = true;
    refreshItems();
  }

  public void setChanged(boolean changed) {
    this.changed = changed;
  }

  public void setMarkColor(int markColor) {
    this.markColor = markColor;
    refreshItems();
  }

  public void setNodeFontColor(int nodeFontColor) {
    this.nodeFontColor = nodeFontColor;
    refreshItems();
  }

  public void setNodeFontSize(float nodeFontSize) {
    this.nodeFontSize = nodeFontSize;
    // The icon size follows the font: size 10 gives (int)(22.0) = 22 dp, which is 44 px at density
    // 2.
    iconSize = dpToPx((int) (nodeFontSize * 2.2));
    refreshItems();
  }

  public void setOnActionListener(OutlineListener listener) {
    this.listener = listener;
  }

  public void setScroll(int pos) {
    // Vertical only; horizontal scroll is reset to 0.
    scrollView.scrollTo(0, pos);
  }

  /**
   * 選択項目のチェックを設定する。
   *
   * @param checked チェックの有無
   */
  public void setSelectedItemCheck(boolean checked) {
    if (selectedItem == null) return;

    // 値が変わらないなら、通知しない。
    if (checked == selectedItem.getCheck()) return;

    selectedItem.setCheck(checked);
    markChanged();
  }

  /**
   * 選択項目の色を設定する。空文字列なら 0 にする。
   *
   * @param colorString 色の文字列
   */
  public void setSelectedItemColor(String colorString) {
    if (selectedItem == null) return;

    int color = 0;
    // An empty string sets color 0 without comparing. An unparsable string, or the same color as
    // now, returns without marking a change.
    if (colorString.length() != 0) {
      boolean[] success = new boolean[1];
      color = StringUtils.parseColorOrZero(colorString, success);

      // パースエラーなら何もしない。
      if (!success[0]) return;

      // 色が変わらないなら何もしない。
      if (selectedItem.getColor() == color) return;
    }

    selectedItem.setColor(color);
    scrollToSelected();
    markChanged();
  }

  public void setSelectedItemMark(boolean marked) {
    if (selectedItem == null) return;
    if (marked == selectedItem.getMark()) return;
    selectedItem.setMark(marked);
    markChanged();
  }

  public void setSelectedItemStrikeout(boolean struckOut) {
    if (selectedItem == null) return;
    if (struckOut == selectedItem.getStrikeOut()) return;
    selectedItem.setStrikeOut(struckOut);
    markChanged();
  }

  public void setSelectedNodeColor(int selectedNodeColor) {
    this.selectedNodeColor = selectedNodeColor;
    if (selectedItem != null) selectedItem.refresh();
  }

  public void setTextOfSelectedItem(String text) {
    if (selectedItem == null) return;

    String current = selectedItem.getText();
    selectedItem.setText(text);
    // The text read back after setText is compared with the previous text, so markChanged fires
    // only when the stored value really differs.
    if (!selectedItem.getText().equals(current)) {
      markChanged();
    }
  }

  public void setTitleOfSelectedItem(String title) {
    if (selectedItem == null) return;

    String current = selectedItem.getTitle();
    selectedItem.setTitle(title);
    if (!selectedItem.getTitle().equals(current)) {
      markChanged();
    }
  }

  /**
   * カンマ区切りの id の項目を畳む。数値でない要素は無視する。
   *
   * @param ids id のカンマ区切り
   */
  public void setTreesStatus(String ids) {
    // Example: "3,x,7" skips "x" and collapses items 3 and 7 through hideChildren. An empty string
    // splits into one empty element, which fails to parse and is skipped. Unknown ids are ignored.
    String[] temp = ids.split(",");
    for (int i = 0; i < temp.length; i++) {
      int id = 0;
      try {
        id = Integer.parseInt(temp[i]);
      } catch (NumberFormatException ex) {
        continue;
      }
      OutlineItem item = findItemById(id);
      if (item != null) hideChildren(item);
    }
  }

  /**
   * 選択項目を部分木ごと一段浅くし、親の部分木の直後へ移動する。
   */
  public void outdentSelectedItem() {
    // Depth-0 items cannot be outdented.
    if (!hasParent()) return;

    // 親の部分木の最後の項目
    OutlineItem friend_of_selected_item_depth = lastInSubtree(parentOf(selectedItem));
    OutlineItem as_next_sibling = parentOf(selectedItem);

    if (friend_of_selected_item_depth != null && as_next_sibling != null) {

      // 選択項目の部分木の index 範囲
      final int index_min = indexOfItem(selectedItem);
      final int index_max = indexOfItem(lastInSubtree(selectedItem));

      // 部分木の根の深さを親の深さに合わせる
      final int depth_difference = as_next_sibling.getDepth() - selectedItem.getDepth();

      pendingItems.clear();
      pendingItems.add(as_next_sibling);

      // If the selected item is the last of its parent's subtree, it already sits where an
      // outdented item belongs, and only depths change. Otherwise its subtree is moved. Example:
      // for depths P0 X1 S1 Y1 with S selected, S is removed and reinserted after Y at depth 0.
      if (friend_of_selected_item_depth.equals(selectedItem)) {
        // 選択項目が親の部分木の最後なら、深さを変えるだけでよい。
        for (int i = index_min; i <= index_max; i++) {
          OutlineItem current = itemAt(i);

          current.setDepth(current.getDepth() - 1);
        }
      }
      else {
        clipboard.clear();

        for (int i = index_min; i <= index_max; i++) {
          clipboard.add(itemAt(i));
        }

        removeItemViews(index_min, index_max - index_min + 1);

        for (OutlineItem unit : clipboard) {
          unit.setDepth(unit.getDepth() + depth_difference);
        }

        // The insertion point is found after removal, so the index matches the shortened list. The
        // block lands after the former parent's whole subtree, and later children stay under it.
        final int insert_position = indexOfItem(lastInSubtree(as_next_sibling));

        for (int i = clipboard.size() - 1; i >= 0; i--) {
          addItemView(clipboard.get(i), insert_position + 1);
        }
      }

      // p is the selected item's parent after the move; it is queued with the former parent.
      final OutlineItem p = parentOf(selectedItem);

      pendingItems.add(p);

      toggleTreeStatusPending();

      // ツリー状態 1 の新しい親なら子を隠す
      if (p != null && p.getTreeStatus() == 1) {
        // If the new parent has tree status 1, its descendants, the moved subtree included, are
        // hidden. hideChildren then moves the selection to p because the selected item became
        // hidden.
        hideChildren(p);
      }

      refreshAllMarks();

      scrollToSelected();

      markChanged();
      notifySelectionChanged();
    }
  }

  /**
   * 指定したアイテムを選択し、項目選択リスナーを呼び出す。
   *
   * @param item アウトライン項目
   */
  public void selectAndNotifyListener(OutlineItem item) {
    // onSelectionChanged fires first through selectAndNotify, then onItemSelected.
    selectAndNotify(item);
    OutlineListener current = listener;
    if (current != null) current.onItemSelected();
  }

  /**
   * 選択項目を部分木ごと一段深くし、前の兄弟の子にする。
   */
  public void indentSelected() {
    // An item needs a previous sibling to become its child; without one nothing changes.
    if (!hasPreviousSiblingOfSelected()) return;

    int index_min = indexOfItem(selectedItem);
    int index_max = indexOfItem(lastInSubtree(selectedItem));

    pendingItems.clear();
    pendingItems.add(parentOf(selectedItem));

    for (int i = index_min; i <= index_max; i++) {
      OutlineItem current = itemAt(i);
      // The whole subtree moves one level deeper, so the previous sibling becomes the parent.
      // Example: for depths A0 B0 B1 with the second item selected, the depths become A0 B1 B2.
      current.setDepth(current.getDepth() + 1);
    }

    final OutlineItem p = parentOf(selectedItem);

    pendingItems.add(p);

    toggleTreeStatusPending();

    // ツリー状態 1 の新しい親なら開く
    if (p != null && p.getTreeStatus() == 1) {
      // If the new parent has tree status 1, it is expanded so the moved subtree stays visible.
      expandNode(p);
    }

    refreshAllMarks();

    scrollToSelected();

    markChanged();
    notifySelectionChanged();
  }

  /**
   * 指定したアイテムを選択し、項目移動リスナーを呼び出す。
   *
   * @param item アウトライン項目
   */
  public void selectAndNotifyMoved(OutlineItem item) {
    selectAndNotify(item);
    OutlineListener current = listener;
    if (current != null) current.onItemMoved();
  }

  /**
   * 選択項目を部分木ごと、前の兄弟の前へ移動する。
   */
  public void moveUp() {
    OutlineItem swapped = previousSibling(selectedItem);
    if (swapped == null) return;

    int index_min = indexOfItem(selectedItem);
    int index_max = indexOfItem(lastInSubtree(selectedItem));
    // The position is taken before removal; the previous sibling lies before the removed block, so
    // its index does not change.
    int insert_position = indexOfItem(swapped);

    clipboard.clear();

    for (int i = index_min; i <= index_max; i++) {
      clipboard.add(itemAt(i));
    }

    removeItemViews(index_min, index_max - index_min + 1);

    for (int i = clipboard.size() - 1; i >= 0; i--) {
      addItemView(clipboard.get(i), insert_position);
    }

    refreshAllMarks();

    scrollToSelected();

    markChanged();

    notifySelectionChanged();
  }

  /**
   * ツリー状態に応じて子の表示を更新する。
   * 状態 1 なら子を隠し、状態 2 なら子を表示する。
   *
   * @param item アウトライン項目
   */
  public void toggleFolding(OutlineItem item) {
    // Only statuses 1 and 2 have an effect; any other value leaves the children as they are.
    switch (item.getTreeStatus()) {
    case 1:
      hideChildren(item);
      break;
    case 2:
      revealChildren(item);
      break;
    }
  }

  /**
   * 新しい文書にする。
   */
  public void newDocument() {
    // clear and addItem both set changed, so setChanged(false) has to come after them.
    clear();

    // 無題文書
    currentFile.fileName = "";

    currentFile.fileType = 0;

    // 最初のアイテムを追加。
    addItem(newItem());

    selectAt(0);

    // 新規なので、変更はない。
    setChanged(false);

    // The header is reset to defaults. currentFile keeps its object, and only name and type are
    // overwritten, so its other fields carry over from the previous file.
    fileHeader.reset();
  }

  /**
   * 指定したアイテムを選択し、リスナーに通知する。
   *
   * @param item アウトライン項目
   */
  public void selectAndNotify(OutlineItem item) {
    selectItem(item, true);
  }

  /**
   * 新しい id で項目を作る。
   *
   * @return 新しい項目
   */
  public OutlineItem newItem() {
    // Only items already in the container are counted, so two calls before either item is added
    // return the same id. Batch creation therefore uses createItem.
    final int next_id = getLastId() + 1;
    return new OutlineItem(getContext(), this, next_id);
  }

  /**
   * 取り込みや貼り付け用に項目を作る。画面の項目とも、それまでに作った項目とも重ならない id を付ける。
   *
   * @return 新しい項目
   */
  public OutlineItem createItem() {
    // Counts on from the larger of its own last id and the current maximum. Example: with a
    // maximum of 7 and createdId 0, the first call gives 8 and the next gives max(8, 7) + 1 = 9,
    // although neither item has been added yet.
    createdId = Math.max(createdId, getLastId()) + 1;
    return new OutlineItem(getContext(), this, createdId);
  }

  /**
   * createItem が最後に付けた id
   */
  private int createdId = 0;

  /**
   * 選択項目より後の、印の付いた項目を選択する。
   * @return 見つかったら true
   */
  public boolean selectNextMarked() {
    if (selectedItem == null) return false;

    // Searches forward only, with no wrap-around. The return value reports whether a marked item
    // was found.
    for (int i = indexOfItem(selectedItem) + 1; i < getItemCount(); i++) {
      OutlineItem item = itemAt(i);

      if (item.getMark()) {
        selectAndNotify(item);
        scrollToSelected();
        return true;
      }
    }

    return false;
  }

  /**
   * 選択項目より前の、印の付いた項目を選択する。
   * @return 見つかったら true
   */
  public boolean selectPreviousMarked() {
    if (selectedItem == null) return false;

    for (int i = indexOfItem(selectedItem) - 1; i >= 0; i--) {
      OutlineItem item = itemAt(i);

      if (item.getMark()) {
        selectAndNotify(item);
        scrollToSelected();
        return true;
      }
    }
    return false;
  }

  /**
   * Callbacks fired by this view: onSelectionChanged through selection changes, onContentChanged
   * through markChanged, onItemSelected and onItemMoved from their select methods. isEnabled gates
   * setAutoNumbering and hasListener, and getVersion feeds the versioned text export.
   */
  public interface OutlineListener {
    void onItemSelected();

    String getVersion();

    boolean isEnabled();

    void onSelectionChanged();

    void onContentChanged();

    void onItemMoved();
  }
}
