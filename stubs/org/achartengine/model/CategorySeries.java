// Replaces AChartEngine's CategorySeries, which no registry here serves: named values in the
// order they were added. The title is not drawn.
package org.achartengine.model;

import java.util.ArrayList;

public class CategorySeries {
	private final ArrayList<String> categories = new ArrayList<String>();
	private final ArrayList<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
	}

	public void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	public int getItemCount() {
		return values.size();
	}

	public String getCategory(int index) {
		return categories.get(index);
	}

	public double getValue(int index) {
		return values.get(index);
	}
}
