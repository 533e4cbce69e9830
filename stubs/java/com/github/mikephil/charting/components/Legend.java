/*
 * Stand-in for MPAndroidChart 2.x's Legend: this app only disables it, so the stand-in LineChart
 * never draws one.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
