/*
 * Shows a consent screen where the signed-in user of the host app authorizes another installed
 * app, then requests a single sign-on token and returns it to that app by broadcast. onCreate
 * reads the current identity from the cache, takes the caller's app id and package name from the
 * launching intent, and fills both apps' labels and icons from the package manager. Tapping login
 * starts an asynchronous token request. Both its success and failure callbacks wrap the outcome in
 * a JSON string and hand it to sendSsoResult, which hides the progress bar, broadcasts only to the
 * caller's package and closes the screen, while cancel closes it with no broadcast.
 */
package com.welbefen.kit.internal.sso;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.mx.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONObject;

public class SSOLoginActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Identifier of the requesting app, sent with the token request; null if the launching intent
     * lacked the appId extra.
     */
    private String appID ;
    /**
     * Package of the requesting app, used both to load its label and icon and as the only receiver
     * of the result broadcast.
     */
    private String packageName;
    /**
     * Stays 0 when the cache holds no account or no current identity, and that 0 is then passed to
     * the token request.
     */
    private int currentUserID=0;

    private Button cancelButton;
    private TextView title;

    private ImageView ssoLoginIcon;
    private TextView ssoLoginAppName;

    private ImageView appIcon;
    private TextView appName;

    private ImageView appUserIcon;
    private TextView appUserName;
    private Button loginButton;

    private ProgressBar loadingProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_sso_login_layout);

        title = (TextView) findViewById(R.id.title_name);
        View backButton = findViewById(R.id.title_left_button);
        // The title bar's back button is hidden and its cancel button shown, so leaving goes
        // through cancel, which onClick handles by finishing without a broadcast.
        backButton.setVisibility(View.GONE);
        cancelButton = (Button) findViewById(R.id.btn_mx_system_title_cancel);
        cancelButton.setVisibility(View.VISIBLE);

        ssoLoginIcon = (ImageView) findViewById(R.id.mx_sso_login_icon);
        ssoLoginAppName = (TextView) findViewById(R.id.mx_sso_login_app_name);

        appIcon = (ImageView) findViewById(R.id.mx_app_icon);
        appName = (TextView) findViewById(R.id.mx_app_name);
        appUserIcon = (ImageView) findViewById(R.id.mx_app_user_icon);
        appUserName = (TextView) findViewById(R.id.mx_app_user_name);
        loginButton = (Button) findViewById(R.id.mx_sso_login_btn);
        loadingProgress = (ProgressBar) findViewById(R.id.mx_sso_first_loading);

        // Identity is read once here, and the same null checks guard both the id used for the
        // request and the name and avatar shown below.
        UserAccount userAccount=CacheManager.getInstance().getUserAccount();
        if(userAccount !=null && userAccount.getCurrentIdentity()!=null)
            currentUserID = userAccount.getCurrentIdentity().getId();

        // Extras must be loaded before bindAppInfo, which needs packageName to look up the
        // requesting app.
        loadIntentExtras();
        bindAppInfo();
        if(userAccount !=null && userAccount.getCurrentIdentity()!=null) {
            appUserName.setText(userAccount.getCurrentIdentity().getName());
            // Avatar is drawn with its corners rounded by a radius of 10.
            DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(10)).build();
            ImageLoader.getInstance().displayImage(userAccount.getCurrentIdentity().getAvatar_url(), appUserIcon, imageOptions);
        }

        loginButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void loadIntentExtras(){
        Intent intent = getIntent();
        appID = intent.getStringExtra("appId");
        packageName = intent.getStringExtra("package_name");
    }

    /**
     * Fills the header from two package lookups: the running app from getPackageName supplies the
     * title and the appIcon and appName views, while the requesting app from packageName supplies
     * the ssoLogin views. The local appName and appIcon shadow the fields, hence the this.
     * prefixes below, and a failed lookup leaves a null label or icon.
     */
    private void bindAppInfo() {
        String currentPackageName = getPackageName();
        PackageManager packageManager = getPackageManager();
        String currentAppName = loadAppLabel(packageManager,currentPackageName);
        Drawable currentIcon = loadAppIcon(packageManager,currentPackageName);
        String appName = loadAppLabel(packageManager,packageName);
        Drawable appIcon = loadAppIcon(packageManager,packageName);
        // Title is the host app's label followed by a fixed suffix.
        title.setText(currentAppName+"登录");
        this.appIcon.setBackground(currentIcon);
        this.appName.setText(currentAppName);
        this.ssoLoginIcon.setBackground(appIcon);
        this.ssoLoginAppName.setText(appName);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.mx_sso_login_btn){
            requestSsoToken();
        }else if(v.getId() == R.id.btn_mx_system_title_cancel){
            finish();
        }

    }


    /**
     * Shows the progress bar, then asks the app center for a token for the current identity and
     * appId. Both callbacks cast the result to String: success becomes
     * {"state":"success","msg":token}, error becomes {"state":"fail","msg":message}, and either
     * JSON text goes to sendSsoResult.
     */
    private void requestSsoToken(){
        loadingProgress.setVisibility(View.VISIBLE);
        MXUIEngine.getInstance().getAppCenterManager().getAppSSOToken(this,currentUserID,appID, new MXCommonCallBack() {
            @Override
            public void onSuccess(Object obj) {
                String token = (String)obj;
                JSONObject tokenResult = new JSONObject();
                // JSONObject.put declares a checked JSONException, which is only logged; the
                // result is still sent afterwards.
                try {
                    tokenResult.put("state","success");
                    tokenResult.put("msg",token);
                }catch (Exception e){
                    e.printStackTrace();
                }
                sendSsoResult(tokenResult.toString());
            }

            @Override
            public void mxError(Object obj) {
                String msg = (String)obj;
                JSONObject tokenResult = new JSONObject();
                try {
                    tokenResult.put("state","fail");
                    tokenResult.put("msg",msg);
                }catch (Exception e){
                    e.printStackTrace();
                }
                sendSsoResult(tokenResult.toString());
            }
        });
    }

    /**
     * 返回token给第三方APP
     * @param  result
     */
    private void sendSsoResult(String result){
        // Runs for both outcomes, so the spinner is hidden and the activity finishes whether or
        // not the broadcast goes out; with a null packageName no app receives a result.
        loadingProgress.setVisibility(View.GONE);
        Intent returnIntent = new Intent();
        // The receiver reads the JSON text from the data extra of a broadcast carrying this
        // action.
        returnIntent.putExtra("data",result);
        returnIntent.setAction("com.welbefen.kit.appcenter.sso");
        returnIntent.setPackage(packageName);
        // Without a package the broadcast would reach every app that listens.
        if (packageName != null) {
            sendBroadcast(returnIntent);
        }
        finish();
    }

    /**
     * Returns null instead of throwing when the package is not installed; loadAppLabel follows the
     * same pattern for the label.
     */
    public Drawable loadAppIcon(PackageManager packageManager ,String packageName){
        Drawable appIcon = null;
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo( packageName, 0);
            appIcon = ai.loadIcon(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIcon;
    }

    public String loadAppLabel(PackageManager packageManager,String packageName){
        String appLabel = null;
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName,0);
            appLabel = ai.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appLabel;
    }

}
