/*
 * Draws step history as a line chart, with one point highlighted in a second data set, and
 * forwards single taps to the delegate. setStepSums and highlightAndShow update the fields
 * stepSums and highlightIndex and then rebuild the chart through updateChartData. That method
 * returns at once until onCreateView has created the chart, and onCreateView calls it itself, so
 * data set earlier still appears. The delegate is set in onAttach, cleared in onDetach, and told
 * ready after view state is restored.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.solrodor.services.stepsblock.LocalDate;
import com.solrodor.services.stepsblock.StepSums;
import com.solrodor.walkingchallenge.app.R;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class HistoryGraphFragment
  extends Fragment
{
  private static final String TAG = HistoryGraphFragment.class.getSimpleName();

  public interface HistoryGraphFragmentDelegate {
    void ready(HistoryGraphFragment fragment);
    void onTap(HistoryGraphFragment fragment);
  }

  private View rootView;
  private LineChart chart;
  private StepSums stepSums;
  private HistoryGraphFragmentDelegate delegate;
  /**
   * This is a 0-based position among the stepSums values, not a chart x value. updateChartData
   * adds the placeholder shift.
   */
  private int highlightIndex;
  private int highlightColor;
  private int dataColor;
  private int axisColor;

  public HistoryGraphFragment()
  {
    delegate = null;

    stepSums = new StepSums();

    highlightIndex = 0;
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // These colours are read before updateChartData runs below, because the data sets use them.
    highlightColor = getResources().getColor(R.color.heka_secondary_color);
    dataColor = getResources().getColor(R.color.heka_darkgray_color);
    axisColor = getResources().getColor(R.color.heka_lightgray_color);

    rootView = inflater.inflate(R.layout.fragment_history_graph, container, false);

    chart = (LineChart) rootView.findViewById(R.id.chart);
    chart.setDescription("");
    chart.setNoDataTextDescription("No step data");

    XAxis xAxis = chart.getXAxis();
    xAxis.setTextSize(12f);
    xAxis.setTextColor(dataColor);
    xAxis.setDrawGridLines(true);
    xAxis.setGridColor(axisColor);

    xAxis.setAxisLineColor(axisColor);
    xAxis.setDrawAxisLine(true);

    xAxis.setSpaceBetweenLabels(1);
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

    YAxis leftAxis = chart.getAxisLeft();
    leftAxis.setTextColor(axisColor);
    leftAxis.setDrawAxisLine(true);
    leftAxis.setAxisLineColor(axisColor);
    leftAxis.setDrawGridLines(false);
    leftAxis.setDrawLabels(false);
    leftAxis.setEnabled(true);

    // This picks up any StepSums stored by setStepSums before the chart existed.
    updateChartData();

    chart.getAxisRight().setEnabled(false);
    chart.getLegend().setEnabled(false);
    chart.setDragEnabled(true);
    chart.setScaleXEnabled(false);
    chart.setScaleYEnabled(true);
    chart.setPinchZoom(false);
    chart.setDoubleTapToZoomEnabled(false);
    // The library's own highlight is off; the second data set draws the highlight instead.
    chart.setHighlightEnabled(false);
    chart.setHighlightPerDragEnabled(false);

    chart.setOnChartGestureListener(new OnChartGestureListener() {
      @Override
      public void onChartLongPressed(MotionEvent me) { }

      @Override
      public void onChartDoubleTapped(MotionEvent me) { }

      @Override
      public void onChartSingleTapped(MotionEvent me)
      {
        if (delegate != null) {
          delegate.onTap(HistoryGraphFragment.this);
        }
      }

      @Override
      public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) { }

      @Override
      public void onChartScale(MotionEvent me, float scaleX, float scaleY) { }

      @Override
      public void onChartTranslate(MotionEvent me, float dX, float dY) { }
    });

    return rootView;
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState)
  {
    super.onViewStateRestored(savedInstanceState);

    // Runs after onCreateView, so a delegate reacting to ready finds the chart already built.
    if (delegate != null) {
      delegate.ready(this);
    }
  }

  public void setStepSums(StepSums stepSums)
  {
    this.stepSums = stepSums;
    // Defaults the highlight to the last entry; for example, 10 entries gives index 9.
    highlightIndex = stepSums.size() - 1;

    updateChartData();
  }

  public void highlightAndShow(int index)
  {
    Log.i(TAG, "highlightAndShow " + index);
    highlightIndex = index;

    // Puts the left edge 4 units before the index. Index 10, for example, shows x 6 onward, so the
    // point sits near the right of the window.
    chart.moveViewToX(index - 4);
    // A range of just over 6 x-units spans seven integer positions, that is, seven daily points.
    chart.setVisibleXRange(6.0001f);

    updateChartData();
  }

  private void updateChartData()
  {
    if (chart == null) {
      return;
    }

    int currentEntries = stepSums.size();
    StepSums sums;
    // More than 6 real entries supply their own date labels. Otherwise the labels come from
    // StepSums.last7DaysPlaceholders().
    if (currentEntries > 6) {
      sums = stepSums;
    }
    else {
      sums = StepSums.last7DaysPlaceholders();
    }

    ArrayList<String> xValues = labelValues(sums);

    ArrayList<Entry> yValues = new ArrayList<>();
    ArrayList<Entry> highlightYValues = new ArrayList<>();
    int index = 0;

    // Fewer than 7 days: shift entries right so they line up with the placeholder labels
    if (currentEntries < 7) {
      index = 7 - currentEntries;
    }

    // For example, with 3 entries index starts at 4. A highlightIndex of 2 then gives
    // adjustedIndex 6, so the third value, at x 6, is highlighted.
    int adjustedIndex = index + highlightIndex;

    // Every value goes into the main line. The one at adjustedIndex is also added to the highlight
    // set, which is drawn in the highlight colour.
    for (Integer value : stepSums.values()) {
      if (index == adjustedIndex) {
        highlightYValues.add(new Entry(value, index));
      }

      yValues.add(new Entry(value, index));
      index++;
    }

    LineDataSet yValuesSet = new LineDataSet(yValues, "Step Counts");
    yValuesSet.setAxisDependency(YAxis.AxisDependency.LEFT);
    yValuesSet.setColor(dataColor);
    yValuesSet.setCircleColor(dataColor);
    yValuesSet.setLineWidth(2f);
    yValuesSet.setCircleSize(5f);
    yValuesSet.setFillColor(dataColor);
    yValuesSet.setDrawCircleHole(false);

    LineDataSet highlightYValuesSet = new LineDataSet(highlightYValues, "Step Count Highlight");
    highlightYValuesSet.setAxisDependency(YAxis.AxisDependency.LEFT);
    highlightYValuesSet.setColor(highlightColor);
    highlightYValuesSet.setCircleColor(highlightColor);
    // A zero width means the single-point highlight set shows only its circle.
    highlightYValuesSet.setLineWidth(0f);
    highlightYValuesSet.setCircleSize(5f);
    highlightYValuesSet.setFillColor(highlightColor);
    highlightYValuesSet.setHighLightColor(highlightColor);
    highlightYValuesSet.setDrawCircleHole(false);

    ArrayList<LineDataSet> dataSets = new ArrayList<>();
    dataSets.add(yValuesSet);
    dataSets.add(highlightYValuesSet);

    // Label positions in xValues line up with the x indexes of the entries.
    LineData data = new LineData(xValues, dataSets);
    data.setDrawValues(false);

    chart.setData(data);

    chart.setVisibleXRange(6.0001f);
    chart.invalidate();
  }

  /**
   * Labels each date with getDay(), in the key order of sums.
   */
  private ArrayList<String> labelValues(StepSums sums)
  {
    ArrayList<String> taggedDays = new ArrayList<>();

    for (LocalDate date : sums.keySet()) {
      taggedDays.add(String.valueOf(date.getDay()));
    }

    return taggedDays;
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try {
      Log.d(TAG, "Attaching fragment");
      this.delegate = (HistoryGraphFragment.HistoryGraphFragmentDelegate) activity;
    }
    catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
        + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Clearing the delegate stops taps arriving after detach from reaching the old activity.
    delegate = null;
  }

}
