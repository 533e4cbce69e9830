/*
 * Stand-in for MPAndroidChart 2.x's YAxis. The stand-in LineChart scales every data set to the
 * left axis and draws only the axis line of an enabled axis; this app turns the y labels and y grid
 * off, so they are not drawn.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT
    }
}
