/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, API 2.2.x), which no registry serves;
 * only what health/MainPageActivity and its marker view use.
 * The x axis: where its labels go and which of them are drawn.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private int spaceBetweenLabels = 4;
    private int labelsToSkip = -1;
    private boolean avoidFirstLastClipping = false;

    public void setPosition(XAxisPosition pos) {
        position = pos;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /**
     * The space, in characters, left between two labels when the chart chooses which labels to skip.
     */
    public void setSpaceBetweenLabels(int spaceCharacters) {
        spaceBetweenLabels = spaceCharacters;
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }

    /**
     * Draws one label, then skips count labels; the chart no longer chooses.
     */
    public void setLabelsToSkip(int count) {
        labelsToSkip = Math.max(0, count);
    }

    /**
     * The labels skipped after each drawn one, or -1 when the chart chooses.
     */
    public int getLabelsToSkip() {
        return labelsToSkip;
    }

    /**
     * Keeps the first and last labels inside the chart instead of centring them on their points.
     */
    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }
}
