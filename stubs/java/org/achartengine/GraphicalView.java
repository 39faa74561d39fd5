/*
 * Stand-in for AChartEngine, a chart library that no registry serves: a line chart view. It draws
 * the axes and their titles, and each series as a line inside the renderer's axis bounds.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws only the axes, their titles, each series' lines and circle points; AChartEngine's chart
 * view also draws tick labels, a grid and a legend, which never appear here.
 */
public class GraphicalView extends View {

	/**
	 * The margins are fixed here, whereas AChartEngine takes them from the renderer's margin
	 * settings.
	 */
	private static final float MARGIN = 40;
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = MARGIN;
		float top = MARGIN / 2;
		float right = getWidth() - MARGIN / 2;
		float bottom = getHeight() - MARGIN;
		if (right <= left || bottom <= top) {
			return;
		}
		canvas.drawColor(renderer.getMarginsColor());
		if (renderer.isApplyBackgroundColor()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, paint);
		}
		paint.setStrokeWidth(1);
		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);
		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(MARGIN / 3);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(renderer.getXTitle(), (left + right) / 2, getHeight() - MARGIN / 4, paint);
		canvas.save();
		canvas.rotate(-90, MARGIN / 3, (top + bottom) / 2);
		canvas.drawText(renderer.getYTitle(), MARGIN / 3, (top + bottom) / 2, paint);
		canvas.restore();

		double xMin = renderer.getXAxisMin();
		double xSpan = Math.max(renderer.getXAxisMax() - xMin, Double.MIN_VALUE);
		double yMin = renderer.getYAxisMin();
		double ySpan = Math.max(renderer.getYAxisMax() - yMin, Double.MIN_VALUE);
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
		for (int s = 0; s < count; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
			paint.setColor(seriesRenderer.getColor());
			paint.setStrokeWidth(seriesRenderer.getLineWidth());
			paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			float previousX = 0;
			float previousY = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = (float) (left + (series.getX(i) - xMin) / xSpan * (right - left));
				float y = (float) (bottom - (series.getY(i) - yMin) / ySpan * (bottom - top));
				if (i > 0) {
					canvas.drawLine(previousX, previousY, x, y, paint);
				}
				if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
					canvas.drawCircle(x, y, seriesRenderer.getLineWidth() * 1.5f, paint);
				}
				previousX = x;
				previousY = y;
			}
		}
		canvas.restore();
	}
}
