/*
 * Answers whether the signed-in account is licensed for each of four modules, through one shared
 * instance. Each query reloads the licensed-module set from CacheManager for the current account;
 * an unknown module name is reported as unlicensed.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.LicensedModules;
import com.welbefen.kit.internal.common.bean.UserAccount;

public class ModuleLicenseChecker {
  
  private final static String IM_MODULE = "im";
  private final static String WORK_CIRCLE_MODULE = "work_circle";
  private final static String APPSTORE_MODULE = "appstore";
  private final static String MAIL_MODULE = "mail";
  
  private LicensedModules licensedModules; 
  private static Context mContext = null;
  private static ModuleLicenseChecker instance;
  
  
  private ModuleLicenseChecker(){    
  }
  
  public static ModuleLicenseChecker getInstance(Context context) {
    mContext = context.getApplicationContext();
    if(instance == null){
      instance = new ModuleLicenseChecker();
    }
    return instance;
  }
  
  
  private boolean isModuleLicensed(String module){
    UserAccount userAccount = CacheManager.getInstance().getUserAccount();
    if(userAccount != null){
      // With no signed-in account the set from the previous query is kept; if none was ever
      // loaded, a default LicensedModules is used.
      licensedModules = CacheManager.getInstance().getLicensedModules(userAccount.getAccount_id());
    }
    if(licensedModules == null)
      licensedModules = new LicensedModules();
    
    if(module.equals(IM_MODULE))
      return licensedModules.isIm();
    else if(module.equals(WORK_CIRCLE_MODULE))
      return licensedModules.isWork_circle();
    else if(module.equals(APPSTORE_MODULE))
      return licensedModules.isAppstore();
    else if(module.equals(MAIL_MODULE))
      return licensedModules.isMail();
    else
      return false;
  }
  
  public boolean isImLicensed(){
    return isModuleLicensed(IM_MODULE);
  }
  
  public boolean isWorkCircleLicensed(){
    return isModuleLicensed(WORK_CIRCLE_MODULE);
  }
  
  public boolean isAppstoreLicensed(){
    return isModuleLicensed(APPSTORE_MODULE);
  }
  
  public boolean isMailLicensed(){
    return isModuleLicensed(MAIL_MODULE);
  }
  
  /**
   * Drops the shared instance, so the next getInstance creates one whose set is null until the
   * next query reloads it.
   */
  public static void clear(){
    instance=null;
  }
  

}
