/*
 * Static helpers that ask ActivityManager about this app. They report whether a given service
 * class of this package is running, how many entries are reported for it and under which pid. They
 * also report whether the current process is the one whose name ends in ":push". Service lookups
 * match both the context's package name and the fully qualified class name, and return false, 0 or
 * -1 when the context, the manager or the running list is missing.
 */
package com.welbefen.kit;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.welbefen.kit.internal.core.PushConnectService;

import java.util.List;

public class PushUtil {
  
  public static boolean isServiceRunning(Context context,
      Class<?> serviceClass) {
    if (context == null)
      return false;

    ActivityManager am = (ActivityManager) context.getApplicationContext()
        .getSystemService(Context.ACTIVITY_SERVICE);
    if (am == null)
      return false;

    // Integer.MAX_VALUE asks for every running service rather than a capped list.
    List<ActivityManager.RunningServiceInfo> runningServiceInfos = am
        .getRunningServices(Integer.MAX_VALUE);

    if (runningServiceInfos == null || runningServiceInfos.isEmpty())
      return false;

    // Entries with no component are skipped; a match needs both this package and the exact class
    // name.
    for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfos) {
      ComponentName cn = runningServiceInfo.service;
      if (cn == null)
        continue;
      if (cn.getPackageName().equals(context.getPackageName())) {
        if (serviceClass.getName().equals(cn.getClassName())) {
          return true;
        }
      }
    }

    return false;
  }
  
  /**
   * 返回当前进程是否为推送进程（进程名以":push"结尾）
   * 
   * @param context
   * @return true:当前进程为推送进程，否则为false。
   */
  public static boolean isPushProcess(Context context) {
    // 获得进程的名字
    int pid = android.os.Process.myPid();
    // Looks up the name for this process's own pid; for example "<package>:push" counts as the
    // push process while "<package>" does not.
    String processName = getProcessName(context, pid);
    Log.e("mxpush","PushUtil[isPushProcess]processName:"+processName);
    if (processName != null && processName.endsWith(":push")) {
      return true;
    }

    return false;
  }
  
  /**
   * Returns the name of the first running app process with the given pid, or null when the system
   * gives no list or no process has that pid.
   */
  public static String getProcessName(Context context, int pid) {
    ActivityManager activityManager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
    if (list == null) {
      return null;
    }
    for (ActivityManager.RunningAppProcessInfo processInfo : list) {
      if (processInfo.pid == pid) {
        return processInfo.processName;
      }
    }
    return null;
  }  

  /**
   * More than one running entry for the class counts as a duplicate; one or zero does not.
   */
  public static boolean isDuplicatePushServiceExist(Context context, Class<?> serviceClass) {
    int serviceNum = getServiceRunningNumber(context, serviceClass);
    Logger2.log("mxpush", "[PushUtil] [isDuplicatePushServiceExist] getServiceRunningNumber {} ", serviceNum);
    if (serviceNum > 1) {
      return true;
    }
    return false;
  }

  /**
   * 得到本应用中正在运行的该服务的数量
   */
  public static int getServiceRunningNumber(Context context, Class<?> serviceClass) {
    int serviceNum = 0;
    if (context == null)
      return serviceNum;

    context = context.getApplicationContext();

    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (am == null)
      return serviceNum;

    List<ActivityManager.RunningServiceInfo> runningServiceInfos = am
        .getRunningServices(Integer.MAX_VALUE);

    if (runningServiceInfos == null || runningServiceInfos.isEmpty())
      return serviceNum;

    // Each entry with this class name in this package adds one to the count.
    for (ActivityManager.RunningServiceInfo serviceInfo : runningServiceInfos) {

      if (serviceClass.getName().equals(serviceInfo.service.getClassName())
          && context.getPackageName().equals(serviceInfo.service.getPackageName())) {
        serviceNum++;
      }
    }


    return serviceNum;
  }

  /**
   * Returns the pid of the first matching running service, or -1 when the context, the manager or
   * a match is missing.
   */
  public static int getServicePid(Context context,
      Class<PushConnectService> serviceClass) {
    if (context == null)
      return -1;
    
    ActivityManager am = (ActivityManager) context.getApplicationContext()
        .getSystemService(Context.ACTIVITY_SERVICE);
    if (am == null)
      return -1;

    List<ActivityManager.RunningServiceInfo> runningServiceInfos = am
        .getRunningServices(Integer.MAX_VALUE);

    if (runningServiceInfos == null || runningServiceInfos.isEmpty())
      return -1;

    for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfos) {
      ComponentName cn = runningServiceInfo.service;
      if (cn == null)
        continue;
      if (cn.getPackageName().equals(context.getPackageName())) {
        if (serviceClass.getName().equals(cn.getClassName())) {
          return runningServiceInfo.pid;
        }
      }
    }
    return -1;
  }
}
