package com.dp.sysmonitor.app.widgets.graphview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the graphs rest on: values scroll in from the right, limits, hidden lines, maximum. */
@RunWith(RobolectricTestRunner.class)
public class GraphViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records the bounds of each path drawn. */
    private static class RecordingCanvas extends Canvas {
        final List<RectF> bounds = new ArrayList<>();

        @Override
        public void drawPath(Path path, Paint paint) {
            RectF r = new RectF();
            path.computeBounds(r, true);
            bounds.add(r);
        }
    }

    private GraphSettings settings() {
        app.setTheme(com.dp.sysmonitor.app.R.style.DarkTheme);
        GraphSettings s = new GraphSettings(app);
        s.right = 1000;
        s.bottom = 200;
        s.minValue = 0;
        s.maxValue = 100;
        return s;
    }

    private static RectF drawLine(GraphLine line) {
        RecordingCanvas canvas = new RecordingCanvas();
        line.draw(canvas);
        return canvas.bounds.isEmpty() ? null : canvas.bounds.get(canvas.bounds.size() - 1);
    }

    @Test
    public void valuesScrollInFromTheRightOneFifthOfAGapEach() {
        GraphSettings s = settings();
        // gap 0.125 * 1000 = 125 px, so one value is 25 px.
        assertEquals(0.125f, s.gapFactor, 0f);
        GraphLine line = new GraphLine(app, s, Color.RED, false);
        line.addValue(100);
        line.addValue(0);
        RectF r = drawLine(line);
        assertEquals(975f, r.left, 0.5f);
        assertEquals(1000f, r.right, 0.5f);
        assertEquals(0f, r.top, 0.5f);
        assertEquals(200f, r.bottom, 0.5f);

        line.addValue(50);
        r = drawLine(line);
        assertEquals(950f, r.left, 0.5f);
        assertEquals(1000f, r.right, 0.5f);

        // A new value range lays the points out again.
        s.maxValue = 200;
        line.reset();
        assertEquals(100f, drawLine(line).top, 0.5f);
    }

    @Test
    public void dataLimitDropsTheOldestValuesAndTheMaximumFollows() {
        GraphSettings s = settings();
        GraphLine line = new GraphLine(app, s, Color.RED, false);
        // By default a line keeps the points that fit across the graph: 1 + 5 / 0.125.
        for (int i = 0; i < 60; i++)
            line.addValue(i);
        assertEquals(59, line.getMaxValue(), 0);
        assertEquals(0f, drawLine(line).left, 0.5f);

        line.addValue(1);
        line.setDataLimit(2);
        assertEquals(59, line.getMaxValue(), 0);
        line.addValue(3);
        assertEquals(3, line.getMaxValue(), 0);
        assertEquals(975f, drawLine(line).left, 0.5f);

        line.clear();
        assertEquals(0, line.getMaxValue(), 0);
        assertEquals(null, drawLine(line));
    }

    @Test
    public void hiddenLinesDrawNothingAndShadingAddsTheFill() {
        GraphLine line = new GraphLine(app, settings(), Color.RED, true);
        line.addValue(10);
        line.addValue(20);
        RecordingCanvas canvas = new RecordingCanvas();
        line.draw(canvas);
        // Fill under the line, then the line.
        assertEquals(2, canvas.bounds.size());
        assertEquals(200f, canvas.bounds.get(0).bottom, 0.5f);

        line.setStacked(false);
        assertFalse(line.isEnabled());
        canvas = new RecordingCanvas();
        line.draw(canvas);
        assertEquals(1, canvas.bounds.size());

        line.setVisible(false);
        assertFalse(line.isVisible());
        canvas = new RecordingCanvas();
        line.draw(canvas);
        assertTrue(canvas.bounds.isEmpty());
    }

    @Test
    public void queuedValuesReachTheirOwnLinesAndPreAdjustTheMaximum() {
        app.setTheme(com.dp.sysmonitor.app.R.style.DarkTheme);
        GraphView graph = new GraphView(app);
        graph.addLine(0, Color.RED, true);
        graph.addLine(1, Color.BLUE, true);
        graph.setLineDataLimit(1, 1);
        graph.setPreAdjustMaxValue(true);
        // Before the surface exists values are queued. Only line 1 gets any, and it keeps its last.
        graph.addValue(1, 90);
        graph.addValue(1, 5);
        graph.onSurfaceTextureAvailable(null, 1000, 200);
        assertEquals(5, graph.getMaxValue());

        // The maximum is only ever raised.
        graph.setMaxValue(3);
        assertEquals(5, graph.getMaxValue());
        graph.setMaxValue(100);
        assertEquals(100, graph.getMaxValue());
    }
}
