/*
 * Stand-in for GraphView 3.x's GraphViewSeries (com.jjoe64.graphview): a named list of points
 * with a colour and a thickness, redrawn in every graph that shows it.
 */
package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphViewSeries {
    public static class GraphViewSeriesStyle {
        public final int color;
        public final int thickness;

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }

    final String description;
    final GraphViewSeriesStyle style;
    final List<GraphView.GraphViewData> values;
    private final List<GraphView> graphViews = new ArrayList<GraphView>();

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
        this.description = description;
        this.style = style;
        this.values = new ArrayList<GraphView.GraphViewData>(Arrays.asList(values));
    }

    void addGraphView(GraphView graphView) {
        graphViews.add(graphView);
    }

    void removeGraphView(GraphView graphView) {
        graphViews.remove(graphView);
    }

    /**
     * Adds a point, dropping the oldest ones past maxDataCount.
     */
    public void appendData(GraphView.GraphViewData value, boolean scrollToEnd, int maxDataCount) {
        values.add(value);
        while (values.size() > maxDataCount) {
            values.remove(0);
        }
        for (GraphView graphView : graphViews) {
            if (scrollToEnd) {
                graphView.scrollToEnd(value.valueX);
            } else {
                graphView.invalidate();
            }
        }
    }
}
