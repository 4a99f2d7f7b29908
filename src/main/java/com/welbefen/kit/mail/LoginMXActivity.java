/*
 * Signs in with fixed credentials as soon as it is created; on success it launches the mail module
 * through AppLoadingActivity.loadApp without app info and closes, on failure it shows the error's
 * message when one is given and stays open, and the SMS verification callback does nothing.
 */
package com.welbefen.kit.mail;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;

public class LoginMXActivity extends Activity {
      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            MXKit.getInstance().loginMXKit(this,"demo_user","YOUR_PASSWORD",new MXKit.MXKitLoginListener() {
                  @Override
                  public void onSuccess() {
                        AppLoadingActivity.loadApp(LoginMXActivity.this,null);
                        finish();
                  }

                  @Override
                  public void onFail(MXError mxError) {
                        if (mxError != null){
                              Toast.makeText(LoginMXActivity.this,mxError.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                  }

                  @Override
                  public void onSMSVerify() {

                  }
            });
      }
}
