/*
 * Wheel adapter backed by a string array. It returns null for any index outside the array and
 * always reports a maximum length of 5, whatever the labels are.
 */
package com.welbefen.kit;

public class WheelArrayAdapter implements WheelAdapter {
	
	private String[] items = null;
	
	public WheelArrayAdapter(String[] items){
		this.items = items;
	}

	public String[] getItems() {
		return items;
	}

	public void setItems(String[] items) {
		this.items = items;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
            return items[index];
        }
        return null;
	}

	@Override
	public int getItemsCount() {
		// The array must be non-null; both this and getItem read its length.
		return items.length;
	}

	@Override
	public int getMaximumLength() {
		return 5;
	}
	
	
}
