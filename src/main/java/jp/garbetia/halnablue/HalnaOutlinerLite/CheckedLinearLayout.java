/*
 * A LinearLayout that keeps a checked flag and exposes it as the platform state_checked drawable
 * state. State-list backgrounds can then react when a list or other code checks or toggles it.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckedLinearLayout extends LinearLayout implements Checkable {

	private static final int[] checkedDrawableState = {
		android.R.attr.state_checked
	};
	private boolean checked = false;

	public CheckedLinearLayout(Context context) {
		super(context);
	}
	public CheckedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}
	/**
	 * Asks the parent for one extra slot because mergeDrawableStates appends state_checked into
	 * that spare space. Without the +1 the merge would have no room for it.
	 */
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, checkedDrawableState);
		}
		return drawableState;
	}
	/**
	 * Rebuilds the drawable state only on a real change, so repeated calls with the same value
	 * cost nothing.
	 */
	@Override
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}
	@Override
	public void toggle() {
		setChecked(!checked);
	}

}
