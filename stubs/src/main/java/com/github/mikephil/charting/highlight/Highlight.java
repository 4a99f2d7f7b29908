/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, API 2.2.x), which no registry serves;
 * only what health/MainPageActivity and its marker view use.
 * The selected value: its x index and the index of its data set.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int xIndex;
    private final int dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return xIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
