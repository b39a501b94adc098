/*
 * Draws only the bars and their x-axis labels, unlike MPAndroidChart, which also draws axis lines,
 * a grid, a legend and the description.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's bar chart (the library is not served). A renderer: it keeps the data and the axis
 * labels it is handed and draws them as plain bars, each with its x-axis label underneath; no animation, zoom or
 * touch handling.
 */
public class BarChart extends View {
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    /**
     * The argument is ignored; the only effect is a redraw.
     */
    public void setFitBars(boolean fitBars) {
        invalidate();
    }

    /**
     * The duration is ignored; the chart redraws at once instead of growing the bars upward.
     */
    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet().getValues().isEmpty()) return;
        List<BarEntry> entries = data.getDataSet().getValues();
        float maxX = 0, maxY = 0;
        for (BarEntry e : entries) {
            maxX = Math.max(maxX, e.getX());
            maxY = Math.max(maxY, e.getY());
        }
        float textSize = 12 * getResources().getDisplayMetrics().density;
        float bottom = getHeight() - textSize * 1.5f;
        float unit = getWidth() / (maxX + 1);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float centre = (e.getX() + 0.5f) * unit;
            float half = data.getBarWidth() * unit / 2;
            float top = maxY <= 0 ? bottom : bottom - bottom * e.getY() / maxY;
            paint.setColor(data.getDataSet().getColor(i));
            canvas.drawRect(centre - half, top, centre + half, bottom, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(xAxis.label(e.getX()), centre, getHeight() - textSize / 3, paint);
        }
    }
}
