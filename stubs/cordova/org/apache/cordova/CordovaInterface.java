/*
 * Stand-in for Apache Cordova's org.apache.cordova.CordovaInterface as the kit's Cordova 4 fork has it;
 * no registry serves that fork. Only the members the kit calls: what a plug-in asks of its activity.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

    /**
     * Starts an activity whose result is handed to command.onActivityResult.
     */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    Activity getActivity();
}
