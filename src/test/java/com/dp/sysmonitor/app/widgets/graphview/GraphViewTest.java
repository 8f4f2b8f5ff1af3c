/*
 * Checks GraphView's layout and data rules without a real screen. A subclass swaps the surface's
 * canvas for one that records the bounds of every path drawn, so each redraw can be read back as a
 * "[left,top][right,bottom]" string. Each test sets a theme, adds lines and a maximum, and gives
 * the surface its 1000 x 200 size through onSurfaceTextureAvailable. It then feeds values and
 * compares the recorded bounds, the path counts or getMaxValue with figures worked out from that
 * size.
 */
package com.dp.sysmonitor.app.widgets.graphview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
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

    /** A graph whose surface is a canvas that keeps the bounds of each path drawn on it. */
    private static class RecordingGraph extends GraphView {
        final List<RectF> paths = new ArrayList<>();

        RecordingGraph(Context context) {
            super(context);
        }

        @Override
        public Canvas lockCanvas() {
            // Clearing here limits paths to the latest frame, so path counts taken after line()
            // cover a single redraw.
            paths.clear();
            return new Canvas() {
                @Override
                public void drawPath(Path path, Paint paint) {
                    RectF r = new RectF();
                    // Passing true asks for the exact bounds of the path.
                    path.computeBounds(r, true);
                    paths.add(r);
                }
            };
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        /** Draws the graph and returns the bounds of its line (the last path drawn). */
        String line() {
            redraw();
            // The string is "none" when a redraw draws no path at all, as for a hidden or cleared
            // line.
            return paths.isEmpty() ? "none" : paths.get(paths.size() - 1).toShortString();
        }
    }

    @Test
    public void valuesScrollInFromTheRightAndLinesDrawAsSet() {
        app.setTheme(com.dp.sysmonitor.app.R.style.DarkTheme);
        RecordingGraph graph = new RecordingGraph(app);
        graph.addLine(0, Color.RED, true);
        graph.setMaxValue(100);
        graph.onSurfaceTextureAvailable(null, 1000, 200);
        // A grid gap is 0.125 x 1000 = 125 px, and each value moves the line in by a fifth of it.
        graph.addValue(0, 100);
        graph.addValue(0, 0);
        // Two values span 975 to 1000. With a maximum of 100 on a 200 px height, value 100 sits at
        // y 0 and value 0 at y 200.
        assertEquals("[975.0,0.0][1000.0,200.0]", graph.line());
        // The shading under the line is drawn first, down to the bottom.
        assertEquals(2, graph.paths.size());
        assertEquals(200f, graph.paths.get(0).bottom, 0f);
        graph.addValue(0, 50);
        assertEquals("[950.0,0.0][1000.0,200.0]", graph.line());
        // A new value range lays the points out again.
        graph.setMaxValue(200);
        // With the maximum at 200 there is 1 px per unit, so value 100 moves down to y 100 while
        // value 0 stays at 200.
        assertEquals("[950.0,100.0][1000.0,200.0]", graph.line());

        // A line keeps the values that fit across the graph: 1 + 5 / 0.125.
        for (int i = 0; i < 60; i++)
            graph.addValue(0, i);
        // 41 values fill 40 steps of 25 px, which is 0 to 1000. Of the 63 values added, the last
        // 41 are 19 to 59, placed at 200 - v, which gives y 141 to 181.
        assertEquals("[0.0,141.0][1000.0,181.0]", graph.line());

        graph.setLineStacked(0, false);
        // The result is ignored; the redraw only refreshes paths so that they can be counted.
        graph.line();
        // Without stacking, the shading path is no longer drawn, leaving only the line.
        assertEquals(1, graph.paths.size());
        graph.setLineVisible(0, false);
        assertEquals("none", graph.line());
        graph.setLineVisible(0, true);
        graph.clearData();
        // clearData empties the line even though it is visible again.
        assertEquals("none", graph.line());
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
