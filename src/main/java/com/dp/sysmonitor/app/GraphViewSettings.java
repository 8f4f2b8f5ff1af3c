package com.dp.sysmonitor.app;

import com.dp.sysmonitor.app.widgets.graphview.GraphSettings;

public interface GraphViewSettings {
    /**
     * Mirrors GraphSettings.defaultGapFactorIndex so graph sizes stay in step.
     */
    int GRAPH_VIEW_SIZE = GraphSettings.defaultGapFactorIndex;
}
