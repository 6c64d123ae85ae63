/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview), of which only the incompatible 4.x is served:
 * only the members that the app calls. It draws the grid, each shown series over the view port
 * and the Y bounds, and the legend.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's GraphView 3.x, a LinearLayout that holds separate label and content views,
 * this one is a single View that draws grid, series, labels and legend in onDraw.
 */
public abstract class GraphView extends View {
    private static final int GRID_LINES = 4;
    private static final int LEGEND_ROW_HEIGHT = 30;

    public enum LegendAlign { TOP, MIDDLE, BOTTOM }

    public static class GraphViewData {
        public final double valueX;
        public final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }
    }

    public static class GraphViewStyle {
        private int gridColor = Color.DKGRAY;

        public void setGridColor(int gridColor) {
            this.gridColor = gridColor;
        }
    }

    private final String title;
    private final GraphViewStyle style = new GraphViewStyle();
    private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double viewportStart;
    private double viewportSize;
    private boolean scrollable;
    private boolean showLegend;
    private boolean showHorizontalLabels = true;
    private LegendAlign legendAlign = LegendAlign.MIDDLE;
    private float legendWidth = 120;
    private double manualMaxY;
    private double manualMinY;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title;
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    public void addSeries(GraphViewSeries s) {
        s.addGraphView(this);
        series.add(s);
        invalidate();
    }

    public void removeSeries(GraphViewSeries s) {
        s.removeGraphView(this);
        series.remove(s);
        invalidate();
    }

    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
        invalidate();
    }

    /**
     * Moves the view port so that it ends at the newest point; only a scrollable graph moves.
     */
    void scrollToEnd(double lastX) {
        if (scrollable) {
            viewportStart = Math.max(0, lastX - viewportSize);
        }
        invalidate();
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Pinch zoom is not part of this stand-in; the view port is set by setViewPort alone.
     */
    public void setScalable(boolean scalable) {
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setShowHorizontalLabels(boolean showHorizontalLabels) {
        this.showHorizontalLabels = showHorizontalLabels;
    }

    public void setLegendAlign(LegendAlign legendAlign) {
        this.legendAlign = legendAlign;
    }

    public void setLegendWidth(float legendWidth) {
        this.legendWidth = legendWidth;
    }

    /**
     * The Y axis always spans the bounds of setManualYAxisBounds; the app asks for nothing else.
     */
    public void setManualYAxis(boolean manualYAxis) {
    }

    public void setManualYAxisBounds(double max, double min) {
        manualMaxY = max;
        manualMinY = min;
    }

    /**
     * Draws one series from its points, given as screen x, y pairs in order.
     */
    protected abstract void drawSeries(Canvas canvas, float[] points, GraphViewSeries.GraphViewSeriesStyle style, Paint paint);

    @Override
    protected void onDraw(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();

        paint.setStrokeWidth(1);
        paint.setColor(style.gridColor);
        for (int i = 0; i <= GRID_LINES; i++) {
            canvas.drawLine(0, height * i / GRID_LINES, width, height * i / GRID_LINES, paint);
            canvas.drawLine(width * i / GRID_LINES, 0, width * i / GRID_LINES, height, paint);
        }

        final double rangeY = manualMaxY > manualMinY ? manualMaxY - manualMinY : 1;
        final double rangeX = viewportSize > 0 ? viewportSize : 1;

        for (GraphViewSeries s : series) {
            List<Float> points = new ArrayList<Float>();
            for (GraphViewData d : s.values) {
                if (d.valueX >= viewportStart && d.valueX <= viewportStart + rangeX) {
                    points.add((float) ((d.valueX - viewportStart) / rangeX * width));
                    points.add((float) (height - (d.valueY - manualMinY) / rangeY * height));
                }
            }
            float[] xy = new float[points.size()];
            for (int i = 0; i < xy.length; i++) {
                xy[i] = points.get(i);
            }
            drawSeries(canvas, xy, s.style, paint);
        }

        paint.setColor(Color.BLACK);
        paint.setTextSize(LEGEND_ROW_HEIGHT - 10);
        canvas.drawText(title, 10, LEGEND_ROW_HEIGHT, paint);
        if (showHorizontalLabels) {
            for (int i = 0; i < GRID_LINES; i++) {
                canvas.drawText(String.valueOf((long) (viewportStart + rangeX * i / GRID_LINES)), width * i / GRID_LINES + 5, height - 5, paint);
            }
        }

        if (showLegend) {
            drawLegend(canvas, width, height);
        }
    }

    private void drawLegend(Canvas canvas, float width, float height) {
        final float legendHeight = LEGEND_ROW_HEIGHT * series.size() + 10;
        final float left = width - legendWidth - 10;
        float top = 10;
        if (legendAlign == LegendAlign.MIDDLE) {
            top = (height - legendHeight) / 2;
        } else if (legendAlign == LegendAlign.BOTTOM) {
            top = height - legendHeight - 10;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(180, 100, 100, 100));
        canvas.drawRect(left, top, left + legendWidth, top + legendHeight, paint);
        for (int i = 0; i < series.size(); i++) {
            GraphViewSeries s = series.get(i);
            float rowTop = top + 5 + i * LEGEND_ROW_HEIGHT;
            paint.setColor(s.style.color);
            canvas.drawRect(left + 5, rowTop + 5, left + 25, rowTop + 25, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(s.description, left + 30, rowTop + 20, paint);
        }
    }
}
