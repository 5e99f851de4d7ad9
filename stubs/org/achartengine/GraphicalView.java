// Replaces AChartEngine's GraphicalView, which no registry here serves: it draws each value of the
// series as a pie slice sized by its share, in its renderer's colour, from the start angle
// clockwise, scaled by the renderer's scale, and then the non-empty category names as labels.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {
	private final CategorySeries series;
	private final DefaultRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		this.series = series;
		this.renderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		double total = 0;
		for (int i = 0; i < series.getItemCount(); i++) {
			total += series.getValue(i);
		}
		if (total <= 0) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) * renderer.getScale();
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

		float[] middles = new float[series.getItemCount()];
		float angle = renderer.getStartAngle();
		for (int i = 0; i < series.getItemCount(); i++) {
			float sweep = (float) (series.getValue(i) * 360 / total);
			paint.setColor(renderer.getSeriesRendererAt(i).getColor());
			canvas.drawArc(oval, angle, sweep, true, paint);
			middles[i] = angle + sweep / 2;
			angle += sweep;
		}

		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(renderer.getLabelsTextSize());
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < series.getItemCount(); i++) {
			String label = series.getCategory(i);
			if (label != null && label.length() > 0) {
				double middle = Math.toRadians(middles[i]);
				canvas.drawText(label, cx + (float) Math.cos(middle) * radius * 0.6f,
						cy + (float) Math.sin(middle) * radius * 0.6f, paint);
			}
		}
	}
}
