/*
 * Stand-in for MPAndroidChart 2.x's XAxis: the axis of the x labels, drawn below the data (the
 * only position this app uses). Only the members this app calls, plus the getter the stand-in
 * LineChart draws from. The space between labels is counted in characters: labels are skipped
 * so that drawn ones stay at least that far apart.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private int spaceBetweenLabels = 4;
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setSpaceBetweenLabels(int spaceCharacters) {
        this.spaceBetweenLabels = spaceCharacters;
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
