/*
 * Decides, each time the push connection drops, whether the losses point to a real fault. Losses
 * closer together than five seconds are counted in a row; a longer gap resets the count. A hash
 * stored in shared preferences tells whether another detector instance has been handling losses,
 * and after 50 rapid losses the user is kicked out unless a duplicate push service is running.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.core.PushConnectService;

public class PushErrorDetector {

  private int      connectLostCount     = 0;

  private int      maxConnectLostTimes  = 50;
  private long     lastConnectLostTime  = 0;
  private long     lostIntervalMillis   = 5 * 1000;
  private String   clientId           ;
  private String[] topics = null;

  public void setClientId(String clientId){
	  this.clientId = clientId;
  }
  
  public void setTopics(String[] topics){
	  this.topics = topics;
  }
  
  // 是真的异常
  public boolean handleConnectLost(Context context) {
    // The first call only records the time and returns false. Example with calls at 0, 1 s, 2 s
    // and 3 s: the count becomes 1, 2 and 3; on the fourth call, if the stored hash belongs to
    // another detector, the result is true.
    long currentTime = System.currentTimeMillis();
    if (lastConnectLostTime == 0) {
      lastConnectLostTime = currentTime;
      return false;
    }

    Logger2.log("mxpush", "[PushErrorDetector] [onPushConnectLost]  interval is {}", currentTime - lastConnectLostTime);
    if (currentTime - lastConnectLostTime > lostIntervalMillis) {
      Logger2.logMessage("mxpush", "[PushErrorDetector] [onPushConnectLost] normal interval ");
      connectLostCount = 0;
      lastConnectLostTime = currentTime;
      return false;
    } else {
      lastConnectLostTime = currentTime;
    }
    
    int lastClientHash = SharedPreferenceKeys.getMutiMqttPushErrorDetectorHash(context);
    connectLostCount = connectLostCount + 1;

    Logger2.log("mxpush", "[PushErrorDetector] [onPushConnectLost] connectLostTimes{}  and pid is {}", connectLostCount,
        Process.myPid());
    Logger2.log("mxpush", "[PushErrorDetector] [onPushConnectLost] context is {}", context);
    Logger2.log("mxpush", "[PushErrorDetector] [onPushConnectLost] lastClientHash is {}", lastClientHash);

    int lastDetectorHash = SharedPreferenceKeys.getMutiMqttPushErrorDetectorHash(context);
    Logger2.log("mxpush", "[PushErrorDetector] [onPushConnectLost] lastDetectorHash is {}", lastDetectorHash);
    Logger2.log("mxpush", "[PushErrorDetector] [onPushConnectLost] PushErrorDetector.this.hashCode is {}",
        PushErrorDetector.this.hashCode());

    // Returning here skips storing this detector's hash, so the stored hash keeps the other
    // instance's value.
    if (connectLostCount > 2 && lastDetectorHash != PushErrorDetector.this.hashCode()) {
      Logger2.logMessage("mxpush", "[PushErrorDetector] [onPushConnectLost] wrong DetectorHash and return true");
      return true;
    }

    SharedPreferenceKeys.setMutiMqttPushErrorDetectorHash(context, PushErrorDetector.this.hashCode());

    if (connectLostCount < maxConnectLostTimes) {
      return false;
    } else {
      Logger2.logMessage("mxpush", "[PushErrorDetector] [onPushConnectLost] kickOutUser!! ");
      if (topics != null && topics.length > 0) {
        String topic = topics[0];
        if(!TextUtils.isEmpty(topic) && topic.length() > 7) {
        	Logger2.log("mxpush", "[PushErrorDetector] [onPushConnectLost]  topic is {} ",topic.substring(0, 7));
        }
      }
	  Logger2.log("mxpush", "[PC] [onPushConnectLost]  clientId is {} ",clientId);
      
      // When a duplicate push service is running, a broadcast named after the package plus .finish
      // is sent instead of kicking the user out, and false is returned.
      if (PushUtil.isDuplicatePushServiceExist(context, PushConnectService.class)) {
        context.sendBroadcast(new Intent(context.getPackageName() + ".finish"));
        return false;
      } else {
        BaseHttpClient.kickOutUser(context, new MXError());
      }
      return true;
    }
  }
}
