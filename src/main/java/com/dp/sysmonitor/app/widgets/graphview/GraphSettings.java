/*
 * Holds the values a graph shares between layout and drawing: padded bounds, value range, grid
 * spacing, line counts, and colors and widths resolved from the theme at construction. Fields are
 * package-private and are read and written directly by GraphView, which recomputes the bounds,
 * tickSpacing, tickLength and labelX when the surface size becomes known.
 */
package com.dp.sysmonitor.app.widgets.graphview;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;

public class GraphSettings {

	/**
	 * Fractions of the graph width between vertical grid lines.
	 */
	public static final float[] gapFactors = new float[] {0.025f, 0.05f, 0.1f, 0.125f, 0.2f, 0.25f, 0.5f};

	/**
	 * 7 / 2 = 3, so the default gap factor is 0.125.
	 */
	public static final int defaultGapFactorIndex = gapFactors.length / 2;

	int left = 0;
	int top = 0;
	int right = 0;
	int bottom = 0;

	long minValue = 0;
	long maxValue = 0;

	float tickSpacing;

	int lineCount = 0;

	float gapFactor;
	boolean staticGrid;
	int maxVisiblePoints;
	int pendingCount;
	boolean borderEnabled;
	int backgroundColor;
	float minorLineWidth;
	float majorLineWidth;
	int borderColor;
	String[] axisLabels;
	float labelHeight;
	float tickLength;
	float labelX;
	int labelColor;
	boolean showAxis;
	boolean showAxisLabels;
	boolean showGrid;

	GraphSettings(Context context) {
		gapFactor = gapFactors[defaultGapFactorIndex];
		tickSpacing = 1;
		// This allows five points per grid gap: 5 / 0.125 = 40.
		maxVisiblePoints = (int) (5f / gapFactor);
		borderEnabled = true;
		pendingCount = 0;
		staticGrid = false;
		backgroundColor = AndroidUtils.resolveThemeColor(context, R.attr.graph_view_background_color);
		majorLineWidth = minorLineWidth = AndroidUtils.dpToPx(context, 1);
		borderColor = ContextCompat.getColor(context, R.color.graph_view_border);
		labelColor = AndroidUtils.resolveThemeColor(context, R.attr.secondary_text_color);
		// Exactly three labels, one per quarter mark on the axis.
		axisLabels = new String[] {"25%", "50%", "75%"};
		labelHeight = 0;
		tickLength = AndroidUtils.dpToPx(context, 8);
		// Labels start 2 dp beyond the end of a major tick.
		labelX = tickLength + AndroidUtils.dpToPx(context, 2);
		showAxis = false;
		showAxisLabels = false;
		showGrid = true;
	}
}
