/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, API 2.2.x), which no registry serves;
 * only what health/MainPageActivity and its marker view use.
 * A line data set as the chart reads it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    /**
     * The value at xIndex, or NaN when the set has none there.
     */
    float getYValForXIndex(int xIndex);

    int getEntryCount();

    Entry getEntryForIndex(int index);

    String getLabel();

    int getColor();

    float getLineWidth();

    float getCircleRadius();

    int getCircleColor(int index);

    boolean isDrawFilledEnabled();

    int getFillColor();

    int getFillAlpha();

    boolean isHighlightEnabled();

    int getHighLightColor();

    void setDrawValues(boolean enabled);

    boolean isDrawValuesEnabled();

    int getValueTextColor();
}
