/*
 * Callback that receives a picked date as one formatted string.
 */
package com.welbefen.kit;

public interface DateSelectListener {

    void onDateSelected(String selectedDate);
}
