package com.dp.sysmonitor.app.widgets.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.TextureView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.TypefaceCache;

import androidx.collection.CircularArray;

import java.util.LinkedList;

/**
 * Scrolling line graph drawn on a TextureView. Values that arrive before the surface exists are
 * queued per line id and replayed once the surface is available. lock guards segments, lines and
 * queued values shared between addValue and the surface callbacks.
 */
public class GraphView extends TextureView implements TextureView.SurfaceTextureListener {

	private static class Segment {
		float startX;
		float startY;
		float endX;
		float endY;

		/**
		 * Coordinates are rounded to whole pixels.
		 */
		Segment(float startX, float startY, float endX, float endY) {
			this.startX = Math.round(startX);
			this.startY = Math.round(startY);
			this.endX = Math.round(endX);
			this.endY = Math.round(endY);
		}
	}

	private GraphSettings settings;
	private CircularArray<Segment> segments;
	private SparseArray<GraphLine> graphLines;
	private SparseArray<LinkedList<Double>> pendingValues;
	private Paint borderPaint;
	private Paint labelPaint;
	private Paint gridPaint;
	private float[] lineBuffer;
	private float[] gridLines;
	private int cachedPointCount;
	/**
	 * volatile because addValue reads it outside the lock to decide between adding and queuing.
	 */
	private volatile boolean surfaceReady;
	private boolean preAdjustMaxValue;
	private Segment lastSegment;
	private final Object lock = new Object();

	public GraphView(Context context) {
		super(context);
		init(context);
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Queued values are replayed under the lock before the flag is set, so they reach the lines
	 * ahead of values added directly afterwards.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		synchronized (lock) {
			processPending(width, height);
			surfaceReady = true;
		}
		redraw();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		synchronized (lock) {
			updateLayout(width, height);
			rebuildSegments();
			resetLines();
		}
		redraw();
	}

	/**
	 * Returning true lets the TextureView release the SurfaceTexture. Until the next
	 * onSurfaceTextureAvailable, addValue queues values.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		synchronized (lock) {
			surfaceReady = false;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

	/**
	 * One FIFO list per line id, created on first use.
	 */
	private void queueValue(int key, double value) {
		LinkedList<Double> queue = pendingValues.get(key);
		if (queue == null) {
			queue = new LinkedList<>();
			pendingValues.put(key, queue);
		}
		queue.add(value);
	}

	/**
	 * Returns the pixel height of the glyph bounds. abs gives a positive height whatever the sign
	 * of top minus bottom.
	 */
	private float measureTextHeight(String text) {
		Rect bounds = new Rect();
		labelPaint.getTextBounds(text, 0, text.length(), bounds);
		return Math.abs(bounds.top - bounds.bottom);
	}

	private void resetLines() {
		int key;
		for (int i = 0, size = graphLines.size(); i < size; i++) {
			key = graphLines.keyAt(i);
			GraphLine line = graphLines.get(key);
			if (line != null)
				line.reset();
		}
	}

	/**
	 * gap is one grid step in pixels. With right 1000 and gapFactor 0.125, gap is 125 and 1 + 1000
	 * / 125 gives 9 segments at x = 0, 125 ... 1000. With right 0 the division is NaN, which casts
	 * to 0, so there is a single segment at x = 0.
	 */
	private void rebuildSegments() {
		@SuppressWarnings("SuspiciousNameCombination") float gap = settings.gapFactor * settings.right;
		segments.clear();
		int numSegments = 1 + (int) (settings.right / gap + 0.5f);
		for (int i = 0; i < numSegments; i++) {
			Segment s = new Segment(i * gap, settings.top, i * gap, settings.bottom);
			// lastSegment ends as the rightmost segment, and shiftSegments adds new ones after it.
			lastSegment = s;
			segments.addLast(s);
		}
	}

	/**
	 * Paint order is background, grid, data lines, axis ticks, then the border on top. The loops
	 * expect lineCount to equal the number of entries in graphLines.
	 */
	private void drawContent(Canvas canvas) {
		canvas.drawColor(settings.backgroundColor);
		if (settings.showGrid)
			drawGrid(canvas);
		int key;
		for (int i = 0; i < settings.lineCount; i++) {
			key = graphLines.keyAt(i);
			GraphLine line = graphLines.get(key);
			if (line != null)
				line.draw(canvas);
		}
		if (settings.showAxis)
			drawAxis(canvas);
		if (settings.borderEnabled) {
			borderPaint.setColor(settings.borderColor);
			canvas.drawRect(settings.left, settings.top, settings.right, settings.bottom, borderPaint);
		}
	}

	/**
	 * Ticks sit at twentieths of bottom, for i = 1..19. Every fifth tick, at the quarter heights,
	 * is major, spans tickLength and may carry a label; the rest are half as long. Labels run from
	 * axisLabels[2] at the upper quarter down to axisLabels[0] at three quarters.
	 */
	private void drawAxis(Canvas canvas) {
		float spacing = settings.bottom / 20f;
		int labelIndex = 2;
		for (int i = 1; i <= 19; i++) {
			float stopY = spacing * i;
			if (i % 5 == 0) {
				labelPaint.setStrokeWidth(settings.majorLineWidth);
				labelPaint.setColor(settings.borderColor);
				canvas.drawLine(0, stopY, settings.tickLength, stopY, labelPaint);
				if (settings.showAxisLabels) {
					labelPaint.setColor(settings.labelColor);
					// The baseline is moved down by half the label height so the text centres on
					// the tick.
					canvas.drawText(settings.axisLabels[labelIndex], settings.labelX,
							stopY + settings.labelHeight / 2f, labelPaint);
					labelIndex--;
				}
			} else {
				labelPaint.setColor(settings.borderColor);
				labelPaint.setStrokeWidth(settings.minorLineWidth);
				canvas.drawLine(0, stopY, settings.tickLength / 2, stopY, labelPaint);
			}
		}
	}

	private void drawGrid(Canvas canvas) {
		Segment segment;
		int numSegments;
		int numLines;
		// Each vertical line takes four floats (x0, y0, x1, y1). maxVisiblePoints 40 gives (1 + 40
		// / 5) * 4 = 36 floats, which is nine lines.
		if (cachedPointCount != settings.maxVisiblePoints || lineBuffer.length != cachedPointCount) {
			cachedPointCount = settings.maxVisiblePoints;
			lineBuffer = new float[((1 + (cachedPointCount / 5)) * 4)];
		}
		// A static grid recomputes the lines at multiples of gap from x = 0 and ignores the moving
		// segments.
		if (settings.staticGrid) {
			@SuppressWarnings("SuspiciousNameCombination") float gap = settings.gapFactor * settings.right;
			numSegments = 1 + (int) (settings.right / gap + 0.5f);
			numLines = 4 * numSegments;
			if (lineBuffer.length != numLines)
				lineBuffer = new float[numLines];
			int i = 0;
			while (i < numLines) {
				lineBuffer[i] = (i / 4) * gap;
				lineBuffer[i + 1] = settings.top;
				lineBuffer[i + 2] = (i / 4) * gap;
				lineBuffer[i + 3] = settings.bottom;
				i += 4;
			}
		} else {
			numSegments = segments.size();
			// Slots past the current segment count keep their previous values.
			for (int i = lineBuffer.length - 4; i >= 0; i -= 4) {
				int si = i / 4;
				if (si < numSegments) {
					segment = segments.get(si);
					lineBuffer[i] = segment.startX;
					lineBuffer[i + 1] = segment.startY;
					lineBuffer[i + 2] = segment.endX;
					lineBuffer[i + 3] = segment.endY;
				}
			}
		}
		canvas.drawLines(lineBuffer, 0, lineBuffer.length, gridPaint);
		// Nine horizontal lines step up from bottom by tickSpacing, covering 10% to 90% of bottom.
		numLines = gridLines.length;
		for (int i = 0; i < numLines; i += 4) {
			int si = (i + 4) / 4;
			gridLines[i] = settings.left;
			gridLines[i + 1] = settings.bottom - si * settings.tickSpacing;
			gridLines[i + 2] = settings.right;
			gridLines[i + 3] = settings.bottom - si * settings.tickSpacing;
		}
		canvas.drawLines(gridLines, 0, gridLines.length, gridPaint);
	}

	/**
	 * Layout and segments must exist before the replay, because shiftSegments reads right,
	 * gapFactor and lastSegment. Queued values are passed on unclamped. As in addValue, each round
	 * of one value per line moves the grid once.
	 */
	private void processPending(int width, int height) {
		updateLayout(width, height);
		rebuildSegments();
		GraphLine line;
		LinkedList<Double> values;
		int key;
		for (int i = 0, size = pendingValues.size(); i < size; i++) {
			key = pendingValues.keyAt(i);
			values = pendingValues.get(key);
			line = graphLines.get(key);
			if (values != null) {
				for (double v : values) {
					if (line != null) {
						line.addValue(v);
						settings.pendingCount++;
						if (settings.pendingCount == settings.lineCount) {
							shiftSegments();
							settings.pendingCount = 0;
						}
					}
				}
			}
		}
		pendingValues.clear();
		// max starts at 0 and is truncated to long. setMaxValue only ever raises the limit.
		if (preAdjustMaxValue) {
			double max = 0;
			for (int i = 0; i < settings.lineCount; i++) {
				key = graphLines.keyAt(i);
				max = Math.max(max, graphLines.get(key).getMaxValue());
			}
			setMaxValue((long) max);
		}
	}

	private void init(Context context) {
		segments = new CircularArray<>();
		graphLines = new SparseArray<>();
		pendingValues = new SparseArray<>();
		settings = new GraphSettings(context);
		// Nine horizontal grid lines, four floats each.
		gridLines = new float[9 * 4];
		cachedPointCount = settings.maxVisiblePoints;
		lineBuffer = new float[(1 + (cachedPointCount / 5)) * 4];
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setDither(true);
		borderPaint.setStrokeWidth(AndroidUtils.dpToPx(context, 3));
		borderPaint.setStyle(Paint.Style.STROKE);
		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setDither(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(AndroidUtils.dpToPx(context, 1));
		gridPaint.setColor(AndroidUtils.resolveThemeColor(context, R.attr.graph_view_grid_line_color));
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setDither(true);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTypeface(TypefaceCache.loadTypeface(context, getResources().getString(R.string.font_RobotoCondensed_Regular)));
		labelPaint.setTextSize(AndroidUtils.spToPx(context, 12));
		// Must come after the typeface and text size are set. "100%" is the reference text for
		// label height.
		settings.labelHeight = measureTextHeight("100%");
		surfaceReady = false;
		preAdjustMaxValue = false;
		setSurfaceTextureListener(this);
	}

	/**
	 * right and bottom are absolute coordinates, not widths. tickLength is 4% of right, clamped to
	 * 6..10 dp. At density 2 with right 200 px, 8 px rises to 12 px.
	 */
	private void updateLayout(int width, int height) {
		int paddingStart = getPaddingLeft();
		int paddingEnd = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		settings.left = paddingStart;
		settings.top = paddingTop;
		settings.right = width - paddingEnd;
		settings.bottom = height - paddingBottom;
		settings.tickSpacing = settings.bottom / 10f;
		settings.tickLength = NumberUtils.clampFloat(0.04f * settings.right,
				AndroidUtils.dpToPx(getContext(), 6), AndroidUtils.dpToPx(getContext(), 10));
		settings.labelX = settings.tickLength + AndroidUtils.dpToPx(getContext(), 2);
	}

	/**
	 * While lastSegment is more than half a gap inside the right edge, a segment is added one gap
	 * past it. Then every segment moves left by a fifth of a gap. Five shifts cover one gap, which
	 * matches maxVisiblePoints = 5 / gapFactor; a gap of 125 px moves 25 px per shift.
	 */
	private void shiftSegments() {
		if (lastSegment != null) {
			if (lastSegment.startX < settings.right - (settings.gapFactor * settings.right / 2f)) {
				Segment s = segments.popFirst();
				//noinspection SuspiciousNameCombination
				s.startX = lastSegment.startX + settings.gapFactor * settings.right;
				//noinspection SuspiciousNameCombination
				s.endX = s.startX;
				lastSegment = s;
				segments.addLast(s);
			}
		}
		Segment s;
		for (int i = 0, size = segments.size(); i < size; i++) {
			s = segments.get(i);
			//noinspection SuspiciousNameCombination
			s.startX -= settings.gapFactor * settings.right / 5f;
			//noinspection SuspiciousNameCombination
			s.endX = s.startX;
		}
	}

	/**
	 * Adds a new graph line with the specified color and optional fill flag
	 * @param key the line ID
	 * @param color color of the line
	 * @param fillEnabled true if line fill is enabled, false otherwise
	 */
	public void addLine(int key, int color, boolean fillEnabled) {
		// lineCount counts calls, so add each key only once.
		graphLines.put(key, new GraphLine(getContext(), settings, color, fillEnabled));
		settings.lineCount++;
	}

	/**
	 * Adds a new value for the line with the given ID, or queues it until the
	 * surface is available. Values added to an available surface are clamped between
	 * {@link GraphSettings#minValue} and {@link GraphSettings#maxValue}
	 * @param key the value group ID
	 * @param data the value to enqueue
	 */
	public void addValue(int key, double data) {
		// pendingCount counts values since the last shift. The grid moves once every line has
		// received a value, so callers add exactly one value per line per tick.
		if (surfaceReady) {
			synchronized (lock) {
				GraphLine line = graphLines.get(key);
				if (line != null) {
					line.addValue(NumberUtils.clampDouble(data, settings.minValue, settings.maxValue));
					settings.pendingCount++;
					if (settings.pendingCount == settings.lineCount) {
						shiftSegments();
						settings.pendingCount = 0;
					}
				}
			}
		} else {
			// The surface may have become ready since the check, its queue already replayed.
			synchronized (lock) { if (surfaceReady) addValue(key, data); else queueValue(key, data); }
		}
	}

	/**
	 * Clears all data from the graph
	 */
	public void clearData() {
		int key;
		for (int i = 0; i < settings.lineCount; i++) {
			key = graphLines.keyAt(i);
			GraphLine line = graphLines.get(key);
			if (line != null)
				line.clear();
		}
	}

	/**
	 * Gets the number of graph lines
	 * @return number of graph lines
	 */
	public int getGraphLineCount() { return settings.lineCount; }

	/**
	 * Gets an array of all graph line IDs
	 * @return IDs of all graph lines
	 */
	public int[] getGraphLineIDs() {
		int[] ids = new int[graphLines.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = graphLines.keyAt(i);
		return ids;
	}

	/**
	 * Gets the current maximum value
	 * @return value of {@link GraphSettings#maxValue}
	 */
	public long getMaxValue() { return settings.maxValue; }

	/**
	 * Gets the number of data points that can be displayed at any one time
	 * @return max number of data points
	 */
	public int getMaxVisibleDataPoints() { return 1 + settings.maxVisiblePoints; }

	/**
	 * Gets the current minimum value
	 * @return value of {@link GraphSettings#minValue}
	 */
	public long getMinValue() { return settings.minValue; }

	/**
	 * Forces a redraw of the TextureView canvas if the surface is available
	 */
	public void redraw() {
		synchronized (lock) {
			if (surfaceReady) {
				// lockCanvas can return null. The view draws and posts only when it has a canvas,
				// and does so under the lock so no half-updated state is drawn.
				Canvas canvas = lockCanvas();
				if (canvas != null) {
					drawContent(canvas);
					unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * Whether the line corresponding to the passed in ID is visible
	 * @return line visibility, true or false
	 */
	public boolean isLineVisible(int key) { return graphLines.get(key).isVisible(); }

	/**
	 * Whether the line corresponding to the passed in ID is enabled
	 * @return line state, true or false
	 */
	public boolean isLineEnabled(int key) { return graphLines.get(key).isEnabled(); }

	/**
	 * Sets the maximum number of data points for the line corresponding
	 * to the passed in ID
	 * @param key the line ID
	 * @param limit the maximum number of data points for the specified line
	 * @see #addValue(int, double)
	 */
	public void setLineDataLimit(int key, int limit) {
		// The key must belong to a line added earlier; SparseArray returns null for unknown keys.
		graphLines.get(key).setDataLimit(limit);
	}

	/**
	 * Sets the color of the line corresponding to the passed in ID
	 * @param key the line ID
	 * @param color the new color of the line
	 */
	public void setLineColor(int key, int color) {
		graphLines.get(key).setColor(color);
	}

	/**
	 * Sets visibility for the line corresponding to the passed in ID
	 * @param key the line ID
	 * @param visible the required visibility, true or false
	 */
	public void setLineVisible(int key, boolean visible) {
		GraphLine line = graphLines.get(key);
		if (line != null)
			line.setVisible(visible);
	}

	/**
	 * Sets stacked mode for the line corresponding to the passed in ID
	 * @param stackEnabled whether stacking will be enabled for the line, true or false
	 */
	public void setLineStacked(int key, boolean stackEnabled) {
		graphLines.get(key).setStacked(stackEnabled);
	}

	/**
	 * Sets the axis label text
	 * @param labels array of text used to label y axis
	 */
	public void setAxisLabels(String[] labels) {
		// Copies exactly three labels, lowest tick first. A shorter array throws
		// ArrayIndexOutOfBoundsException, and extra entries are ignored.
		System.arraycopy(labels, 0, settings.axisLabels, 0, 3);
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		// Does not call super. drawContent paints the stored color on the next redraw.
		settings.backgroundColor = backgroundColor;
	}

	/**
	 * Sets whether a border is drawn, with the color being specified by
	 * the {@link GraphSettings#borderColor} attribute
	 * @param enabled whether border will be drawn or not, true or false
	 */
	public void setBorderEnabled(boolean enabled) { settings.borderEnabled = enabled; }

	public void setBorderStrokeWidth(float strokeWidth) {
		borderPaint.setStrokeWidth(strokeWidth);
	}

	/**
	 * Sets the horizontal spacing of the vertical grid segments
	 * as a fraction of the graph width
	 * @param index see {@link GraphSettings#gapFactors}, use
	 * {@link GraphSettings#defaultGapFactorIndex} as the default
	 */
	public void setGapFactorX(int index) {
		// index must be within gapFactors. 0.125 gives round(5 / 0.125) = 40 points, and 0.5 gives
		// 10. Segments and lines are rebuilt only when the factor actually changes.
		if (settings.gapFactor != GraphSettings.gapFactors[index]) {
			settings.gapFactor = GraphSettings.gapFactors[index];
			settings.maxVisiblePoints = (int) (5f / settings.gapFactor + 0.5f);
			synchronized (lock) {
				rebuildSegments();
				resetLines();
			}
		}
		redraw();
	}

	/**
	 * Sets graph line width
	 * @param lineWidth width of the graph line
	 */
	public void setGraphLineWidth(float lineWidth) {
		lineWidth = AndroidUtils.dpToPx(getContext(), lineWidth);
		for (int i = 0; i < settings.lineCount; i++) {
			GraphLine line = graphLines.valueAt(i);
			if (line != null)
				line.setLineWidth(lineWidth);
		}
		redraw();
	}

	/**
	 * Sets grid's visibility
	 * @param gridEnabled whether grid is enabled, true or false
	 * @see #setStaticGrid(boolean)
	 */
	public void setGridEnabled(boolean gridEnabled) {
		settings.showGrid = gridEnabled;
		redraw();
	}

	/**
	 * Sets grid line color
	 * @param lineColor color of grid line segments
	 */
	public void setGridLineColor(int lineColor) { gridPaint.setColor(lineColor); }

	/**
	 * Sets the maximum value.
	 * Only takes effect if greater than the current {@link GraphSettings#maxValue}
	 * @param maxValue maximum y-axis value
	 */
	public void setMaxValue(long maxValue) {
		// Smaller values are ignored, so this method never narrows the range.
		if (maxValue > settings.maxValue) {
			settings.maxValue = maxValue;
			synchronized (lock) {
				resetLines();
			}
		}
	}

	/**
	 * Sets the minimum value
	 * @param minValue minimum y-axis value
	 */
	public void setMinValue(long minValue) {
		settings.minValue = minValue;
		synchronized (lock) {
			resetLines();
		}
	}

	/**
	 * Sets whether the max value should be pre-adjusted to fit queued data
	 * once the surface becomes available. <em>Note that this is set to false by default</em>
	 */
	public void setPreAdjustMaxValue(boolean preAdjust) { preAdjustMaxValue = preAdjust; }

	/**
	 * Sets whether the y axis ticks will be displayed
	 * @param showAxis true or false
	 */
	public void setShowAxis(boolean showAxis) { settings.showAxis = showAxis; }

	/**
	 * Sets whether axis labels will be visible. Labels are only drawn
	 * while the axis is shown, see {@link #setShowAxis(boolean)}
	 * @param showAxisLabels true or false
	 */
	public void setShowAxisLabels(boolean showAxisLabels) {
		settings.showAxisLabels = showAxisLabels;
	}

	/**
	 * Sets grid mode to static (vertical grid lines do not shift
	 * along with data points)
	 * @param staticGrid true for static grid assignment
	 * @see #setGridEnabled(boolean)
	 */
	@SuppressWarnings("SameParameterValue")
	public void setStaticGrid(boolean staticGrid) {
		settings.staticGrid = staticGrid;
		redraw();
	}
}
