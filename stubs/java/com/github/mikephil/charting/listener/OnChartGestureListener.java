/*
 * Stand-in for MPAndroidChart 2.x's OnChartGestureListener: the callbacks HistoryGraphFragment
 * implements. LineChart calls the single tap, double tap, long press, fling and drag (translate)
 * callbacks; it does no pinch scaling, so onChartScale is never called.
 */
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

public interface OnChartGestureListener {

    void onChartLongPressed(MotionEvent me);

    void onChartDoubleTapped(MotionEvent me);

    void onChartSingleTapped(MotionEvent me);

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    void onChartScale(MotionEvent me, float scaleX, float scaleY);

    void onChartTranslate(MotionEvent me, float dX, float dY);
}
