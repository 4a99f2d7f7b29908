/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, API 2.2.x), which no registry serves;
 * only what health/MainPageActivity and its marker view use.
 * A y axis; its top is the data's maximum plus 10 % unless setAxisMaxValue fixes it.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float customAxisMax = Float.NaN;

    public void setAxisMaxValue(float max) {
        customAxisMax = max;
    }

    public void resetAxisMaxValue() {
        customAxisMax = Float.NaN;
    }

    /**
     * The fixed top of the axis, or NaN when the data decides it.
     */
    public float getAxisMaxValue() {
        return customAxisMax;
    }
}
