/*
 * Holds string constants naming one preference file and three keys used for health step and
 * install data.
 */
package com.welbefen.kit;

public class HealthPrefKeys {

    public static final String spName = "health_sp_name";
    public static final String initStepKey = "health_sp_init_step";
    public static final String installKey = "health_install";
    public static final String todayStepKey = "health_sp_today_step";

}
