/*
 * Supplies a wheel with its item count, labels and maximum length.
 */
package com.welbefen.kit;

public interface WheelAdapter {
	
	int getItemsCount();
	String getItem(int index);
    int getMaximumLength();
}
