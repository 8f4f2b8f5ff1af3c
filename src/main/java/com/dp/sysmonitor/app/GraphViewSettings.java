package com.dp.sysmonitor.app;

import com.dp.sysmonitor.app.widgets.graphview.GraphSettings;

public interface GraphViewSettings {
    /**
     * Mirrors GraphSettings.gapFactorCount so graph sizes stay in step.
     */
    int GRAPH_VIEW_SIZE = GraphSettings.gapFactorCount;
    /**
     * Default grid cell size preference: the index of the default gap factor.
     */
    int DEFAULT_GRID_CELL_SIZE = GraphSettings.gapFactorCount;
}
