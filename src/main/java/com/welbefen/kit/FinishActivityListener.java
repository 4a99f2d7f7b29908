/*
 * Lets one object finish an activity from a dialog click, from a dialog cancel, or as a Runnable
 * scheduled elsewhere; all three routes call run.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the given activity when run, clicked or cancelled.
 */
public final class FinishActivityListener implements DialogInterface.OnClickListener,
    DialogInterface.OnCancelListener, Runnable {

  private final Activity activity;

  public FinishActivityListener(Activity activity) {
    this.activity = activity;
  }

  public void onCancel(DialogInterface dialogInterface) {
    run();
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    run();
  }

  @Override
  public void run() {
    this.activity.finish();
  }


}
