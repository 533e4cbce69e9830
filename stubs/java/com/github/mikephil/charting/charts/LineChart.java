/*
 * Stand-in for MPAndroidChart 2.x's LineChart: only the members this app calls. A View that draws
 * the lines and points of its LineDataSets with their colours and widths, scaled to the view (y
 * from 0, or the lowest value if negative, to 10% above the highest), with the x labels, the x grid
 * lines and the axis lines. A visible x range (setVisibleXRange) is scrolled by moveViewToX and by
 * dragging. Taps, double taps, long presses, flings and drags are passed to the
 * OnChartGestureListener. It does not zoom, highlight, draw value texts, y labels or a legend: the
 * app turns all of these off.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.List;

public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();

    private LineData data;
    private String description = "";
    private String noDataTextDescription = "";
    private boolean dragEnabled = true;
    private OnChartGestureListener gestureListener;
    private final GestureDetector gestureDetector;

    /** Left edge of the visible x range in x index units, as asked; clamped to the data when used. */
    private float viewLeftX;
    /** Widest x span shown at once; 0 shows all x labels. */
    private float visibleXRange;

    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /** Where the data is drawn; set by computeContent. */
    private final RectF content = new RectF();
    private float labelGap;
    private float maxCircleRadius;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setStyle(Paint.Style.FILL);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onChartSingleTapped(e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onChartDoubleTapped(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onChartLongPressed(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (gestureListener != null) {
                    gestureListener.onChartFling(e1, e2, velocityX, velocityY);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return drag(e2, distanceX, distanceY);
            }
        });
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    /** Shown in place of the chart while it has no entries. */
    public void setNoDataTextDescription(String text) {
        this.noDataTextDescription = text;
        invalidate();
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

    public Legend getLegend() {
        return legend;
    }

    /** Dragging sideways scrolls a visible x range that is narrower than the data. */
    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    /** Accepted for the app's call; this stand-in never zooms. */
    public void setScaleXEnabled(boolean enabled) {
    }

    /** Accepted for the app's call; this stand-in never zooms. */
    public void setScaleYEnabled(boolean enabled) {
    }

    /** Accepted for the app's call; this stand-in never zooms. */
    public void setPinchZoom(boolean enabled) {
    }

    /** Accepted for the app's call; this stand-in never zooms (double taps still reach the listener). */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** Accepted for the app's call; this stand-in never highlights. */
    public void setHighlightEnabled(boolean enabled) {
    }

    /** Accepted for the app's call; this stand-in never highlights. */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        this.gestureListener = listener;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** The data last set, as MPAndroidChart's Chart.getData() gives it (the tests read it). */
    public LineData getData() {
        return data;
    }

    /** Shows at most xRange x units at once (all of them when the data spans less). */
    public void setVisibleXRange(float xRange) {
        this.visibleXRange = xRange;
        invalidate();
    }

    /** Scrolls so the left edge of the view is at this x index, as far as the data allows. */
    public void moveViewToX(float xIndex) {
        this.viewLeftX = xIndex;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && dragEnabled && getParent() != null
                && span() < xCount() - 1) {
            // The chart scrolls sideways itself, so the parent must not take the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private boolean drag(MotionEvent e, float distanceX, float distanceY) {
        if (!dragEnabled || !hasEntries()) {
            return false;
        }
        computeContent();
        float span = span();
        if (span > 0 && content.width() > 0) {
            float maxLeft = Math.max(0f, xCount() - 1 - span);
            viewLeftX = Math.max(0f, Math.min(leftX() + distanceX * span / content.width(), maxLeft));
            invalidate();
        }
        if (gestureListener != null) {
            gestureListener.onChartTranslate(e, -distanceX, -distanceY);
        }
        return true;
    }

    private int xCount() {
        return data == null || data.getXVals() == null ? 0 : data.getXVals().size();
    }

    private boolean hasEntries() {
        if (data == null || data.getDataSets() == null) {
            return false;
        }
        for (LineDataSet set : data.getDataSets()) {
            if (set != null && set.getYVals() != null && !set.getYVals().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private float span() {
        float full = Math.max(0f, xCount() - 1);
        return visibleXRange > 0 ? Math.min(visibleXRange, full) : full;
    }

    private float leftX() {
        float maxLeft = Math.max(0f, xCount() - 1 - span());
        return Math.max(0f, Math.min(viewLeftX, maxLeft));
    }

    private boolean drawXLabels() {
        return xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
    }

    /** Leaves room around the data for the points, and below it for the x labels. */
    private void computeContent() {
        float pad = 8 * density;
        maxCircleRadius = 0;
        for (LineDataSet set : data.getDataSets()) {
            maxCircleRadius = Math.max(maxCircleRadius, set.getCircleSize() * density);
        }
        textPaint.setTextSize(xAxis.getTextSize() * density);
        float halfLabel = 0;
        if (drawXLabels()) {
            for (String label : data.getXVals()) {
                halfLabel = Math.max(halfLabel, textPaint.measureText(label) / 2);
            }
        }
        float side = Math.max(pad, Math.max(maxCircleRadius, halfLabel) + 2 * density);
        float top = Math.max(pad, maxCircleRadius + 2 * density);
        labelGap = Math.max(4 * density, maxCircleRadius + 2 * density);
        float bottom = drawXLabels() ? labelGap + textPaint.getFontSpacing() : top;
        content.set(getPaddingLeft() + side, getPaddingTop() + top,
                getWidth() - getPaddingRight() - side, getHeight() - getPaddingBottom() - bottom);
    }

    private float xToPixel(float x) {
        float span = span();
        if (span <= 0) {
            return content.centerX();
        }
        return content.left + (x - leftX()) / span * content.width();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!hasEntries()) {
            drawNoData(canvas);
            return;
        }
        computeContent();
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        drawXAxis(canvas);
        drawYAxisLine(canvas, axisLeft, content.left);
        drawYAxisLine(canvas, axisRight, content.right);
        drawDataSets(canvas);
        drawDescription(canvas);
    }

    private void drawNoData(Canvas canvas) {
        String text = noDataTextDescription == null || noDataTextDescription.isEmpty()
                ? "No chart data" : noDataTextDescription;
        textPaint.setTextSize(12 * density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, textPaint);
    }

    /** Labels, grid lines and axis line of the x axis, below the data. */
    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        List<String> labels = data.getXVals();
        float span = span();
        float left = leftX();

        // Skips labels so that drawn ones are at least the widest label plus the asked-for number
        // of characters apart.
        int step = 1;
        if (span > 0) {
            float widest = 0;
            for (String label : labels) {
                widest = Math.max(widest, textPaint.measureText(label));
            }
            float minDistance = widest + xAxis.getSpaceBetweenLabels() * textPaint.measureText("h");
            step = Math.max(1, (int) Math.ceil(minDistance / (content.width() / span)));
        }

        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        axisPaint.setColor(xAxis.getGridColor());
        float baseline = content.bottom + labelGap - textPaint.ascent();
        for (int i = (int) Math.ceil(left - 0.001f); i <= left + span + 0.001f && i < labels.size(); i++) {
            if (i % step != 0) {
                continue;
            }
            float px = xToPixel(i);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(px, content.top, px, content.bottom, axisPaint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                canvas.drawText(labels.get(i), px, baseline, textPaint);
            }
        }

        if (xAxis.isDrawAxisLineEnabled()) {
            axisPaint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, axisPaint);
        }
    }

    private void drawYAxisLine(Canvas canvas, YAxis axis, float px) {
        if (axis.isEnabled() && axis.isDrawAxisLineEnabled()) {
            axisPaint.setColor(axis.getAxisLineColor());
            canvas.drawLine(px, content.top, px, content.bottom, axisPaint);
        }
    }

    private void drawDataSets(Canvas canvas) {
        float yMin = 0;
        float yMax = 0;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                yMin = Math.min(yMin, e.getVal());
                yMax = Math.max(yMax, e.getVal());
            }
        }
        float yTop = yMax + (yMax - yMin) * 0.1f;
        if (yTop <= yMin) {
            yTop = yMin + 1;
        }
        float yScale = content.height() / (yTop - yMin);

        // Lines stay inside the data area, so scrolled-off parts do not cross the axes.
        canvas.save();
        canvas.clipRect(content);
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getYVals();
            if (set.getLineWidth() <= 0 || entries.size() < 2) {
                continue;
            }
            path.reset();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float px = xToPixel(e.getXIndex());
                float py = content.bottom - (e.getVal() - yMin) * yScale;
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, linePaint);
        }
        canvas.restore();

        // Points may reach over the edges of the data area by their radius.
        canvas.save();
        canvas.clipRect(content.left - maxCircleRadius, content.top - maxCircleRadius,
                content.right + maxCircleRadius, content.bottom + maxCircleRadius);
        float left = leftX();
        float right = left + span();
        for (LineDataSet set : data.getDataSets()) {
            float radius = set.getCircleSize() * density;
            if (radius <= 0) {
                continue;
            }
            for (Entry e : set.getYVals()) {
                if (e.getXIndex() < left - 1 || e.getXIndex() > right + 1) {
                    continue;
                }
                float px = xToPixel(e.getXIndex());
                float py = content.bottom - (e.getVal() - yMin) * yScale;
                circlePaint.setColor(set.getCircleColor());
                canvas.drawCircle(px, py, radius, circlePaint);
                if (set.isDrawCircleHoleEnabled()) {
                    circlePaint.setColor(Color.WHITE);
                    canvas.drawCircle(px, py, radius / 2, circlePaint);
                }
            }
        }
        canvas.restore();
    }

    private void drawDescription(Canvas canvas) {
        if (description == null || description.isEmpty()) {
            return;
        }
        textPaint.setTextSize(9 * density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, getWidth() - getPaddingRight() - 4 * density,
                getHeight() - getPaddingBottom() - 4 * density, textPaint);
    }
}
