/*
 * TextView that keeps its own selection range instead of the platform one, marks it with a single
 * reused background span, and scrolls an attached ScrollView to bring it into view. highlightRange
 * clamps the range and schedules scrollToSelection after a delay, so the text layout exists by the
 * time it runs. The page methods move the ScrollView by one screen less one line, and
 * setScrollView must be called before them because they use scrollView without a null check. Every
 * setText stores the text as spannable and resets the range to 0.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 選択部分にあわせて自動スクロールするTextView。
 */
public class SelectableTextView extends TextView{
	//選択範囲開始位置
	int selectionStart = 0;
	//選択範囲終了位置
	int selectionEnd = 0;
	//スクロールビュー
	ScrollView scrollView = null;
	private final int highlightColor =  Color.parseColor("#FFB284");
	//選択範囲をこの色でHighlightする。
	BackgroundColorSpan highlightSpan = new BackgroundColorSpan(highlightColor);

	public SelectableTextView(Context context) {
		this(context, null);
	}
	public SelectableTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public SelectableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public void scrollPageDown(){
		int height = scrollView.getHeight();
		int current = scrollView.getScrollY();
		//1行分重ねて改頁する。
		int delta = height - (getLineHeight() * 1);
		// With an 800px viewport and 40px lines, delta is 760, so the new page repeats the last
		// line of the old one.
		scrollView.smoothScrollTo(0, current + delta);
		return;
	}
	/**
	 * 文字列に選択範囲を設定する
	 * @param start
	 * @param end
	 */
	public void highlightRange(int start, int end){
		// Orders the ends, then clamps them to 0..length. For example, (12, 5) on an 8-character
		// text gives 5..8.
		selectionStart = Math.min(start, end);
		selectionEnd = Math.max(start, end);
		SpannableString s = (SpannableString) getText();
		int length = s.length();
		//数値検査
		if(selectionStart < 0){
			selectionStart = 0;
		}
		if(selectionEnd < 0){
			selectionEnd = 0;
		}
		if(length < selectionStart){
			selectionStart = length;
		}
		if(length < selectionEnd){
			selectionEnd = length;
		}
		// The single highlightSpan object is reused, so setting it again moves the previous
		// highlight rather than adding another.
		s.setSpan(highlightSpan, selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		scheduleScrollToSelection(150L);
		return;
	}
	/**
	 * スクロールイベントを遅延させて実行する。
	 * ビューの生成後、文字列サイズが計算されていないので、
	 * 画面のセンター位置を取得できない。
	 */
	public void scheduleScrollToSelection(long delay){
		// The Handler binds to the calling thread's looper, so this must be called on a looper
		// thread such as the UI thread. scrollToSelection then runs there once the daemon timer
		// fires.
		final Handler handler = new Handler();
		final Timer timer = new Timer(true);
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				// Its one task has run, so the timer's thread ends.
				timer.cancel();
				handler.post(new Runnable(){
					@Override
					public void run() {
						scrollToSelection();
					}
				});
			}
		}, delay);
	}
	public void scrollPageUp(){
		int height = scrollView.getHeight();
		int current = scrollView.getScrollY();
		//1行分重ねて改頁する。
		int delta = height - (getLineHeight() * 1);
		scrollView.smoothScrollTo(0, current - delta);
		return;
	}
	//文字列位置を調整する
	public void scrollToSelection(){
		if(scrollView == null){
			return;
		}
		int height = scrollView.getHeight();
		int current = scrollView.getScrollY();
		//選択開始行が現在のページにいなければ、その位置にスクロールする。
		int top = getSelectionStartLineTop();
		if(current < top){
			int bottom = getSelectionStartLineBottom();
			if((bottom - current) < height){
				return;
			}
			scrollView.smoothScrollTo(0, bottom - height + 10);
		}else{
			scrollView.smoothScrollTo(0, top -10);
		}
		return;
	}
	/**
	 * Reports this view's own range, not the platform text selection.
	 */
	@Override
	public int getSelectionEnd() {
		return selectionEnd;
	}
	public int getSelectionEndLineBottom() {
		Layout l = getLayout();
		// Each line-position helper returns -1 until the view has a layout.
		if(l == null){
			return (-1);
		}
		int line = l.getLineForOffset(selectionEnd);
		return (l.getLineBottom(line));
	}
	public int getSelectionEndLineTop() {
		Layout l = getLayout();
		if(l == null){
			return (-1);
		}
		int line = l.getLineForOffset(selectionEnd);
		return (l.getLineTop(line));
	}
	@Override
	public int getSelectionStart() {
		return selectionStart;
	}
	public int getSelectionStartLineBottom() {
		Layout l = getLayout();
		if(l == null){
			return (-1);
		}
		int line = l.getLineForOffset(selectionStart);
		return (l.getLineBottom(line));
	}
	public int getSelectionStartLineTop() {
		Layout l = getLayout();
		if(l == null){
			return (-1);
		}
		int line = l.getLineForOffset(selectionStart);
		return (l.getLineTop(line));
	}
	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
	}
	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}
	//検索語を赤字で表示する。
	public void setSearchWord(String pattern){
		//特殊文字をエスケープ
		String temp = StringUtils.escapeRegex(pattern);
		Pattern p = Pattern.compile(temp, Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
		// The text stays as it is, and each match is coloured red.
		SpannableString s = new SpannableString(getText().toString());
		Matcher m = p.matcher(s);
		while(m.find()){
			s.setSpan(new ForegroundColorSpan(Color.RED), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(s);
		return;
	}
	//文字列位置をリセットする。
	@Override
	public void setText(CharSequence text, BufferType type){
		// Forces BufferType.SPANNABLE whatever type is passed, so highlightRange can cast getText
		// to SpannableString and add spans.
		super.setText(text, BufferType.SPANNABLE);
		selectionStart = 0;
		selectionEnd = 0;
		return;
	}
}
