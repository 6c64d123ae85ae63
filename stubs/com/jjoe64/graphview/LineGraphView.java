/*
 * Stand-in for GraphView 3.x's LineGraphView (com.jjoe64.graphview): each series drawn as one
 * line in its colour and thickness.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LineGraphView extends GraphView {
    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, float[] points, GraphViewSeries.GraphViewSeriesStyle style, Paint paint) {
        paint.setColor(style.color);
        paint.setStrokeWidth(style.thickness);
        for (int i = 2; i < points.length; i += 2) {
            canvas.drawLine(points[i - 2], points[i - 1], points[i], points[i + 1], paint);
        }
    }
}
