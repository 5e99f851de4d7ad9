// Replaces AChartEngine's SimpleSeriesRenderer, which no registry here serves: the colour of one
// slice.
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
	private int color;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
