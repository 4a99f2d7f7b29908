/*
 * Keeps an MQTT push connection open for the logged-in account inside an Android service and
 * passes arriving messages on to the app. onCreate checks its preconditions and kills its own
 * process if any is missing. onStartCommand, connectivity and alarm broadcasts, and a lost
 * connection each rebuild the client through initClient and then call connect, holding the shared
 * lock while they do. connect runs the blocking connect on a new thread and reports the result to
 * a main-thread handler by message code. A client hash stored in preferences lets a lost
 * connection detect that another client connected later, in which case the service closes and ends
 * its process.
 */
package com.welbefen.kit.internal.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;

import com.welbefen.kit.Constants;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.SharedPreferenceKeys;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.PushErrorDetector;
import com.welbefen.kit.UserService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.PushServiceBinder;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.Logger2;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Bound and started service. Its fields are rebuilt by initClient and read from the main thread,
 * the connect thread, Paho callback threads and the ping timer thread.
 */
public class PushConnectService
        extends Service {
    public static final String LIFE_LOG_TAG = "PushConnectServiceLife";
    private static final String LOG_TAG = "PushConnectService";
    /**
     * The one channel topic is subscribed at QoS 1, so the broker redelivers until acknowledged
     * and a message can arrive more than once.
     */
    private static final int DEFAULT_QOS = 1;
    /**
     * Replaced on every initClient call and set to null only by clearMqttService. The handler
     * checks a connected client against this field by identity before subscribing.
     */
    private MqttClient mqttClient = null;
    /**
     * Rebuilt by initClient. Handler codes 4 and 6 later swap in a new socket factory, which the
     * next connect uses.
     */
    private MqttConnectOptions connectOptions = null;
    private Handler mHandler = null;
    private PushServiceBinder binder;
    private String clientId;
    /**
     * Holds one element, the account's push channel id. messageArrived drops anything on another
     * topic.
     */
    private String[] topics = null;
    /**
     * Set to true only by isCaError and never reset. From then on, createTrustManagers returns the
     * pinned manager for the rest of the service's life.
     */
    private boolean trustAll = false;
    private boolean reconnectPending = false;
    private int reconnectAttempts = 0;

    private int[] qosLevels;

    /**
     * Created once and kept across client rebuilds, so its count of connection losses survives a
     * reconnect. clearMqttService sets it to null.
     */
    private PushErrorDetector pushErrorDetector;

    /**
     * Held by the connect thread for the whole blocking connect. onStartCommand and resetClient
     * wait on it, so a teardown cannot swap mqttClient while a connect is in progress.
     */
    private Object lock = new Object();

    /**
     * A new binder is made on each bind. onDestroy drops the reference.
     */
    public IBinder onBind(Intent paramIntent) {
        this.binder = new PushServiceBinder(this);
        return this.binder;
    }

    /**
     * Each failed precondition stops the service and kills the process before the handler or
     * receiver exists, so later callbacks never see a half-built service.
     */
    public void onCreate() {
        Log.i("PushConnectService", "[onCreate]");
        Logger2.log("mxpush", "[PC] [onCreate]pid:{}", new Object[]{Integer.valueOf(Process.myPid())});


        if (false == UiHelper.hasCipheredDatabases()) {
            Log.e("PushConnectService", "dbReday not reday!");
            stopServiceAndKillProcess();
            return;
        }
        if ((MXKit.getInstance().getKitConfiguration().getPushHost() == null) || (MXKit.getInstance().getKitConfiguration().getPushHost().equals(""))) {
            stopServiceAndKillProcess();
            return;
        }
        UserAccount account = (UserAccount) UiHelper.readSerializedObject("user");
        if (account == null) {
            stopServiceAndKillProcess();
            return;
        }
        UserToken userToken = PreferenceEngine.getInstance(this).getUserToken();
        if (userToken == null) {
            stopServiceAndKillProcess();
            return;
        }

        // Stamps the ping time at creation, so the stored ping age starts counting from service
        // start, not from an older run.
        PreferenceEngine.getInstance(this).setPushMqttPingTimestampNow();

        // This id is also compared by the broadcast receiver against the current client's id
        // before it reconnects.
        clientId = String.valueOf(account.getPush_client_id());
        topics = new String[]{account.getPush_channel_id()};
        qosLevels = new int[]{DEFAULT_QOS};


        // Created on the main thread in onCreate, so every code below runs there. Codes: 1 message
        // payload, 2 connected, 3 non-MQTT failure, 4 other MQTT failure, 5 authentication
        // failure, 6 CA error.
        mHandler = new Handler() {
            public void handleMessage(Message paramAnonymousMessage) {
                JSONObject jsonObject;
                // Code 1 is posted by messageArrived with the raw payload. A payload that is not
                // JSON is logged here.
                if (paramAnonymousMessage.what == 1) {
                    String payload = (String) paramAnonymousMessage.obj;
                    jsonObject = null;
                    try {
                        jsonObject = JSONObject.parseObject(payload);
                    } catch (Exception localException) {
                        Logger2.log("mxpush", "[PC] error_json=>{}", payload);
                        localException.printStackTrace();
                    }
                    if (jsonObject == null) {
                        return;
                    }

                } else if (paramAnonymousMessage.what == 2) {
                    // A client replaced since it connected is neither reported nor subscribed.
                    if (paramAnonymousMessage.obj != mqttClient) {
                        return;
                    }
                    Logger2.log("mxpush", "[PC] >>>[Connected]");
                    SharedPreferenceKeys.setMqttConnectStatus(PushConnectService.this, Constants.ConnectionState.CONNECTED);
                    Log.i("PushConnectService", "[PC] >>>[Connected] Success");
                    try {
                        // Subscribes with the same topics and QoS on every connect. A failure is
                        // only logged and is not retried from here.
                        mqttClient.subscribe(topics, qosLevels);
                        Logger2.log("mxpush", "[PC] >>>[Subscribed]");
                        reconnectAttempts = 0;
                        Log.i("PushConnectService", "[PC] >>>[Subscribed] Success");
                    } catch (Exception localException) {
                        Logger2.log("mxpush", "[PC] client subscribe fail!");
                        Log.i("PushConnectService", "[PC] client subscribe fail!");
                        localException.printStackTrace();
                    }
                } else if (paramAnonymousMessage.what == 3) {
                    Logger2.log("mxpush", "[PC] [Connect Failed]");
                } else if (paramAnonymousMessage.what == 4) {
                    Logger2.log("mxpush", "[PC] [Connect Failed]4");
                    Log.i("PushConnectService", "[PC] Connect Failed]4");
                    try {
                        connectOptions.setSocketFactory(getSSLSocketFactory());
                    } catch (Exception localException) {
                        Log.i("PushConnectService", "[PC]  [Refresh SSLSocketFactory Failed]");
                        Logger2.log("mxpush", "[PC] [Refresh SSLSocketFactory Failed]");
                        localException.printStackTrace();
                    }
                } else if (paramAnonymousMessage.what == 5) {
                    // Code 5 comes from a failed authentication. It checks the server over the
                    // REST ping instead of reconnecting.
                    Logger2.log("mxpush", "[PC] [Kicked]");
                    Log.i("PushConnectService", "[PC][Kicked]");
                    pingServerNotReconnect();
                } else if (paramAnonymousMessage.what == 6) {
                    Logger2.log("mxpush", "[PC] [Connect Failed]");
                    try {
                        connectOptions.setSocketFactory(getSSLSocketFactory());
                        connect();
                    } catch (Exception localException) {
                        localException.printStackTrace();
                    }
                }
            }
        };
        // Listens for the app's finish action, connectivity changes and the alarm action. The app
        // signature permission limits delivery to senders that hold it.
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(getPackageName() + ".finish");
        localIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        localIntentFilter.addAction("pushConnectService.alarm");
        registerReceiver(this.networkReceiver, localIntentFilter, MXKit.getInstance().getAppSignaturePermission(), null);
    }

    /**
     * Only logs. All start work happens in onStartCommand.
     */
    public void onStart(Intent paramIntent, int paramInt) {
        Log.e("PushConnectServiceLife", "[onStart]");
    }

    /**
     * Every start rebuilds the client, even one that is already connected. It disconnects and
     * closes the old client, then builds and connects a new one under the lock.
     */
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        Log.e("PushConnectServiceLife", "[onStartCommand]");
        Log.i("mxpush", "[onStartCommand]pid:" + Process.myPid());
        Logger2.log("mxpush", "[PC] [onStartCommand]");
        Log.e("PushConnectService", "[PC] [onStartCommand]");
        reconnectAttempts = 0;
        // Runs on the main thread, so it waits here while a connect thread is still blocked in
        // connect.
        synchronized (lock) {
        if (this.mqttClient != null) {
            try {
                if (this.mqttClient.isConnected()) {
                    this.mqttClient.disconnect();
                }
            } catch (Exception e) {
                Log.e("PushConnectService", "[PC] [onStartCommand]disconnect Exception!" + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    // In finally, so the old client is closed even when disconnect throws.
                    this.mqttClient.close();
                } catch (MqttException localMqttException) {
                    Log.e("PushConnectService", "[PC] [onStartCommand]close Exception!" + localMqttException.getMessage());
                    localMqttException.printStackTrace();
                }
            }
        }
        // Takes the current token from preferences, so a token changed since the last start is
        // used for this connect.
        initClient(PreferenceEngine.getInstance(this).getUserToken(), this);
        connect();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // rebuild again.
        return START_STICKY;
    }

    /**
     * Closes the client and unregisters the receiver. Client close errors are logged and do not
     * stop the rest of the teardown.
     */
    public void onDestroy() {
        Logger2.log("mxpush", "[PC] [onDestroy]");
        if (this.mqttClient != null) {
            try {
                if (this.mqttClient.isConnected()) {
                    this.mqttClient.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    this.mqttClient.close();
                } catch (MqttException e) {
                    Log.e("PushConnectServiceLife", "[onDestroy] client.close Exception!");
                    e.printStackTrace();
                }
            }
        }
        unregisterReceiver(this.networkReceiver);
        if (this.binder != null) {
            this.binder = null;
        }
    }

    /**
     * Builds the client, the ping listener, the connect options and the callbacks, but does not
     * connect. Any exception is logged and swallowed, and fields already assigned before the
     * failing step keep their new values.
     */
    private void initClient(UserToken userToken, Context context) {
        Logger2.log("mxpush", "[PC] [initClient]");
        try {
            // A stored push host config takes precedence. The kit configuration's push host is
            // used only when none is stored.
            String hostConfig = PreferenceEngine.getInstance(context).getPushHostConfig();
            if (null == hostConfig) {
                hostConfig = MXKit.getInstance().getKitConfiguration().getPushHost();
            }
            // One detector for the service's life: a reconnect keeps its count of rapid losses.
            if (this.pushErrorDetector == null) this.pushErrorDetector = new PushErrorDetector();
            this.pushErrorDetector.setTopics(topics);
            this.pushErrorDetector.setClientId(clientId);

            // The client URI comes from the stored push host config first, then from the kit
            // configuration. A malformed value throws here, and the catch below leaves mqttClient
            // as before.
            // Paho 1.2.5's MqttClient has no setPingListener: the client runs on an MqttAsyncClient
            // whose ping sender tells the listener below how each keep-alive ping ended.
            final PingSender pingSender = new PingSender();
            // The anonymous subclass closes the inner async client that the superclass constructor
            // made, then replaces it with one built on the same URI and id that uses pingSender.
            this.mqttClient = new MqttClient(hostConfig, clientId, new MemoryPersistence()) {{
                aClient.close();
                aClient = new MqttAsyncClient(getServerURI(), getClientId(), new MemoryPersistence(), pingSender);
            }};
            Logger2.log("mxpush", "[PC][initClient]pushErrorDetector hash is {}", new Object[]{Integer.valueOf(this.pushErrorDetector.hashCode())});
            Logger2.log("mxpush", "[PC][initClient]client hash is {}", new Object[]{Integer.valueOf(this.mqttClient.hashCode())});

            // An answered ping records its time and marks the state CONNECTED. A failed ping marks
            // it STATE_ERROR. This listener does not reconnect on failure.
            pingSender.setPingListener(new PingSender.PingListener() {
                public void onPingFinish(MqttToken paramAnonymousToken) {
                    Logger2.log("mxpush", "[PC][onPingFinish]pid is {}", new Object[]{Integer.valueOf(Process.myPid())});
                    PreferenceEngine.getInstance(PushConnectService.this).setPushMqttPingTimestamp(System.currentTimeMillis());
                    SharedPreferenceKeys.setMqttConnectStatus(PushConnectService.this, Constants.ConnectionState.CONNECTED);
                }

                public void onPingFail() {
                    Logger2.log("mxpush", "[PC][onPingFail]pid is {}", new Object[]{Integer.valueOf(Process.myPid())});
                    SharedPreferenceKeys.setMqttConnectStatus(PushConnectService.this, Constants.ConnectionState.STATE_ERROR);
                }
            });
            this.connectOptions = new MqttConnectOptions();
            // With clean session off, the broker keeps this client id's subscriptions and queued
            // QoS 1 messages across reconnects.
            this.connectOptions.setCleanSession(false);
            this.connectOptions.setUserName("mobile");


            String mqttPassword = userToken.getMqtt_password();
            // An empty token password falls back to a fixed literal, so the connect is still
            // attempted.
            if (TextUtils.isEmpty(mqttPassword)) {
                Logger2.log("mxpush", "[PC][MXKit] [initClient]mqttPassword isEmpty");
                mqttPassword = "999999";
            }
            this.connectOptions.setPassword(mqttPassword.toCharArray());
            Log.e("PushConnectService", "MQTT PASSWORD:***");

            Logger2.log("mxpush", "[PC]MQTT PWD:{}", "***");
            // Built from the current trustAll value, so a client rebuilt after a CA error connects
            // with the pinned manager.
            this.connectOptions.setSocketFactory(getSSLSocketFactory());
            this.mqttClient.setCallback(new MqttCallback() {
                // Checks are made in order: first a newer client elsewhere, then whether the error
                // detector gives up, and only otherwise a rebuild. If the stored hash differs from
                // this client's, the service ends without reconnecting.
                public void connectionLost(Throwable paramAnonymousThrowable) {
                    Logger2.log("mxpush", "[PC][connectionLost]");
                    if (isDupClientExist()) {
                        clearMqttService();
                        return;
                    }
                    MqttException localMqttException = (MqttException) paramAnonymousThrowable;
                    SharedPreferenceKeys.setMqttConnectStatus(PushConnectService.this, Constants.ConnectionState.STATE_CONNECTING);
                    Logger2.log("mxpush", "[PC] [connectionLos]code is{} and cause is{}", new Object[]{Integer.valueOf(localMqttException.getReasonCode()), localMqttException.getCause()});
                    // A true result from the detector means the service stops and kills its
                    // process instead of reconnecting.
                    if(pushErrorDetector.handleConnectLost(PushConnectService.this)){
                        clearMqttService();
                        return;
                    }
                    // Runs on the Paho callback thread. It takes the lock, rebuilds the client and
                    // starts a new connect thread.
                    resetClient();
                }

                public void deliveryComplete(IMqttDeliveryToken paramAnonymousIMqttDeliveryToken) {
                    Logger2.log("mxpush", "[PC] deliveryComplete ----------");
                }

                // Drops messages that arrive before the ciphered databases are ready or that are
                // on any other topic. The rest is routed by the JSON "type" field.
                public void messageArrived(String paramAnonymousString, MqttMessage message) throws Exception {
                    Logger2.log("mxpush", "[PC] [messageArrived]");
                    Logger2.log("mxmessage", "[push] messageArrived----");
                    Log.d("PushConnectService", " [messageArrived]");
                    if (UiHelper.hasCipheredDatabases() == false) {
                        Logger2.log("mxpush", "[PC] msg arrived but db not reday");
                        return;
                    }
                    if ((topics == null) || (topics.length <= 0) || (!(paramAnonymousString.equals(topics[0])))) {
                        Logger2.log("mxpush", "[PC] wrong msg Arrived! ");
                        Logger2.log("mxmessage", "[push] wrong msg Arrived!");
                        if (message != null) {
                            Logger2.log("mxpush", "[PC] wrong  msg body {}", message.toString());
                        }
                        return;
                    }

                    // MqttMessage.toString decodes the payload bytes with the platform default
                    // charset.
                    String payload = message.toString();
                    Message handlerMessage = new Message();
                    handlerMessage.what = 1;
                    handlerMessage.obj = payload;
                    // The handler gets its copy before parsing here, so it sees the payload even
                    // when the JSON below fails to parse.
                    mHandler.sendMessage(handlerMessage);

                    JSONObject json = null;
                    try {
                        json = JSONObject.parseObject(payload);
                    } catch (Exception error) {
                        Log.d("PushConnectService", "error_json============>" + payload);
                        Logger2.log("mxpush", "[PC] parseObject fail  body: {}", payload);
                        Logger2.log("mxmessage", "[push]  msg parse error {}", error);

                        error.printStackTrace();
                    }

                    if (null == json) {
                        Logger2.log("mxmessage", "[push]  json of msg is null ");
                        return;
                    }

                    String type = json.getString("type");
                    if ("push".equals(type)) {
                        Logger2.log("mxmessage", "[push]  outside msg!");

                        // The "data" field is Base64 without line wraps. The decoded bytes become
                        // a String in the default charset.
                        String data = json.getString("data");
                        String decoded = null;
                        try {
                            // An empty or undecodable payload produces no broadcast.
                            decoded = new String(Base64.decode(data, Base64.NO_WRAP));
                        } catch (Exception localException) {
                            localException.printStackTrace();
                        }
                        if ((decoded != null) && (!("".equals(decoded)))) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.welbefen.kit.outside.push.message");
                            localIntent.putExtra("outside_push_message_key", decoded);
                            // The broadcast requires the app signature permission, so only
                            // receivers that hold it get the decoded text.
                            PushConnectService.this.sendBroadcast(localIntent, MXKit.getInstance().getAppSignaturePermission());
                        }
                    } else {
                        Intent localIntent = new Intent(PushConnectService.this, PushDataHandleService.class);
                        // Every message type other than "push" is passed on unparsed as
                        // jsonData.
                        localIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        localIntent.putExtra("jsonData", payload);
                        // Starts PushDataHandleService once for each message. The service reads
                        // the whole payload from jsonData.
                        PushConnectService.this.startService(localIntent);
                    }
                }

            });
        } catch (Exception e) {
            Logger2.log("mxpush", "[PC] [initClient]Exceptio!" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh TLSv1.2 context on each call, with no client key managers and the default
     * random source, so every call picks up the current trustAll value.
     */
    private SSLSocketFactory getSSLSocketFactory()
            throws Exception {

        Logger2.log("mxpush", "[PC] ", "[getSSLSocketFactory]");
        Log.e("PushConnectService", "[getSSLSocketFactory]");
        TrustManager[] arrayOfTrustManager = createTrustManagers();

        String protocol = "TLSv1.2";
        final SSLContext localSSLContext = SSLContext.getInstance(protocol);
        Logger2.log("mxpush", "[PC] ", "protocol is " + protocol);
        Log.e("PushConnectService", "[getSSLSocketFactory]protocol is " + protocol);

        localSSLContext.init(null, arrayOfTrustManager, null);
        return localSSLContext.getSocketFactory();
    }

    /**
     * Loads the bundled X.509 certificate from a raw resource. With trustAll it returns a single
     * pinned manager; otherwise it returns the platform trust managers over a store that holds
     * only that certificate.
     */
    private TrustManager[] createTrustManagers() throws Exception {
        CertificateFactory localCertificateFactory = CertificateFactory.getInstance("X.509");
        InputStream localInputStream = new BufferedInputStream(getResources().openRawResource(R.raw.client_2016));
        Certificate localCertificate;
        try {
            localCertificate = localCertificateFactory.generateCertificate(localInputStream);
        } finally {
            // In finally, so the resource stream is closed even when certificate parsing throws.
            localInputStream.close();
        }
        if (this.trustAll) {
            TrustManager[] arrayOfTrustManager = new TrustManager[1];
            arrayOfTrustManager[0] = createPinnedTrustManager(localCertificate);
            return arrayOfTrustManager;
        }
        // An empty in-memory keystore that holds the bundled certificate as its only trust anchor.
        // Server chains must lead to it, and system CAs are not consulted.
        KeyStore mqttTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        mqttTrustStore.load(null, null);
        mqttTrustStore.setCertificateEntry("ca", localCertificate);
        TrustManagerFactory localTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        localTrustManagerFactory.init(mqttTrustStore);
        return localTrustManagerFactory.getTrustManagers();
    }

    /**
     * Rejects every client certificate. It accepts a server whose leaf certificate equals the
     * bundled one or is signed by the bundled certificate's key.
     */
    private static X509TrustManager createPinnedTrustManager(final Certificate pinned) {
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Client certificates are not accepted");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("Empty server certificate chain");
                }
                // Certificate.equals compares encoded forms, so an identical leaf passes without a
                // signature check.
                if (pinned.equals(chain[0])) {
                    return;
                }
                try {
                    // Only chain[0] is checked. For example, a leaf issued directly by the bundled
                    // certificate verifies, but a leaf issued by an intermediate fails and throws.
                    chain[0].verify(pinned.getPublicKey());
                } catch (Exception e) {
                    throw new CertificateException("Server certificate does not match the bundled certificate", e);
                }
            }

            // Returns an empty array, so no issuer hints are offered during the handshake.
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    /**
     * Returns at once. The blocking connect runs on a new thread that holds the lock, and every
     * outcome is reported to the handler as a message code.
     */
    private synchronized void connect() {
        Logger2.log("mxpush", "[PC]  [connect]");

        new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    try {
                        if (mqttClient == null) {
                            return;
                        }
                        if (!(mqttClient.isConnected())) {
                            // Stores this client's hash before connecting. A later connect by
                            // another client instance overwrites it, which isDupClientExist
                            // detects on connection loss.
                            SharedPreferenceKeys.setMutiMqttServiceHash(PushConnectService.this, mqttClient.hashCode());
                            mqttClient.connect(connectOptions);
                            // Sends the connected client itself, so the handler can skip
                            // subscribing if mqttClient has been replaced since.
                            mHandler.obtainMessage(2, mqttClient).sendToTarget();
                        } else {
                            Logger2.log("mxpush", "[PC]  already connected, no need connect");
                            Log.e("PushConnectService", "[PC]  already connected, no need connect");
                        }
                    } catch (MqttException e) {
                        Logger2.log("mxpush", "[PC]  [connect] MqttException!!" + e);
                        e.printStackTrace();
                        // isCaError posts message 6 and sets trustAll when it matches, so
                        // this branch just returns.
                        if (isCaError(e)) {
                            Logger2.log("mxpush", "[PC] [MqttException][isCAError!!!]");
                            Log.e("PushConnectService", "[PC]  [MqttException][isCAError!!!]");
                            return;
                        }

                        // A failed authentication is treated as being kicked: the server is
                        // pinged and no reconnect is started from here.
                        if (e.getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION) {
                            Logger2.log("mxpush", "[PC] [MqttException][Kicked]");
                            mHandler.sendEmptyMessage(5);
                            return;
                        }

                        // Every other MQTT failure goes to code 4, which only refreshes the socket
                        // factory.
                        mHandler.sendEmptyMessage(4);

                    } catch (Exception e) {
                        Log.e("PushConnectService", "[PC]  [connect] Exception!!" + e);
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(3);
                    } catch (Throwable e) {
                        Log.e("PushConnectService", "[PC]  [connect] Throwable!!" + e);
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(3);
                    }
                }
            }
        }).start();
    }

    /**
     * It matches only an MqttException caused by an SSLHandshakeException that is in turn caused
     * by a CertificateException whose message contains "Not a CA certificate". On a match it has
     * side effects: it sets trustAll and posts code 6.
     */
    private boolean isCaError(MqttException exception) {
        Throwable cause = exception.getCause();
        if (cause != null) {
            if (cause instanceof SSLHandshakeException) {
                Throwable certificateCause = cause.getCause();
                if (certificateCause instanceof CertificateException) {
                    String message = certificateCause.getMessage();
                    if ((!(TextUtils.isEmpty(message))) && (message.contains("Not a CA certificate"))) {
                        this.trustAll = true;
                        this.mHandler.sendEmptyMessage(6);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The process is killed right after stopSelf is requested.
     */
    private void stopServiceAndKillProcess() {
        stopSelf();
        Process.killProcess(Process.myPid());
    }

    // 断线重连等各种判断
    private void resetClient() {
        Logger2.log("mxpush", "[PC] [checkAndResetClient]");

        synchronized (lock) {
        try {
            if (mqttClient != null) {
                try {
                    if (mqttClient.isConnected()) {
                        mqttClient.disconnect();
                    }
                } catch (Exception e) {
                    Logger2.log("mxpush", "[PC] [checkAndResetClient]disconnect Exception");
                }
                mqttClient.close();
                Logger2.log("mxpush", "[PC] [checkAndResetClient]disconnect and close");
            }
            initClient(PreferenceEngine.getInstance(this).getUserToken(), this);
            connect();
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.log("mxpush", "[PC] [checkAndResetClient]Exception!" + e.getMessage());
        }
        }
    }

    /**
     * Checks the server through the user REST ping. Both outcomes are only logged, and no MQTT
     * reconnect follows.
     */
    private void pingServerNotReconnect() {
        Logger2.log("mxpush", "[PC][pingServerNotReconnect]");
        UserService userService = new UserService();
        userService.ping(new ToastCallBack(this) {
            @Override
            public void success(Object object) {
                Logger2.log("mxpush", "[PC][pingServerNotReconnect][Ping  success]");
            }

            @Override
            public void failure(MXError error) {
                Logger2.log("mxpush", "[PC][pingServerNotReconnect][Ping  Fail]");
            }
        });
    }

    /**
     * Compares the current client's hash with the one stored at its last connect. For example, if
     * client A stored its hash and client B connected later and stored its own, A's lost
     * connection returns true here. It requires mqttClient to be non-null.
     */
    private boolean isDupClientExist() {
        Logger2.log("mxpush", "[PC][isDupClientExist]");
        int lastClientHash = SharedPreferenceKeys.getMutiMqttServiceHash(this);
        int clientHash = this.mqttClient.hashCode();
        Logger2.log("mxpush", "[PC][isDupClientExist] clientHash is {} and lastClientHash is{}", clientHash, lastClientHash);

        if (clientHash != lastClientHash) {
            return true;
        }
        return false;
    }

    /**
     * Synchronised on the service itself rather than the lock. The finally block clears the client
     * and detector and kills the process even when close fails, but only when a client exists.
     */
    private synchronized void clearMqttService() {
        Logger2.log("mxpush", "[PC][clearMqttService]");
        if (this.mqttClient != null) {
            try {
                if (this.mqttClient.isConnected()) {
                    this.mqttClient.disconnect();
                }
            } catch (Exception e) {
                Logger2.log("mxpush", "[PC] [clearMqttService]MqttClient disconnect Exception {}", e);
            }

            try {
                this.mqttClient.close();
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.log("mxpush", "[PC] [clearMqttService]MqttClient close Exception {}", e);
            } finally {
                this.mqttClient = null;
                this.pushErrorDetector = null;
                stopServiceAndKillProcess();
            }
        }
    }

    /**
     * The finish action closes the client and stops the service. A connectivity change or the
     * alarm rebuilds the client and reconnects when the checks below pass.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("mxpush", "[PC] [BroadcastReceiver Action:]" + intent.getAction());
            Log.e("PushConnectService", "[PC] [BroadcastReceiver Action]" + intent.getAction());
            if ((context.getPackageName() + ".finish").equals(intent.getAction())) {
                Logger2.log("mxpush", "[PC] [BroadcastReceiver]stopSelf!");

                // The closed client stays in mqttClient. Only clearMqttService sets it to null.
                if (mqttClient != null) {
                    try {
                        if (mqttClient.isConnected()) {
                            mqttClient.disconnect();
                        }
                    } catch (Exception localMqttException) {
                        Log.e("PushConnectService", "[PC] [onStartCommand]Exception!");
                        localMqttException.printStackTrace();
                    } finally {
                        try {
                            mqttClient.close();
                        } catch (MqttException localMqttException1) {
                            Log.e("PushConnectService", "[PC] [onStartCommand]client close Exception!");
                            localMqttException1.printStackTrace();
                        }
                    }
                }

                stopSelf();
            } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")
                    ||
                    intent.getAction().equals("pushConnectService.alarm")) {
                Logger2.log("mxpush", "[PC] [onReceive]network status change!");

                // Without a network, nothing is rebuilt and the next broadcast gets another
                // chance.
                if (!UiHelper.isNetworkAvailable(context)) {
                    return;
                }
                UserAccount userAccount = (UserAccount) UiHelper.readSerializedObject("user");
                if (null == userAccount) {
                    return;
                }

                // The alarm is skipped while connected. A connectivity change goes on to rebuild
                // even a connected client.
                if (mqttClient != null && mqttClient.isConnected() && intent.getAction().equals("pushConnectService.alarm")) {
                    return;
                }

                // Skips the reconnect when the existing client belongs to a push client id other
                // than the stored account's. For example, a client built for id 7 is left alone
                // when the stored account now has id 9.
                if (mqttClient != null && !mqttClient.getClientId().equals(String.valueOf(userAccount.getPush_client_id()))) {
                    return;
                }

                Logger2.log("mxpush", "[PC] [onReceive]network status change and reconnect");
                reconnectAttempts = 0;
                // Runs on the main thread, so it waits for the lock while a connect thread is
                // busy.
                resetClient();
            }

        }
    };

    /**
     * The ping sender of the push client. It schedules the keep-alive pings as Paho's
     * TimerPingSender does, but sends each one through ClientComms.checkForActivity with an action
     * listener, so the PingListener learns whether every ping was answered.
     */
    static class PingSender implements MqttPingSender {
        interface PingListener {
            void onPingFinish(MqttToken token);

            void onPingFail();
        }

        /**
         * Set by init, which Paho calls before start. start and schedule depend on it.
         */
        private ClientComms comms;
        private Timer timer;
        /**
         * Volatile because it is set from the thread that runs initClient and read on the timer
         * thread.
         */
        private volatile PingListener pingListener;

        void setPingListener(PingListener pingListener) {
            this.pingListener = pingListener;
        }

        public void init(ClientComms comms) {
            this.comms = comms;
        }

        public void start() {
            // Each start makes a new timer named after the client id. Its first ping fires after
            // one keep-alive interval.
            timer = new Timer("MQTT Ping: " + comms.getClient().getClientId());
            schedule(comms.getKeepAlive());
        }

        public void stop() {
            // The timer is null if start never ran, so stop is then a no-op.
            if (timer != null) {
                timer.cancel();
            }
        }

        /**
         * Schedules one task and sets no repeat. Each task sends its ping through
         * checkForActivity, whose action listener reports the result.
         */
        public void schedule(long delayInMilliseconds) {
            timer.schedule(new TimerTask() {
                public void run() {
                    comms.checkForActivity(new IMqttActionListener() {
                        public void onSuccess(IMqttToken token) {
                            if (pingListener != null) {
                                // The token is cast to MqttToken, the type the listener interface
                                // expects.
                                pingListener.onPingFinish((MqttToken) token);
                            }
                        }

                        public void onFailure(IMqttToken token, Throwable exception) {
                            if (pingListener != null) {
                                pingListener.onPingFail();
                            }
                        }
                    });
                }
            }, delayInMilliseconds);
        }
    }
}
