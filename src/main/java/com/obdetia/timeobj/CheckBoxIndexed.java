package com.obdetia.timeobj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The CheckBox of a list row, which remembers the row's position.
 */
public class CheckBoxIndexed extends CheckBox {
	private int index;

	public CheckBoxIndexed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
