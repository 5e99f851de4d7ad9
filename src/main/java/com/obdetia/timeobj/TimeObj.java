package com.obdetia.timeobj;

/**
 * A time window in minutes since midnight, so 9:30 is 570.
 */
public class TimeObj {
	private int start;
	private int end;

	public TimeObj() {
	}

	public TimeObj(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setEnd(int end) {
		this.end = end;
	}
}
