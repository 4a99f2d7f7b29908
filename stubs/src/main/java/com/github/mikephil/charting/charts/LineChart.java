/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, API 2.2.x), which no registry serves;
 * only what health/MainPageActivity and its marker view use.
 * A plain line chart view: it keeps the data and settings it is given and draws them in onDraw
 * (grid background, axes, limit lines, the lines with their points, labels, legend, description
 * and the marker of the value a tap selected). It shows all values at once; it does not pan or zoom.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * A View that draws its line data in one onDraw pass: computeContent fits the plot area, range()
 * sets each y axis' bounds, and a finger lifted on the chart picks the nearest value through
 * highlightAt, which the next draw marks. Unlike MPAndroidChart, whose LineChart comes down
 * through BarLineChartBase and Chart from ViewGroup, it extends View directly. It has no panning,
 * zooming or animation.
 */
public class LineChart extends View {
    private static final int Y_LABEL_COUNT = 6;

    private LineData data;
    private String noDataText = "No chart data available.";
    private String noDataTextDescription;
    private String description = "Description";
    private boolean drawBorders = false;
    private boolean drawGridBackground = true;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean touchEnabled = true;
    private MarkerView markerView;
    private OnChartValueSelectedListener selectionListener;
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private Highlight highlight;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    /**
     * The text shown while the chart has no data; null shows nothing.
     */
    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    /**
     * The text in the lower right corner; null shows nothing.
     */
    public void setDescription(String desc) {
        description = desc;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    /**
     * With touch enabled a tap selects the nearest value (and shows the marker there); a second
     * tap on it clears the selection.
     */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * This chart does not pan, so dragging stays off whatever is passed.
     */
    public void setDragEnabled(boolean enabled) {
    }

    /**
     * This chart does not zoom, so scaling stays off whatever is passed.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * This chart does not zoom, so pinch zoom stays off whatever is passed.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Sets the data and clears the selection; invalidate() draws it.
     */
    public void setData(LineData data) {
        this.data = data;
        highlight = null;
    }

    public void setMarkerView(MarkerView v) {
        markerView = v;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        selectionListener = l;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * The highest value the y axes show: the data's maximum plus 10 %, or the fixed maximum.
     */
    public float getYChartMax() {
        return Math.max(range(axisLeft)[1], range(axisRight)[1]);
    }

    /**
     * The bottom and top of axis: from 0 (or a lower value of the data) to the fixed maximum, or
     * else to the data's maximum plus 10 % of the range.
     */
    private float[] range(YAxis axis) {
        float dataMin = 0f;
        float dataMax = 0f;
        boolean any = false;
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    float v = set.getEntryForIndex(i).getVal();
                    dataMin = any ? Math.min(dataMin, v) : v;
                    dataMax = any ? Math.max(dataMax, v) : v;
                    any = true;
                }
            }
        }
        float min = Math.min(0f, dataMin);
        float spread = Math.abs(dataMax - min);
        float max = spread == 0 ? dataMax + 1f : dataMax + spread / 10f;
        if (!Float.isNaN(axis.getAxisMaxValue())) {
            max = axis.getAxisMaxValue();
        }
        return new float[]{min, max};
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float xPx(int index) {
        int count = data.getXValCount();
        if (count <= 1) {
            return content.centerX();
        }
        return content.left + index * content.width() / (count - 1);
    }

    private float yPx(float value, float[] range) {
        if (range[1] == range[0]) {
            return content.bottom;
        }
        return content.bottom - (value - range[0]) / (range[1] - range[0]) * content.height();
    }

    private static String format(float value) {
        return value == (long) value ? String.valueOf((long) value) : String.format("%.1f", value);
    }

    private static Entry entryAt(ILineDataSet set, int xIndex) {
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getXIndex() == xIndex) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }

    /**
     * The area the values are drawn in: the view less 15 dp on each side and the room the axis
     * labels and the legend take.
     */
    private void computeContent() {
        paint.setTextSize(dp(10));
        float labelHeight = paint.getFontSpacing();
        content.set(dp(15), dp(15), getWidth() - dp(15), getHeight() - dp(15));
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                content.bottom -= labelHeight + dp(5);
            } else {
                content.top += labelHeight + dp(5);
            }
        }
        if (legend.isEnabled()) {
            content.bottom -= Math.max(dp(legend.getFormSize()), labelHeight) + dp(5);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            content.left += paint.measureText(format(range(axisLeft)[1])) + dp(5);
        }
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) {
            content.right -= paint.measureText(format(range(axisRight)[1])) + dp(5);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            drawNoData(canvas);
            return;
        }
        computeContent();
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(content, paint);
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
        }
        drawAxes(canvas);
        drawLimitLines(canvas, true);
        drawData(canvas);
        drawLimitLines(canvas, false);
        drawXLabels(canvas);
        drawYLabels(canvas, axisLeft, true);
        drawYLabels(canvas, axisRight, false);
        drawLegend(canvas);
        drawHighlight(canvas);
        if (description != null && !description.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextSize(dp(8));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - dp(10), getHeight() - dp(10), paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawNoData(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(247, 189, 51));
        paint.setTextSize(dp(12));
        paint.setTextAlign(Paint.Align.CENTER);
        float y = getHeight() / 2f;
        if (noDataText != null && !noDataText.isEmpty()) {
            canvas.drawText(noDataText, getWidth() / 2f, y, paint);
            y += paint.getFontSpacing();
        }
        if (noDataTextDescription != null && !noDataTextDescription.isEmpty()) {
            canvas.drawText(noDataTextDescription, getWidth() / 2f, y, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * The x labels drawn: every (skip + 1)-th, with skip set on the axis or else chosen so that
     * the labels and the space between them fit the width.
     */
    private int labelStep() {
        if (xAxis.getLabelsToSkip() >= 0) {
            return xAxis.getLabelsToSkip() + 1;
        }
        paint.setTextSize(dp(10));
        float widest = 0f;
        for (String label : data.getXVals()) {
            widest = Math.max(widest, paint.measureText(label));
        }
        float space = paint.measureText("h") * xAxis.getSpaceBetweenLabels();
        return Math.max(1, (int) Math.ceil(data.getXValCount() * (widest + space) / content.width()));
    }

    private void drawAxes(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        if (xAxis.isEnabled()) {
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.GRAY);
                int step = labelStep();
                for (int i = 0; i < data.getXValCount(); i += step) {
                    canvas.drawLine(xPx(i), content.top, xPx(i), content.bottom, paint);
                }
            }
            if (xAxis.isDrawAxisLineEnabled()) {
                paint.setColor(xAxis.getAxisLineColor());
                float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom : content.top;
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            float[] range = range(axis);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.GRAY);
                for (int i = 0; i < Y_LABEL_COUNT; i++) {
                    float y = yPx(range[0] + i * (range[1] - range[0]) / (Y_LABEL_COUNT - 1), range);
                    canvas.drawLine(content.left, y, content.right, y, paint);
                }
            }
            if (axis.isDrawAxisLineEnabled()) {
                paint.setColor(axis.getAxisLineColor());
                float x = axis == axisLeft ? content.left : content.right;
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
        }
    }

    private void drawLimitLines(Canvas canvas, boolean behindData) {
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled() || axis.isDrawLimitLinesBehindDataEnabled() != behindData) {
                continue;
            }
            float[] range = range(axis);
            for (LimitLine limitLine : axis.getLimitLines()) {
                float y = yPx(limitLine.getLimit(), range);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(limitLine.getLineWidth());
                paint.setColor(limitLine.getLineColor());
                paint.setPathEffect(limitLine.getDashPathEffect());
                Path path = new Path();
                path.moveTo(content.left, y);
                path.lineTo(content.right, y);
                canvas.drawPath(path, paint);
                paint.setPathEffect(null);
                if (limitLine.getLabel() != null && !limitLine.getLabel().isEmpty()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(limitLine.getTextColor());
                    paint.setTextSize(dp(limitLine.getTextSize()));
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(limitLine.getLabel(), content.right - dp(4),
                            y - limitLine.getLineWidth() - dp(2), paint);
                    paint.setTextAlign(Paint.Align.LEFT);
                }
            }
        }
    }

    private void drawData(Canvas canvas) {
        // Every data set is scaled by the left axis' range, whatever axis it depends on, while
        // MPAndroidChart maps each set through the axis it depends on; so a set meant for the
        // right axis lands at the left axis' scale.
        float[] range = range(axisLeft);
        for (ILineDataSet set : data.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    line.moveTo(xPx(e.getXIndex()), yPx(e.getVal(), range));
                } else {
                    line.lineTo(xPx(e.getXIndex()), yPx(e.getVal(), range));
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(xPx(set.getEntryForIndex(count - 1).getXIndex()), content.bottom);
                fill.lineTo(xPx(set.getEntryForIndex(0).getXIndex()), content.bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                paint.setColor(set.getCircleColor(i));
                canvas.drawCircle(xPx(e.getXIndex()), yPx(e.getVal(), range), dp(set.getCircleRadius()), paint);
            }
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(dp(9));
                paint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < count; i++) {
                    Entry e = set.getEntryForIndex(i);
                    canvas.drawText(format(e.getVal()), xPx(e.getXIndex()),
                            yPx(e.getVal(), range) - dp(set.getCircleRadius()) - dp(3), paint);
                }
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    private void drawXLabels(Canvas canvas) {
        if (!xAxis.isEnabled() || !xAxis.isDrawLabelsEnabled()) {
            return;
        }
        List<String> labels = data.getXVals();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(xAxis.getTextColor());
        paint.setTextSize(dp(10));
        paint.setTextAlign(Paint.Align.CENTER);
        float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? content.bottom + dp(5) + paint.getTextSize() : content.top - dp(5);
        int step = labelStep();
        for (int i = 0; i < labels.size(); i += step) {
            String label = labels.get(i);
            float x = xPx(i);
            if (xAxis.isAvoidFirstLastClippingEnabled()) {
                if (i == labels.size() - 1 && labels.size() > 1) {
                    x -= paint.measureText(label) / 2;
                } else if (i == 0) {
                    x += paint.measureText(label) / 2;
                }
            }
            canvas.drawText(label, x, y, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawYLabels(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        float[] range = range(axis);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(dp(10));
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            // The labels sit at six even steps from bottom to top, so they can be fractions: with
            // a range of 0 to 11, the values are 0, 2.2, 4.4 and so on. MPAndroidChart instead
            // rounds the step to a round number and puts its labels on multiples of it.
            float value = range[0] + i * (range[1] - range[0]) / (Y_LABEL_COUNT - 1);
            canvas.drawText(format(value), left ? content.left - dp(5) : content.right + dp(5),
                    yPx(value, range) + paint.getTextSize() / 3, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) {
            return;
        }
        float size = dp(legend.getFormSize());
        float x = dp(15);
        float y = getHeight() - dp(15) - size;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(9));
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, y, x + size, y + size, paint);
            x += size + dp(5);
            if (set.getLabel() != null) {
                paint.setColor(legend.getTextColor());
                canvas.drawText(set.getLabel(), x, y + size, paint);
                x += paint.measureText(set.getLabel()) + dp(10);
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (highlight == null) {
            return;
        }
        ILineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
        Entry e = set == null ? null : entryAt(set, highlight.getXIndex());
        if (e == null) {
            return;
        }
        float x = xPx(e.getXIndex());
        // As in drawData, the marker's height comes from the left axis' range, whichever axis the
        // set depends on.
        float y = yPx(e.getVal(), range(axisLeft));
        if (set.isHighlightEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(set.getHighLightColor());
            canvas.drawLine(x, content.top, x, content.bottom, paint);
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        if (markerView != null) {
            markerView.refreshContent(e, highlight);
            markerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
            markerView.draw(canvas, x, y);
        }
    }

    /**
     * The value nearest to a tap at (x, y): the x index under it, in the data set whose point
     * there is closest; null when no set has a value there.
     */
    private Highlight highlightAt(float x, float y) {
        int count = data.getXValCount();
        int xIndex = count <= 1 ? 0 : Math.round((x - content.left) / content.width() * (count - 1));
        xIndex = Math.max(0, Math.min(count - 1, xIndex));
        // A tap is matched against the points as drawData placed them, that is on the left axis'
        // scale, so the nearest set is judged there too.
        float[] range = range(axisLeft);
        Highlight nearest = null;
        float distance = Float.MAX_VALUE;
        List<ILineDataSet> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            Entry e = entryAt(sets.get(i), xIndex);
            if (e != null && Math.abs(yPx(e.getVal(), range) - y) < distance) {
                distance = Math.abs(yPx(e.getVal(), range) - y);
                nearest = new Highlight(xIndex, i);
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null || data.getXValCount() == 0) {
            return super.onTouchEvent(event);
        }
        // Any lifted finger selects, even one that ends a drag. MPAndroidChart highlights on a
        // single tap and not at the end of a drag.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            computeContent();
            Highlight h = highlightAt(event.getX(), event.getY());
            if (h == null || (highlight != null && h.getXIndex() == highlight.getXIndex()
                    && h.getDataSetIndex() == highlight.getDataSetIndex())) {
                highlight = null;
                if (selectionListener != null) {
                    selectionListener.onNothingSelected();
                }
            } else {
                highlight = h;
                if (selectionListener != null) {
                    selectionListener.onValueSelected(entryAt(data.getDataSetByIndex(h.getDataSetIndex()), h.getXIndex()),
                            h.getDataSetIndex(), h);
                }
            }
            invalidate();
        }
        return true;
    }
}
