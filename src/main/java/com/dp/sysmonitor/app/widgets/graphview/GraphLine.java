/*
 * Keeps a bounded queue of values for one line and turns it into a stroke path and a closed fill
 * path, rebuilt only when needed. Every change to the values, the limit or the layout clears
 * pathValid, and draw rebuilds both paths from the shared GraphSettings only then, so the settings
 * must be current before the next draw.
 */
package com.dp.sysmonitor.app.widgets.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.dp.sysmonitor.app.util.service.AndroidUtils;

import java.util.ArrayDeque;

/**
 * One data line of a GraphView. The newest value sits at the right edge and each older value one
 * step further left, a step being a fifth of a grid gap, the distance the grid moves per round of
 * values. Values scaled outside minValue..maxValue are drawn as they are.
 */
class GraphLine {

	private final GraphSettings settings;
	private final ArrayDeque<Double> values = new ArrayDeque<>();
	private final Paint linePaint;
	private final Paint fillPaint;
	private final Path linePath = new Path();
	private final Path fillPath = new Path();
	/**
	 * 0 or less keeps as many values as fit across the graph, see GraphView.getMaxVisibleDataPoints.
	 */
	private int dataLimit = 0;
	private boolean visible = true;
	/**
	 * Whether the area under the line is shaded. Set from the fill flag and by setStacked.
	 */
	private boolean enabled;
	/**
	 * Set by buildPaths and cleared by every change to the values. setColor, setLineWidth and
	 * setVisible leave the paths as built.
	 */
	private boolean pathValid = false;

	GraphLine(Context context, GraphSettings settings, int color, boolean fill) {
		this.settings = settings;
		this.enabled = fill;
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeWidth(AndroidUtils.dpToPx(context, 2));
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		setColor(color);
	}

	private int getLimit() {
		// With maxVisiblePoints at 30 and no limit set, 31 values are kept, and trim drops the
		// oldest first.
		return dataLimit > 0 ? dataLimit : 1 + settings.maxVisiblePoints;
	}

	private void trim() {
		int limit = getLimit();
		while (values.size() > limit)
			values.pollFirst();
	}

	/**
	 * Called when the size, grid gap or value range changes: the points are laid out again on the
	 * next draw.
	 */
	void reset() {
		trim();
		pathValid = false;
	}

	void addValue(double value) {
		values.addLast(value);
		trim();
		pathValid = false;
	}

	void clear() {
		values.clear();
		pathValid = false;
	}

	/**
	 * The highest value held, or 0 when the line holds none.
	 */
	double getMaxValue() {
		double max = 0;
		boolean first = true;
		// The first value always seeds max, so a line of only negative values gives its highest
		// value: for -3 and -1 the result is -1, not 0.
		for (double v : values) {
			if (first || v > max)
				max = v;
			first = false;
		}
		return max;
	}

	private void buildPaths() {
		linePath.reset();
		fillPath.reset();
		// With gapFactor 0.1 and right 500, the step is 10, and three values sit at x 480, 490 and
		// 500.
		float step = settings.gapFactor * settings.right / 5f;
		float range = settings.maxValue - settings.minValue;
		float height = settings.bottom - settings.top;
		float x = settings.right - (values.size() - 1) * step;
		float firstX = x;
		boolean first = true;
		for (double v : values) {
			// With minValue 0, maxValue 1, top 0 and bottom 200, the value 0.25 lands at y 150. A
			// zero or negative range draws every point on the bottom.
			float y = range > 0 ? (float) (settings.bottom - (v - settings.minValue) / range * height)
					: settings.bottom;
			if (first) {
				linePath.moveTo(x, y);
				// The fill starts at the bottom under the first point, follows the line, drops
				// back to the bottom under the last point and closes along the bottom.
				fillPath.moveTo(x, settings.bottom);
				first = false;
			} else {
				linePath.lineTo(x, y);
			}
			fillPath.lineTo(x, y);
			x += step;
		}
		fillPath.lineTo(x - step, settings.bottom);
		fillPath.lineTo(firstX, settings.bottom);
		fillPath.close();
		pathValid = true;
	}

	void draw(Canvas canvas) {
		if (!visible || values.isEmpty())
			return;
		if (!pathValid)
			buildPaths();
		if (enabled)
			canvas.drawPath(fillPath, fillPaint);
		canvas.drawPath(linePath, linePaint);
	}

	boolean isVisible() {
		return visible;
	}

	boolean isEnabled() {
		return enabled;
	}

	void setVisible(boolean visible) {
		this.visible = visible;
	}

	void setStacked(boolean stacked) {
		this.enabled = stacked;
	}

	void setColor(int color) {
		linePaint.setColor(color);
		// The fill is the line color at alpha 80 out of 255.
		fillPaint.setColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
	}

	void setDataLimit(int limit) {
		dataLimit = limit;
		trim();
		pathValid = false;
	}

	void setLineWidth(float lineWidth) {
		linePaint.setStrokeWidth(lineWidth);
	}
}
