/*
 * Stand-in for MPAndroidChart 2.x's LineData: the x labels (one per x index) and the data sets
 * drawn against them. Only the members this app calls, plus the getters the stand-in LineChart
 * draws from. The stand-in never draws value texts, so setDrawValues(false) is its only state.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {

    private final List<String> xVals;
    private final List<LineDataSet> dataSets;
    private boolean drawValues = true;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }
}
