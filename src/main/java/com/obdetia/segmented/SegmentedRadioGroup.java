package com.obdetia.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.obdetia.R;

/**
 * A RadioGroup drawn as one segmented control: the first, the middle and the last buttons each get
 * their own background.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			int background = R.drawable.segment_radio_middle;
			if (i == 0) {
				background = R.drawable.segment_radio_left;
			} else if (i == count - 1) {
				background = R.drawable.segment_radio_right;
			}
			getChildAt(i).setBackgroundResource(background);
		}
	}
}
