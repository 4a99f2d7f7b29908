package com.welbefen.kit;

/**
 * The day's step record, stored as "day,count" (for example "2016-05-04,1234"). The day is
 * DateUtils2.today(), which getToday and getTodayString give as well, so every reader agrees on
 * what today is.
 */
public class StepDataHelper {

    /**
     * Splits a record into [day, count].
     */
    public static String[] parseStepData(String stepData) {
        return stepData.split(",");
    }

    /**
     * Today's record with no steps.
     */
    public static String defaultStepData() {
        return DateUtils2.today() + ",0";
    }
}
